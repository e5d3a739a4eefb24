/*
 * Base for map objects, holding the activity, the character they act on and a pool of burst
 * sprites that explore plays at a given point. Two shared animation listeners are provided: one
 * makes a sprite visible at the start of its animation and hides it at the end, the other sets
 * alpha to 1 at the start and to 0 at the end. Hiding at the end is what returns a pooled sprite
 * to the pool.
 */
package com.seltavex.neiht.kageobject;

import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.character.twodirectioncharacter.TwoDirectionCharacter;

import org.andengine.entity.sprite.AnimatedSprite;

public class KageObject {

    protected TwoDirectionCharacter assignCharacter;
    protected AnimatedSprite[] noSprites;
    /**
     * Both listeners keep no state, so one static instance serves every object and sprite.
     */
    protected static final HideAnimation hideAnimation = new HideAnimation();
    protected static final AlPhaAnimation alphaAnimation = new AlPhaAnimation();
    protected MainActivity activity;

    private static final class HideAnimation implements AnimatedSprite.IAnimationListener {
        @Override
        public void onAnimationStarted(AnimatedSprite animatedSprite, int initialLoopCount) {
            animatedSprite.setVisible(true);
        }

        @Override
        public void onAnimationFrameChanged(AnimatedSprite animatedSprite, int frameIndex, int oldFrameIndex) {

        }

        @Override
        public void onAnimationLoopFinished(AnimatedSprite animatedSprite, int remainingLoopCount, int initialLoopCount) {

        }

        @Override
        public void onAnimationFinished(AnimatedSprite animatedSprite) {
            animatedSprite.setVisible(false);
        }
    }

    private static final class AlPhaAnimation implements AnimatedSprite.IAnimationListener{

        @Override
        public void onAnimationStarted(AnimatedSprite animatedSprite, int initialLoopCount) {
            animatedSprite.setAlpha(1);
        }

        @Override
        public void onAnimationFrameChanged(AnimatedSprite animatedSprite, int frameIndex, int oldFrameIndex) {

        }

        @Override
        public void onAnimationLoopFinished(AnimatedSprite animatedSprite, int remainingLoopCount, int initialLoopCount) {

        }

        @Override
        public void onAnimationFinished(AnimatedSprite animatedSprite) {
            animatedSprite.setAlpha(0);
        }
    }

    /**
     * Must be called before explore, which reads the array without a check.
     */
    public void setNoSprites(AnimatedSprite[] noSprites) {
        this.noSprites = noSprites;
    }

    public KageObject(MainActivity ac) {
        this.activity = ac;
    }

    public void assign(TwoDirectionCharacter assignCharacter) {
        this.assignCharacter = assignCharacter;
    }

    /**
     * Centres the first hidden sprite on (x, y) and plays its frames once at 50 ms each.
     * hideAnimation hides it when done, so it can be reused. If every sprite is visible, nothing
     * plays.
     */
    protected void explore(float x, float y) {
        for (int i = 0; i < noSprites.length; i++) {
            if (!noSprites[i].isVisible()) {
                noSprites[i].setVisible(true);
                noSprites[i].setPosition(x - noSprites[i].getWidth() / 2, y - noSprites[i].getHeight() / 2);
                noSprites[i].animate(50, false, hideAnimation);
                break;
            }
        }
    }
}
