package com.seltavex.neiht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltavex.neiht.SavedGame.SavedGame;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Boss4;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.IWeapon;

import java.util.List;

import org.andengine.entity.sprite.Sprite;
import org.junit.Test;

public class Boss4Test extends GameTestBase {

	@SuppressWarnings("unchecked")
	private Boss4 boss4() {
		for (IWeapon weapon : (List<IWeapon>) field(kage(), "enemyweapons")) {
			if (weapon instanceof Boss4) {
				return (Boss4) weapon;
			}
		}
		throw new AssertionError("no Boss4 among Kage's enemy weapons");
	}

	/** A sprite's centre x. */
	private static float centre(Sprite sprite) {
		return sprite.getX() + sprite.getWidth() / 2;
	}

	/** Kage keeps after the boss and strikes when it is close, for at most the given seconds. */
	private void fight(Boss4 boss, float seconds, java.util.function.BooleanSupplier until) {
		for (float t = 0; t < seconds && !until.getAsBoolean(); t += 0.05f) {
			float dx = centre(boss.getMainSprite()) - centre(kage().getMainSprite());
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
		assertTrue("not reached in " + seconds + " s", until.getAsBoolean());
	}

	private static final int DEVIL = 2;

	private static void setHealth(Object character, int health) {
		try {
			java.lang.reflect.Field f = com.seltavex.neiht.character.twodirectioncharacter.TwoDirectionCharacter.class
					.getDeclaredField("health");
			f.setAccessible(true);
			f.setInt(character, health);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void boss4StrikesTurnsDevilAndFallsToKagesSword() {
		playStage("boss4.tmx");
		Boss4 boss = boss4();
		int health = kage().getHealth();
		stepUntil("the boss strikes Kage", 8, () -> kage().getHealth() < health);
		// Human form: the transformation comes at health 17 (one point per third hit); start at 18.
		setHealth(boss, 18);
		fight(boss, 20, () -> (Integer) field(boss, "state") == DEVIL);
		assertEquals("the devil form starts over on a full second bar", 20, boss.getHealth());
		step(0.1f);
		org.andengine.entity.primitive.Rectangle bar = (org.andengine.entity.primitive.Rectangle) field(gameScene(), "bossbar");
		assertTrue(bar.isVisible());
		assertEquals("the HUD's boss bar is full again", 200, bar.getWidth(), 0.5f);
		// Devil form: one point per second hit; leave it three.
		setHealth(boss, 3);
		fight(boss, 20, () -> boss.isFailed());
		stepUntil("the arena is won and the next stage saved", 5,
				() -> "stage6.tmx".equals(SavedGame.getInstance(activity).getMap()));
	}
}
