/* Stand-in for AndEngine's Sprite, written from the game's calls: draws its texture region into its rectangle,
 * mirrored when flipped horizontally, tinted by its colour. */
package org.andengine.entity.sprite;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.andengine.entity.shape.RectangularShape;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Draws its region on a Java2D Graphics2D, mirrored by a negative x scale and tinted by rebuilding
 * the image pixel by pixel, where AndEngine draws a vertex buffer through OpenGL ES with
 * per-vertex colour.
 */
public class Sprite extends RectangularShape {
	protected final ITextureRegion mTextureRegion;
	protected boolean mFlippedHorizontal;

	/**
	 * The VertexBufferObjectManager is ignored, while AndEngine's Sprite builds its vertex buffer
	 * from it.
	 */
	public Sprite(float x, float y, ITextureRegion region, VertexBufferObjectManager vbom) {
		super(x, y, region.getWidth(), region.getHeight());
		mTextureRegion = region;
	}
	public ITextureRegion getTextureRegion() { return mTextureRegion; }
	public boolean isFlippedHorizontal() { return mFlippedHorizontal; }
	public void setFlippedHorizontal(boolean f) { mFlippedHorizontal = f; }

	/** The region drawn now (AnimatedSprite: its current frame). */
	protected ITextureRegion getDrawnRegion() { return mTextureRegion; }

	@Override protected void draw(Graphics2D g) {
		drawRegion(g, getDrawnRegion(), 0, 0, mWidth, mHeight, mFlippedHorizontal, mRed, mGreen, mBlue);
	}

	/** Draws a texture region into (x,y,w,h) of the current coordinates; shared with SpriteBatch. */
	public static void drawRegion(Graphics2D g, ITextureRegion r, float x, float y, float w, float h, boolean flip, float red, float green, float blue) {
		BufferedImage img = r.getTexture().getImage();
		int sx = Math.round(r.getTextureX()), sy = Math.round(r.getTextureY());
		int sw = Math.round(r.getWidth()), sh = Math.round(r.getHeight());
		sw = Math.min(sw, img.getWidth() - sx); sh = Math.min(sh, img.getHeight() - sy);
		if (sw <= 0 || sh <= 0 || sx < 0 || sy < 0 || w == 0 || h == 0) return;
		BufferedImage part = img.getSubimage(sx, sy, sw, sh);
		if (red != 1 || green != 1 || blue != 1) part = tint(part, red, green, blue);
		java.awt.geom.AffineTransform saved = g.getTransform();
		g.translate(x + (flip ? w : 0), y);
		g.scale((flip ? -w : w) / sw, h / sh);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(part, 0, 0, null);
		g.setTransform(saved);
	}
	private static BufferedImage tint(BufferedImage src, float r, float g, float b) {
		BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < src.getHeight(); y++)
			for (int x = 0; x < src.getWidth(); x++) {
				int p = src.getRGB(x, y);
				out.setRGB(x, y, (p & 0xff000000) | ch(p >> 16, r) << 16 | ch(p >> 8, g) << 8 | ch(p, b));
			}
		return out;
	}
	private static int ch(int v, float f) { return Math.max(0, Math.min(255, Math.round((v & 0xff) * f))); }
}
