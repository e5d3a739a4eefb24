/*
 * Tests the menu scene from the blinking touch prompt to each button: new game with and without a
 * save, continue, the options with the sound toggle, BACK handling and the more-games list.
 * Buttons are hit at x 400 with the row y values in the constants. They act only on release, which
 * tap provides by pressing and releasing with short steps in between. Dialog contents and started
 * intents are read through Robolectric shadows and HostDriver.dialog().
 */
package com.seltavex.neiht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.seltavex.neiht.SavedGame.SavedGame;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.KageWeapon;
import com.seltavex.neiht.gamestate.GameState;
import com.seltavex.neiht.scene.MenuGame;

import org.andengine.entity.sprite.Sprite;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.HostDriver;

public class MenuTest extends GameTestBase {
	/**
	 * The y of each menu row at x 400. SOUND is the row inside the options.
	 */
	private static final float NEWGAME = 255, CONTINUE = 315, OPTIONS = 375, MOREGAMES = 435, SOUND = 195;

	@Test
	public void startShowsTheMenuWithABlinkingPrompt() {
		start();
		assertEquals(GameState.MENUVIEW, activity.getState());
		assertSame(menu().getScene(), engineScene());
		// The prompt's alpha is sampled 0.5 s apart and must differ by more than 0.01.
		float alpha = sprite("touchscreen").getAlpha();
		step(0.5f);
		assertNotEquals(alpha, sprite("touchscreen").getAlpha(), 0.01f);
	}

	@Test
	public void firstTouchShowsTheButtonsThatActOnlyOnRelease() {
		start();
		openMenu();
		// Once the first touch is made, the logo and the prompt are hidden and the buttons show.
		assertEquals(MenuGame.MenuState.VIEWMENU, menu().getMenuState());
		assertFalse(sprite("logo").isVisible());
		assertFalse(sprite("touchscreen").isVisible());
		HostDriver.touch(activity, 400, OPTIONS, org.andengine.input.touch.TouchEvent.ACTION_DOWN);
		step(0.3f);
		// A press held for 0.3 s leaves the menu state unchanged.
		assertEquals("a press alone does nothing", MenuGame.MenuState.VIEWMENU, menu().getMenuState());
		HostDriver.touch(activity, 400, OPTIONS, org.andengine.input.touch.TouchEvent.ACTION_UP);
		step(0.1f);
		assertEquals(MenuGame.MenuState.OPTION, menu().getMenuState());
	}

	@Test
	public void newGameOnTheFirstStageStartsAtOnce() {
		start();
		openMenu();
		tap(400, NEWGAME);
		// A fresh save has no progress, so new game starts without asking.
		assertNull(HostDriver.dialog());
		stepUntil("game view", 5, () -> activity.getState() == GameState.GAMEVIEW);
		assertEquals("stage1.tmx", field(gameScene(), "map"));
	}

	@Test
	public void newGameOverASaveAsksAndYesResetsTheSave() {
		SavedGame save = SavedGame.getInstance(RuntimeEnvironment.getApplication());
		// A save on stage 3 with changed lives and weapon level, so that a reset is visible on
		// each value.
		save.saveMap("stage3.tmx");
		save.saveLife(1);
		save.saveWeaponLevel("KIEM", 3);
		start();
		openMenu();
		tap(400, NEWGAME);
		AlertDialog dialog = HostDriver.dialog();
		assertEquals("Saved data will be lost, do you want to start new game ?", shadowOf(dialog).getMessage());
		// The negative button keeps the save and the menu, even after 2 s.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		step(2);
		assertEquals(GameState.MENUVIEW, activity.getState());
		assertEquals("stage3.tmx", save.getMap());

		tap(400, NEWGAME);
		// The positive button resets the save to stage 1, 2 lives, 20 health and sword level 1
		// before play starts.
		HostDriver.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		stepUntil("game view", 5, () -> activity.getState() == GameState.GAMEVIEW);
		assertEquals("stage1.tmx", save.getMap());
		assertEquals(2, save.getLife());
		assertEquals(20, save.getHealth());
		assertEquals(1, save.getWeaponLevel("KIEM"));
		assertEquals("stage1.tmx", field(gameScene(), "map"));
	}

	@Test
	public void continueLoadsTheSavedWeaponsAndMap() {
		SavedGame save = SavedGame.getInstance(RuntimeEnvironment.getApplication());
		save.saveMap("stage2.tmx");
		save.saveWeaponLevel("PHITIEU", 2);
		// The weapon levels are refreshed from the save before start, which is what the assert
		// after the continue tap relies on.
		KageWeapon.refresh();
		start();
		openMenu();
		tap(400, CONTINUE);
		// The saved star level is already in place when continue is tapped, before the game view
		// appears.
		assertEquals(2, KageWeapon.PHITIEU.getLevel());
		stepUntil("game view", 5, () -> activity.getState() == GameState.GAMEVIEW);
		assertEquals("stage2.tmx", field(gameScene(), "map"));
	}

	@Test
	public void optionsToggleTheSoundAndBackClosesThem() {
		start();
		openMenu();
		tap(400, OPTIONS);
		assertNotNull(activity.getCamera().getHUD());
		assertTrue(musicPlaying("finishmusic.ogg"));
		tap(400, SOUND);
		// The music state is 1 with the sound off and 0 with it on. The HUD's on and off markers
		// switch with it.
		assertEquals(1, activity.getMusic().getState());
		assertFalse(musicPlaying("finishmusic.ogg"));
		assertTrue(hudChildVisible(2));
		assertFalse(hudChildVisible(1));
		tap(400, SOUND);
		assertEquals(0, activity.getMusic().getState());
		assertTrue(musicPlaying("finishmusic.ogg"));
		assertTrue(hudChildVisible(1));
		// The first BACK only closes the options, leaving no HUD. The second, now outside the
		// options, finishes the activity.
		HostDriver.key(activity, KeyEvent.KEYCODE_BACK);
		assertNull(activity.getCamera().getHUD());
		assertEquals(MenuGame.MenuState.VIEWMENU, menu().getMenuState());
		assertFalse(activity.isFinishing());
		HostDriver.key(activity, KeyEvent.KEYCODE_BACK);
		assertTrue("BACK outside the options leaves the activity", activity.isFinishing());
	}

	@Test
	public void moreGamesListsTheGamesAndOpensTheChosenStorePage() {
		start();
		openMenu();
		tap(400, MOREGAMES);
		AlertDialog dialog = HostDriver.dialog();
		assertEquals(4, shadowOf(dialog).getItems().length);
		// Item 1 of the four starts a VIEW intent whose data is market_url followed by
		// "dragonball".
		shadowOf(dialog).clickOnItem(1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(activity.getString(R.string.market_url) + "dragonball", intent.getDataString());
	}

	private MenuGame menu() {
		return (MenuGame) field(activity, "menuScene");
	}

	private Sprite sprite(String name) {
		return (Sprite) field(menu(), name);
	}

	/** The options HUD's child: 0 the sound label, 1 the on marker, 2 the off marker. */
	private boolean hudChildVisible(int index) {
		return ((org.andengine.engine.camera.hud.HUD) field(menu(), "hud")).getChildByIndex(index).isVisible();
	}
}
