/*
 * Loads a fixed pair of TrueType assets from the font/ asset folder into AndEngine fonts and keeps
 * them in a map keyed by file name. load must run before getFont returns anything, and unload
 * releases every font held but leaves the map entries in place.
 */
package com.seltavex.neiht.font;

import com.seltavex.neiht.constants.GameConstants;

import java.util.Hashtable;

import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.ui.activity.BaseGameActivity;

public class PorioFont implements IPorioFont, GameConstants
{
	private static final String FONTASSETPATH = "font/";
	private Hashtable<String, Font> fonts;
	
	public PorioFont()
	{
		fonts = new Hashtable<String, Font>();
	}
	

	@Override
	public void load(BaseGameActivity game) 
	{
		FontFactory.setAssetBasePath(PorioFont.FONTASSETPATH);
		String[] fontstr = {"androidfont.ttf", "papyrus.ttf"};
		for(String s: fontstr)
		{
			// Each font gets its own 256x256 bilinear texture at size 25 with antialiasing, and is
			// loaded before being stored.
			Font font = FontFactory.createFromAsset(game.getFontManager(), game.getTextureManager(), 256, 256, TextureOptions.BILINEAR, 
	        		game.getAssets(), s, 25.0f, true, -1);
			font.load();
	        fonts.put(s, font);
		}

	}

	@Override
	public void unload(BaseGameActivity game) 
	{
		for(Font f: fonts.values())
			f.unload();
	}


	@Override
	public Font getFont(String name) 
	{
		// Keys are the asset file names, so a lookup needs the name with its .ttf extension; an
		// unknown name gives null.
		return fonts.get(name);
	}

}
