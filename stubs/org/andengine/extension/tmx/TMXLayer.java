/* Stand-in for AndEngine's TMX extension TMXLayer, written from the game's calls: an Entity holding a
 * layer's tile grid; draw() paints its non-empty tiles (a tile taller than the map's cell sits on the
 * cell's bottom edge, as Tiled does); updateTileTexture swaps a cell's gid. */
package org.andengine.extension.tmx;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import org.andengine.entity.Entity;
import org.andengine.opengl.texture.region.ITextureRegion;

public class TMXLayer extends Entity {
	private final TMXTiledMap mMap;
	private final String mName;
	private final int mColumns, mRows;
	private final TMXTile[] mTiles;

	TMXLayer(TMXTiledMap map, String name, int columns, int rows, int[] gids) {
		mMap = map;
		mName = name;
		mColumns = columns;
		mRows = rows;
		mTiles = new TMXTile[columns * rows];
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < columns; c++)
				mTiles[r * columns + c] = new TMXTile(map, c, r, map.getTileWidth(), map.getTileHeight(), gids[r * columns + c]);
	}

	public String getName() { return mName; }
	public int getTileColumns() { return mColumns; }
	public int getTileRows() { return mRows; }
	public float getWidth() { return mColumns * mMap.getTileWidth(); }
	public float getHeight() { return mRows * mMap.getTileHeight(); }

	/** The cell at (column, row), or null outside the layer. Every cell exists, empty ones with gid 0. */
	public TMXTile getTMXTile(int column, int row) {
		// AndEngine's TMXLayer.getTMXTile indexes its tile array directly and throws
		// ArrayIndexOutOfBoundsException for a cell outside the layer, where this stub returns
		// null.
		if (column < 0 || row < 0 || column >= mColumns || row >= mRows) return null;
		return mTiles[row * mColumns + column];
	}

	/** The cell under a scene point (pixels, y down), or null outside the layer. */
	public TMXTile getTMXTileAt(float sceneX, float sceneY) {
		float[] p = convertSceneToLocalCoordinates(sceneX, sceneY);
		return getTMXTile((int) Math.floor(p[0] / mMap.getTileWidth()), (int) Math.floor(p[1] / mMap.getTileHeight()));
	}

	/** Gives the cell a new gid, so it draws (and reports) that tile from now on. */
	public void updateTileTexture(int column, int row, int gid) {
		TMXTile t = getTMXTile(column, row);
		if (t == null) throw new IndexOutOfBoundsException("tile " + column + "," + row + " outside layer " + mName);
		t.mGID = gid;
	}

	@Override
	protected void draw(Graphics2D g) {
		int tw = mMap.getTileWidth(), th = mMap.getTileHeight();
		int c0 = 0, r0 = 0, c1 = mColumns - 1, r1 = mRows - 1;
		Rectangle clip = g.getClipBounds();
		if (clip != null) { // only the cells that can show (tiles up to 4 cells tall/wide overhang)
			c0 = Math.max(0, clip.x / tw - 4);
			r0 = Math.max(0, clip.y / th - 1);
			c1 = Math.min(c1, (clip.x + clip.width) / tw + 1);
			r1 = Math.min(r1, (clip.y + clip.height) / th + 4);
		}
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				ITextureRegion region = mTiles[r * mColumns + c].getTextureRegion();
				if (region == null) continue;
				BufferedImage img = region.getTexture().getImage();
				int sx = Math.round(region.getTextureX()), sy = Math.round(region.getTextureY());
				int w = Math.round(region.getWidth()), h = Math.round(region.getHeight());
				int dx = c * tw, dy = (r + 1) * th - h;
				g.drawImage(img, dx, dy, dx + w, dy + h, sx, sy, sx + w, sy + h, null);
			}
		}
	}
}
