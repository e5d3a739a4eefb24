package com.seltavex.neiht;

import android.content.Context;

import com.seltavex.neiht.SavedGame.SavedGame;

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
	protected MainActivity activity;

	@Before
	public void resetSave() throws Exception {
		// SavedGame keeps the first context it was given; each test has a new application.
		Field instance = SavedGame.class.getDeclaredField("kagesavedgame");
		instance.setAccessible(true);
		instance.set(null, null);
		RuntimeEnvironment.getApplication().getSharedPreferences("Kage", Context.MODE_PRIVATE).edit().clear().commit();
	}

	protected void start() {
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
}
