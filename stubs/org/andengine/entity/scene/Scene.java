/* Stand-in for AndEngine's Scene, written from the game's calls: the root entity with a background, a child scene
 * (drawn over it, updated with it, and taking touches modally) and touch areas. Touches go to the touch areas last
 * registered first; binding on down/move keeps following moves and the up with the area that took them. */
package org.andengine.entity.scene;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.background.Background;
import org.andengine.input.touch.TouchEvent;

public class Scene extends Entity {
	private Background background = new Background(0, 0, 0);
	private boolean backgroundEnabled = true;
	private Scene childScene;
	private final List<ITouchArea> touchAreas = new ArrayList<>();
	private boolean bindOnDown, bindOnMove;
	private ITouchArea bound;

	public Background getBackground() { return background; }
	public void setBackground(Background b) { background = b; }
	public void setBackgroundEnabled(boolean enabled) { backgroundEnabled = enabled; }

	public Scene getChildScene() { return childScene; }
	public boolean hasChildScene() { return childScene != null; }
	public void setChildScene(Scene child) { childScene = child; }
	public void clearChildScene() { childScene = null; }

	public void registerTouchArea(ITouchArea a) { touchAreas.add(a); }
	public boolean unregisterTouchArea(ITouchArea a) { if (bound == a) bound = null; return touchAreas.remove(a); }
	public void clearTouchAreas() { touchAreas.clear(); bound = null; }
	public void setTouchAreaBindingOnActionDownEnabled(boolean b) { bindOnDown = b; if (!b && !bindOnMove) bound = null; }
	public void setTouchAreaBindingOnActionMoveEnabled(boolean b) { bindOnMove = b; if (!b && !bindOnDown) bound = null; }

	/** Event in this scene's coordinates. Returns whether something handled it. */
	public boolean onSceneTouchEvent(TouchEvent e) {
		// Here a child scene always takes touches modally: its result is returned even when it
		// handled nothing. In AndEngine, the one-argument setChildScene is not modal for touch, so
		// an event the child scene leaves unhandled falls through to this scene's touch areas.
		if (childScene != null) return childScene.onSceneTouchEvent(e);
		if (e.isActionDown()) bound = null;
		if (bound != null) {
			ITouchArea a = bound;
			if (e.isActionUp() || e.isActionCancel()) bound = null;
			if (touchAreas.contains(a)) return touchArea(a, e);
		}
		for (int i = touchAreas.size() - 1; i >= 0; i--) {
			if (i >= touchAreas.size()) continue;
			ITouchArea a = touchAreas.get(i);
			if (a.contains(e.getX(), e.getY()) && touchArea(a, e)) {
				if (e.isActionDown() && bindOnDown || e.isActionMove() && bindOnMove) bound = a;
				return true;
			}
		}
		return false;
	}
	private static boolean touchArea(ITouchArea a, TouchEvent e) {
		float[] p = a.convertSceneToLocalCoordinates(e.getX(), e.getY());
		return a.onAreaTouched(e, p[0], p[1]);
	}

	@Override protected void onManagedUpdate(float seconds) {
		if (background != null) background.onUpdate(seconds);
		super.onManagedUpdate(seconds);
		if (childScene != null) childScene.onUpdate(seconds);
	}

	/** Draws the scene as seen through a view whose top-left is at (viewX, viewY): background in screen coordinates,
	 * then the entities, then the child scene. */
	public void render(Graphics2D g, float viewX, float viewY, int width, int height) {
		if (backgroundEnabled && background != null) background.render(g, width, height);
		java.awt.geom.AffineTransform saved = g.getTransform();
		g.translate(-viewX, -viewY);
		render(g);
		g.setTransform(saved);
		if (childScene != null) childScene.render(g, viewX, viewY, width, height);
	}
}
