/* Stand-in for AndEngine's FontFactory, written from the game's calls: createFromAsset reads the TTF from the assets
 * into a java.awt.Font of the given size. */
package org.andengine.opengl.font;

import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;

import android.content.res.AssetManager;

public class FontFactory {
	private static String assetBasePath = "";

	public static void setAssetBasePath(String path) { assetBasePath = path; }

	/** A missing or unreadable asset fails with an IllegalArgumentException (the game's caller declares no IOException). */
	public static Font createFromAsset(FontManager fontManager, TextureManager textureManager, int textureWidth, int textureHeight,
			TextureOptions options, AssetManager assets, String asset, float size, boolean antiAlias, int argb) {
		// The texture size, options, antiAlias and argb arguments are ignored here, so the font
		// carries no colour; AndEngine's font draws its glyphs in the argb colour given.
		try (InputStream in = assets.open(assetBasePath + asset)) {
			return new Font(java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, in).deriveFont(size));
		} catch (IOException | FontFormatException e) {
			throw new IllegalArgumentException("cannot load font asset " + assetBasePath + asset, e);
		}
	}
}
