/* Stand-in for AndEngine's Font, written from the game's calls: a java.awt.Font at the asked size; load/unload only track state. */
package org.andengine.opengl.font;

public class Font {
	private final java.awt.Font awtFont;
	private boolean loaded;

	Font(java.awt.Font awtFont) { this.awtFont = awtFont; }
	public java.awt.Font getAwtFont() { return awtFont; }
	public void load() { loaded = true; }
	public void unload() { loaded = false; }
	public boolean isLoaded() { return loaded; }
}
