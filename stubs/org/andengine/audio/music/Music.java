/* Stand-in for AndEngine's Music, written from the game's calls: a track that plays until paused (its length is not
 * known here, so it never ends by itself); play prints once when it starts, pause once when it stops. */
package org.andengine.audio.music;

import org.andengine.audio.BaseAudioEntity;

public class Music extends BaseAudioEntity {
	private boolean looping, playing;
	private int positionMs;

	Music(String name) { super("music", name); }
	public boolean isPlaying() { return playing; }
	@Override public void release() { playing = false; super.release(); }
	public void play() { check(); if (!playing) { playing = true; say("play"); } }
	public void pause() { check(); if (playing) { playing = false; say("pause"); } }
	public void seekTo(int ms) { check(); positionMs = ms; }
	public int getPosition() { return positionMs; }
	public void setLooping(boolean b) { check(); looping = b; }
	public boolean isLooping() { return looping; }
}
