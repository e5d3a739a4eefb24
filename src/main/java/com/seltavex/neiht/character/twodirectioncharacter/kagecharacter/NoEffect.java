/*
 * Plays three kinds of explosion bursts by scattering short-lived animated sprites over a
 * rectangle anchored at a given shape. The constructor builds three pools of ten hidden sprites
 * from the map texture regions bossno1, bossno2 and bossno3 and attaches them to the scene. It
 * also registers one repeating 0.1-second timer that serves all three pools. The explose,
 * explosered and explosebig methods only record a target shape, an area and a duration and raise a
 * flag. On each tick, every flagged burst claims the first hidden sprite in its pool, places it at
 * a random point with a sound and plays it once; the shared hide listener hides it again at the
 * end, which returns it to the pool.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.constants.GameConstants;

import java.util.Random;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.shape.IAreaShape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITiledTextureRegion;

public class NoEffect implements GameConstants {

	/**
	 * Each flag is raised by its explose method and cleared by the timer on the first tick after
	 * its remaining time has run out.
	 */
	private boolean smallexplosion = false;
	private boolean bigexplosion = false;
	private boolean redexplosion = false;

	/**
	 * Remaining seconds per burst, lowered by the timer period on every tick; for example, 0.25
	 * spawns on the ticks at 0.25, 0.15 and 0.05, then drops to -0.05 and the next tick clears the
	 * flag.
	 */
	private float timesmall = 0;
	private float timebig = 0;
	private float redtime = 0;

	/**
	 * Width and height of the spawn area; a spawn lands at the anchor's x and y plus range times a
	 * random value in [0, 1), so the area extends right and down from the anchor.
	 */
	private float smallwidthRange;
	private float smallheightRange;
	private float bigwidthRange;
	private float bigheightRange;
	private float redwidthRange;
	private float redheightRange;

	/**
	 * Sprite pools; a sprite counts as free exactly when it is invisible.
	 */
	private AnimatedSprite[] bossno1;
	private AnimatedSprite[] bossno2;
	private AnimatedSprite[] bossno3;
	MainActivity activity;

	private IAreaShape corsmallSprite;
	private IAreaShape corbigSprite;
	private IAreaShape corredSprite;
	/**
	 * Stateless listeners shared by every instance; hideAnimation hides a sprite when its one-shot
	 * animation finishes, which frees it for reuse.
	 */
	protected static final HideAnimation hideAnimation = new HideAnimation();
	protected static final AlPhaAnimation alphaAnimation = new AlPhaAnimation();

	public NoEffect(TMXTiledMap tmx, final MainActivity activity, Scene scene) {
		this.activity = activity;
		bossno1 = new AnimatedSprite[10];
		bossno2 = new AnimatedSprite[10];
		bossno3 = new AnimatedSprite[10];
		ITiledTextureRegion bossno1TR = (ITiledTextureRegion) PipoUtils
				.getTextureRegion(tmx, "bossno1");
		ITiledTextureRegion bossno2TR = (ITiledTextureRegion) PipoUtils
				.getTextureRegion(tmx, "bossno2");
		ITiledTextureRegion bossno3TR = (ITiledTextureRegion) PipoUtils
				.getTextureRegion(tmx, "bossno3");
		for (int i = 0; i < bossno1.length; i++) {
			// Each sprite starts off screen and hidden until a tick claims it.
			bossno1[i] = new AnimatedSprite(-200, -200, bossno1TR,
					activity.getVertexBufferObjectManager());
			scene.attachChild(bossno1[i]);
			bossno1[i].setVisible(false);
			bossno1[i].setZIndex(1);
		}
		for (int i = 0; i < bossno3.length; i++) {
			bossno3[i] = new AnimatedSprite(-200, -200, bossno3TR,
					activity.getVertexBufferObjectManager());
			scene.attachChild(bossno3[i]);
			bossno3[i].setVisible(false);
			bossno3[i].setZIndex(1);
		}

		for (int i = 0; i < bossno2.length; i++) {
			bossno2[i] = new AnimatedSprite(-200, -200, bossno2TR,
					activity.getVertexBufferObjectManager());
			scene.attachChild(bossno2[i]);
			bossno2[i].setVisible(false);
			bossno2[i].setZIndex(1);
		}
		// One timer drives all three bursts, so they spawn in step at 0.1-second intervals.
		bossno1[0].registerUpdateHandler(new TimerHandler(0.1f, true,
				new ExplosionCallBack()));

	}

	/**
	 * Calling again while a burst runs replaces its anchor, area and remaining time rather than
	 * adding a second burst; the anchor's position is read on every tick, so spawns follow a
	 * moving shape.
	 */
	public void explose(IAreaShape corSprite, float widthRange,
			float heightRange, float time) {
		this.corsmallSprite = corSprite;
		this.smallwidthRange = widthRange;
		this.smallheightRange = heightRange;
		smallexplosion = true;
		timesmall = time;
	}

	public void explosered(IAreaShape corSprite, float widthRange,
			float heightRange, float time) {
		this.corredSprite = corSprite;
		this.redwidthRange = widthRange;
		this.redheightRange = heightRange;
		redexplosion = true;
		redtime = time;
	}

	public void explosebig(IAreaShape corSprite, float widthRange,
			float heightRange, float time) {
		this.corbigSprite = corSprite;
		this.bigwidthRange = widthRange;
		this.bigheightRange = heightRange;
		bigexplosion = true;
		timebig = time;
	}

	private final class ExplosionCallBack implements ITimerCallback {
		Random random = new Random();

		@Override
		public void onTimePassed(final TimerHandler timerHandler) {
			if (smallexplosion) {
				// The check comes before the decrement, so a tick that leaves the time at or below
				// zero still spawns; only the following tick turns the burst off.
				if (timesmall > 0) {
					timesmall -= timerHandler.getTimerSeconds();
					float x = corsmallSprite.getX() + (smallwidthRange)
							* random.nextFloat();
					float y = corsmallSprite.getY() + (smallheightRange)
							* random.nextFloat();
					// If all ten sprites are still visible this tick spawns nothing, though its
					// time was already consumed; the sound plays only when a sprite is actually
					// claimed.
					for (int i = 0; i < bossno1.length; i++) {
						if (!bossno1[i].isVisible()) {
							activity.getMusic().turnSound("explosion.ogg");
							bossno1[i].setVisible(true);
							bossno1[i].setPosition(x, y);
							bossno1[i].animate(50, false, hideAnimation);
							break;
						}
					}
				} else {
					smallexplosion = false;
				}

			}

			if (redexplosion) {
				if (redtime > 0) {
					redtime -= timerHandler.getTimerSeconds();
					float x = corredSprite.getX() + (redwidthRange)
							* random.nextFloat();
					float y = corredSprite.getY() + (redheightRange)
							* random.nextFloat();
					for (int i = 0; i < bossno3.length; i++) {
						if (!bossno3[i].isVisible()) {
							activity.getMusic().turnSound("explosion.ogg");
							bossno3[i].setVisible(true);
							bossno3[i].setPosition(x, y);
							bossno3[i].animate(50, false, hideAnimation);
							break;
						}
					}
				} else {
					redexplosion = false;
				}
			}
			if (bigexplosion) {
				if (timebig > 0) {
					timebig -= timerHandler.getTimerSeconds();
					float x = corbigSprite.getX()
							+ (bigwidthRange) * random.nextFloat();
					float y = corbigSprite.getY()
							+ (bigheightRange) * random.nextFloat();
					for (int i = 0; i < bossno2.length; i++) {
						if (!bossno2[i].isVisible()) {
							activity.getMusic().turnSound("explosion.ogg");
							bossno2[i].setVisible(true);
							bossno2[i].setPosition(x, y);
							// Big explosions use 60 ms frames, slower than the 50 ms of the other
							// two kinds.
							bossno2[i].animate(60, false, hideAnimation);
							break;
						}
					}
				} else {
					bigexplosion = false;
				}
			}
		}
	}

	private static final class HideAnimation implements
			AnimatedSprite.IAnimationListener {

		@Override
		public void onAnimationStarted(
				final AnimatedSprite pAnimatedSprite,
				final int pInitialLoopCount) {
			pAnimatedSprite.setVisible(true);
		}

		@Override
		public void onAnimationFrameChanged(
				final AnimatedSprite pAnimatedSprite,
				final int pOldFrameIndex, final int pNewFrameIndex) {

		}

		@Override
		public void onAnimationLoopFinished(
				final AnimatedSprite pAnimatedSprite,
				final int pRemainingLoopCount, final int pInitialLoopCount) {

		}

		@Override
		public void onAnimationFinished(final AnimatedSprite pAnimatedSprite) {
			pAnimatedSprite.setVisible(false);

		}

	}

	/**
	 * Sets full opacity when an animation starts and zero opacity when it finishes, instead of
	 * toggling visibility.
	 */
	private static final class AlPhaAnimation implements
			AnimatedSprite.IAnimationListener {

		@Override
		public void onAnimationStarted(
				final AnimatedSprite pAnimatedSprite,
				final int pInitialLoopCount) {
			pAnimatedSprite.setAlpha(1);
		}

		@Override
		public void onAnimationFrameChanged(
				final AnimatedSprite pAnimatedSprite,
				final int pOldFrameIndex, final int pNewFrameIndex) {

		}

		@Override
		public void onAnimationLoopFinished(
				final AnimatedSprite pAnimatedSprite,
				final int pRemainingLoopCount, final int pInitialLoopCount) {

		}

		@Override
		public void onAnimationFinished(final AnimatedSprite pAnimatedSprite) {
			pAnimatedSprite.setAlpha(0);
		}

	}

}
