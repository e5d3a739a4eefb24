/* Stand-in for AndEngine's TMX extension TMXObjectGroup, written from the game's calls: a named
 * <objectgroup> and its objects in file order. */
package org.andengine.extension.tmx;

import java.util.ArrayList;

public class TMXObjectGroup {
	private final String mName;
	private final ArrayList<TMXObject> mObjects = new ArrayList<>();

	TMXObjectGroup(String name) { mName = name; }

	public String getName() { return mName; }
	public ArrayList<TMXObject> getTMXObjects() { return mObjects; }
}
