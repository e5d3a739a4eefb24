/*
 * Plays stage3.tmx and tests one enemy, object or background at a time, putting Kage's body
 * straight beside it. slashAt is the core step: it places Kage so his sword's reach centres on an
 * x, turns him, waits until he can slash, attacks, and then steps 0.7 s. slashUntilDead repeats
 * this on the enemy's current centre. Enemies come from enemies(...) and objects from
 * kageWeapon(...), and their inner state is read by field name. Every wait is bounded by a
 * stepUntil timeout or a loop count.
 */
package com.seltavex.neiht;

import com.seltavex.neiht.kageobject.CuaMay;
import com.seltavex.neiht.kageobject.RobotBanLua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Enemy;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Giun;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai10;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai11;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai5;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai7;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Sung;

import com.seltavex.neiht.SavedGame.SavedGame;

import java.util.List;

import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.input.touch.TouchEvent;
import org.junit.Test;

import host.HostDriver;

/**
 * Stage 3 as the game builds it: each enemy and object acts against Kage and falls to his sword.
 * Kage is put beside the one under test instead of walking the whole stage.
 */
public class Stage3Test extends GameTestBase {
	/**
	 * Feet y on the ground and in the water section.
	 */
	private static final float FLOOR = 416, WATER = 448;

	/** Kage's body with its left edge at x and its feet at bottom. */
	private void putKage(float x, float bottom) {
		// The body centre goes 15 px right of x, so putKage(445, FLOOR) puts it at (14.375,
		// 11.90625). No step is taken here; the caller steps.
		kage().getBody().setTransform((x + 15) / 32f, (bottom - 35) / 32f, 0);
		kage().getBody().setLinearVelocity(0, 0);
	}

	/** Kage facing right with his sword's reach centred on x, feet at bottom, slashes once. */
	private void slashAt(float x, float bottom) {
		slashAt(x, bottom, true);
	}

	/**
	 * Worked example: slashAt(500, FLOOR) puts the body edge at 445, the sprite's left at 428 and
	 * the reach centre at 428 + 72 = 500. Facing left, the sprite's left is 508 and its mirrored
	 * reach is 508 - 8 = 500.
	 */
	private void slashAt(float x, float bottom, boolean right) {
		// The reach is centred 72 px from the left of his 64 px sprite, mirrored facing left; the
		// body starts 17 px into the sprite.
		putKage((right ? x - 72 : x + 8) + 17, bottom);
		if (right) {
			// Moving and then stopping at once only turns him to face that way.
			kage().moveright();
		} else {
			kage().moveleft();
		}
		kage().stop();
		step(0.05f);
		// Put down from the air, as after a knock-back, he lands first.
		stepUntil("Kage can slash", 2, this::canSlash);
		kage().attack();
		// The sword is ready again half a second after its trail.
		step(0.7f);
	}

	private float centreX(Sprite sprite) {
		return sprite.getX() + sprite.getWidth() / 2;
	}

	private void stepUntilHurt(float seconds) {
		int health = kage().getHealth();
		stepUntil("Kage hurt", seconds, () -> kage().getHealth() < health);
	}

	private void slashUntilDead(Enemy enemy, float bottom, int slashes) {
		// Re-centres on the enemy before each swing because it may have moved. It stops early once
		// health is gone and fails if the swings run out.
		for (int i = 0; i < slashes && enemy.getHealth() > 0; i++) {
			slashAt(centreX(enemy.getMainSprite()), bottom);
		}
		assertTrue(enemy.getHealth() <= 0);
		assertFalse(enemy.getMainSprite().isVisible());
	}

