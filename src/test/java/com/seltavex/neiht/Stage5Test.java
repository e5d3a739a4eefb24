/*
 * Plays stage 5 afresh in each test. Through the game's own objects, it checks that the corridor
 * layers follow Kage's hold on the bar, that the DemonSword demon strikes and dies, and that the
 * BossXuong fight scatters, locks the arena and ends the stage. Kage is moved by HUD touches sent
 * through HostDriver, by direct calls on him, or by moving his physics body. The game only
 * advances through step and stepUntil. Private fields such as stagemap, state, hit and health are
 * read and written by name, so renaming them in the game breaks these tests.
 */
package com.seltavex.neiht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltavex.neiht.SavedGame.SavedGame;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.BossXuong;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.kageobject.DemonSword;

import java.util.List;

import org.andengine.engine.camera.BoundCamera;
import org.andengine.extension.tmx.TMXLayer;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.input.touch.TouchEvent;
import org.junit.Test;

import host.HostDriver;

public class Stage5Test extends GameTestBase {
	private static final float RIGHT_X = 220, RIGHT_Y = 360, UP_X = 140, UP_Y = 280;

	private float kageX() {
		return kage().getMainSprite().getX();
	}

	/** Walks Kage with the HUD's right control until his sprite passes x. */
	private void walkRightTo(float x) {
		HostDriver.touch(activity, RIGHT_X, RIGHT_Y, TouchEvent.ACTION_DOWN);
		stepUntil("Kage at " + x, 10, () -> kageX() >= x);
		HostDriver.touch(activity, RIGHT_X, RIGHT_Y, TouchEvent.ACTION_UP);
		step(0.1f);
	}

	/** Puts Kage's body at x on the floor, to skip the stretch before a test's object. */
	private void placeKage(float x) {
		// Scene pixels divided by 32 give the body's x, so 1080 becomes 33.75; the body's y is
		// kept and its angle is set to 0.
		kage().getBody().setTransform(x / 32f, kage().getBody().getPosition().y, 0);
		step(0.3f);
	}

	private TMXLayer layer(String name) {
		for (TMXLayer layer : ((TMXTiledMap) field(gameScene(), "stagemap")).getTMXLayers()) {
			if (layer.getName().equals(name)) {
				return layer;
			}
		}
		throw new AssertionError("no layer " + name);
	}

	private void assertCorridor(boolean ropeLayer) {
		// Exactly one corridor layer shows: hanhlang1 while Kage hangs, hanhlang2 otherwise.
		assertEquals(ropeLayer, layer("hanhlang1").isVisible());
		assertEquals(!ropeLayer, layer("hanhlang2").isVisible());
	}

	/** Kage jumps from the floor onto the rising bar, sits on it and jumps to drop under it. */
	private void hangFromTheBar() {
		// Acts once a step on the state read at its start: standing with y above 330 jumps,
		// standing with y below 300 sits, and sitting jumps. Between 300 and 330 nothing happens.
		// It ends on a step that begins with Kage SWINGING.
		stepUntil("Kage hangs from the bar", 10, () -> {
			int state = kage().getState();
			float y = kage().getMainSprite().getY();
			if (state == Kage.STANDING && y > 330) {
				kage().jump();
			} else if (state == Kage.STANDING && y < 300) {
				kage().sit();
			} else if (state == Kage.SITTING) {
				kage().jump();
			}
			return state == Kage.SWINGING;
		});
		step(0.1f);
	}

	@Test
	public void hanhLangMap5ShowsLayerOneWhileKageHangsFromTheBar() {
		playStage("stage5.tmx");
		assertCorridor(false);
		placeKage(1080);
		hangFromTheBar();
		assertCorridor(true);
		// A jump lets go of it.
		kage().jump();
		step(0.1f);
		assertEquals(Kage.FALLING, kage().getState());
		assertCorridor(false);
		// The HUD's up climbs back onto it.
		hangFromTheBar();
		assertCorridor(true);
		HostDriver.touch(activity, UP_X, UP_Y, TouchEvent.ACTION_DOWN);
		step(0.1f);
		HostDriver.touch(activity, UP_X, UP_Y, TouchEvent.ACTION_UP);
		stepUntil("Kage climbs up", 3, () -> kage().getState() == Kage.STANDING);
		step(0.1f);
		assertCorridor(false);
	}

