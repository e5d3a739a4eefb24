/* Stand-in for AndEngine's ITextureRegion, written from the game's calls: a rectangle of a texture. */
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public interface ITextureRegion {
	ITexture getTexture();
	float getTextureX();
	float getTextureY();
	float getWidth();
	float getHeight();
	void setTextureX(float x);
	void setTextureY(float y);
	void setTexturePosition(float x, float y);
	void setTextureWidth(float w);
	void setTextureHeight(float h);
	ITextureRegion deepCopy();
}
