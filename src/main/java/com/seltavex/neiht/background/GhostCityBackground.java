/*
 * Adds two Khoi instances to the background sprite, both built from the "khoi" object group and
 * the "cuckhoi" region of the config map. They are given 0 and 4 as their last constructor
 * argument. When the map has no "khoi" group, nothing is created.
 */
package com.seltavex.neiht.background;

import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.constants.GameConstants;
import com.seltavex.neiht.kageobject.Khoi;

import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;

public class GhostCityBackground implements GameConstants {
    public GhostCityBackground(Scene scene, SpriteBackground spriteBackground, TMXTiledMap configmap, MainActivity activity) {
        TMXObjectGroup tog = PipoUtils.getObjectGroup(configmap, "khoi");
        if (tog != null) {
            ITextureRegion khoiregion = PipoUtils.getTextureRegion(configmap, "cuckhoi");
            // The group and the region are the same for both instances; only the last argument
            // differs.
            new Khoi(tog, khoiregion, spriteBackground.getSprite(), scene, activity, 0.0f);
            new Khoi(tog, khoiregion, spriteBackground.getSprite(), scene, activity, 4.0f);
        }
    }
}
