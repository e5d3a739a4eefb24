/* Stand-in for AndEngine's TMX extension TMXTileSet, written from the game's calls: an inline tileset
 * whose image is read lazily (load()) from the asset next to the map; tiles are cut row by row with
 * margin and spacing. */
package org.andengine.extension.tmx;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import javax.imageio.ImageIO;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.Texture;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;

public class TMXTileSet {
	private final TMXTiledMap mMap;
	private final int mFirstGID, mTileWidth, mTileHeight, mSpacing, mMargin;
	private final String mName, mImageSource;
	private int mImageWidth, mImageHeight;
	private ITexture mTexture;
	private final HashMap<Integer, ITextureRegion> mRegions = new HashMap<>();

	TMXTileSet(TMXTiledMap map, int firstGID, String name, int tileWidth, int tileHeight, int spacing, int margin,
			String imageSource, int imageWidth, int imageHeight) {
		mMap = map;
		mFirstGID = firstGID;
		mName = name;
		mTileWidth = tileWidth;
		mTileHeight = tileHeight;
		mSpacing = spacing;
		mMargin = margin;
		mImageSource = imageSource;
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	public String getName() { return mName; }
	public int getFirstGlobalTileID() { return mFirstGID; }
	public int getTileWidth() { return mTileWidth; }
	public int getTileHeight() { return mTileHeight; }
	public int getSpacing() { return mSpacing; }
	public int getMargin() { return mMargin; }
	public String getImageSource() { return mImageSource; }
	/** From the <image> attributes until load(), then the image's own size. */
	public int getImageWidth() { return mImageWidth; }
	public int getImageHeight() { return mImageHeight; }

	private int getTilesHorizontal() { return Math.max(0, (mImageWidth - 2 * mMargin + mSpacing) / (mTileWidth + mSpacing)); }
	private int getTilesVertical() { return Math.max(0, (mImageHeight - 2 * mMargin + mSpacing) / (mTileHeight + mSpacing)); }
	public int getTileCount() { return getTilesHorizontal() * getTilesVertical(); }

	/** Reads the image (path relative to the map's folder) into a Texture and loads it; once. */
	public void load() {
		if (mTexture != null) return;
		String path = mMap.getBaseDir() + mImageSource;
		BufferedImage image;
		try (InputStream in = mMap.getLoader().open(path)) {
			image = ImageIO.read(in);
		} catch (IOException e) {
			throw new IllegalStateException("tileset " + mName + ": cannot read image " + path, e);
		}
		if (image == null) throw new IllegalStateException("tileset " + mName + ": not an image: " + path);
		mImageWidth = image.getWidth(); // the image itself wins over the <image> attributes
		mImageHeight = image.getHeight();
		Texture texture = new Texture(image);
		texture.load();
		mTexture = texture;
	}

	void unload() {
		if (mTexture != null) mTexture.unload();
		mTexture = null;
		mRegions.clear();
	}

	/** The tileset's texture (read on first use). */
	public ITexture getTexture() {
		load();
		return mTexture;
	}

	/** A fresh region over local tile index (0 = first tile), row-major. */
	public ITextureRegion createTextureRegion(int index) {
		int cols = Math.max(1, getTilesHorizontal());
		return new TextureRegion(getTexture(), mMargin + (index % cols) * (mTileWidth + mSpacing),
				mMargin + (index / cols) * (mTileHeight + mSpacing), mTileWidth, mTileHeight);
	}

	/** The shared (cached) region of one of this tileset's global tile ids. */
	public ITextureRegion getTextureRegionFromGlobalTileID(int gid) {
		load();
		return mRegions.computeIfAbsent(gid - mFirstGID, this::createTextureRegion);
	}
}
