/* Stand-in for AndEngine's BoundCamera, written from the game's calls: a camera whose centre is kept so the view
 * stays inside the bounds when bounds are enabled (centred on them when the bounds are smaller than the view). */
package org.andengine.engine.camera;

public class BoundCamera extends Camera {
	private float bXMin, bXMax, bYMin, bYMax;
	private boolean boundsEnabled;

	public BoundCamera(float x, float y, float width, float height) { super(x, y, width, height); }
	public void setBounds(float xMin, float yMin, float xMax, float yMax) { bXMin = xMin; bYMin = yMin; bXMax = xMax; bYMax = yMax; }
	public void setBoundsEnabled(boolean b) { boundsEnabled = b; }
	public boolean isBoundsEnabled() { return boundsEnabled; }
	public float getBoundsXMin() { return bXMin; }
	public float getBoundsXMax() { return bXMax; }
	public float getBoundsYMin() { return bYMin; }
	public float getBoundsYMax() { return bYMax; }

	@Override public void setCenter(float cx, float cy) {
		if (boundsEnabled) { cx = clamp(cx, bXMin, bXMax, getWidth()); cy = clamp(cy, bYMin, bYMax, getHeight()); }
		super.setCenter(cx, cy);
	}
	private static float clamp(float c, float min, float max, float size) {
		if (max - min <= size) return (min + max) / 2;
		return Math.max(min + size / 2, Math.min(max - size / 2, c));
	}
}
