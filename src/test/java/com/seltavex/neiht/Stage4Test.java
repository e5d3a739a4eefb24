/*
 * Plays stage4.tmx and boss2.tmx mostly through the HUD, pressing and releasing controls by screen
 * position. fight is the shared combat driver. Each round it reads a foe's posX, posY and health,
 * then walks in, backs off, or turns and swings, and advances time by the slice it used. It tops
 * Kage's health up so only the time limit ends a fight. inReach holds the geometry of a landing
 * swing, and both fight and the Boss2 fight rely on it. Handlers, layers and inner fields are
 * reached by name.
 */
package com.seltavex.neiht;

import com.seltavex.neiht.kageobject.QuaiDemon;
import com.seltavex.neiht.kageobject.QuaiNhen;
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
	/**
	 * Screen x of the left and right controls (at y 360) and screen y of the up and down controls
	 * (at x 140).
	 */
	private static final float LEFT = 60, RIGHT = 220, UP = 280, DOWN = 440;

	/** Holds a HUD control (left/right at y 360, up/down at x 140) for some seconds. */
	private void hold(float x, float y, float seconds) {
		HostDriver.touch(activity, x, y, TouchEvent.ACTION_DOWN);
		step(seconds);
		HostDriver.touch(activity, x, y, TouchEvent.ACTION_UP);
		// This extra step after the release is why fight adds one HostDriver.STEP to each hold's
		// time.
		step(HostDriver.STEP);
	}

	/** Puts Kage's sprite left edge at x on the floor where he stands. */
	private void place(float x) {
		// Only x changes: the body centre goes to x + 32, half the 64 px sprite, and the body's
		// current y is kept.
		kage().getBody().setTransform((x + 32) / 32f, kage().getBody().getPosition().y, 0);
		step(0.1f);
	}

	/** The object whose update handler of the given class runs on a child of the scene. */
	private Object handlerOwner(String handler) {
		// The first scene child whose handlers list holds a handler of that simple class name
		// wins. The handler's this$0, its enclosing instance, is returned.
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
	 * Whether the level-1 sword trail lands on the box: the trail, 48 px wide and 24 px high, is
	 * centred 72 px from the left of Kage's 64 px sprite and 40 px below its top, mirrored when he
	 * faces left. Its centre must fall within the box's width and it must overlap the box's height.
	 */
	private boolean inReach(float x, float y, float w, float h) {
		Sprite k = kage().getMainSprite();
		// Worked example: a sprite at x 100 facing right gives cx 172 and cy = top + 40. A 48 px
		// box at x 150 takes the hit, since 150 <= 172 <= 198, if its y span meets cy - 12 to cy +
		// 12. Facing left, cx is 92.
		float cx = k.getX() + ((Integer) field(kage(), "direction") == -1 ? 64 - 72 : 72), cy = k.getY() + 40;
		return cx >= x && cx <= x + w && cy + 12 > y && cy - 12 < y + h;
	}

	/**
	 * Kage fights a foe (a size px box at its posX, posY) with the HUD and the sword until its health
	 * is gone: once it has stood 0.3 s on his floor (the spider's landing volley has gone out) he
	 * walks up to 48 px beside it when it is within 300 px, faces it and swings when it is in the
	 * trail's reach, at most every 0.7 s (the sword recovers for 0.5 s); while it is in the air or
	 * has just come down he keeps 210 px off where it last stood, out of the spider's 200 px range.
	 * Fails after the seconds, or when the foe never hurt Kage. Health from a chest keeps Kage in it.
	 */
	private void fight(String what, float seconds, Object foe, float size) {
		int lowest = Kage.MAXHEALTH;
		// last is the foe's centre x as last seen level with Kage. landed is the time since it was
		// last off his level; it starts at 0.3 so the first round may approach.
		float rest = 0, landed = 0.3f, last = (Float) field(foe, "posX") + size / 2;
		for (float t = 0; (Integer) field(foe, "health") > 0;) {
			assertTrue("not beaten in " + seconds + " s: " + what, t < seconds);
			float x = (Float) field(foe, "posX"), y = (Float) field(foe, "posY");
			Sprite k = kage().getMainSprite();
			// Level means the foe's span overlaps rows 28 to 52 from the top of Kage's sprite;
			// otherwise landed resets to 0.
			if (y < k.getY() + 52 && y + size > k.getY() + 28) {
				last = x + size / 2;
			} else {
				landed = 0;
			}
			float kx = k.getX() + 32, off = last - kx, walk = 0;
			// Approach leaves a dead band of 40 to 56 px. Within 300 px, walk is the distance
			// beyond 48 px, so off 100 gives walk 52, to the right.
			if (landed >= 0.3f && Math.abs(off) < 300 && Math.abs(Math.abs(off) - 48) > 8) {
				walk = Math.abs(off) - 48;
			} else if (landed < 0.3f && Math.abs(off) < 210) {
				// When not yet landed and nearer than 210 px, walk is negative. The sign test
				// below turns that into walking away from last.
				walk = Math.abs(off) - 210;
			}
			float dt = 0.05f;
			if (walk != 0 && kage().getState() <= Kage.MOVING) {
				// The hold lasts walk / 208 s, capped at 0.2 s, so walk 52 gives 0.25, capped to
				// 0.2. In any state above MOVING he does not walk.
				dt = Math.min(0.2f, Math.abs(walk) / 208);
				hold((off > 0) == (walk > 0) ? RIGHT : LEFT, 360, dt);
				dt += HostDriver.STEP;
			} else {
				int direction = (Integer) field(kage(), "direction");
				// Turns only when facing the wrong way, with a move and an immediate stop.
				if (off > 0 && direction != 1) {
					kage().moveright();
					kage().stop();
				} else if (off < 0 && direction != -1) {
					kage().moveleft();
					kage().stop();
				}
				// Each swing sets rest to 0.7, and every slice of time counts it down.
				if (rest <= 0 && kage().getState() <= Kage.MOVING && inReach(x, y, size, size)) {
					kage().attack();
					rest = 0.7f;
				}
				step(dt);
			}
			t += dt;
			rest -= dt;
			landed += dt;
			lowest = Math.min(lowest, kage().getHealth());
			// Below 8 health, 10 is added. lowest is taken first, so the hit still counts as the
			// foe hurting Kage.
			if (kage().getHealth() < 8) {
				kage().addHealth(10);
			}
		}
		lowest = Math.min(lowest, kage().getHealth());
		assertTrue(what + " never hurt Kage", lowest < Kage.MAXHEALTH);
	}

	@Test
	public void towerBackgroundAndLaserThatHurtsKageUnderItsBeam() {
		playStage("stage4.tmx");
		Sprite background = ((SpriteBackground) engineScene().getBackground()).getSprite();
		assertEquals("tower and two smoke batches", 3, background.getChildCount());
		// Holds right 0.3 s at a time for up to 6 s until health drops. Kage's sprite must then be
		// between x 300 and 430.
		for (float t = 0; kage().getHealth() == Kage.MAXHEALTH; t += 0.3f) {
			assertTrue("the beam never hit", t < 6);
			hold(RIGHT, 360, 0.3f);
		}
		float x = kage().getMainSprite().getX();
		assertTrue("hit under the beam at x 416, not at " + x, x > 300 && x < 430);
		// The first of nhenLasers on the LaserHandler's owner. With Kage at x 1500, its
		// laserEntity must have alpha 0.
		Object laser = ((List<?>) field(handlerOwner("LaserHandler"), "nhenLasers")).get(0);
		place(1500);
		step(0.1f);
		assertEquals("far from its bound the beam is off", 0f, (Float) field(field(laser, "laserEntity"), "alpha"), 0);
	}

	@Test
	public void ladderClimbsUpAndDownWithTheNetLayerShownWhileClimbing() {
		playStage("stage4.tmx");
		place(600);
		// At x 600, a 0.2 s hold on up must start LEOTHANG with luoi1 shown and luoi2 hidden.
		hold(140, UP, 0.2f);
		assertEquals(Kage.LEOTHANG, kage().getState());
		assertTrue(layer("luoi1").isVisible());
		assertFalse(layer("luoi2").isVisible());
		for (float t = 0; kage().getState() == Kage.LEOTHANG; t += 0.5f) {
			assertTrue(t < 5);
			hold(140, UP, 0.5f);
		}
		step(0.3f);
		// Feet must be at y 224 within 3 px, with luoi2 shown. The down control then takes him
		// back to 416.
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
		// The first spider in QuaiNhen's nhens list, fought as a 48 px box for up to 30 s.
		Object nhen = ((List<?>) field(kageWeapon(QuaiNhen.class), "nhens")).get(0);
		fight("spider", 30, nhen, 48);
	}

	@Test
	public void demonThrowsFireballsAtKageAndDiesToTheSword() {
		playStage("stage4.tmx");
		place(1400);
		Object demon = ((List<?>) field(kageWeapon(QuaiDemon.class), "demons")).get(0);
		fight("demon", 20, demon, 64);
	}

	/** Killed as it winds up its throw, the demon throws nothing. */
	@Test
	public void demonKilledWindingUpThrowsNothing() {
		playStage("stage4.tmx");
		place(1400);
		QuaiDemon demons = kageWeapon(QuaiDemon.class);
		Object demon = ((List<?>) field(demons, "demons")).get(0);
		stepUntil("the wind-up", 10, () -> (Integer) field(demon, "state") == 1);
		setField(demon, "health", 1);
		// Kage's sprite on the demon's centre, as his sword's trail meets it.
		kage().getBody().setTransform(((Float) field(demon, "posX") + 32) / 32f, ((Float) field(demon, "posY") + 32 + 5) / 32f, 0);
		step(HostDriver.STEP);
		// QuaiDemon's collide must see Kage's sprite before the check begins.
		assertTrue(demons.collide(kage().getMainSprite()));
		for (float t = 0; t < 3; t += HostDriver.STEP) {
			// For 3 s, checked at every step, each small fireball of each big fireball must stay
			// at alpha 0.
			for (Object ball : (Object[]) field(demon, "bigFireBall")) {
				for (Object small : (Object[]) field(ball, "smallFireBalls")) {
					assertEquals(0f, (Float) field(small, "alpha"), 0);
				}
			}
			step(HostDriver.STEP);
		}
	}

	@Test
	public void finalCheckPointWalksKageToTheBossManAndGoesOnToBoss2() {
		playStage("stage4.tmx");
		place(1900);
		// From x 1900 the check point must start ANIMATION within 2 s and reach boss2.tmx in PLAY
		// within 15 s.
		stepUntil("the check point takes over", 2, () -> PlayState.ANIMATION.isActive());
		stepUntil("boss2 plays", 15, () -> "boss2.tmx".equals(field(gameScene(), "map")) && PlayState.PLAY.isActive());
		assertEquals("boss2.tmx", SavedGame.getInstance(activity).getMap());
	}

	/** Shells of a volley still waiting to go out as the boss dies go out hidden and hurt no one. */
	@Test
	public void boss2ShellsStillWaitingAsItDiesHurtNoOne() {
		playStage("boss2.tmx");
		Boss2 boss = enemies(Boss2.class).get(0);
		stepUntil("a volley", 10, () -> (Integer) field(boss, "state") == Boss2.ATTACKING);
		// Health 1 and hit 1 are set before die() in the middle of a volley. The shell at index 11
		// must hide within 4 s.
		setField(boss, "health", 1);
		setField(boss, "hit", 1);
		boss.die();
		Sprite shell = (Sprite) field(((Object[]) field(boss, "weapon"))[11], "dansprite");
		stepUntil("the last shell goes out hidden", 4, () -> !shell.isVisible());
		int health = kage().getHealth();
		for (float t = 0; t < 1; t += HostDriver.STEP) {
			// For 1 s, Kage's body is held on that shell's centre at every step, and his health
			// must not change.
			kage().getBody().setTransform((shell.getX() + shell.getWidthScaled() / 2) / 32f,
					(shell.getY() + shell.getHeightScaled() / 2) / 32f, 0);
			step(HostDriver.STEP);
		}
		assertEquals(health, kage().getHealth());
	}

	/**
	 * The boss flies in along its path to its stand point, then shells, flies and falls on Kage;
	 * Kage keeps beside it with the HUD and cuts it down, and the stage goes on.
	 */
	@Test
	public void boss2EntersShellsKageAndIsBeatenIntoTheNextStage() {
		// Saving boss2.tmx before start makes the menu tap at (400, 315) load straight into Boss2.
		SavedGame.getInstance(RuntimeEnvironment.getApplication()).saveMap("boss2.tmx");
		start();
		openMenu();
		tap(400, 315);
		stepUntil("the game scene", 5, () -> activity.getState() == GameState.GAMEVIEW);
		Boss2 boss = enemies(Boss2.class).get(0);
		// The boss must first show past x 700, and then appear must turn true with it at x 600,
		// within 1 px.
		stepUntil("the boss on its path", 2, () -> boss.getMainSprite().getX() > 700);
		stepUntil("the boss at its stand point", 6, () -> (Boolean) field(boss, "appear"));
		assertEquals(600, boss.getMainSprite().getX(), 1);
		stepUntil("play", 5, () -> PlayState.PLAY.isActive());
		float held = 0, rest = 0;
		int lowest = Kage.MAXHEALTH;
		boolean shortened = false;
		for (float t = 0; !boss.isFailed(); t += 0.1f, rest -= 0.1f) {
			assertTrue("boss not beaten", t < 30);
			float bx = boss.getMainSprite().getX(), kx = kage().getMainSprite().getX();
			// Kage counts as left when his centre (kx + 32) is left of bx + 48. He aims for bx -
			// 50 on that side and bx + 82 on the other.
			boolean left = kx + 32 < bx + 48;
			float want = left ? bx - 50 : bx + 82;
			int direction = (Integer) field(kage(), "direction");
			// More than 20 px from that spot, the control towards it is wanted. Nearer, a wrong
			// facing asks for the control towards the boss; otherwise no control is wanted.
			float need = Math.abs(kx - want) > 20 ? (kx < want ? RIGHT : LEFT)
					: left && direction != 1 ? RIGHT : !left && direction != -1 ? LEFT : 0;
			// A control is released only when the wanted one changes and pressed only when newly
			// wanted, so a steady need keeps one long hold.
			if (need != held && held != 0) {
				HostDriver.touch(activity, held, 360, TouchEvent.ACTION_UP);
			}
			if (need != 0 && need != held) {
				HostDriver.touch(activity, need, 360, TouchEvent.ACTION_DOWN);
			}
			int state = (Integer) field(boss, "state");
			if (need == 0 && held == 0 && rest <= 0 && state != Boss2.STANDING && state != Boss2.PREATTACKING
					&& boss.getHealth() > 0 && inReach(bx, boss.getMainSprite().getY(), 96, 96)) {
				// At most every 0.7 s, the tap included: the sword recovers for 0.5 s.
				tap(640, 430);
				t += 0.2f;
				rest = 0.5f;
			}
			held = need;
			step(0.1f);
			lowest = Math.min(lowest, kage().getHealth());
			if (kage().getHealth() < 8) {
				// A long fight at the sword's pace: health from a chest keeps Kage in it.
				kage().addHealth(10);
			}
			if (!shortened && (Integer) field(boss, "hit") >= 4) {
				// Four sword hits cost the boss two of its 20 points; rather than 36 more, it is put
				// on its last point with an odd hit count, so the next hit beats it.
				assertEquals(18, boss.getHealth());
				setField(boss, "health", 1);
				setField(boss, "hit", 1);
				shortened = true;
			}
		}
		// The boss must have lowered Kage's health at some point. After that the game must reach
		// stage5.tmx in PLAY within 10 s.
		assertTrue("the boss hurt Kage", lowest < Kage.MAXHEALTH);
		stepUntil("the next stage", 10, () -> "stage5.tmx".equals(field(gameScene(), "map")) && PlayState.PLAY.isActive());
	}
}
