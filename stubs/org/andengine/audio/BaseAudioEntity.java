/* Stand-in base for AndEngine's Music and Sound, written from the game's calls: an opened asset that cannot be heard
 * here; play and pause print one line each ("[audio] music play NAME"); a released one throws when used. */
package org.andengine.audio;

public abstract class BaseAudioEntity {
	private final String kind, name;
	private float volume = 1;
	private boolean released;

	protected BaseAudioEntity(String kind, String name) { this.kind = kind; this.name = name; }
	public String getName() { return name; }
	public float getVolume() { return volume; }
	public void setVolume(float v) { check(); volume = v; }
	public void release() { released = true; }
	protected void check() { if (released) throw new IllegalStateException(kind + " " + name + " was released"); }
	protected void say(String what) { System.out.println("[audio] " + kind + " " + what + " " + name); }
}
