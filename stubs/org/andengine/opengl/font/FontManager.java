/* Stand-in for AndEngine's FontManager, written from the game's calls: handed to FontFactory; fonts need no GPU upkeep here. */
package org.andengine.opengl.font;

public class FontManager { }
