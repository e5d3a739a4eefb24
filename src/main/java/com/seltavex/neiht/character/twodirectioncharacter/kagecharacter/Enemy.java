/*
 * Base for enemies whose hit and death effects come from pools of animated sprites handed in
 * through the setters. Each effect method takes the first invisible sprite of a pool, places it
 * and plays it once with a shared listener, and the listener hides the sprite at the end, which
 * returns it to the pool. die() spends one health point and shows blood on every call. At zero it
 * calls hideAll() and clearUpdateHandler(), clears isActive and plays a quaino effect centred on
 * the main sprite. Both arrays must be set before any effect runs.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.seltavex.neiht.character.twodirectioncharacter.TwoDirectionCharacter;
import com.seltavex.neiht.constants.GameConstants;

import java.util.ArrayList;
import java.util.Hashtable;

import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.ui.activity.BaseGameActivity;

public abstract class Enemy extends TwoDirectionCharacter implements GameConstants{
		
	protected NoEffect noEffect;	
	public void setNoEffect(NoEffect noEffect) {
		this.noEffect = noEffect;
	}
	
	protected Hashtable<String, ArrayList<Enemy>> enemies;
	public void setEnemies(Hashtable<String, ArrayList<Enemy>> enemies) {
		this.enemies = enemies;
	}

	public Enemy(TMXTiledMap map, float x, float y, PhysicsWorld world,
			BaseGameActivity activity, Scene scene, boolean isCameraUpdated,
			short categoryBits, short maskBits, short groupIndex) {
		super(map, x, y, world, activity, scene, isCameraUpdated, categoryBits, maskBits, groupIndex);
	}
	
	public void putWeapon(IGetWeapon igetWeapon)
	{
		
	};
	public IWeapon getWeapon()
	{
		return null;
	};
	
	
	/**
	 * Shows the sprite when its animation starts and hides it when the animation finishes. The
	 * pools select sprites by isVisible(), so this hiding is what frees a sprite for reuse.
	 */
	private static final class HideAnimation implements AnimatedSprite.IAnimationListener
	{
		@Override
		public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
				int pInitialLoopCount) {
			pAnimatedSprite.setVisible(true);
		}

		@Override
		public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite,
				int pOldFrameIndex, int pNewFrameIndex) {}

		@Override
		public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite,
				int pRemainingLoopCount, int pInitialLoopCount) {}

		@Override
		public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
			pAnimatedSprite.setVisible(false);
		}
	}
	
	/**
	 * Has the same lifecycle as HideAnimation but uses alpha: fully opaque at start and fully
	 * transparent at the end. Visibility is left alone, so the visibility-based pools below would
	 * not see a sprite played with this listener as free.
	 */
	private static final class AlPhaAnimation implements AnimatedSprite.IAnimationListener
	{

		@Override
		public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
				int pInitialLoopCount) {
			pAnimatedSprite.setAlpha(1);
		}

		@Override
		public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite,
				int pOldFrameIndex, int pNewFrameIndex) {}

		@Override
		public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite,
				int pRemainingLoopCount, int pInitialLoopCount) {}

		@Override
		public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
			pAnimatedSprite.setAlpha(0);
		}
		
	}
	
	protected static final HideAnimation hideAnimation = new HideAnimation();
	protected static final AlPhaAnimation alphaAnimation = new AlPhaAnimation();
	
	protected AnimatedSprite[] quainoSprites;
	public void setQuainoSprites(AnimatedSprite[] quainoSprites) {
		this.quainoSprites = quainoSprites;
	}
	/**
	 * This pool is shared by lostHealth(), beCenteredAttacked() and beAttacked(). When every
	 * sprite in it is visible, the effect is silently skipped.
	 */
	protected AnimatedSprite[] bloodSprites;
	public void setBloodSprites(AnimatedSprite[] bloodSprites) {
		this.bloodSprites = bloodSprites;
	}

	/**
	 * The check uses <= so that damage a subclass subtracts first can overshoot. For example,
	 * MiniRobot.die(1) at health 2 gives 2-1-1 = 0, and the enemy dies.
	 */
	@Override
	public void die() {
		lostHealth();
		health --;
		if(health <= 0)
		{
			hideAll();
			clearUpdateHandler();
			
			isActive = false;
			
			explore(mainSprite);
		}
	}
	/**
	 * Centres the free sprite on toSprite. A 64-wide target at x 100 with a 32-wide effect puts
	 * the effect at 100 + (64-32)/2 = 116. Frames advance every 50 ms and play once.
	 */
	protected void explore(Sprite toSprite)
	{
		for(int i = 0; i < quainoSprites.length; i++)
		{
			if(!quainoSprites[i].isVisible())
			{
				quainoSprites[i].setVisible(true);
				quainoSprites[i].setPosition(toSprite.getX() + (toSprite.getWidth() - quainoSprites[i].getWidth()) / 2,
								toSprite.getY() + (toSprite.getHeight() - quainoSprites[i].getHeight()) / 2);
				quainoSprites[i].animate(50, false, hideAnimation);
				break;
			}
		}
	}
	
	/**
	 * The blood sits a third of the way down the sprite. Facing right (direction 1), it is shifted
	 * a third of the width right and left unmirrored. Facing left, it starts at the sprite's left
	 * edge and is mirrored.
	 */
	protected void lostHealth() {
		for(int i = 0; i < bloodSprites.length; i++)
		{
			if(!bloodSprites[i].isVisible())
			{
				bloodSprites[i].setPosition((direction == 1 ? mainSprite.getWidth()/3 : 0) + mainSprite.getX(), 
															mainSprite.getY() + mainSprite.getHeight()/3);
				bloodSprites[i].setFlippedHorizontal(direction == -1 ? true : false);
				bloodSprites[i].animate(50, false, hideAnimation);
				break;
			}
		}
	}
	
	/**
	 * Subtracts half the effect's size so that it is centred on the given point. The caller
	 * chooses the mirroring.
	 */
	protected void beCenteredAttacked(float posX, float posY, boolean isFlip) {
		for(int i = 0; i < bloodSprites.length; i++)
		{
			if(!bloodSprites[i].isVisible())
			{
				bloodSprites[i].setPosition(posX - bloodSprites[i].getWidth()/2, posY - bloodSprites[i].getHeight()/2);
				bloodSprites[i].setFlippedHorizontal(isFlip);
				bloodSprites[i].animate(50, false, hideAnimation);
				break;
			}
		}
	}
	
	/**
	 * Here the given point becomes the effect's top-left corner, with no centring.
	 */
	protected void beAttacked(float posX, float posY, boolean isFlip) {
		for(int i = 0; i < bloodSprites.length; i++)
		{
			if(!bloodSprites[i].isVisible())
			{
				bloodSprites[i].setPosition(posX, posY);
				bloodSprites[i].setFlippedHorizontal(isFlip);
				bloodSprites[i].animate(50, false, hideAnimation);
				break;
			}
		}
	}
}
