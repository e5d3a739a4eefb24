/* Stand-in for AndEngine's BaseGameActivity, written from the game's calls. onCreate builds the engine from
 * onCreateEngineOptions(), then runs onCreateResources -> onCreateScene -> (scene set on the engine) -> onPopulateScene,
 * each step continuing when its callback is called. Nothing steps the engine here: the host calls
 * getEngine().onUpdate(seconds) and getEngine().onTouch(event). */
package org.andengine.ui.activity;

import org.andengine.audio.music.MusicManager;
import org.andengine.audio.sound.SoundManager;
import org.andengine.engine.Engine;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.ui.IGameInterface;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseGameActivity extends Activity implements IGameInterface {
	private Engine engine;
	private final VertexBufferObjectManager vbom = new VertexBufferObjectManager();
	private final TextureManager textureManager = new TextureManager();
	private final FontManager fontManager = new FontManager();
	private final MusicManager musicManager = new MusicManager();
	private final SoundManager soundManager = new SoundManager();
	private boolean gameCreated;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		engine = new Engine(onCreateEngineOptions());
		try {
			onCreateResources(() -> {
				try {
					onCreateScene(scene -> {
						engine.setScene(scene);
						try {
							// Only a flag is set when population finishes; AndEngine's activity
							// calls onGameCreated() at this point, which this stub never does.
							onPopulateScene(scene, () -> gameCreated = true);
						} catch (Exception e) { throw new RuntimeException(e); }
					});
				} catch (Exception e) { throw new RuntimeException(e); }
			});
		} catch (Exception e) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}
	}
	/** True once onPopulateScene's callback has been called. */
	public boolean isGameCreated() { return gameCreated; }

	public Engine getEngine() { return engine; }
	public VertexBufferObjectManager getVertexBufferObjectManager() { return vbom; }
	public TextureManager getTextureManager() { return textureManager; }
	public FontManager getFontManager() { return fontManager; }
	public MusicManager getMusicManager() { return musicManager; }
	public SoundManager getSoundManager() { return soundManager; }
	public void runOnUpdateThread(Runnable r) { engine.runOnUpdateThread(r); }
}
