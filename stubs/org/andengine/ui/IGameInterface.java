/* Stand-in for AndEngine's IGameInterface, written from the game's calls: the startup steps a game activity implements. */
package org.andengine.ui;

import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;

public interface IGameInterface {
	interface OnCreateResourcesCallback { void onCreateResourcesFinished(); }
	interface OnCreateSceneCallback { void onCreateSceneFinished(Scene scene); }
	interface OnPopulateSceneCallback { void onPopulateSceneFinished(); }

	EngineOptions onCreateEngineOptions();
	void onCreateResources(OnCreateResourcesCallback callback) throws Exception;
	void onCreateScene(OnCreateSceneCallback callback) throws Exception;
	void onPopulateScene(Scene scene, OnPopulateSceneCallback callback) throws Exception;
}
