/*
 * Plays stage2.tmx and puts Kage against one enemy, object, background or the tank boss at a time.
 * His physics body is moved by setting its transform, at 32 px per body unit, and after that he is
 * steered only by his own move, stop and attack calls while the world is stepped in small slices.
 * The helpers build on each other. strike walks into range and calls throwAt, beat repeats strike
 * until the enemy's health is gone, and stepUntilHurt waits until Kage's health falls below its
 * value at the call. Every loop has a bound, so a failure ends in an assertion instead of a hang.
 */
package com.seltavex.neiht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.gnoud.playstate.PlayState;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.SavedGame.SavedGame;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Boss;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Enemy;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.KageWeapon;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai4;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai6;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai8;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai9;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.QuaiBay;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.QuaiRobotCuttay;
import com.seltavex.neiht.gamestate.GameState;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.function.DoubleSupplier;

import javax.imageio.ImageIO;

import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXTile;
import org.andengine.extension.tmx.TMXTiledMap;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Stage 2 as the program builds it from stage2.tmx: each enemy acts on Kage and falls to his
 * weapons, each object does its part, and the tank boss is beaten before the checkpoint ends the
 * stage. Kage is put down near each thing (his body moved, as a respawn does) and then acts by his
 * own methods, the ones the HUD calls.
 */
public class Stage2Test extends GameTestBase {
	/**
	 * The y the tests use for Kage's feet on the ground. Screen y grows downward, so smaller
	 * values are higher.
	 */
	private static final float FLOOR = 416;

	/**
	 * Kage's horizontal centre in screen px: his main sprite's left edge plus half its width.
	 */
	private float kx() {
		return kage().getMainSprite().getX() + kage().getMainSprite().getWidth() / 2;
	}

	private float cx(Enemy enemy) {
		return enemy.getMainSprite().getX() + enemy.getMainSprite().getWidth() / 2;
	}

	/** An object of the stage map. */
	private TMXObject object(String group, int index) {
		// Takes the index-th object of the named group on the scene's stagemap. An index past the
		// group's size throws from get.
		TMXTiledMap map = (TMXTiledMap) field(gameScene(), "stagemap");
		return PipoUtils.getObjectGroup(map, group).getTMXObjects().get(index);
	}

	/** Puts Kage down with his centre at x and his feet at bottom. */
	private void place(float x, float bottom) {
		// The body goes 35 px above the feet, so place(500, FLOOR) sets it at (15.625, 11.90625).
		// Zeroing the velocity stops an earlier fall or knock-back from carrying over, and the 0.2
		// s step lets him settle.
		kage().getBody().setTransform(x / 32f, (bottom - 35) / 32f, 0);
		kage().getBody().setLinearVelocity(0, 0);
		step(0.2f);
	}

	/** Walks Kage to 30-65 px from where x is, waits there until he can slash, faces it and swings the current weapon once. */
	private void strike(DoubleSupplier at) {
		float x = (float) at.getAsDouble();
		// For up to 120 frames (2 s) he moves until his centre is 30 to 65 px from x and canSlash
		// holds. If the frames run out, he still swings from wherever he stands.
		for (int i = 0; i < 120 && (Math.abs(kx() - x) > 65 || Math.abs(kx() - x) < 30 || !canSlash()); i++) {
			// Too far means he walks towards x, and under 30 px means he walks away. With kx 100
			// and x 120, towards is false and kx < x is true; the two differ, so he moves left.
			boolean towards = Math.abs(kx() - x) > 65;
			if (!towards && Math.abs(kx() - x) >= 30) {
				// In range but not yet able to slash, he stands still and waits.
				kage().stop();
			} else if ((kx() < x) == towards) {
				// This branch runs when the comparison kx() < x agrees with towards, i.e. when he
				// is left of a far target or right of a near one.
				kage().moveright();
			} else {
				kage().moveleft();
			}
			step(1 / 60f);
			// The target is read again each frame because the enemy may move.
			x = (float) at.getAsDouble();
		}
		throwAt(x);
		// The sword is ready again half a second after its trail.
		step(0.45f);
	}

	/** Arms Kage with throwing stars, as a treasure does. */
	private void stars(int count) {
		kage().setKageWeapon(KageWeapon.PHITIEU);
		kage().setThrownb(count);
	}

	/** Turns Kage towards x where he stands and uses his weapon once. */
	private void throwAt(float x) {
		// One frame of movement turns him towards x before he stops. The 0.25 s step lets the
		// attack play out before the caller goes on.
		if (kx() < x) {
			kage().moveright();
		} else {
			kage().moveleft();
		}
		step(1 / 60f);
		kage().stop();
		kage().attack();
		step(0.25f);
	}

