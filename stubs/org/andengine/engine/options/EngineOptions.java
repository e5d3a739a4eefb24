/* Stand-in for AndEngine's EngineOptions, written from the game's calls: what the engine is built with. */
package org.andengine.engine.options;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.resolutionpolicy.IResolutionPolicy;

/**
 * Keeps only the constructor's four values; AndEngine's also carries audio, touch and render
 * options.
 */
public class EngineOptions {
	private final boolean fullscreen;
	private final ScreenOrientation orientation;
	private final IResolutionPolicy resolutionPolicy;
	private final Camera camera;

	public EngineOptions(boolean fullscreen, ScreenOrientation orientation, IResolutionPolicy policy, Camera camera) {
		this.fullscreen = fullscreen; this.orientation = orientation; this.resolutionPolicy = policy; this.camera = camera;
	}
	public boolean isFullscreen() { return fullscreen; }
	public ScreenOrientation getScreenOrientation() { return orientation; }
	public IResolutionPolicy getResolutionPolicy() { return resolutionPolicy; }
	public Camera getCamera() { return camera; }
}
