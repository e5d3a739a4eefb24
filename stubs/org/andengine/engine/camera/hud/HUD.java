/* Stand-in for AndEngine's HUD, written from the game's calls: a scene without background drawn over the camera's
 * view in screen coordinates; it gets touches before the scene. */
package org.andengine.engine.camera.hud;

import org.andengine.entity.scene.Scene;

public class HUD extends Scene {
	public HUD() { setBackgroundEnabled(false); }
}
