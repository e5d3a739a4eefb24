/*
 * Draws a static city sprite whose bottom sits on the TMX object's y, then stacks copies of the
 * troi region above it in one sprite batch, centred on the city, up past the top of the scene.
 */
package com.seltavex.neiht.kageobject;

import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.constants.GameConstants;

import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.opengl.texture.region.ITextureRegion;

public class ThanhPhoLua implements GameConstants {
  private Sprite thanhphosprite;
  private SpriteBatch troibatch;
  public ThanhPhoLua(TMXObject thanhphoobject, ITextureRegion thanhlua, ITextureRegion troi, Scene scene, MainActivity activity) {
    thanhphosprite = new Sprite(thanhphoobject.getX(), thanhphoobject.getY() - thanhlua.getHeight(), thanhlua, activity.getVertexBufferObjectManager());
    scene.attachChild(thanhphosprite);
    // Example: object y 500 and city height 200 put the top at 300; with 64-pixel tiles, 300/64 +
    // 1 truncates to 5, drawn at y 236, 172, 108, 44 and -20.
    int troiCount = (int) ((thanhphoobject.getY() - thanhlua.getHeight())/troi.getHeight()+1);
    troibatch = new SpriteBatch(troi.getTexture(), troiCount, activity.getVertexBufferObjectManager());
    scene.attachChild(troibatch);
    for (int i = 0;i<troiCount;i++)
      troibatch.drawWithoutChecks(troi, 
          thanhphosprite.getX() + thanhphosprite.getWidth()/2 - troi.getWidth()/2, 
          thanhphosprite.getY() - (1+i)*troi.getHeight(), troi.getWidth(), troi.getHeight(), 1, 1, 1, 1);
    // Submitted once, so the stack never changes afterwards.
    troibatch.submit();
  }
}
