package com.seltavex.neiht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gnoud.playstate.PlayState;
import com.seltavex.neiht.SavedGame.SavedGame;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Boss2;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.gamestate.GameState;

import java.util.List;

import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.tmx.TMXLayer;
import org.andengine.input.touch.TouchEvent;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.HostDriver;

/**
 * Stage 4 (tower, nets and ladders, spiders, lasers, demons, the final check point) and the
 * Boss2 arena, played through MainActivity.
 */
public class Stage4Test extends GameTestBase {
	private static final float LEFT = 60, RIGHT = 220, UP = 280, DOWN = 440;

	/** Holds a HUD control (left/right at y 360, up/down at x 140) for some seconds. */
	private void hold(float x, float y, float seconds) {
		HostDriver.touch(activity, x, y, TouchEvent.ACTION_DOWN);
		step(seconds);
		HostDriver.touch(activity, x, y, TouchEvent.ACTION_UP);
		step(HostDriver.STEP);
	}

	/** Puts Kage's sprite left edge at x on the floor where he stands. */
	private void place(float x) {
		kage().getBody().setTransform((x + 32) / 32f, kage().getBody().getPosition().y, 0);
		step(0.1f);
	}

	private Object kageObject(String type) {
		for (Object weapon : (List<?>) field(kage(), "enemyweapons")) {
			if (weapon.getClass().getSimpleName().equals(type)) {
				return weapon;
			}
		}
		throw new AssertionError("no " + type);
	}

	/** The object whose update handler of the given class runs on a child of the scene. */
	private Object handlerOwner(String handler) {
		for (int i = 0; i < engineScene().getChildCount(); i++) {
			for (Object h : (List<?>) field(engineScene().getChildByIndex(i), "handlers")) {
				if (h.getClass().getSimpleName().equals(handler)) {
					return field(h, "this$0");
				}
			}
		}
		throw new AssertionError("no " + handler);
	}

	private TMXLayer layer(String name) {
		for (TMXLayer layer : ((org.andengine.extension.tmx.TMXTiledMap) field(gameScene(), "stagemap")).getTMXLayers()) {
			if (layer.getName().equals(name)) {
				return layer;
			}
		}
		throw new AssertionError("no layer " + name);
	}

	/**
	 * Walks Kage up to x (waits while x is far), faces it and swings the sword when in reach, until
	 * done; fails after the seconds, or when the foe never hurt Kage.
	 */
	private void fight(String what, float seconds, java.util.function.Supplier<Float> targetX,
			java.util.function.BooleanSupplier done) {
		int lowest = Kage.MAXHEALTH;
		for (float t = 0; !done.getAsBoolean(); t += 0.3f) {
			assertTrue("not beaten in " + seconds + " s: " + what, t < seconds);
			float kx = kage().getMainSprite().getX() + 32;
			float distance = Math.abs(targetX.get() - kx);
			if (distance > 45 && distance < 300) {
				hold(targetX.get() > kx ? RIGHT : LEFT, 360, 0.15f);
			}
			int direction = (Integer) field(kage(), "direction");
			if (targetX.get() > kx && direction != 1) {
				kage().moveright();
				kage().stop();
			} else if (targetX.get() < kx && direction != -1) {
				kage().moveleft();
				kage().stop();
			}
			if (distance < 100) {
				kage().attack();
			}
			step(0.3f);
			lowest = Math.min(lowest, kage().getHealth());
		}
		lowest = Math.min(lowest, kage().getHealth());
		assertTrue(what + " never hurt Kage", lowest < Kage.MAXHEALTH);
	}

	@Test
	public void towerBackgroundAndLaserThatHurtsKageUnderItsBeam() {
		playStage("stage4.tmx");
		Sprite background = ((SpriteBackground) engineScene().getBackground()).getSprite();
		assertEquals("tower and two smoke batches", 3, background.getChildCount());
		for (float t = 0; kage().getHealth() == Kage.MAXHEALTH; t += 0.3f) {
			assertTrue("the beam never hit", t < 6);
			hold(RIGHT, 360, 0.3f);
		}
		float x = kage().getMainSprite().getX();
		assertTrue("hit under the beam at x 416, not at " + x, x > 300 && x < 430);
		Object laser = ((List<?>) field(handlerOwner("LaserHandler"), "nhenLasers")).get(0);
		place(1500);
		step(0.1f);
		assertEquals("far from its bound the beam is off", 0f, (Float) field(field(laser, "laserEntity"), "alpha"), 0);
	}

