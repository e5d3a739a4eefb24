/* Stand-in for AndEngine's TMX extension TMXObject, written from the game's calls: an <object> with its
 * raw attributes (name/type null when absent; for tile objects y is the bottom edge, as in the file)
 * and its polyline points, relative to x/y as written in the file. */
package org.andengine.extension.tmx;

import android.util.Pair;
import java.util.LinkedList;

public class TMXObject {
	private final String mName, mType;
	private final int mX, mY, mWidth, mHeight;
	private final LinkedList<Pair<Integer, Integer>> mPolyline;

	TMXObject(String name, String type, int x, int y, int width, int height,
			LinkedList<Pair<Integer, Integer>> polyline) {
		mName = name;
		mType = type;
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
		mPolyline = polyline;
	}

	public String getName() { return mName; }
	public String getType() { return mType; }
	public int getX() { return mX; }
	public int getY() { return mY; }
	public int getWidth() { return mWidth; }
	public int getHeight() { return mHeight; }
	/** Points of the <polyline> (or <polygon>), relative to getX()/getY(); empty when there is none. */
	public LinkedList<Pair<Integer, Integer>> getTMXObjectPolyline() { return mPolyline; }
}
