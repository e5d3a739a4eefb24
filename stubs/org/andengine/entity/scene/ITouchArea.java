/* Stand-in for AndEngine's ITouchArea, written from the game's calls: something a Scene can dispatch touches to. */
package org.andengine.entity.scene;

import org.andengine.input.touch.TouchEvent;

public interface ITouchArea {
	boolean contains(float sceneX, float sceneY);
	float[] convertSceneToLocalCoordinates(float sceneX, float sceneY);
	boolean onAreaTouched(TouchEvent event, float localX, float localY);
}
