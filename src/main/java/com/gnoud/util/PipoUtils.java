/* PipoUtils: the game's own helper (package com.gnoud.util): tileset texture regions, object-group/object
 * lookup by name, and small geometry tests in pixels (y down). Names are matched exactly first, then ignoring case, as the callers' own loops do. */
package com.gnoud.util;

import com.badlogic.gdx.math.Vector2;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.extension.tmx.TMXTileSet;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public final class PipoUtils {
	private PipoUtils() { }

	/** The named tileset, loaded. Throws when the map has none of that name. */
	private static TMXTileSet tileSet(TMXTiledMap map, String name) {
		TMXTileSet found = null;
		for (TMXTileSet ts : map.getTMXTileSets()) {
			// An exact match ends the search at once. A case-insensitive match is kept only if
			// nothing matched before it, so a later exact match still replaces it.
			if (name.equals(ts.getName())) { found = ts; break; }
			if (found == null && name.equalsIgnoreCase(ts.getName())) found = ts;
		}
		if (found == null) throw new IllegalArgumentException("no tileset named '" + name + "' in the map");
		// The tileset is loaded before its texture or tiles are read.
		found.load();
		return found;
	}

	/** The whole tileset: an ITiledTextureRegion (one frame per tile, row by row) when it has more than one
	 * tile, else a plain region over the whole image. A new region on every call. */
	public static ITextureRegion getTextureRegion(TMXTiledMap map, String tileset) {
		TMXTileSet ts = tileSet(map, tileset);
		ITexture texture = ts.getTexture();
		int count = ts.getTileCount();
		// A single-tile tileset yields a plain region, so callers that cast the result to
		// ITiledTextureRegion need at least two tiles.
		if (count <= 1) return new TextureRegion(texture, 0, 0, texture.getWidth(), texture.getHeight());
		ITextureRegion[] frames = new ITextureRegion[count];
		// Frames follow tile numbers 0 to count-1, so frame i of the tiled region is tile i.
		for (int i = 0; i < count; i++) frames[i] = ts.createTextureRegion(i);
		return new TiledTextureRegion(texture, frames);
	}

	/** A new region (safe to modify) over tile number index (0 = first, row by row) of the tileset. */
	public static ITextureRegion getTextureRegion(TMXTiledMap map, String tileset, int index) {
		return tileSet(map, tileset).createTextureRegion(index);
	}

	/** One tile of a multi-tile tileset (the gears' frames): a new region over tile number index. */
	public static ITextureRegion getTiledTextureRegion(TMXTiledMap map, String tileset, int index) {
		// Delegates unchanged to the indexed getTextureRegion.
		return getTextureRegion(map, tileset, index);
	}

	/** The first object group of that name, or null when the map has none. */
	public static TMXObjectGroup getObjectGroup(TMXTiledMap map, String name) {
		TMXObjectGroup found = null;
		for (TMXObjectGroup g : map.getTMXObjectGroups()) {
			if (name.equals(g.getName())) return g;
			if (found == null && name.equalsIgnoreCase(g.getName())) found = g;
		}
		return found;
	}

	/** The first object of that name in the group, or null (also for a null group). */
	public static TMXObject getObject(TMXObjectGroup group, String name) {
		if (group == null) return null;
		TMXObject found = null;
		for (TMXObject o : group.getTMXObjects()) {
			if (name.equals(o.getName())) return o;
			if (found == null && name.equalsIgnoreCase(o.getName())) found = o;
		}
		return found;
	}

	public static float getDistance(float x1, float y1, float x2, float y2) {
		// Euclidean distance; (0, 0) to (3, 4) gives 5.
		return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}

	/** Two rectangles (top-left, size) overlap; touching edges do not count. */
	public static boolean rectangle_collision(float x1, float y1, float w1, float h1, float x2, float y2, float w2, float h2) {
		// The comparisons are strict: rectangles at x 0 width 10 and at x 10 width 5 only share an
		// edge, so they give false.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/** Point (px, py) lies in the rectangle (top-left rx, ry; size rw x rh), edges included. */
	public static boolean rectangle_inside(float rx, float ry, float rw, float rh, float px, float py) {
		return px >= rx && px <= rx + rw && py >= ry && py <= ry + rh;
	}

	/** Segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) cross or touch; parallel segments never do. */
	public static boolean line_collision(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		// d is the cross product of the two direction vectors; zero means the segments are
		// parallel or one has zero length.
		float d = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
		if (d == 0) return false;
		// ua and ub are the crossing's position along the first and the second segment, 0 at its
		// start and 1 at its end. For (0,0)-(2,2) against (0,2)-(2,0), d is -8 and ua = ub = 0.5,
		// the crossing at (1, 1).
		float ua = ((x3 - x1) * (y4 - y3) - (y3 - y1) * (x4 - x3)) / d;
		float ub = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1)) / d;
		return ua >= 0 && ua <= 1 && ub >= 0 && ub <= 1;
	}

	/** Where the two lines (extended) meet; for parallel lines, the first line's end (x2, y2). Never null. */
	public static Vector2 line_collision_point(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		float d = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
		if (d == 0) return new Vector2(x2, y2);
		float ua = ((x3 - x1) * (y4 - y3) - (y3 - y1) * (x4 - x3)) / d;
		// ua is not limited to 0..1, so the point may lie beyond either segment's ends.
		return new Vector2(x1 + ua * (x2 - x1), y1 + ua * (y2 - y1));
	}

	/** Quadrant of point 2 about point 1, y down: 1 dx>=0,dy>=0; 2 dx<0,dy>=0; 3 dx<0,dy<0; 4 dx>=0,dy<0. */
	public static int checkPos(float x1, float y1, float x2, float y2) {
		float dx = x2 - x1, dy = y2 - y1;
		// With y down, dy >= 0 means point 2 is level with or below point 1; (0,0) to (-3,5) gives
		// 2.
		if (dy >= 0) return dx >= 0 ? 1 : 2;
		return dx < 0 ? 3 : 4;
	}

	/** s equals (ignoring case) one of arr's entries. */
	public static boolean inside(String[] arr, String s) {
		// Null entries are skipped, and a null s matches nothing.
		for (String a : arr) if (a != null && a.equalsIgnoreCase(s)) return true;
		return false;
	}
}