	/** Strikes at the enemy until its health is gone. */
	private void beat(Enemy enemy, float seconds) {
		// Each strike counts as 0.75 s of the budget, however long the walk took. So seconds
		// bounds the number of strikes, not real time: 10 s allows 14 strikes (t from 0 to 9.75).
		for (float t = 0; enemy.getHealth() > 0; t += 0.75f) {
			assertTrue("still standing after " + seconds + " s", t < seconds);
			strike(() -> cx(enemy));
		}
		// Once dead, the enemy's main sprite must also be hidden.
		assertFalse(enemy.getMainSprite().isVisible());
	}

	private void stepUntilHurt(float seconds) {
		// Health is taken before stepping, so a loss from any source ends the wait.
		int health = kage().getHealth();
		stepUntil("Kage hurt", seconds, () -> kage().getHealth() < health);
	}

	@Test
	public void quai4ShootsAndCanBeHurtOnlyWhileShooting() {
		playStage("stage2.tmx");
		Quai4 quai = enemies(Quai4.class).get(0);
		// Kage is put 200 px left of the first Quai4, on the ground.
		place(cx(quai) - 200, FLOOR);
		stepUntilHurt(5);
		int health = quai.getHealth();
		// The test treats state 0 as defending. A strike in that state must leave its health
		// unchanged.
		stepUntil("defending", 3, () -> quai.getState() == 0);
		strike(() -> cx(quai));
		assertEquals("a defending turret takes no hit", health, quai.getHealth());
		// After that, it strikes only while state is 1, polling every 0.1 s. It fails after 15 s
		// of nominal time.
		for (float t = 0; quai.getHealth() > 0; t += 0.1f) {
			assertTrue(t < 15);
			if (quai.getState() == 1) {
				strike(() -> cx(quai));
			} else {
				step(0.1f);
			}
		}
	}

	@Test
	public void quai6ThrowsABoomerangThatTheSwordHits() {
		playStage("stage2.tmx");
		Quai6 quai = enemies(Quai6.class).get(0);
		place(cx(quai) - 200, FLOOR);
		assertTrue(quai.isActive());
		stepUntilHurt(4);
		// The boomerang sprite and the hit counter both come from Quai6's weapon. Stars are thrown
		// at the boomerang's x plus 16 whenever it shows, for up to 300 throws or frames, until
		// hit turns non-zero.
		Sprite boomerang = (Sprite) field(quai.getWeapon(), "vksprite");
		stars(10);
		for (int i = 0; (Integer) field(quai.getWeapon(), "hit") == 0; i++) {
			assertTrue("no star met the boomerang", i < 300);
			if (boomerang.isVisible()) {
				throwAt(boomerang.getX() + 16);
			} else {
				step(1 / 60f);
			}
		}
		kage().setKageWeapon(KageWeapon.KIEM);
		beat(quai, 10);
	}

	@Test
	public void quai8WaitsForKageThenRunsAtHim() {
		playStage("stage2.tmx");
		Quai8 quai = enemies(Quai8.class).get(0);
		// The x before Kage comes near, checked with 0.5 px tolerance after a second of stepping.
		float x = quai.getMainSprite().getX();
		step(1);
		assertEquals("idle while Kage is far", x, quai.getMainSprite().getX(), 0.5f);
		place(x - 200, FLOOR);
		assertTrue(quai.isActive());
		stepUntilHurt(3);
		// A runner faster than Kage: stars stop it.
		stars(10);
		for (int i = 0; quai.getHealth() > 0; i++) {
			assertTrue("still running", i < 600);
			// Throws only while it is within 380 px, otherwise steps one frame; the loop runs at
			// most 600 rounds.
			if (Math.abs(cx(quai) - kx()) < 380) {
				throwAt(cx(quai));
			} else {
				step(1 / 60f);
			}
		}
	}

	@Test
	public void quai9FiresArcsAndCanBeKilled() {
		playStage("stage2.tmx");
		Quai9 quai = enemies(Quai9.class).get(0);
		place(cx(quai) - 300, FLOOR);
		// Firing is taken to mean the first entry of danQuai9s has its danSprite showing. Kage
		// then walks right until he is hurt.
		stepUntil("firing", 4, () -> ((Sprite) field(((Object[]) field(quai, "danQuai9s"))[0], "danSprite")).isVisible());
		kage().moveright();
		stepUntilHurt(3);
		kage().stop();
		beat(quai, 10);
	}

