/*
 * Animates a set of drifting sprites, one per map object, drawn through one sprite batch. Each
 * piece starts at its object's position with a random alpha, scale, speed and rotation. After
 * timedelay seconds, a repeating 0.01 s timer moves all pieces up and right and fades them each
 * tick. When a piece's alpha falls below zero, it jumps back to its start with full alpha and a
 * new rotation, so the effect loops. Drawing happens on every frame, independent of the timer.
 */
package com.seltavex.neiht.kageobject;

import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.constants.GameConstants;

import java.util.Random;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.opengl.texture.region.ITextureRegion;

public class Khoi implements GameConstants{
    /**
     * Per-piece state: the current and starting positions, the drift speed per tick and the draw
     * parameters.
     */
    private final class CucKhoi {
        float posX, posY;
        float initX, initY;
        float alpha, rotation;
        float scaleX, scaleY;
        float vY, vX;

        private CucKhoi(float x, float y, float alpha, float scaleX, float scaleY, float speedY, float speedX) {
            this.posX = x;
            this.posY = y;
            this.initX = x;
            this.initY = y;
            this.alpha = alpha;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.vY = speedY;
            this.vX = speedX;
            this.rotation = random.nextInt(360);
        }

        /**
         * Alpha drops 0.0006 per tick, so a piece starting at 0.6 fades for about 1000 ticks. Once
         * alpha goes negative it is set to exactly 1, and that exact value triggers the reset.
         * Starting alphas come from nextFloat, which is below 1, so no reset happens before the
         * first fade.
         */
        public void move(){
            this.alpha -= 0.0006f;
            // Moving before the reset check means the piece moves one tick's distance before being
            // snapped back to its start.
            this.alpha = alpha < 0? 1: alpha;
            this.posY -= vY;
            this.posX += vX;
            if (alpha == 1){
                this.posY = initY;
                this.posX = initX;
                this.rotation = random.nextInt(360);
            }
        }
    }

    Random random = new Random();

    private float timedelay;
    private int size;
    private ITextureRegion khoiregion;
    private CucKhoi[] cucKhois;
    private SpriteBatch khoibatch;

    /**
     * Counts timer seconds until timedelay is reached, then moves the pieces on every later tick.
     * time stops counting once flag is set.
     */
    private final class CucKhoiCallBack implements ITimerCallback{
        float time = 0;
        boolean flag = false;

        @Override
        public void onTimePassed(TimerHandler pTimerHandler) {
            if (flag == false){
                time += pTimerHandler.getTimerSeconds();
                if (time >= timedelay)
                    flag = true;
            } else {
                move();
            }
        }
    }

    private final class CucKhoiHandler implements IUpdateHandler{
        @Override
        public void onUpdate(float pSecondsElapsed) {
            refresh();
        }

        @Override
        public void reset() {
        }
    }

    /**
     * The batch is attached to the given parent, while both handlers run on the scene. Batch
     * capacity equals the object count, and subtracting the region height gives the top-left
     * corner.
     */
    public Khoi(TMXObjectGroup khoiGroup, ITextureRegion khoiregion, IEntity parent,Scene scene,MainActivity activity,float timedelay) {
        this.timedelay = timedelay;
        this.size = khoiGroup.getTMXObjects().size();
        this.khoiregion = khoiregion;
        this.cucKhois = new CucKhoi[size];
        this.khoibatch = new SpriteBatch(khoiregion.getTexture(), size, activity.getVertexBufferObjectManager());
        parent.attachChild(khoibatch);
        Random r = new Random();
        for (int i=0;i<size;i++){
            // Alpha is in [0.6, 1); nextFloat never returns 1.
            float alpha = r.nextFloat();
            if (alpha < 0.6f)
                alpha = 0.6f;
            // nextInt(100) gives 0 to 99, so the scale runs from 1 up to 1 + 99/60 = 2.65. The
            // same value is used on both axes.
            float scale = 1 + r.nextInt(100) / 60f;
            float scaleX = scale, scaleY = scale;
            // A draw of 0 to 99 hundredths clamped to [0.25, 0.5]; e.g. 30 gives 0.3 units per
            // tick, while 80 becomes 0.5.
            float speedY = r.nextInt(100) / 100f;
            if (speedY < 0.25f)
                speedY = 0.25f;
            if (speedY > 0.5f)
                speedY = 0.5f;
            // Clamped to [0.15, 0.5] the same way, so every piece drifts right.
            float speedX = r.nextInt(100) / 100f;
            if (speedX < 0.15f)
                speedX = 0.15f;
            if (speedX > 0.5f)
                speedX = 0.5f;
            this.cucKhois[i] = new CucKhoi(khoiGroup.getTMXObjects().get(i).getX(),
                    khoiGroup.getTMXObjects().get(i).getY() - khoiregion.getHeight(), alpha,scaleX,scaleY,speedY,speedX );
        }
        scene.registerUpdateHandler(new CucKhoiHandler());
        scene.registerUpdateHandler(new TimerHandler(0.01f, true, new CucKhoiCallBack()));
    }

    public void move(){
        for (CucKhoi cucKhoi : cucKhois) {
            cucKhoi.move();
        }
    }

    /**
     * Draws each piece with its own rotation, scale and alpha, then submits all quads for this
     * frame.
     */
    public void refresh(){
        for (CucKhoi cucKhoi : cucKhois) {
            khoibatch.drawWithoutChecks(khoiregion, cucKhoi.posX, cucKhoi.posY, khoiregion.getWidth(), khoiregion.getHeight(), cucKhoi.rotation,cucKhoi.scaleX,cucKhoi.scaleY,1,1,1,cucKhoi.alpha);
        }
        khoibatch.submit();
    }
}
