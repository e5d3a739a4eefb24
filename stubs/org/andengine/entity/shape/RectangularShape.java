/* Stand-in for AndEngine's RectangularShape (and Shape), written from the game's calls: an entity with a size,
 * colliding by its rectangle as placed in the scene (rotation and scale included) and touched inside it. */
package org.andengine.entity.shape;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import org.andengine.entity.Entity;
import org.andengine.input.touch.TouchEvent;

public abstract class RectangularShape extends Entity implements IAreaShape {
	protected float mWidth, mHeight, mBaseWidth, mBaseHeight;

	public RectangularShape(float x, float y, float w, float h) {
		super(x, y);
		mWidth = mBaseWidth = w;
		mHeight = mBaseHeight = h;
	}
	public float getWidth() { return mWidth; }
	public float getHeight() { return mHeight; }
	public float getBaseWidth() { return mBaseWidth; }
	public float getBaseHeight() { return mBaseHeight; }
	public float getWidthScaled() { return mWidth * mScaleX; }
	public float getHeightScaled() { return mHeight * mScaleY; }
	public void setWidth(float w) { mWidth = w; }
	public void setHeight(float h) { mHeight = h; }
	public void setSize(float w, float h) { mWidth = w; mHeight = h; }
	@Override protected float getCenterWidth() { return mWidth; }
	@Override protected float getCenterHeight() { return mHeight; }

	public boolean contains(float sceneX, float sceneY) {
		float[] p = convertSceneToLocalCoordinates(sceneX, sceneY);
		return p[0] >= 0 && p[0] <= mWidth && p[1] >= 0 && p[1] <= mHeight;
	}
	public boolean onAreaTouched(TouchEvent event, float localX, float localY) { return false; }

	public boolean collidesWith(IShape other) {
		// A shape that is not a RectangularShape never collides in this stub, whereas AndEngine's
		// RectangularShape also tests collisions against a Line.
		if (!(other instanceof RectangularShape)) return false;
		RectangularShape o = (RectangularShape) other;
		AffineTransform ta = getSceneTransform(), tb = o.getSceneTransform();
		Rectangle2D a = ta.createTransformedShape(new Rectangle2D.Float(0, 0, mWidth, mHeight)).getBounds2D();
		Rectangle2D b = tb.createTransformedShape(new Rectangle2D.Float(0, 0, o.mWidth, o.mHeight)).getBounds2D();
		boolean boxes = a.getMinX() < b.getMaxX() && b.getMinX() < a.getMaxX() && a.getMinY() < b.getMaxY() && b.getMinY() < a.getMaxY();
		if (!boxes || (axisAligned(ta) && axisAligned(tb))) return boxes;
		Area area = new Area(ta.createTransformedShape(new Rectangle2D.Float(0, 0, mWidth, mHeight)));
		area.intersect(new Area(tb.createTransformedShape(new Rectangle2D.Float(0, 0, o.mWidth, o.mHeight))));
		return !area.isEmpty();
	}
	private static boolean axisAligned(AffineTransform t) { return t.getShearX() == 0 && t.getShearY() == 0; }
}
