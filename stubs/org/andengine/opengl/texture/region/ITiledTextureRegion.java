/* Stand-in for AndEngine's ITiledTextureRegion, written from the game's calls: frames of equal use; the plain region methods act on the current frame. */
package org.andengine.opengl.texture.region;

public interface ITiledTextureRegion extends ITextureRegion {
	int getTileCount();
	int getCurrentTileIndex();
	void setCurrentTileIndex(int i);
	ITextureRegion getTextureRegion(int i);
	ITiledTextureRegion deepCopy();
}
