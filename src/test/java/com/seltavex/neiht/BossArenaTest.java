/*
 * Plays the two last boss arenas from a save and checks each boss's forms, the damage it deals and
 * the stage change or finish that follows its defeat. The private strike helper does the fighting:
 * on every engine step it keeps Kage within a band of distances from a target sprite, turns him to
 * face it and slashes while a given condition holds, until a done condition is met. Between
 * strikes the tests write the boss's private counters through GameTestBase.setField, so the next
 * slashes that land end the fight. Every wait goes through stepUntil, so a boss that never reaches
 * a state fails the test instead of hanging it.
 */
package com.seltavex.neiht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Boss5;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Boss6;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.gamestate.GameState;

import java.util.function.Supplier;

import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.Sprite;
import org.junit.Test;

/**
 * The last two arenas: Boss6, then the final Boss5 whose defeat ends the game. Each fight is
 * shortened once Kage's sword has shown it lands: the boss is put on its last health point.
 */
public class BossArenaTest extends GameTestBase {
	@Test
	public void boss6TurnsDemonHurtsKageAndFallsToHisSword() {
		playStage("boss6.tmx");
		Boss6 boss = enemies(Boss6.class).get(0);
		Kage k = kage();
		// The demon form is recognised only by the main sprite becoming the same object as the
		// sprite named "boss6dungtho".
		stepUntil("demon form", 5, () -> boss.getMainSprite() == boss.getSprite("boss6dungtho"));
		int health = k.getHealth();
		stepUntil("it hurts Kage", 15, () -> k.getHealth() < health);
		// Boss6 counts as open to a slash only while the name of its demonState field does not end
		// in "SKILL".
		Supplier<Boolean> open = () -> !String.valueOf(field(boss, "demonState")).endsWith("SKILL");
		// Three landed hits, from 50 to 100 px off the boss's centre, show that the sword reaches
		// it before the fight is shortened.
		strike(boss::getMainSprite, open, () -> (Integer) field(boss, "hit") >= 3, 50, 100);
		// The health and both hit counters are preset here, so the next strike only has to run
		// until isFailed turns true.
		setField(boss, "health", 1);
		setField(boss, "hit", 15);
		setField(boss, "hit2", 1);
		strike(boss::getMainSprite, open, boss::isFailed, 50, 100);
		// After the defeat, the scene's map field changes to the final arena within 10 s.
		stepUntil("next stage", 10, () -> "boss5.tmx".equals(field(gameScene(), "map")));
	}

	@Test
	public void boss5AngelThenDemonAndItsDefeatEndsTheGame() {
		playStage("boss5.tmx");
		// Boss5 is read from the scene's stageBoss field, not from the enemies table.
		Boss5 boss = (Boss5) field(gameScene(), "stageBoss");
		Kage k = kage();
		Sprite angel = (Sprite) field(boss, "bossangelfly"), demon = (Sprite) field(boss, "bossdemonfly");
		stepUntil("the man rises into the angel", 6, angel::isVisible);
		// The angel is struck only while its y is above 250, and only until the hit counter
		// reaches 2.
		strike(() -> angel, () -> angel.getY() > 250, () -> (Integer) field(boss, "hit") >= 2, 30, 70);
		// Two hits leave the angel at 19, so each hit landed here costs one health point.
		assertEquals(19, boss.getHealth());
		// The angel is put on 10 before the demon appears, and the assert below expects 20, so the
		// demon form starts again from 20.
		setField(boss, "health", 10);
		stepUntil("the demon", 8, demon::isVisible);
		Sprite background = ((SpriteBackground) engineScene().getBackground()).getSprite();
		// The arena background is read as a SpriteBackground, and its sprite's green channel must
		// have dropped below 0.5.
		assertTrue("the sky darkened", background.getGreen() < 0.5f);
		assertEquals(20, boss.getHealth());
		// Its round of kicks and fireballs over, it dodges down and comes back on the floor by Kage.
		Object cycle = field(boss, "demon");
		// While waiting for the demon's cycle to reach state 8, Kage is given health whenever he
		// falls below 8, so the kicks and fireballs cannot end the test first.
		stepUntil("the dodge down", 40, () -> {
			if (k.getHealth() < 8) {
				k.addHealth(10);
			}
			return (Integer) field(cycle, "demonstate") == 8;
		});
		stepUntil("back by Kage", 5, () -> (Integer) field(cycle, "demonstate") == 0);
		// Once back on the floor, the demon sprite's bottom edge (y plus height) must be within
		// 0.5 px of the boss's initY.
		assertEquals((Float) field(boss, "initY"), demon.getY() + demon.getHeight(), 0.5f);
		setField(boss, "health", 1);
		setField(boss, "hit", 1);
		// With health 1 and hit preset to 1, the strike runs until isFailed, and it only slashes
		// while the demon is above y 250.
		strike(() -> demon, () -> demon.getY() > 250, boss::isFailed, 30, 70);
		stepUntil("the finish scene", 5, () -> activity.getState() == GameState.FINISHVIEW);
		// After the finish scene, the menu must come back within 40 s.
		stepUntil("then the menu", 40, () -> activity.getState() == GameState.MENUVIEW);
	}

	/** Kage walks to between near and far px of the target's centre, faces it and slashes while it is open. */
	private void strike(Supplier<Sprite> target, Supplier<Boolean> open, Supplier<Boolean> done, float near, float far) {
		Kage k = kage();
		stepUntil("struck", 90, () -> {
			if (k.getHealth() < 8) {
				// A long fight at the sword's pace: health from a chest keeps Kage in it.
				k.addHealth(10);
			}
			// dx is the target's centre minus Kage's centre, so it is positive when the target is
			// to his right.
			float dx = target.get().getX() + target.get().getWidth() / 2 - k.getMainSprite().getX()
					- k.getMainSprite().getWidth() / 2;
			if (Math.abs(dx) > far || Math.abs(dx) < near) {
				// Outside the band, Kage walks toward the target when it is too far and away from
				// it when it is too near. For example, dx 120 with far 100 moves him right, and dx
				// -20 with near 50 also moves him right, away from a target on his left.
				if ((dx > 0) == (Math.abs(dx) > far)) {
					k.moveright();
				} else {
					k.moveleft();
				}
			} else {
				k.stop();
				// Inside the band, when the sprite's flip matches the sign of dx, a single move
				// toward the target turns Kage around. He attacks only on a later step, once the
				// flip no longer matches.
				if ((dx > 0) == k.getMainSprite().isFlippedHorizontal()) {
					if (dx > 0) {
						k.moveright();
					} else {
						k.moveleft();
					}
				} else if (open.get()) {
					k.attack();
				}
			}
			return done.get();
		});
		// Kage is stopped at the end so a move from the last step does not carry into the rest of
		// the test.
		k.stop();
	}

}
