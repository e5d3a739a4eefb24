/* Stand-in for AndEngine's TiledTextureRegion, written from the game's calls and the stand-ins' contract.
 * create(t, x, y, w, h, columns, rows): w/h are the whole tiled area; frames run row by row, tile = w/columns x h/rows. */
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public class TiledTextureRegion implements ITiledTextureRegion {
	private final ITexture texture;
	private final ITextureRegion[] frames;
	private int current;

	public TiledTextureRegion(ITexture texture, ITextureRegion... frames) {
		if (frames.length == 0) throw new IllegalArgumentException("no frames");
		this.texture = texture; this.frames = frames;
	}
	public static TiledTextureRegion create(ITexture t, int x, int y, int w, int h, int columns, int rows) {
		ITextureRegion[] f = new ITextureRegion[columns * rows];
		// Tile size is a float division here: w = 100 over 3 columns gives frames 33.33 wide at x
		// + 0, 33.33 and 66.67. AndEngine divides ints, giving 33 wide at 0, 33 and 66.
		float tw = (float) w / columns, th = (float) h / rows;
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < columns; c++) f[r * columns + c] = new TextureRegion(t, x + c * tw, y + r * th, tw, th);
		return new TiledTextureRegion(t, f);
	}
	public int getTileCount() { return frames.length; }
	public int getCurrentTileIndex() { return current; }
	public void setCurrentTileIndex(int i) { current = i; }
	public ITextureRegion getTextureRegion(int i) { return frames[i]; }
	public ITexture getTexture() { return texture; }
	public float getTextureX() { return frames[current].getTextureX(); }
	public float getTextureY() { return frames[current].getTextureY(); }
	public float getWidth() { return frames[current].getWidth(); }
	public float getHeight() { return frames[current].getHeight(); }
	public void setTextureX(float x) { frames[current].setTextureX(x); }
	public void setTextureY(float y) { frames[current].setTextureY(y); }
	public void setTexturePosition(float x, float y) { frames[current].setTexturePosition(x, y); }
	public void setTextureWidth(float w) { frames[current].setTextureWidth(w); }
	public void setTextureHeight(float h) { frames[current].setTextureHeight(h); }
	public TiledTextureRegion deepCopy() {
		ITextureRegion[] f = new ITextureRegion[frames.length];
		for (int i = 0; i < f.length; i++) f[i] = frames[i].deepCopy();
		TiledTextureRegion copy = new TiledTextureRegion(texture, f);
		copy.current = current;
		return copy;
	}
}
