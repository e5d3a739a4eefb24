/* Stand-in for AndEngine's Sound, written from the game's calls: a short effect; every play prints one line. */
package org.andengine.audio.sound;

import org.andengine.audio.BaseAudioEntity;

public class Sound extends BaseAudioEntity {
	Sound(String name) { super("sound", name); }
	public void play() { check(); say("play"); }
}
