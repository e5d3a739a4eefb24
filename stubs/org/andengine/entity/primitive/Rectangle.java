/* Stand-in for AndEngine's Rectangle, written from the game's calls: a rectangle filled with its colour and alpha. */
package org.andengine.entity.primitive;

import java.awt.Graphics2D;

import org.andengine.entity.shape.RectangularShape;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Rectangle extends RectangularShape {
	/**
	 * Ignores the buffer manager, which AndEngine uses to build the vertex buffer.
	 */
	public Rectangle(float x, float y, float w, float h, VertexBufferObjectManager vbom) { super(x, y, w, h); }

	@Override protected void draw(Graphics2D g) {
		g.setColor(new java.awt.Color(clamp(mRed), clamp(mGreen), clamp(mBlue)));
		g.fill(new java.awt.geom.Rectangle2D.Float(0, 0, mWidth, mHeight));
	}
	private static float clamp(float v) { return Math.max(0, Math.min(1, v)); }
}
