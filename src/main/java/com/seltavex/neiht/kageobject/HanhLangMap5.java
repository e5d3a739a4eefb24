/*
 * Each update shows exactly one of two map layers based on the assigned character's state: the
 * first layer for states 8, 9, 11 and 14, the second for any other state.
 */
package com.seltavex.neiht.kageobject;

import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.extension.tmx.TMXLayer;

public class HanhLangMap5 extends KageObject{

	private TMXLayer layer1;
	private TMXLayer layer2;

	public HanhLangMap5(TMXLayer luoi1,MainActivity ac) {
		super(ac);
		this.layer1 = luoi1;
		// The handler runs on the first layer's parent, so setLayer2 and assign must be called
		// before its first update, which reads both.
		luoi1.getParent().registerUpdateHandler(new HanhLangMap5UpdateHandler());
	}
	
	public void setLayer2(TMXLayer luoi2)
	{
		this.layer2 = luoi2;
	}

	private final class HanhLangMap5UpdateHandler implements IUpdateHandler{

		@Override
		public void reset() {

		}
		
		@Override
		public void onUpdate(float pSecondsElapsed) 
		{
			Kage k = (Kage)assignCharacter;
			int state = k.getState();
			if (state == 8
					|| state == 14
					|| state == 9
					|| state == 11)
			{
				layer1.setVisible(true);
				layer2.setVisible(false);
			}
			else
			{
				layer1.setVisible(false);
				layer2.setVisible(true);
			}
		}
		
	}
}
