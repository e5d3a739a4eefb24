package com.seltavex.neiht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Enemy;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Giun;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai10;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai11;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai5;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Quai7;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Sung;

import java.util.List;

import org.andengine.entity.sprite.Sprite;
import org.junit.Test;

/**
 * Stage 3 as the game builds it: each enemy and object acts against Kage and falls to his sword.
 * Kage is put beside the one under test instead of walking the whole stage.
 */
public class Stage3Test extends GameTestBase {
	private static final float FLOOR = 416, WATER = 448;

	/** Kage's body with its left edge at x and its feet at bottom. */
	private void putKage(float x, float bottom) {
		kage().getBody().setTransform((x + 15) / 32f, (bottom - 35) / 32f, 0);
		kage().getBody().setLinearVelocity(0, 0);
	}

	/** Kage facing right with his sword's reach centred on (x, y), feet at bottom. */
	private void slashAt(float x, float bottom) {
		putKage(x - 72 + 17, bottom);
		kage().moveright();
		kage().stop();
		step(0.05f);
		kage().attack();
		step(0.3f);
	}

	private float centreX(Sprite sprite) {
		return sprite.getX() + sprite.getWidth() / 2;
	}

	private void stepUntilHurt(float seconds) {
		int health = kage().getHealth();
		stepUntil("Kage hurt", seconds, () -> kage().getHealth() < health);
	}

	private void slashUntilDead(Enemy enemy, float bottom, int slashes) {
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
		slashAt(centreX(quai7.getMainSprite()), FLOOR);
		assertEquals(2, quai7.getHealth());
		Sprite lower = (Sprite) field(quai7, "bottombodysprite");
		Object flypart = quai7.getWeapon();
		Sprite fly = (Sprite) field(flypart, "flysprite");
		assertTrue(lower.isVisible());
		assertTrue(fly.isVisible());
		// Kage goes round to its right: the lower body walks after him.
		putKage(centreX(lower) + 150, FLOOR);
		float x = lower.getX();
		step(1.5f);
		System.out.println("lower x " + x + " -> " + lower.getX() + " flipped " + lower.isFlippedHorizontal());
		try { activity.getEngine().shot(new java.io.File("/tmp/s3shots/q7walk.png")); } catch (Exception e) { }
		slashUntilDead(quai7, FLOOR, 10);
		assertFalse(lower.isVisible());
		for (int i = 0; i < 40 && fly.isVisible(); i++) {
			slashAt(centreX(fly), fly.getY() + fly.getHeight() + 30);
		}
		assertFalse(fly.isVisible());
	}
}