	@Test
	public void quaiBayFliesAtKageLosesItsHeadAndDies() {
		playStage("stage2.tmx");
		QuaiBay quai = enemies(QuaiBay.class).get(0);
		float y = quai.getMainSprite().getY();
		place(cx(quai) - 250, FLOOR);
		stepUntilHurt(6);
		// The sprite's y rising by over 50 px means it came down on screen.
		assertTrue("flew down to Kage", quai.getMainSprite().getY() > y + 50);
		Sprite head = (Sprite) field(quai, "headsprite");
		float headY = head.getY();
		beat(quai, 12);
		// A fall of over 50 px in the head's y means it moved up.
		assertTrue("the head flew up", head.getY() < headY - 50);
	}

	@Test
	public void quaiRobotCuttayThrowsItsArm() {
		playStage("stage2.tmx");
		QuaiRobotCuttay quai = enemies(QuaiRobotCuttay.class).get(0);
		place(cx(quai) - 220, FLOOR);
		stepUntilHurt(5);
		beat(quai, 10);
	}

	@Test
	public void bombBlowsNearKageAndBurnsItsTileForThisPlayOnly() {
		playStage("stage2.tmx");
		TMXTiledMap map = (TMXTiledMap) field(gameScene(), "stagemap");
		TMXObject bomb = object("bomb", 0);
		// The first layer's tile at the bomb's position must have global ID 2 before the blast and
		// 5 after it.
		TMXTile tile = map.getTMXLayers().get(0).getTMXTileAt(bomb.getX(), bomb.getY());
		assertEquals("grass under the bomb", 2, tile.getGlobalTileID());
		place(bomb.getX() - 140, FLOOR);
		kage().moveright();
		// Walking right from 140 px left of the bomb must set it off within 2 s and leave health
		// below 20.
		stepUntil("blown", 2, () -> tile.getGlobalTileID() == 5);
		kage().stop();
		assertTrue(kage().getHealth() < 20);
		boolean burst = false;
		// At least one of the scene's quainoSprites must be showing after the blast.
		for (AnimatedSprite sprite : (AnimatedSprite[]) field(gameScene(), "quainoSprites")) {
			burst |= sprite.isVisible();
		}
		assertTrue(burst);
		// Given up and continued, the stage plays again on its map as shipped.
		Object played = gameScene();
		// The old scene instance is kept so the wait below can tell a fresh scene from it. Setting
		// LOSE must return to the menu within 3 s.
		PlayState.set(PlayState.LOSE);
		stepUntil("back in the menu", 3, () -> activity.getState() == GameState.MENUVIEW);
		openMenu();
		// The tap at (400, 315) on the opened menu must bring stage 2 back in a new scene within
		// 20 s.
		tap(400, 315);
		stepUntil("stage 2 again", 20, () -> gameScene() != played && activity.getState() == GameState.GAMEVIEW);
		map = (TMXTiledMap) field(gameScene(), "stagemap");
		// The new scene's map shows tile 2 again, so the burn lived only in the old scene's map.
		assertEquals(2, map.getTMXLayers().get(0).getTMXTileAt(bomb.getX(), bomb.getY()).getGlobalTileID());
	}

	@Test
	public void banhXoayCarriesKageWhileItsBitCutsHim() {
		playStage("stage2.tmx");
		place(object("banhxoay", 0).getX() + 32, 300);
		stepUntilHurt(3);
		// Kage is dropped from feet y 300, 32 px past the wheel's left. The +80 turns the sprite
		// top into feet, which must be at 352, 64 px above the ground, within 4 px.
		assertEquals("stands on the wheel", 416 - 64, kage().getMainSprite().getY() + 80, 4);
	}

	@Test
	public void cucXoayPushesEachWay() {
		playStage("stage2.tmx");
		// At the first cucxoay, after walking right 0.3 s and stopping, he must drift over 20 px
		// further right within 0.2 s. At the second, a short walk right is followed by a drift of
		// over 20 px left.
		place(object("cucxoay", 0).getX() + 70, FLOOR);
		kage().moveright();
		step(0.3f);
		kage().stop();
		float x = kx();
		step(0.2f);
		assertTrue("carried right", kx() > x + 20);
		place(object("cucxoay", 1).getX() + 80, FLOOR);
		kage().moveright();
		step(0.2f);
		kage().stop();
		x = kx();
		step(0.2f);
		assertTrue("carried left", kx() < x - 20);
	}

