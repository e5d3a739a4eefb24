/*
 * Adds two Khoi instances from the "khoi" group when the config map has one. Then it lays the
 * "toathap1" region over the background sprite as a single sprite at its origin. This class
 * registers no update handler, so it changes nothing after construction.
 */
package com.seltavex.neiht.background;

import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.constants.GameConstants;
import com.seltavex.neiht.kageobject.Khoi;

import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;

public class ToaThapBackGround implements GameConstants {
    public ToaThapBackGround(Scene scene, SpriteBackground spriteBackground, TMXTiledMap configmap, MainActivity activity) {
        TMXObjectGroup tog = PipoUtils.getObjectGroup(configmap, "khoi");
        if (tog != null) {
            ITextureRegion khoiregion = PipoUtils.getTextureRegion(configmap, "cuckhoi");
            new Khoi(tog, khoiregion, spriteBackground.getSprite(), scene, activity, 0.0f);
            new Khoi(tog, khoiregion, spriteBackground.getSprite(), scene, activity, 4.0f);
        }
        // The tower sprite is attached last in this constructor, so it is drawn above the children
        // attached to the background sprite before it.
        ITextureRegion thapregion = PipoUtils.getTextureRegion(configmap, "toathap1");
        Sprite thapsprite = new Sprite(0.0f, 0.0f, thapregion, activity.getVertexBufferObjectManager());
        spriteBackground.getSprite().attachChild(thapsprite);
    }
}
