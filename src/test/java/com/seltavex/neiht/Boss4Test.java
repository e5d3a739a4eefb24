/*
 * Plays the fourth boss stage and checks that the boss damages Kage, then turns into a devil with
 * a refilled health bar, and finally falls so the next stage is saved. Each phase sets the boss's
 * health through reflection and then runs fight, which steers Kage with centre and inReach.
 * Between each command, fight advances the game by 0.05 s steps.
 */
package com.seltavex.neiht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltavex.neiht.SavedGame.SavedGame;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Boss4;

import org.andengine.entity.sprite.Sprite;
import org.junit.Test;

public class Boss4Test extends GameTestBase {

	/** A sprite's centre x. */
	private static float centre(Sprite sprite) {
		return sprite.getX() + sprite.getWidth() / 2;
	}

	/**
	 * Whether the level-1 sword trail lands on the sprite: the trail, 48 px wide and 24 px high, is
	 * centred 72 px from the left of Kage's 64 px sprite and 40 px below its top, mirrored when he
	 * faces left. Its centre must fall within the sprite's width and it must overlap its height.
	 */
	private boolean inReach(Sprite target) {
		Sprite k = kage().getMainSprite();
		// Facing left moves the trail centre to 64 - 72 = -8, so a sprite at x 100 gives cx 92,
		// and 172 when facing right.
		float cx = k.getX() + ((Integer) field(kage(), "direction") == -1 ? 64 - 72 : 72), cy = k.getY() + 40;
		return cx >= target.getX() && cx <= target.getX() + target.getWidth() && cy + 12 > target.getY()
				&& cy - 12 < target.getY() + target.getHeight();
	}

	/**
	 * Kage keeps 48 px beside the boss's centre, faces it and strikes when it is open and in the
	 * trail's reach, at most every 0.7 s (the sword recovers for 0.5 s), for at most the given
	 * seconds. Health from a chest keeps him in the fight.
	 */
	private void fight(Boss4 boss, float seconds, java.util.function.BooleanSupplier open,
			java.util.function.BooleanSupplier until) {
		float rest = 0;
		// rest falls by 0.05 each step, so after a strike it takes 14 steps before the next one.
		for (float t = 0; t < seconds && !until.getAsBoolean(); t += 0.05f, rest -= 0.05f) {
			if (kage().getHealth() < 8) {
				kage().addHealth(10);
			}
			// A positive dx means the boss is to Kage's right.
			float dx = centre(boss.getMainSprite()) - centre(kage().getMainSprite());
			// A negative off means Kage is closer than 48 px.
			float off = Math.abs(dx) - 48;
			int direction = (Integer) field(kage(), "direction");
			// Commands are issued only while the state is 0 or 1; otherwise time simply advances.
			if (kage().getState() <= 1) {
				if (rest <= 0 && (dx > 0) == (direction == 1) && open.getAsBoolean() && inReach(boss.getMainSprite())) {
					kage().stop();
					kage().attack();
					rest = 0.7f;
				} else if (Math.abs(off) > 12) {
					// With dx 80 (off 32) Kage moves right, toward the boss; with dx 30 (off -18)
					// he moves left, away from it.
					if ((dx > 0) == (off > 0)) {
						kage().moveright();
					} else {
						kage().moveleft();
					}
				} else {
					kage().stop();
					if (dx > 0 && direction != 1) {
						// The move is stopped at once; it serves only to make Kage face the boss.
						kage().moveright();
						kage().stop();
					} else if (dx < 0 && direction != -1) {
						kage().moveleft();
						kage().stop();
					}
				}
			}
			step(0.05f);
		}
		kage().stop();
		// Fails if the time ran out before the goal was met.
		assertTrue("not reached in " + seconds + " s", until.getAsBoolean());
	}

	private static final int DEVIL = 2;

	@Test
	public void boss4StrikesTurnsDevilAndFallsToKagesSword() {
		playStage("boss4.tmx");
		Boss4 boss = kageWeapon(Boss4.class);
		int health = kage().getHealth();
		stepUntil("the boss strikes Kage", 8, () -> kage().getHealth() < health);
		// Human form: the transformation comes at health 17 (one point per third hit); start at 18.
		setField(boss, "health", 18);
		Object human = field(boss, "bossHumanAttack"), devil = field(boss, "bossDevilAttack");
		// The man is struck while he stands on the ground (batchstate 0), the devil while it stands
		// after a dive (bossdevilstate 0).
		fight(boss, 20, () -> (Integer) field(human, "batchstate") == 0, () -> (Integer) field(boss, "state") == DEVIL);
		assertEquals("the devil form starts over on a full second bar", 20, boss.getHealth());
		step(0.1f);
		org.andengine.entity.primitive.Rectangle bar = (org.andengine.entity.primitive.Rectangle) field(gameScene(), "bossbar");
		assertTrue(bar.isVisible());
		// The bar's full width is 200 px, checked to within 0.5 px.
		assertEquals("the HUD's boss bar is full again", 200, bar.getWidth(), 0.5f);
		// Devil form: one point per second hit; leave it three.
		setField(boss, "health", 3);
		fight(boss, 25, () -> (Integer) field(devil, "bossdevilstate") == 0, () -> boss.isFailed());
		// Winning is detected by the saved map becoming stage6.tmx within 5 s.
		stepUntil("the arena is won and the next stage saved", 5,
				() -> "stage6.tmx".equals(SavedGame.getInstance(activity).getMap()));
	}
}