	@Test
	public void quai7ShootsSplitsAndFallsWithItsFlyingPart() {
		playStage("stage3.tmx");
		Quai7 quai7 = enemies(Quai7.class).get(0);
		putKage(1980, FLOOR);
		stepUntilHurt(4);
		// After one slash Quai7 has 2 health. Its lower body and the flying part from getWeapon
		// must then both show.
		slashAt(centreX(quai7.getMainSprite()), FLOOR);
		assertEquals(2, quai7.getHealth());
		Sprite lower = (Sprite) field(quai7, "bottombodysprite");
		Object flypart = quai7.getWeapon();
		Sprite fly = (Sprite) field(flypart, "flysprite");
		assertTrue(lower.isVisible());
		assertTrue(fly.isVisible());
		// Kage goes round to its right: the lower body walks after him.
		putKage(centreX(lower) + 150, FLOOR);
		// With Kage 150 px right of the lower body's centre, it must move right within 1.5 s and
		// be flipped.
		float x = lower.getX();
		step(1.5f);
		assertTrue(lower.getX() > x);
		assertTrue("the lower body faces its way", lower.isFlippedHorizontal());
		slashUntilDead(quai7, FLOOR, 10);
		assertFalse(lower.isVisible());
		for (int i = 0; i < 40 && fly.isVisible(); i++) {
			// Slashes at the flying part with Kage's feet 30 px below its bottom, for up to 40
			// tries.
			slashAt(centreX(fly), fly.getY() + fly.getHeight() + 30);
		}
		assertFalse(fly.isVisible());
	}

	@Test
	public void ghostCitySmokeDriftsBehindTheStage() {
		playStage("stage3.tmx");
		Sprite city = ((SpriteBackground) engineScene().getBackground()).getSprite();
		assertEquals(800, city.getWidth(), 0);
		// The first child of the background is a SpriteBatch of smoke. puffY reads the y of its
		// first submitted entry, which must fall, i.e. move up, within a second.
		SpriteBatch smoke = (SpriteBatch) city.getChildByIndex(0);
		float y = puffY(smoke);
		step(1);
		assertTrue(puffY(smoke) < y);
	}

	private float puffY(SpriteBatch smoke) {
		return (Float) field(((List<?>) field(smoke, "submitted")).get(0), "y");
	}

	@Test
	public void quai5LeapsFromTheWaterAndThrows() {
		playStage("stage3.tmx");
		Quai5 quai5 = enemies(Quai5.class).get(0);
		AnimatedSprite[] splashes = (AnimatedSprite[]) field(quai5, "water");
		putKage(4700, WATER);
		step(0.3f);
		// At x 4700 in the water it swims left (negative x velocity) unflipped. State 1 is the
		// leap, with the first splash shown; state 4 is landed, after which Kage goes 150 px to
		// its right at its own feet level.
		assertTrue(quai5.getBody().getLinearVelocity().x < 0);
		assertFalse("swims facing left, its way", quai5.getMainSprite().isFlippedHorizontal());
		stepUntil("a leap", 4, () -> quai5.getState() == 1);
		assertTrue("a splash", splashes[0].isVisible());
		stepUntil("landed", 4, () -> quai5.getState() == 4);
		Sprite sprite = quai5.getMainSprite();
		float bottom = sprite.getY() + sprite.getHeight();
		putKage(sprite.getX() + 150, bottom);
		stepUntilHurt(2);
		slashUntilDead(quai5, bottom, 8);
	}

	@Test
	public void quai10LeapsOntoKage() {
		playStage("stage3.tmx");
		Quai10 quai10 = enemies(Quai10.class).get(0);
		putKage(1300, FLOOR);
		stepUntilHurt(4);
		// Struck on the ground, with the near end of the trail: Kage's centre 70 px from its own,
		// out of reach of its touch (50 px) and its blow (60 px).
		for (int i = 0; i < 20 && quai10.getHealth() > 0; i++) {
			// Each round waits up to 2 s for any state other than 1 before slashing.
			stepUntil("Quai10 on the ground", 2, () -> quai10.getState() != 1);
			slashAt(centreX(quai10.getMainSprite()) - 30, FLOOR);
		}
		assertTrue(quai10.getHealth() <= 0);
		assertFalse(quai10.getMainSprite().isVisible());
	}

