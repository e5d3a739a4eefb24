/* Stand-in for AndEngine's Texture, written from the game's calls and the stand-ins' contract: wraps a decoded image; load/unload only track state. */
package org.andengine.opengl.texture;

import java.awt.image.BufferedImage;

public class Texture implements ITexture {
	private final BufferedImage image;
	private boolean loaded;

	public Texture(BufferedImage image) { this.image = image; }
	public int getWidth() { return image.getWidth(); }
	public int getHeight() { return image.getHeight(); }
	public BufferedImage getImage() { return image; }
	public void load() { loaded = true; }
	public void unload() { loaded = false; }
	public boolean isLoadedToHardware() { return loaded; }
}
