/* Stand-in for AndEngine's TMX extension TMXTiledMap, written from the game's calls: the parsed map
 * (size, tilesets, tile layers, object groups); unloadAll() releases the tilesets' textures. */
package org.andengine.extension.tmx;

import java.util.ArrayList;
import org.andengine.opengl.texture.region.ITextureRegion;

public class TMXTiledMap {
	private final TMXLoader mLoader;
	private final String mBaseDir;
	private final int mTileColumns, mTileRows, mTileWidth, mTileHeight;
	private final ArrayList<TMXTileSet> mTileSets = new ArrayList<>();
	private final ArrayList<TMXLayer> mLayers = new ArrayList<>();
	private final ArrayList<TMXObjectGroup> mObjectGroups = new ArrayList<>();

	TMXTiledMap(TMXLoader loader, String baseDir, int columns, int rows, int tileWidth, int tileHeight) {
		mLoader = loader;
		mBaseDir = baseDir;
		mTileColumns = columns;
		mTileRows = rows;
		mTileWidth = tileWidth;
		mTileHeight = tileHeight;
	}

	public int getTileColumns() { return mTileColumns; }
	public int getTileRows() { return mTileRows; }
	public int getTileWidth() { return mTileWidth; }
	public int getTileHeight() { return mTileHeight; }
	public ArrayList<TMXTileSet> getTMXTileSets() { return mTileSets; }
	public ArrayList<TMXLayer> getTMXLayers() { return mLayers; }
	public ArrayList<TMXObjectGroup> getTMXObjectGroups() { return mObjectGroups; }

	/** The tileset holding gid: the one with the largest firstGID <= gid; null for gid 0. */
	public TMXTileSet getTMXTileSetFromGlobalTileID(int gid) {
		TMXTileSet best = null;
		if (gid <= 0) return null;
		for (TMXTileSet ts : mTileSets)
			if (ts.getFirstGlobalTileID() <= gid && (best == null || ts.getFirstGlobalTileID() > best.getFirstGlobalTileID()))
				best = ts;
		return best;
	}

	public ITextureRegion getTextureRegionFromGlobalTileID(int gid) {
		TMXTileSet ts = getTMXTileSetFromGlobalTileID(gid);
		return ts == null ? null : ts.getTextureRegionFromGlobalTileID(gid);
	}

	/** Unloads every tileset texture; a later load() or region lookup reads it again. */
	public void unloadAll() {
		for (TMXTileSet ts : mTileSets) ts.unload();
	}

	TMXLoader getLoader() { return mLoader; }
	String getBaseDir() { return mBaseDir; }
}
