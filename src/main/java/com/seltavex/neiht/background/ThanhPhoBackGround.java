/*
 * Decorates the background sprite in three ways: two Khoi instances from the "khoi" group, a
 * cropped copy of the lower strip of the background image, and rotating sprites placed by the
 * object groups "0" to "3" of the config map. The rotating sprites are drawn through one
 * SpriteBatch on the background sprite. A repeating 0.05-second timer turns each sprite by a fixed
 * angle per tick, and a per-frame handler redraws the batch from those angles through refresh().
 * The batch capacity is counted from the same map groups that fill the lists.
 */
package com.seltavex.neiht.background;

import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.constants.GameConstants;
import com.seltavex.neiht.kageobject.Khoi;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;

public class ThanhPhoBackGround implements GameConstants {
    private Hashtable<ITextureRegion, ArrayList<BanhRang>> banhrangs;
    private SpriteBatch spriteBatch;

    public ThanhPhoBackGround(Scene scene, SpriteBackground spriteBackground, TMXTiledMap configmap, MainActivity activity) {
        TMXObjectGroup tog = PipoUtils.getObjectGroup(configmap, "khoi");
        // Without a "khoi" group, no Khoi is made, but the rest of the constructor still runs.
        if (tog != null) {
            ITextureRegion khoiregion = PipoUtils.getTextureRegion(configmap, "cuckhoi");
            new Khoi(tog, khoiregion, spriteBackground.getSprite(), scene, activity, 0.0f);
            new Khoi(tog, khoiregion, spriteBackground.getSprite(), scene, activity, 4.0f);
        }
        // A strip 800 wide and 108 high, starting at y 372, is cut from the background image and
        // drawn at the same place. Because it is attached before spriteBatch, it is drawn under
        // the rotating sprites.
        attachPartBG(spriteBackground, 0.0f, 372.0f, 800.0f, 108.0f, activity);
        this.banhrangs = new Hashtable<>();
        int banhrangsize = 0;
        ITextureRegion[] region = new ITextureRegion[4];
        for (int i = 0; i < region.length; i++) {
            // Each index from 0 to 3 gets its own tiled region from "dem" and an empty list, so
            // that group "n" below adds to the list for region[n].
            region[i] = PipoUtils.getTiledTextureRegion(configmap, "dem", i);
            this.banhrangs.put(region[i], new ArrayList<>());
        }
        String[] bname = {"0", "1", "2", "3"};
        // Degrees added on each timer tick for groups 0 to 3. For example, a velocity of 20 at
        // 0.05 s per tick makes a full turn every 18 ticks, which is 0.9 s.
        float[] velocity = {10.0f, 15.0f, 15.0f, 20.0f};
        for (String b : bname) {
            for (TMXObjectGroup group : configmap.getTMXObjectGroups()) {
                if (group.getName().equalsIgnoreCase(b)) {
                    int index = Integer.parseInt(b);
                    // forward flips for each object, so neighbouring gears in a group turn in
                    // opposite directions.
                    boolean forward = true;
                    for (TMXObject to : group.getTMXObjects()) {
                        // The object's Y is shifted by one region height, and every sprite starts
                        // at an angle of 0.
                        BanhRang br = new BanhRang(to.getX(), to.getY() - region[index].getHeight(), 0.0f, velocity[index], forward);
                        this.banhrangs.get(region[index]).add(br);
                        if (forward) {
                            forward = false;
                        } else {
                            forward = true;
                        }
                    }
                    // Only the first group matching each name, in any letter case, is read.
                    break;
                }
            }
        }
        // A separate pass counts the capacity over every group whose name is in bname.
        for (TMXObjectGroup group : configmap.getTMXObjectGroups()) {
            if (PipoUtils.inside(bname, group.getName())) {
                banhrangsize += group.getTMXObjects().size();
            }
        }
        // All four regions draw into this one batch, which is built on region[0]'s texture.
        this.spriteBatch = new SpriteBatch(region[0].getTexture(), banhrangsize, activity.getVertexBufferObjectManager());
        spriteBackground.getSprite().attachChild(this.spriteBatch);
        // The first draw fills the batch before the first frame update.
        refresh();
        // The timer changes the angles 20 times a second, while BGHandler redraws from them on
        // every frame.
        scene.registerUpdateHandler(new TimerHandler(0.05f, true, new BGCallBack()));
        scene.registerUpdateHandler(new BGHandler());
    }

    private void attachPartBG(SpriteBackground spriteBackground, float posX, float posY, float width, float height, MainActivity activity) {
        // Cropping a deep copy leaves the background sprite's own region whole.
        ITextureRegion region = spriteBackground.getSprite().getTextureRegion().deepCopy();
        region.setTexturePosition(posX, posY);
        region.setTextureWidth(width);
        region.setTextureHeight(height);
        Sprite sprite = new Sprite(posX, posY, region, activity.getVertexBufferObjectManager());
        spriteBackground.getSprite().attachChild(sprite);
    }

    /**
     * Draws every rotating sprite at its current angle and then submits the batch. It runs once
     * from the constructor and then on every frame.
     */
    public void refresh() {
        for (ITextureRegion region : this.banhrangs.keySet()) {
            Iterator<BanhRang> it = this.banhrangs.get(region).iterator();
            while (it.hasNext()) {
                BanhRang banhRang = it.next();
                this.spriteBatch.drawWithoutChecks(region, banhRang.posX, banhRang.posY, region.getWidth(), region.getHeight(), banhRang.degree, 1.0f, 1.0f, 1.0f, 1.0f);
            }
        }
        this.spriteBatch.submit();
    }

    private final class BanhRang {
        float degree;
        boolean forward;
        float posX;
        float posY;
        float velocity;

        private BanhRang(float posX, float posY, float degree, float velocity, boolean forward) {
            this.posX = posX;
            this.posY = posY;
            this.degree = degree;
            this.forward = forward;
            this.velocity = velocity;
        }

        public void xoay() {
            // For example, velocity 10 going forward gives 0, 10, ..., 350, then 360, which resets
            // to 0. Going backward gives 0, -10, ..., -350, then 0.
            this.degree = (this.forward ? this.velocity : -this.velocity) + this.degree;
            this.degree = Math.abs(this.degree) >= 360.0f ? 0.0f : this.degree;
        }
    }

    private final class BangChuyen {
        float maxY;
        float minY;
        float posX;
        float posY;

        private BangChuyen(float posX, float posY, float minY, float maxY) {
            this.posX = posX;
            this.posY = posY;
            this.minY = minY;
            this.maxY = maxY;
        }

        public void move() {
            this.posY += 0.5f;
            this.posY = this.posY >= this.maxY ? this.minY : this.posY;
        }
    }

    private final class BGHandler implements IUpdateHandler {
        private BGHandler() {
        }

        @Override
        public void reset() {
        }

        @Override
        public void onUpdate(float pSecondsElapsed) {
            refresh();
        }
    }

    private final class BGCallBack implements ITimerCallback {
        private BGCallBack() {
        }

        @Override
        public void onTimePassed(TimerHandler pTimerHandler) {
            // Turns every rotating sprite by one step; refresh() on the next frame shows the new
            // angles.
            for (ITextureRegion region : banhrangs.keySet()) {
                Iterator<BanhRang> it = banhrangs.get(region).iterator();
                while (it.hasNext()) {
                    BanhRang banhRang = it.next();
                    banhRang.xoay();
                }
            }
        }
    }
}
