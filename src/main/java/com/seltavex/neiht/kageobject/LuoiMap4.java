/*
 * Each update of the first layer's parent shows exactly one of two TMX layers, picked from the
 * assigned Kage character's state: states 16 or 17 show the first layer, any other state shows the
 * second. setLayer2 must be called before that parent's first update, since the handler uses the
 * second layer every frame.
 */
package com.seltavex.neiht.kageobject;

import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.extension.tmx.TMXLayer;

public class LuoiMap4 extends KageObject{
	private TMXLayer layer1, layer2;
	public LuoiMap4(final TMXLayer layer, final MainActivity gameActivity){
		super(gameActivity);
		this.layer1=layer;
		this.layer1.getParent().registerUpdateHandler(new LuoiMap4UpdateHandler());
	}
	public void setLayer2(final TMXLayer layer){
		this.layer2=layer;
	}
	private final class LuoiMap4UpdateHandler implements IUpdateHandler{
		public void onUpdate(float pSecondsElapsed) {
			// The assigned character must be a Kage, or this cast throws ClassCastException.
			final Kage kage=(Kage) assignCharacter;
			final int kagestate=kage.getState();
			if (kagestate==16 || kagestate==17){
				layer1.setVisible(true);
				layer2.setVisible(false);
			}else{
				layer1.setVisible(false);
				layer2.setVisible(true);
			}
		}
		public void reset() {
		}
	}
}
