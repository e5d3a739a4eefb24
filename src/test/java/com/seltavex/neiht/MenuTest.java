package com.seltavex.neiht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import com.seltavex.neiht.gamestate.GameState;
import com.seltavex.neiht.scene.MenuGame;

import org.junit.Test;

public class MenuTest extends GameTestBase {
	@Test
	public void startShowsTheMenuWithABlinkingPrompt() {
		start();
		assertEquals(GameState.MENUVIEW, activity.getState());
		assertEquals(MenuGame.MenuState.TOUCHSCREEN, menu().getMenuState());
		assertSame(menu().getScene(), engineScene());
		float alpha = touchPrompt().getAlpha();
		step(0.5f);
		assertNotEquals(alpha, touchPrompt().getAlpha(), 0.01f);
	}

	private MenuGame menu() {
		return (MenuGame) field(activity, "menuScene");
	}

	private org.andengine.entity.sprite.Sprite touchPrompt() {
		return (org.andengine.entity.sprite.Sprite) field(menu(), "touchscreen");
	}

	static Object field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
