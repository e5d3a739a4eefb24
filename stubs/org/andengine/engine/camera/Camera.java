/* Stand-in for AndEngine's Camera, written from the game's calls: the visible rectangle of the scene, with a HUD
 * and a chase entity whose centre it follows on each engine step. */
package org.andengine.engine.camera;

import org.andengine.engine.camera.hud.HUD;
import org.andengine.entity.IEntity;

public class Camera {
	protected float xMin, xMax, yMin, yMax;
	private HUD hud;
	private IEntity chaseEntity;

	public Camera(float x, float y, float width, float height) { xMin = x; xMax = x + width; yMin = y; yMax = y + height; }
	public float getXMin() { return xMin; }
	public float getYMin() { return yMin; }
	public float getWidth() { return xMax - xMin; }
	public float getHeight() { return yMax - yMin; }
	public float getCenterX() { return (xMin + xMax) / 2; }
	public float getCenterY() { return (yMin + yMax) / 2; }
	public void setCenter(float cx, float cy) {
		float dx = cx - getCenterX(), dy = cy - getCenterY();
		xMin += dx; xMax += dx; yMin += dy; yMax += dy;
	}
	public HUD getHUD() { return hud; }
	public void setHUD(HUD hud) { this.hud = hud; }
	public void setChaseEntity(IEntity e) { chaseEntity = e; }
	public void updateChaseEntity() {
		if (chaseEntity == null) return;
		float w = chaseEntity instanceof org.andengine.entity.shape.IAreaShape ? ((org.andengine.entity.shape.IAreaShape) chaseEntity).getWidth() : 0;
		float h = chaseEntity instanceof org.andengine.entity.shape.IAreaShape ? ((org.andengine.entity.shape.IAreaShape) chaseEntity).getHeight() : 0;
		float[] c = { w / 2, h / 2 };
		chaseEntity.getSceneTransform().transform(c, 0, c, 0, 1);
		setCenter(c[0], c[1]);
	}
	/** One engine step: the HUD, then following the chase entity. */
	public void onUpdate(float seconds) {
		if (hud != null) hud.onUpdate(seconds);
		updateChaseEntity();
	}
}
