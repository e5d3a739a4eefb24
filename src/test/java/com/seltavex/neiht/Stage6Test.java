/*
 * Plays stage 6 afresh in each test: riding and hanging from the sliding bars, watching the
 * QuaiThanhLeo on its bar, and crossing the pit to the check point that loads boss6.tmx. Kage is
 * driven by direct calls rather than HUD touches, with moveright repeated every step while a hold
 * lasts. The bars are found by reflection: owner finds the object whose inner ThanhTruotHandler
 * sits among the update handlers of the engine scene or its direct children, and top reads a bar's
 * private posY.
 */
package com.seltavex.neiht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gnoud.playstate.PlayState;
import com.seltavex.neiht.SavedGame.SavedGame;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.QuaiThanhLeo;

import java.util.List;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.Sprite;
import org.junit.Test;

import host.HostDriver;

/**
 * Stage 6: the sliding bars Kage rides and hangs from, the enemy on its climbing bar, and the end
 * of the stage.
 */
public class Stage6Test extends GameTestBase {
	@Test
	public void kageHangsFromARisingBarMovesAlongItThenRidesIt() {
		playStage("stage6.tmx");
		Object rising = bars().get(0);
		Kage k = kage();
		walkRightTo(700);
		// A top in (200, 275] is the window in which the jump below is expected to catch the
		// rising bar.
		stepUntil("the rising bar above the pit's edge", 10, () -> top(rising) <= 275 && top(rising) > 200);
		k.jump();
		stepUntil("caught the bar", 1, () -> {
			k.moveright();
			return k.getState() == Kage.SWINGING;
		});
		k.stop();
		float x = k.getMainSprite().getX(), y = k.getMainSprite().getY();
		hold(k, 0.5f);
		assertTrue("moves along the bar", k.getMainSprite().getX() > x + 40);
		assertTrue("rises with it", k.getMainSprite().getY() < y - 20);
		// The bar wraps to the bottom of its range; Kage falls onto it and rides it up.
		stepUntil("standing on the bar", 6, () -> k.getState() == Kage.STANDING);
		y = k.getMainSprite().getY();
		step(0.5f);
		// Kage's sprite bottom, y plus height, must sit on the bar's top within 6.
		assertEquals(k.getMainSprite().getY() + k.getMainSprite().getHeight(), top(rising), 6);
		assertTrue("carried up", k.getMainSprite().getY() < y - 20);
	}

	@Test
	public void quaiThanhLeoPatrolsItsBarAndDropsItsWeaponOnKage() {
		playStage("stage6.tmx");
		QuaiThanhLeo quai = enemies(QuaiThanhLeo.class).get(0);
		Sprite weapon = (Sprite) field(field(quai, "weapon"), "vksprite");
		Kage k = kage();
		float max = quai.getMaxLeoX();
		stepUntil("turns at its right limit", 10, () -> quai.getMainSprite().getX() >= max);
		step(0.5f);
		assertTrue(quai.getMainSprite().getX() < max);
		int health = k.getHealth();
		stepUntil("drops its weapon", 5, () -> weapon.isVisible() && weapon.getY() < k.getMainSprite().getY());
		stepUntil("the weapon hurts Kage", 5, () -> k.getHealth() < health);
		// It has no health to lose: the sword passes it by and it keeps patrolling.
		k.attack();
		step(1);
		assertEquals(0, quai.getHealth());
		assertTrue(quai.getMainSprite().isVisible());
	}

	@Test
	public void kageCrossesThePitOnTheBarsAndTheCheckPointEndsTheStage() {
		playStage("stage6.tmx");
		Object up = bars().get(0), down = bars().get(1);
		Kage k = kage();
		walkRightTo(690);
		stepUntil("rising bar below the edge", 10, () -> top(up) <= 420 && top(up) > 400);
		jumpRight(k, 0.6f);
		walkRightTo(925);
		// The sinking bar's top must be up to 30 above the rising one's: with top(up) at 350,
		// top(down) must be from 320 up to just below 350.
		stepUntil("sinking bar level", 10, () -> top(down) >= top(up) - 30 && top(down) < top(up));
		jumpRight(k, 0.9f);
		walkRightTo(1210);
		stepUntil("sinking bar by the floor", 10, () -> top(down) >= 380 && top(down) < 400);
		jumpRight(k, 1);
		stepUntil("at the check point", 10, () -> {
			k.moveright();
			return PlayState.ANIMATION.isActive();
		});
		stepUntil("next stage", 10, () -> !"stage6.tmx".equals(field(gameScene(), "map")));
		assertEquals("boss6.tmx", field(gameScene(), "map"));
		assertEquals("boss6.tmx", SavedGame.getInstance(activity).getMap());
	}

	private void walkRightTo(float x) {
		stepUntil("walk to " + x, 10, () -> {
			if (kage().getMainSprite().getX() >= x) {
				kage().stop();
				return true;
			}
			kage().moveright();
			return false;
		});
	}

	private void jumpRight(Kage k, float seconds) {
		k.jump();
		hold(k, seconds);
		step(1);
	}

	/**
	 * Steps of 1/60 s add up to the given seconds, so 0.5 gives about 30 steps of moveright, then
	 * stop so Kage is not left walking.
	 */
	private void hold(Kage k, float seconds) {
		for (float t = 0; t < seconds; t += HostDriver.STEP) {
			k.moveright();
			step(HostDriver.STEP);
		}
		k.stop();
	}

	private float top(Object bar) {
		return (Float) field(bar, "posY");
	}

	private List<?> bars() {
		return (List<?>) field(owner("ThanhTruotHandler"), "thanhTruots");
	}

	/** The object whose update handler of that class name is on the scene or one of its children. */
	private Object owner(String handler) {
		// Index -1 stands for the scene itself, then each direct child; deeper entities are not
		// searched.
		for (int i = -1; i < engineScene().getChildCount(); i++) {
			IEntity entity = i < 0 ? engineScene() : engineScene().getChildByIndex(i);
			for (Object h : (List<?>) field(entity, "handlers")) {
				if (h.getClass().getSimpleName().equals(handler)) {
					// this$0 is the field javac gives an inner class for its enclosing instance,
					// so the handler's owner is returned.
					return field(h, "this$0");
				}
			}
		}
		throw new AssertionError("no " + handler);
	}
}
