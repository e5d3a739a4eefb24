/*
 * Sets up the engine and owns what every scene shares: the camera, the table of parsed maps, the
 * music and the font. onCreateResources parses each .tmx asset into kageResources under its file
 * name. onCreateScene builds the menu and makes it current. Other scenes are created elsewhere,
 * registered through the setters, then shown by setState, which maps a GameState to its registered
 * scene. Key presses reach the current scene first.
 */
package com.seltavex.neiht;

import android.view.KeyEvent;

import com.seltavex.neiht.constants.GameConstants;
import com.seltavex.neiht.font.PorioFont;
import com.seltavex.neiht.gamestate.GameState;
import com.seltavex.neiht.gamestate.exception.GameStateExeption;
import com.seltavex.neiht.music.KageMusic;
import com.seltavex.neiht.scene.FinishScene;
import com.seltavex.neiht.scene.GameScene;
import com.seltavex.neiht.scene.KageScene;
import com.seltavex.neiht.scene.LoadingScene;
import com.seltavex.neiht.scene.MenuGame;

import java.util.Hashtable;

import org.andengine.engine.camera.BoundCamera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.andengine.entity.scene.Scene;
import org.andengine.extension.tmx.TMXLoader;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.ui.activity.BaseGameActivity;

/**
 * The game's start: an 800x480 bound camera, every map of the assets loaded by file name, the
 * music and fonts, and a state machine that shows one scene per GameState.
 */
public class MainActivity extends BaseGameActivity implements GameConstants {
	public static final int CAMERA_WIDTH = 800;
	public static final int CAMERA_HEIGHT = 480;
	private static final String MAPPATH = "tmx/";

	private BoundCamera camera;
	/**
	 * Keys are asset file names such as "stage1.tmx"; values are TMXTiledMap objects parsed once
	 * at start-up.
	 */
	private final Hashtable<String, Object> kageResources = new Hashtable<String, Object>();
	private final KageMusic music = new KageMusic();
	private final PorioFont font = new PorioFont();
	private GameState state;
	private MenuGame menuScene;
	private LoadingScene loadingScene;
	private GameScene gameScene;
	private FinishScene finishScene;

	@Override
	public EngineOptions onCreateEngineOptions() {
		camera = new BoundCamera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
		// Landscape only; the ratio policy scales the 800x480 view while keeping its aspect.
		return new EngineOptions(true, ScreenOrientation.LANDSCAPE_FIXED,
				new RatioResolutionPolicy(CAMERA_WIDTH, CAMERA_HEIGHT), camera);
	}

	@Override
	public void onCreateResources(OnCreateResourcesCallback pCallback)
			throws Exception {
		// getAssets().list takes the folder without its trailing slash, so "tmx/" becomes "tmx".
		// Files there that are not .tmx are skipped.
		for (String name : getAssets().list(MAPPATH.substring(0, MAPPATH.length() - 1))) {
			if (name.endsWith(".tmx")) {
				kageResources.put(name, loadMap(name));
			}
		}
		music.load(this);
		font.load(this);
		// The engine is told only after all maps, music and fonts are loaded.
		pCallback.onCreateResourcesFinished();
	}

	/**
	 * A map of the assets as shipped, by file name.
	 */
	public TMXTiledMap loadMap(String name) throws Exception {
		// A new loader parses the asset on every call, so each call returns a separate map object.
		// This is how a stage gets a copy of its own.
		return new TMXLoader(getAssets(), getTextureManager(), TextureOptions.BILINEAR_PREMULTIPLYALPHA,
				getVertexBufferObjectManager()).loadFromAsset(MAPPATH + name);
	}

	@Override
	public void onCreateScene(OnCreateSceneCallback pCallback) throws Exception {
		MenuGame menu = new MenuGame(this);
		menu.loadResource();
		menu.createScene();
		// The menu is registered before setState, which throws when the state has no scene.
		setMenuScene(menu);
		setState(GameState.MENUVIEW);
		pCallback.onCreateSceneFinished(menu.getScene());
	}

	@Override
	public void onPopulateScene(Scene pScene, OnPopulateSceneCallback pCallback)
			throws Exception {
		pCallback.onPopulateSceneFinished();
	}

	/**
	 * Shows the scene of the given state. Leaving the game for another screen takes the game's
	 * HUD, chase and bounds off the camera.
	 */
	public void setState(GameState state) throws GameStateExeption {
		KageScene next = getScene(state);
		// Fails before touching the camera, so a missing scene leaves the current scene and state
		// unchanged.
		if (next == null) {
			throw new GameStateExeption("No scene for state " + state);
		}
		// GAMEVIEW keeps what GameScene put on the camera. Every other state gets a camera with no
		// HUD, no chase and no bounds, centred at (400, 240).
		if (state != GameState.GAMEVIEW) {
			camera.setHUD(null);
			camera.setChaseEntity(null);
			camera.setBoundsEnabled(false);
			camera.setCenter(CAMERA_WIDTH / 2, CAMERA_HEIGHT / 2);
		}
		this.state = state;
		getEngine().setScene(next.getScene());
	}

	private KageScene getScene(GameState state) {
		switch (state) {
		case MENUVIEW:
			return menuScene;
		case LOADINGVIEW:
			return loadingScene;
		case GAMEVIEW:
			return gameScene;
		case FINISHVIEW:
			return finishScene;
		default:
			return null;
		}
	}

	public GameState getState() {
		return state;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before any state is set there is no current scene, so the key only reaches the default
		// handling.
		KageScene current = state == null ? null : getScene(state);
		if (current != null) {
			current.receiveKeyCode(keyCode);
		}
		// Back in the menu's option view closes the option HUD and is consumed, so it does not
		// reach the default back handling.
		if (state == GameState.MENUVIEW && keyCode == KeyEvent.KEYCODE_BACK
				&& menuScene.getMenuState() == MenuGame.MenuState.OPTION) {
			menuScene.unsethud();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public BoundCamera getCamera() {
		return camera;
	}

	public Hashtable<String, Object> getKageResources() {
		return kageResources;
	}

	public KageMusic getMusic() {
		return music;
	}


	public void setMenuScene(MenuGame menuScene) {
		this.menuScene = menuScene;
	}

	public void setLoadingScene(LoadingScene loadingScene) {
		this.loadingScene = loadingScene;
	}

	public void setGameScene(GameScene gameScene) {
		this.gameScene = gameScene;
	}

	public void setFinishScene(FinishScene finishScene) {
		this.finishScene = finishScene;
	}
}
