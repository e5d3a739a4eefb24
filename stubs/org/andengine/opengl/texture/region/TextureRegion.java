/* Stand-in for AndEngine's TextureRegion, written from the game's calls and the stand-ins' contract. */
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

/**
 * Holds only a pixel rectangle with no U/V coordinates, so its setters just store values, unlike
 * AndEngine's, which also update U/V.
 */
public class TextureRegion implements ITextureRegion {
	private final ITexture texture;
	private float x, y, w, h;

	public TextureRegion(ITexture texture, float x, float y, float w, float h) {
		this.texture = texture; this.x = x; this.y = y; this.w = w; this.h = h;
	}
	public ITexture getTexture() { return texture; }
	public float getTextureX() { return x; }
	public float getTextureY() { return y; }
	public float getWidth() { return w; }
	public float getHeight() { return h; }
	public void setTextureX(float x) { this.x = x; }
	public void setTextureY(float y) { this.y = y; }
	public void setTexturePosition(float x, float y) { this.x = x; this.y = y; }
	public void setTextureWidth(float w) { this.w = w; }
	public void setTextureHeight(float h) { this.h = h; }
	public TextureRegion deepCopy() { return new TextureRegion(texture, x, y, w, h); }
}
