/* Stand-in for AndEngine's MusicManager, written from the game's calls: the created tracks, released together. */
package org.andengine.audio.music;

import java.util.ArrayList;
import java.util.List;

public class MusicManager {
	final List<Music> all = new ArrayList<>();
	public void releaseAll() { for (Music m : all) m.release(); all.clear(); }
}