	@Test
	public void demonSwordStrikesKageAndDiesOfFiveHits() {
		playStage("stage5.tmx");
		Object demon = ((List<?>) field(kageWeapon(DemonSword.class), "demons")).get(0);
		int health = kage().getHealth();
		walkRightTo(570);
		stepUntil("the demon strikes", 5, () -> kage().getHealth() < health);
		Object quad = ((List<?>) field(field(kageWeapon(DemonSword.class), "demonbatch"), "submitted")).get(0);
		// The demon's right flag sets the expected scaleX of the first submitted quad: true
		// expects -1, false expects 1.
		assertEquals("mirrored only facing right", (Boolean) field(demon, "right") ? -1f : 1f, (Float) field(quad, "scaleX"), 0);
		assertEquals("upright", 0f, (Float) field(quad, "rotation"), 0);
		// At most 40 slashes, stopping once the demon's health is 0; Kage is walked back to 570
		// whenever he is left of 560.
		for (int i = 0; i < 40 && (Integer) field(demon, "health") > 0; i++) {
			if (kageX() < 560) {
				walkRightTo(570);
			}
			stepUntil("Kage can slash", 2, this::canSlash);
			kage().attack();
			step(0.4f);
		}
		assertEquals(0, (int) (Integer) field(demon, "health"));
		assertEquals(0f, (Float) field(demon, "alpha"), 0);
	}

	/** A round's last hit that lands mid-step scatters the boss where it stood, and it stays there hidden. */
	@Test
	public void bossXuongScattersInPlaceWhenHitMidStep() {
		playStage("stage5.tmx");
		BossXuong boss = kageWeapon(BossXuong.class);
		placeKage(1700);
		walkRightTo(1960);
		stepUntil("a step", 15, () -> (Integer) field(boss, "state") == 0 && boss.getBody().getLinearVelocity().x != 0);
		// With hit already at 3, this die() is the round's last hit, so the boss must switch to
		// state 3 at once.
		setField(boss, "hit", 3);
		boss.die();
		assertEquals("scattering", 3, (int) (Integer) field(boss, "state"));
		float x = boss.getBody().getPosition().x;
		// For about a second in 1/60 s steps, the boss must stay in state 3 and its body's x must
		// move less than 0.01.
		for (float t = 0; t < 1; t += HostDriver.STEP) {
			step(HostDriver.STEP);
			assertEquals(3, (int) (Integer) field(boss, "state"));
			assertEquals(x, boss.getBody().getPosition().x, 0.01f);
		}
	}

	@Test
	public void bossXuongLocksTheArenaStrikesAndItsDefeatEndsTheStage() {
		playStage("stage5.tmx");
		BossXuong boss = kageWeapon(BossXuong.class);
		placeKage(1700);
		walkRightTo(1960);
		assertTrue("the fight starts", boss.isActive());
		BoundCamera camera = activity.getCamera();
		assertEquals("camera locked to one screen", 800, camera.getBoundsXMax() - camera.getBoundsXMin(), 1);
		for (com.badlogic.gdx.physics.box2d.Body wall : (com.badlogic.gdx.physics.box2d.Body[]) field(field(boss, "bossXuongBound"), "bodies")) {
			assertTrue("arena walls on", wall.isActive());
		}
		int health = kage().getHealth();
		// The last of its seven rounds: four counted hits while it stands.
		stepUntil("the boss strikes Kage", 15, () -> kage().getHealth() < health);
		// getDeclaredField finds only fields declared on the named class, hence the lookup on
		// TwoDirectionCharacter; 2 leaves the boss two hits from 0.
		java.lang.reflect.Field f;
		try {
			f = com.seltavex.neiht.character.twodirectioncharacter.TwoDirectionCharacter.class.getDeclaredField("health");
			f.setAccessible(true);
			f.setInt(boss, 2);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Runs up to 400 steps of 0.05 s. When the sprites are more than 50 apart and Kage's state
		// is at most 1, he walks toward the boss; otherwise he stops and slashes. With the boss at
		// 1900 and Kage at 1960, dx is -60, so he walks left.
		for (int i = 0; i < 400 && boss.getHealth() > 0; i++) {
			float dx = boss.getMainSprite().getX() - kageX();
			if (Math.abs(dx) > 50 && kage().getState() <= 1) {
				if (dx > 0) {
					kage().moveright();
				} else {
					kage().moveleft();
				}
			} else {
				kage().stop();
				kage().attack();
			}
			step(0.05f);
		}
		assertEquals(0, boss.getHealth());
		stepUntil("the boss falls apart", 6, () -> boss.isFailed());
		stepUntil("the stage is won and the Boss4 arena saved", 5,
				() -> "boss4.tmx".equals(SavedGame.getInstance(activity).getMap()));
	}
}