	@Test
	public void ladderClimbsUpAndDownWithTheNetLayerShownWhileClimbing() {
		playStage("stage4.tmx");
		place(600);
		hold(140, UP, 0.2f);
		assertEquals(Kage.LEOTHANG, kage().getState());
		assertTrue(layer("luoi1").isVisible());
		assertFalse(layer("luoi2").isVisible());
		for (float t = 0; kage().getState() == Kage.LEOTHANG; t += 0.5f) {
			assertTrue(t < 5);
			hold(140, UP, 0.5f);
		}
		step(0.3f);
		assertEquals("stands on the platform", 224, kage().getMainSprite().getY() + 80, 3);
		assertTrue(layer("luoi2").isVisible());
		hold(140, DOWN, 0.2f);
		assertEquals(Kage.LEOTHANG, kage().getState());
		for (float t = 0; kage().getState() == Kage.LEOTHANG; t += 0.5f) {
			assertTrue(t < 5);
			hold(140, DOWN, 0.5f);
		}
		step(0.3f);
		assertEquals("back on the floor", 416, kage().getMainSprite().getY() + 80, 3);
	}

	@Test
	public void spiderHopsAndShootsAtKageAndDiesToTheSword() {
		playStage("stage4.tmx");
		place(1025);
		stepUntil("the spider's shots hurt Kage", 12, () -> kage().getHealth() < Kage.MAXHEALTH);
		Object nhen = ((List<?>) field(kageObject("QuaiNhen"), "nhens")).get(0);
		fight("spider", 25, () -> 1124f, () -> (Integer) field(nhen, "health") <= 0);
	}

	@Test
	public void demonThrowsFireballsAtKageAndDiesToTheSword() {
		playStage("stage4.tmx");
		place(1400);
		Object demon = ((List<?>) field(kageObject("QuaiDemon"), "demons")).get(0);
		fight("demon", 10, () -> 1582f, () -> (Integer) field(demon, "health") <= 0);
	}

	@Test
	public void finalCheckPointWalksKageToTheBossManAndGoesOnToBoss2() {
		playStage("stage4.tmx");
		place(1900);
		stepUntil("the check point takes over", 2, () -> PlayState.ANIMATION.isActive());
		stepUntil("boss2 plays", 15, () -> "boss2.tmx".equals(field(gameScene(), "map")) && PlayState.PLAY.isActive());
		assertEquals("boss2.tmx", SavedGame.getInstance(activity).getMap());
	}

	/**
	 * The boss flies in along its path to its stand point, then shells, flies and falls on Kage;
	 * Kage keeps beside it with the HUD and cuts it down, and the stage goes on.
	 */
	@Test
	public void boss2EntersShellsKageAndIsBeatenIntoTheNextStage() {
		SavedGame.getInstance(RuntimeEnvironment.getApplication()).saveMap("boss2.tmx");
		start();
		openMenu();
		tap(400, 315);
		stepUntil("the game scene", 5, () -> activity.getState() == GameState.GAMEVIEW);
		Boss2 boss = enemies(Boss2.class).get(0);
		stepUntil("the boss on its path", 2, () -> boss.getMainSprite().getX() > 700);
		stepUntil("the boss at its stand point", 6, () -> (Boolean) field(boss, "appear"));
		assertEquals(600, boss.getMainSprite().getX(), 1);
		stepUntil("play", 5, () -> PlayState.PLAY.isActive());
		float held = 0;
		int lowest = Kage.MAXHEALTH;
		for (float t = 0; !boss.isFailed(); t += 0.1f) {
			assertTrue("boss not beaten", t < 80);
			float bx = boss.getMainSprite().getX(), kx = kage().getMainSprite().getX();
			boolean left = kx + 32 < bx + 48;
			float want = left ? bx - 50 : bx + 82;
			int direction = (Integer) field(kage(), "direction");
			float need = Math.abs(kx - want) > 20 ? (kx < want ? RIGHT : LEFT)
					: left && direction != 1 ? RIGHT : !left && direction != -1 ? LEFT : 0;
			if (need != held && held != 0) {
				HostDriver.touch(activity, held, 360, TouchEvent.ACTION_UP);
			}
			if (need != 0 && need != held) {
				HostDriver.touch(activity, need, 360, TouchEvent.ACTION_DOWN);
			}
			int state = (Integer) field(boss, "state");
			if (need == 0 && held == 0 && state != Boss2.STANDING && state != Boss2.PREATTACKING
					&& boss.getMainSprite().getY() > 250 && boss.getHealth() > 0) {
				tap(640, 430);
			}
			held = need;
			step(0.1f);
			lowest = Math.min(lowest, kage().getHealth());
		}
		assertTrue("the boss hurt Kage", lowest < Kage.MAXHEALTH);
		stepUntil("the next stage", 10, () -> "stage5.tmx".equals(field(gameScene(), "map")) && PlayState.PLAY.isActive());
	}
}
