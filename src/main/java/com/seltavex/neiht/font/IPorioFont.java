/*
 * Contract for loading fonts through a game activity, releasing them, and looking one up by name.
 */
package com.seltavex.neiht.font;

import org.andengine.opengl.font.Font;
import org.andengine.ui.activity.BaseGameActivity;

public interface IPorioFont
{
	void load(BaseGameActivity game);
	void unload(BaseGameActivity game);
	Font getFont(String name);
}
