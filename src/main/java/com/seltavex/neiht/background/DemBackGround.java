/*
 * Builds an animated background from the TMX map and attaches it to the background sprite. A
 * column of small moving pieces comes from the "bangchuyen" object group, and rotating sprites are
 * placed by the object groups named "0" to "3". Each set is drawn through its own SpriteBatch, and
 * two cropped copies of the background image are attached between the two batches. A repeating
 * 0.05-second timer advances the state of every piece in BGCallBack, and a per-frame handler
 * redraws both batches from that state through refresh(). Both batches are sized from the same map
 * objects that fill the lists.
 */
package com.seltavex.neiht.background;

import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.constants.GameConstants;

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

public class DemBackGround implements GameConstants {
    /**
     * Rotating pieces keyed by the tiled region they are drawn with, one key for each index from 0
     * to 3; all of them are drawn into spriteBatch.
     */
    private Hashtable<ITextureRegion, ArrayList<BanhRang>> banhrangs;
    private SpriteBatch spriteBatch;
    private ArrayList<BangChuyen> bangChuyens = new ArrayList<>();
    private ITextureRegion bangchuyenregion;
    /**
     * Holds one sprite per BangChuyen, each cut from bangchuyenregion.
     */
    private SpriteBatch bangchuyenbatch;

    public DemBackGround(Scene scene, SpriteBackground spriteBackground, TMXTiledMap map, MainActivity activity) {
        int bangchuyensize = 0;
        // Region 4 of the "dem" tiles is cropped to a 12 by 4 area at texture position (192, 20).
        // Its height of 4 is the divisor used for each object's height below.
        this.bangchuyenregion = PipoUtils.getTextureRegion(map, "dem", 4);
        this.bangchuyenregion.setTextureY(20.0f);
        this.bangchuyenregion.setTextureHeight(4.0f);
        this.bangchuyenregion.setTextureX(192.0f);
        this.bangchuyenregion.setTextureWidth(12.0f);
        for (TMXObjectGroup tog : map.getTMXObjectGroups()) {
            if (tog.getName().equalsIgnoreCase("bangchuyen")) {
                for (TMXObject to : tog.getTMXObjects()) {
                    // For example, an object 24 high gives num 6, so six pieces are made. The i-th
                    // piece starts 6*i from the object's Y, which is the region height of 4 plus a
                    // 2-pixel gap. Every piece travels between the object's top and bottom Y.
                    float num = to.getHeight() / this.bangchuyenregion.getHeight();
                    // A running total over all objects in the group sizes the batch; the loop
                    // below makes this object's own pieces.
                    bangchuyensize = (int) (bangchuyensize + num);
                    // Because bangchuyensize is an int before each add, the cast keeps it equal to
                    // the number of pieces built. For example, two objects that each give num 2.5
                    // raise the total to 2 and then 4, which matches the 2 + 2 pieces made by this
                    // loop.
                    for (int i = 0; i < (int) num; i++) {
                        BangChuyen bc = new BangChuyen(to.getX(), to.getY() + ((this.bangchuyenregion.getHeight() + 2.0f) * i), to.getY(), to.getY() + to.getHeight());
                        this.bangChuyens.add(bc);
                    }
                }
                // Only the first group named "bangchuyen", in any letter case, is read.
                break;
            }
        }
        // If the map has no such group, the batch is created with a capacity of 0 and bangChuyens
        // stays empty.
        this.bangchuyenbatch = new SpriteBatch(this.bangchuyenregion.getTexture(), bangchuyensize, activity.getVertexBufferObjectManager());
        spriteBackground.getSprite().attachChild(this.bangchuyenbatch);
        // Each crop is drawn at the same coordinates it is cut from. It is attached after the
        // first batch and before spriteBatch, and AndEngine draws children in the order they are
        // attached. So the crops cover the moving pieces where they overlap, and the rotating
        // sprites are drawn over the crops.
        attachPartBG(spriteBackground, 0.0f, 0.0f, 295.0f, 240.0f, activity);
        attachPartBG(spriteBackground, 0.0f, 410.0f, 295.0f, 70.0f, activity);
        this.banhrangs = new Hashtable<>();
        int banhrangsize = 0;
        ITextureRegion[] region = new ITextureRegion[4];
        for (int i = 0; i < region.length; i++) {
            // Each index from 0 to 3 gets its own tiled region and an empty list, so that group
            // "n" below adds to the list for region[n].
            region[i] = PipoUtils.getTiledTextureRegion(map, "dem", i);
            this.banhrangs.put(region[i], new ArrayList<>());
        }
        String[] bname = {"0", "1", "2", "3"};
        // Degrees added on each timer tick for groups 0 to 3. At 0.05 s per tick, a velocity of 10
        // makes a full turn every 36 ticks, which is 1.8 s.
        float[] velocity = {10.0f, 15.0f, 15.0f, 20.0f};
        for (String b : bname) {
            for (TMXObjectGroup tog : map.getTMXObjectGroups()) {
                if (tog.getName().equalsIgnoreCase(b)) {
                    int index = Integer.parseInt(b);
                    // forward flips for each object, so neighbouring gears in a group turn in
                    // opposite directions.
                    boolean forward = true;
                    for (TMXObject to : tog.getTMXObjects()) {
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
                    // Only the first group matching each name is read.
                    break;
                }
            }
        }
        // A separate pass counts the capacity over every group whose name is in bname.
        for (TMXObjectGroup tog : map.getTMXObjectGroups()) {
            if (PipoUtils.inside(bname, tog.getName())) {
                banhrangsize += tog.getTMXObjects().size();
            }
        }
        // All four regions draw into this one batch, which is built on region[0]'s texture.
        this.spriteBatch = new SpriteBatch(region[0].getTexture(), banhrangsize, activity.getVertexBufferObjectManager());
        spriteBackground.getSprite().attachChild(this.spriteBatch);
        // The first draw fills both batches before the first frame update.
        refresh();
        // The timer changes the state only 20 times a second, while BGHandler redraws from that
        // state on every frame.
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
     * Draws every item at its current angle or position and then submits both batches. It runs
     * once from the constructor and then on every frame from BGHandler.
     */
    public void refresh() {
        for (ITextureRegion region : this.banhrangs.keySet()) {
            Iterator<BanhRang> it = this.banhrangs.get(region).iterator();
            while (it.hasNext()) {
                BanhRang banhRang = it.next();
                this.spriteBatch.drawWithoutChecks(region, banhRang.posX, banhRang.posY, region.getWidth(), region.getHeight(), banhRang.degree, 1.0f, 1.0f, 1.0f, 1.0f);
            }
        }
        Iterator<BangChuyen> it2 = this.bangChuyens.iterator();
        while (it2.hasNext()) {
            BangChuyen bangChuyen = it2.next();
            this.bangchuyenbatch.drawWithoutChecks(this.bangchuyenregion, bangChuyen.posX, bangChuyen.posY, this.bangchuyenregion.getWidth(), this.bangchuyenregion.getHeight(), 1.0f, 1.0f, 1.0f, 1.0f);
        }
        this.spriteBatch.submit();
        this.bangchuyenbatch.submit();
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
            // For example, velocity 15 going forward gives 0, 15, ..., 345, then 360, which resets
            // to 0. Going backward gives 0, -15, ..., -345, then -360, which also resets to 0.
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
            // At 0.5 per 0.05-second tick, a piece moves 10 units per second. When it reaches
            // maxY, it jumps back to minY, the object's Y.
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
            // Advances every rotating piece and every moving piece by one step; refresh() on the
            // next frame shows the change.
            for (ITextureRegion region : banhrangs.keySet()) {
                Iterator<BanhRang> it = banhrangs.get(region).iterator();
                while (it.hasNext()) {
                    BanhRang banhRang = it.next();
                    banhRang.xoay();
                }
            }
            Iterator<BangChuyen> it2 = bangChuyens.iterator();
            while (it2.hasNext()) {
                BangChuyen bangChuyen = it2.next();
                bangChuyen.move();
            }
        }
    }
}
