/*
 * The base class for these game tests: it resets shared state, starts MainActivity under
 * Robolectric and gives the tests reflective access to the game's private fields. resetSave runs
 * before every test and clears the saved game, the play state and the weapon levels. Because those
 * live in statics and enums, one test's game would otherwise leak into the next. start, step and
 * tap wrap HostDriver. stepUntil is the time-limited wait that every test uses, and playStage
 * combines the other helpers to go from a save to a stage in play. field and setField find a named
 * field on the object's class or on any superclass.
 */
package com.seltavex.neiht;

import android.content.Context;

import com.gnoud.playstate.PlayState;
import com.seltavex.neiht.SavedGame.SavedGame;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Enemy;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.KageWeapon;
import com.seltavex.neiht.gamestate.GameState;
import com.seltavex.neiht.scene.GameScene;

import java.lang.reflect.Field;

import org.andengine.entity.scene.Scene;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.HostDriver;
import host.HostRunner;

/**
 * Starts MainActivity as the host driver does, with a fresh save, and drives it the same way.
 */
@RunWith(HostRunner.class)
public abstract class GameTestBase {
	/**
	 * Stays null until start or playStage runs, and every helper that reads the game needs it.
	 */
	protected MainActivity activity;

	@Before
	public void resetSave() throws Exception {
		// SavedGame keeps the first context it was given; each test has a new application.
		Field instance = SavedGame.class.getDeclaredField("kagesavedgame");
		instance.setAccessible(true);
		// The field is static, so null is passed as the owner, and clearing it makes the next
		// getInstance bind to the new application.
		instance.set(null, null);
		// commit writes synchronously, so the cleared preferences are in place before the test
		// saves anything.
		RuntimeEnvironment.getApplication().getSharedPreferences("Kage", Context.MODE_PRIVATE).edit().clear().commit();
		// The play state and weapon levels live in enums, which outlast an application.
		PlayState.set(PlayState.READYSTART);
		KageWeapon.refresh();
	}

	protected void start() {
		// setup runs the activity through create, start and resume before returning it.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	protected void step(float seconds) {
		HostDriver.step(activity, seconds);
	}

	protected void tap(float x, float y) {
		HostDriver.touch(activity, x, y, org.andengine.input.touch.TouchEvent.ACTION_DOWN);
		step(0.1f);
		HostDriver.touch(activity, x, y, org.andengine.input.touch.TouchEvent.ACTION_UP);
		step(0.1f);
	}

	protected Scene engineScene() {
		return activity.getEngine().getScene();
	}

	/** Steps until the condition holds, failing after the given seconds. */
	protected void stepUntil(String what, float seconds, java.util.function.BooleanSupplier condition) {
		// The condition is checked before every step, so one that already holds costs no step at
		// all. Time counts in HostDriver.STEP units, and the test fails on the first check after
		// the elapsed time passes the limit.
		for (float t = 0; !condition.getAsBoolean(); t += HostDriver.STEP) {
			if (t > seconds) {
				throw new AssertionError("not reached in " + seconds + " s: " + what);
			}
			step(HostDriver.STEP);
		}
	}

	/** Whether Kage's sword slashes if he attacks now: he is on his feet or in the air, and it has recovered. */
	protected boolean canSlash() {
		int state = kage().getState();
		// The test state <= Kage.MOVING relies on the constants for standing and moving being the
		// lowest state values. The canreleaseduongkiem flag stands for the sword having recovered.
		return (state <= Kage.MOVING || state == Kage.JUMPING || state == Kage.FALLING)
				&& (Boolean) field(kage(), "canreleaseduongkiem");
	}

	/** The first touch, which turns the touch prompt into the menu buttons. */
	protected void openMenu() {
		step(0.2f);
		// A tap at the screen's centre, after 0.2 s for the menu to settle.
		tap(400, 240);
	}

	/** Puts a save on the map, then starts and continues from the menu until the stage plays. */
	protected GameScene playStage(String map) {
		// The map has to be saved before start, since Continue loads it from the save.
		SavedGame.getInstance(RuntimeEnvironment.getApplication()).saveMap(map);
		start();
		openMenu();
		// The y of 315 is the menu's continue row.
		tap(400, 315);
		// The wait also requires gameScene() to be non-null, because the activity's state can
		// change before the scene field is set.
		stepUntil("play on " + map, 20, () -> activity.getState() == GameState.GAMEVIEW && PlayState.PLAY.isActive()
				&& gameScene() != null);
		return gameScene();
	}

	protected GameScene gameScene() {
		return (GameScene) field(activity, "gameScene");
	}

	protected Kage kage() {
		return (Kage) field(gameScene(), "kage");
	}

	/** The enemies of a class that the stage built. */
	@SuppressWarnings("unchecked")
	protected <T extends Enemy> java.util.List<T> enemies(Class<T> type) {
		java.util.Hashtable<String, java.util.ArrayList<Enemy>> table =
				(java.util.Hashtable<String, java.util.ArrayList<Enemy>>) field(gameScene(), "enemies");
		java.util.List<T> found = new java.util.ArrayList<T>();
		for (java.util.ArrayList<Enemy> list : table.values()) {
			for (Enemy enemy : list) {
				if (type.isInstance(enemy)) {
					found.add((T) enemy);
				}
			}
		}
		return found;
	}

	/** The one of Kage's enemy weapons of a class. */
	protected <T> T kageWeapon(Class<T> type) {
		// Returns the first weapon of the class in Kage's enemyweapons list, and fails the test if
		// there is none.
		for (Object weapon : (java.util.List<?>) field(kage(), "enemyweapons")) {
			if (type.isInstance(weapon)) {
				return type.cast(weapon);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " among Kage's enemy weapons");
	}

	/** Whether a track of the game's music plays. */
	protected boolean musicPlaying(String track) {
		// The track is looked up by its file name in the music manager's musics table.
		return ((org.andengine.audio.music.Music) ((java.util.Hashtable<?, ?>) field(activity.getMusic(), "musics"))
				.get(track)).isPlaying();
	}

	/** Sets an int field of an object, for a test. */
	public static void setField(Object owner, String name, int value) {
		// The search climbs from the runtime class through its superclasses, and the first class
		// that declares the name wins, so a subclass field hides an inherited one. setInt needs an
		// int field.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				java.lang.reflect.Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				f.setInt(owner, value);
				return;
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** A field of an object, read for a test. */
	public static Object field(Object owner, String name) {
		// Uses the same class-by-class search as setField, and returns primitive values boxed, so
		// callers cast them to Integer, Float or Boolean.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				java.lang.reflect.Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}
}