	@Test
	public void quai11WalksBetweenItsBoundsAndStrikes() {
		playStage("stage3.tmx");
		Quai11 quai11 = enemies(Quai11.class).get(0);
		putKage(300, FLOOR);
		// Waits until its x is under 620 with direction 1, then puts Kage 80 px to its right.
		stepUntil("walked to its left bound and back", 8, () -> quai11.getMainSprite().getX() < 620 && (Integer) field(quai11, "direction") == 1);
		putKage(quai11.getMainSprite().getX() + 80, FLOOR);
		stepUntilHurt(6);
		slashUntilDead(quai11, FLOOR, 20);
	}

	@Test
	public void sungFiresLeftUntilItIsWrecked() {
		playStage("stage3.tmx");
		Sung sung = enemies(Sung.class).get(0);
		putKage(2650, FLOOR);
		stepUntilHurt(4);
		slashUntilDead(sung, FLOOR, 10);
		// Once it is dead, its sungdead sprite must show.
		assertTrue(sung.getSprite("sungdead").isVisible());
	}

	@Test
	public void cuaMaySawFiresBothWaysAndBreaks() {
		playStage("stage3.tmx");
		Object saw = ((List<?>) field(kageWeapon(CuaMay.class), "cuaMayEntities")).get(0);
		putKage(3300, FLOOR);
		stepUntilHurt(7);
		for (int i = 0; i < 400 && (Integer) field(saw, "health") > 0; i++) {
			// Swings only when the saw's posY is at least 330, aiming at posX + 32 and polling
			// every 0.1 s, for at most 400 rounds. Health must reach 0, and visible must be false
			// 1.1 s later.
			if ((Float) field(saw, "posY") >= 330) {
				slashAt((Float) field(saw, "posX") + 32, FLOOR);
			} else {
				step(0.1f);
			}
		}
		assertEquals(0, field(saw, "health"));
		step(1.1f);
		assertEquals(false, field(saw, "visible"));
	}

	@Test
	public void robotBanLuaVolleysAndBreaks() {
		playStage("stage3.tmx");
		Object robot = ((Object[]) field(kageWeapon(RobotBanLua.class), "robots"))[0];
		putKage(3760, FLOOR);
		stepUntilHurt(6);
		for (int i = 0; i < 10 && (Integer) field(robot, "health") > 0; i++) {
			// Ten slashes at posX + 32 at most. Right after the last one, health and alpha must
			// both be 0.
			slashAt((Float) field(robot, "posX") + 32, FLOOR);
		}
		assertEquals(0, field(robot, "health"));
		assertEquals(0f, field(robot, "alpha"));
	}

	@Test
	public void giunFightIsWonAndTheStageEndsIntoTheNext() {
		playStage("stage3.tmx");
		Giun giun = enemies(Giun.class).get(0);
		Quai5 quai5 = enemies(Quai5.class).get(0);
		putKage(5730, WATER);
		step(0.1f);
		// One step after Kage is put at x 5730, the first Quai5 must have no health left.
		assertTrue("the swimmers are cleared", quai5.getHealth() <= 0);
		stepUntilHurt(10);
		// Two hits left, to keep the fight short.
		giun.addHealth(-5);
		Sprite head = giun.getMainSprite();
		for (int i = 0; i < 200 && giun.getHealth() > 0; i++) {
			float y = head.getY() + head.getHeight() / 2;
			// Slashes only in state 1 with the head's centre between y 350 and 430. Direction -1
			// makes Kage face right; otherwise he faces left.
			if (giun.getState() == 1 && y > 350 && y < 430) {
				slashAt(centreX(head), WATER, (Integer) field(giun, "direction") == -1);
			} else {
				step(0.1f);
			}
		}
		assertEquals(0, giun.getHealth());
		step(3);
		assertFalse(head.isVisible());
		// The touch at (220, 360) after the head hides must lead to stage4.tmx within 20 s, and
		// the save must record it.
		HostDriver.touch(activity, 220, 360, TouchEvent.ACTION_DOWN);
		stepUntil("the next stage", 20, () -> "stage4.tmx".equals(field(gameScene(), "map")));
		assertEquals("stage4.tmx", SavedGame.getInstance(activity).getMap());
	}
}
