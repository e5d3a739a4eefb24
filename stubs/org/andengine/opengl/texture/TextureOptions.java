/* Stand-in for AndEngine's TextureOptions, written from the game's calls: filtering choice; antialiased drawing when bilinear. */
package org.andengine.opengl.texture;

public class TextureOptions {
	/**
	 * BILINEAR_PREMULTIPLYALPHA is plain BILINEAR here; AndEngine's also premultiplies alpha.
	 */
	public static final TextureOptions NEAREST = new TextureOptions(false), BILINEAR = new TextureOptions(true),
			BILINEAR_PREMULTIPLYALPHA = new TextureOptions(true);
	public final boolean bilinear;
	private TextureOptions(boolean bilinear) { this.bilinear = bilinear; }
}
