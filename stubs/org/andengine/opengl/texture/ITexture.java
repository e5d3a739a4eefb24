/* Stand-in for AndEngine's ITexture, written from the game's calls and the stand-ins' contract: an image in memory. */
package org.andengine.opengl.texture;

import java.awt.image.BufferedImage;

public interface ITexture {
	int getWidth();
	int getHeight();
	BufferedImage getImage();
	void load();
	void unload();
}
