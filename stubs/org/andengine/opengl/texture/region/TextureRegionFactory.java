/* Stand-in for AndEngine's TextureRegionFactory, written from the game's calls: regions covering a whole texture. */
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public class TextureRegionFactory {
	public static TextureRegion extractFromTexture(ITexture t) { return new TextureRegion(t, 0, 0, t.getWidth(), t.getHeight()); }
	public static TiledTextureRegion extractTiledFromTexture(ITexture t, int columns, int rows) {
		return TiledTextureRegion.create(t, 0, 0, t.getWidth(), t.getHeight(), columns, rows);
	}
}
