/* Stand-in for AndEngine's SoundManager, written from the game's calls: the created sounds, released together. */
package org.andengine.audio.sound;

import java.util.ArrayList;
import java.util.List;

public class SoundManager {
	final List<Sound> all = new ArrayList<>();
	public void releaseAll() { for (Sound s : all) s.release(); all.clear(); }
}