	@Test
	public void thangMayLiftsKageInBothForms() {
		playStage("stage2.tmx");
		for (int i = 0; i < 2; i++) {
			// For each of the first two thangmay objects, the HUD's mIgnoreUpdate must turn true
			// and then false within 3 s each. A second later his feet must be at y 200, within 4
			// px.
			place(object("thangmay", i).getX() + 64, 400);
			stepUntil("riding with the controls frozen", 3, () -> (Boolean) field(activity.getCamera().getHUD(), "mIgnoreUpdate"));
			stepUntil("controls back at the top", 3, () -> !(Boolean) field(activity.getCamera().getHUD(), "mIgnoreUpdate"));
			step(1);
			assertEquals(200, kage().getMainSprite().getY() + 80, 4);
		}
	}

	private BufferedImage shot() throws Exception {
		// The engine writes a frame to a temp PNG, which is read back and deleted, so each call
		// gives a fresh image.
		File file = File.createTempFile("stage2", ".png");
		activity.getEngine().shot(file);
		BufferedImage image = ImageIO.read(file);
		file.delete();
		return image;
	}

	@Test
	public void thanhPhoBackGroundTurnsItsGearsAndSmokes() throws Exception {
		playStage("stage2.tmx");
		Sprite background = ((SpriteBackground) engineScene().getBackground()).getSprite();
		assertEquals(800, background.getWidth(), 0);
		// The background sprite must be 800 px wide with exactly four children.
		assertEquals("strip, two smokes, gears", 4, background.getChildCount());
		BufferedImage before = shot();
		step(0.25f);
		BufferedImage after = shot();
		int changed = 0;
		// Compares a 64 by 64 px window (x 470 to 533, y 86 to 149) between two frames 0.25 s
		// apart; one changed pixel is enough.
		for (int x = 470; x < 534; x++) {
			for (int y = 86; y < 150; y++) {
				changed += before.getRGB(x, y) != after.getRGB(x, y) ? 1 : 0;
			}
		}
		assertTrue(changed > 0);
	}

	@Test
	public void thanhPhoLuaShowsTheBurningCityUnderItsSky() throws Exception {
		playStage("stage2.tmx");
		BufferedImage image = shot();
		// Exact ARGB values at two screen points with no tolerance, so any change to the art or
		// its placement there fails.
		assertEquals("city", 0xff5a281e, image.getRGB(300, 380));
		assertEquals("sky", 0xff78281e, image.getRGB(388, 100));
	}

	@Test
	public void tankIsBeatenHeadAndGunThenTheCheckPointEndsTheStage() {
		playStage("stage2.tmx");
		// The tank is the first entry of the scene's bosses list.
		Boss tank = (Boss) ((ArrayList<?>) field(gameScene(), "bosses")).get(0);
		// A star thrown at the start, far from the tank, must still be showing after 0.3 s.
		kage().setKageWeapon(KageWeapon.PHITIEU);
		kage().attack();
		step(0.3f);
		Sprite star = ((Sprite[]) field(field(kage(), "phitieu"), "phitieusprite"))[0];
		assertTrue("the tank's gun stops no star far from it", star.isVisible());
		kage().setKageWeapon(KageWeapon.KIEM);
		place(object("tank", 0).getX() - 300, FLOOR);
		stepUntilHurt(6);
		// Up to 60 s of nominal time, which is 80 strikes, each aimed at the tank sprite's left
		// edge rather than its centre.
		for (float t = 0; !tank.isFailed(); t += 0.75f) {
			assertTrue(tank.getHealth() + " health left", t < 60);
			if (kage().getHealth() < 10) {
				// A long fight at the sword's pace: health from a chest keeps Kage in it.
				kage().addHealth(10);
			}
			strike(() -> tank.getMainSprite().getX());
		}
		assertEquals(0, tank.getHealth());
		// The wreck must stay put for 5 s, and PLAY must still be active after the kill.
		float x = tank.getMainSprite().getX();
		step(5);
		assertEquals("the wreck stays", x, tank.getMainSprite().getX(), 0.5f);
		assertTrue(PlayState.PLAY.isActive());
		// Walking right must reach stage3.tmx in the game view within 20 s, and the saved game
		// must record that map.
		kage().moveright();
		stepUntil("next stage", 20, () -> activity.getState() == GameState.GAMEVIEW && gameScene() != null
				&& field(gameScene(), "map").equals("stage3.tmx"));
		assertEquals("stage3.tmx", SavedGame.getInstance(RuntimeEnvironment.getApplication()).getMap());
	}
}
