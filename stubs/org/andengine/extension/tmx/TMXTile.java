/* Stand-in for AndEngine's TMX extension TMXTile, written from the game's calls: one cell of a tile
 * layer (column, row, pixel rectangle in the layer, global tile id and its texture region). */
package org.andengine.extension.tmx;

import org.andengine.opengl.texture.region.ITextureRegion;

public class TMXTile {
	private final TMXTiledMap mMap;
	private final int mColumn, mRow, mWidth, mHeight;
	int mGID;

	TMXTile(TMXTiledMap map, int column, int row, int width, int height, int gid) {
		mMap = map;
		mColumn = column;
		mRow = row;
		mWidth = width;
		mHeight = height;
		mGID = gid;
	}

	public int getTileColumn() { return mColumn; }
	public int getTileRow() { return mRow; }
	public int getTileX() { return mColumn * mWidth; }
	public int getTileY() { return mRow * mHeight; }
	public int getTileWidth() { return mWidth; }
	public int getTileHeight() { return mHeight; }
	public int getGlobalTileID() { return mGID; }
	/** The region of the current gid (null for an empty cell, gid 0). */
	public ITextureRegion getTextureRegion() { return mMap.getTextureRegionFromGlobalTileID(mGID); }
}
