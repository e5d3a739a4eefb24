/* Stand-in for AndEngine's TextureManager, written from the game's calls: handed to factories; textures live in memory, so it holds nothing. */
package org.andengine.opengl.texture;

public class TextureManager { }
