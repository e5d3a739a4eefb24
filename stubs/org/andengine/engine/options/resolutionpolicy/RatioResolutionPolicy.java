/* Stand-in for AndEngine's RatioResolutionPolicy, written from the game's calls: keeps the camera's aspect ratio. */
package org.andengine.engine.options.resolutionpolicy;

public class RatioResolutionPolicy implements IResolutionPolicy {
	/**
	 * Ignores both arguments, unlike AndEngine's.
	 */
	public RatioResolutionPolicy(float width, float height) { }
}
