/*
 * Base for the game's scenes, each owning one Scene built in the constructor. dispose clears the
 * scene's handlers, modifiers, touch areas and child scene, but not its attached entities.
 */
package com.seltavex.neiht.scene;

import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.constants.GameConstants;

import org.andengine.entity.scene.Scene;

public abstract class KageScene implements IKageScene, GameConstants {

	protected final MainActivity activity;
	protected Scene scene;

	public KageScene(final MainActivity activity) {
		this.activity = activity;
		this.scene = new Scene();
		// Runs before subclass field initializers, so overrides must not depend on subclass
		// fields.
		this.initComponents();
	}

	protected abstract void initComponents();

	@Override
	public void receiveKeyCode(int pKeyCode) {

	}

	@Override
	public Scene getScene() {
		return scene;
	}

	public abstract void loadResource();

	public abstract Scene createScene();

	@Override
	public void dispose() {
		scene.clearChildScene();
		scene.clearEntityModifiers();
		scene.clearTouchAreas();
		scene.clearUpdateHandlers();
	}
}
