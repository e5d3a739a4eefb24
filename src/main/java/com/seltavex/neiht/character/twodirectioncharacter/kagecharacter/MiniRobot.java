/*
 * Patrolling enemy driven by update handlers that initProperties() registers on its sprite. act()
 * wakes the robot once the player is within 400 pixels horizontally. After that it walks slowly
 * and reverses whenever its horizontal velocity drops to zero, switching to a fast run while the
 * vertical gap to the player is between 20 and 40. A timer blinks the sprite red after each hit,
 * and a contact check kills the player on close overlap. die() briefly disables the body, starts
 * the blink, and leaves the health and effect bookkeeping to Enemy.die().
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.badlogic.gdx.math.Vector2;
import com.seltavex.neiht.character.UserData;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.ui.activity.BaseGameActivity;
import org.andengine.util.modifier.IModifier;

public class MiniRobot extends Enemy{
	
	/**
	 * The state values double as frame indexes: slow walking holds frame 0, and fast running loops
	 * frames 1 and 2.
	 */
	private static final int SLOWMOVING = 0;
	private static final int FASTMOVING = 1;
	
	/**
	 * Horizontal speeds set on the Box2D body. The move methods always keep the current vertical
	 * velocity, so falling continues.
	 */
	private static final float SLOWVELOC = 2.0f;
	private static final float FASTVELOC = 10.0f;
		
	/**
	 * Holds one duration in ms for each of the two running frames. Its length must match the frame
	 * range passed to animate().
	 */
	private static final long[] RUNDURATION = {40, 40};

	public MiniRobot(TMXTiledMap tMapPreset, float pX, float pY,
			PhysicsWorld pW, BaseGameActivity act, Scene a_Scene, boolean isCameraUpdated,
			short categoryBit, short maskBit, short group) {
		super(tMapPreset, pX, pY, pW, act, a_Scene, isCameraUpdated, categoryBit, maskBit, group);
	}

	/**
	 * Remaining blink time after a hit. die() sets it to 0.2, and each 0.05 s tick removes 0.1, so
	 * one hit gives two ticks, red and then white.
	 */
	private float attackedDuration = 0;
	@Override
	public void receiveSignal(int signal) {
		switch(signal)
		{
		
		}
		
	}
	
	@Override
	public void initProperties() {
		state = SLOWMOVING;
		body.setUserData(new UserData(SIGNALTYPE1, this));
		mainSprite.setVisible(true);
		// With health 2, Enemy.die() removes one point per call, so two damage-free hits destroy
		// the robot.
		health = 2;
		mainSprite.registerUpdateHandler(new IUpdateHandler() {
			
			@Override
			public void reset() {}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				act();
			}
		});
		// Fires every 0.05 s and alternates red and white while blink time remains. Otherwise it
		// forces white and resets flag, so the next hit starts on red.
		mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true, new ITimerCallback() {
			
			boolean flag = true;
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(attackedDuration > 0)
				{
					if(flag)
						mainSprite.setColor(1.0f, 0, 0);
					else
						mainSprite.setColor(1.0f, 1.0f, 1.0f);
					flag = !flag;
					attackedDuration-=0.1f;
				}
				else
				{
					flag = true;
					mainSprite.setColor(1.0f, 1.0f, 1.0f);
				}
			}
		}));
		// Overlap alone does not kill. The gap between top edges must be at most 40 and the gap
		// between centres at most 20. For example, centres 25 apart can overlap and still spare
		// the player.
		mainSprite.registerUpdateHandler(new IUpdateHandler() {
			
			@Override
			public void reset() {}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				if(health <= 0)
					return;
				if(mainSprite.collidesWith(maincharacter.getMainSprite()))
				{
					float hDistance = Math.abs(mainSprite.getY() - maincharacter.getMainSprite().getY());
					float wDistance = Math.abs(mainSprite.getX() + mainSprite.getWidth()/2 - maincharacter.getMainSprite().getX() 
							- maincharacter.getMainSprite().getWidth()/2);
					if(hDistance > 40 || wDistance > 20)
						return;
					
					maincharacter.die();					
				}				
			}
		});
	}
	
	/**
	 * stopAnimation(0) holds the slow frame and also halts a running fast loop. The unflipped
	 * sprite faces left.
	 */
	@Override
	public void moveleft() {
		if(health <= 0)
			return;
		state = SLOWMOVING;
		final Vector2 velocity = body.getLinearVelocity();
		final float vY = velocity.y;
		body.setLinearVelocity(-SLOWVELOC, vY);
		AnimatedSprite animatedSprite = (AnimatedSprite)mainSprite;
		animatedSprite.stopAnimation(SLOWMOVING);		
		animatedSprite.setFlippedHorizontal(false);
		direction = -1;
	}

	@Override
	public void moveright() {
		if(health <= 0)
			return;
		state = SLOWMOVING;
		final Vector2 velocity = body.getLinearVelocity();
		final float vY = velocity.y;
		body.setLinearVelocity(SLOWVELOC, vY);
		AnimatedSprite animatedSprite = (AnimatedSprite)mainSprite;
		animatedSprite.stopAnimation(SLOWMOVING);
		animatedSprite.setFlippedHorizontal(true);
		direction = 1;
	}
	
	/**
	 * The damage is applied before Enemy.die() takes its own point, so die(1) removes two points
	 * in total.
	 */
	@Override
	public void die(int damage) {
		health -= damage;
		die();
	}

	@Override
	public void die() {
		// The body stays inactive for 0.3 s, and then the DelayModifier switches it back on. This
		// happens even on the killing hit.
		body.setActive(false);
		mainSprite.registerEntityModifier(new DelayModifier(0.3f, new IEntityModifier.IEntityModifierListener(){

			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier,
					IEntity pItem) {}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier,
					IEntity pItem) {
				body.setActive(true);
			}}));
		// The blink time is assigned rather than added, so a hit during a blink restarts it at 0.2
		// instead of lengthening it.
		attackedDuration = 0.2f;
		super.die();
		// This check comes after super.die() because that call lowers health.
		if(health <= 0)
			activity.getMusic().turnSound("explosion.ogg");
	}
	
	/**
	 * The run loop starts only when no animation is running. Slow walking stops the animation, so
	 * a switch from slow to fast starts frames 1–2, while repeated fast calls leave the loop
	 * going.
	 */
	public void moveleftfast()
	{	
		if(health <= 0)
			return;
		state = FASTMOVING;		
		final Vector2 velocity = body.getLinearVelocity();
		final float vY = velocity.y;
		body.setLinearVelocity(-FASTVELOC, vY);
		
		AnimatedSprite animatedSprite = (AnimatedSprite)mainSprite;
		animatedSprite.setFlippedHorizontal(false);
		if(!animatedSprite.isAnimationRunning())
		{
			animatedSprite.animate(RUNDURATION, FASTMOVING, FASTMOVING + 1, true);
		}
		direction = -1;
	}
	public void moverightfast()
	{
		if(health <= 0)
			return;
		state = FASTMOVING;
		final Vector2 velocity = body.getLinearVelocity();
		final float vY = velocity.y;
		body.setLinearVelocity(FASTVELOC, vY);
		
		AnimatedSprite animatedSprite = (AnimatedSprite)mainSprite;
		animatedSprite.setFlippedHorizontal(true);
		if(!animatedSprite.isAnimationRunning())
		{
			animatedSprite.animate(RUNDURATION, FASTMOVING, FASTMOVING + 1, true);
		}
		direction = 1;
	}
	
	private void act()
	{
		if(!isActive)
		{
			// Waking compares left edges only and ignores vertical distance.
			if(Math.abs(maincharacter.getMainSprite().getX() - mainSprite.getX()) <= 400)
			{
				isActive = true;
				moveleft();
			}
			return;
		}
		final Vector2 velocity = body.getLinearVelocity();
		final float vX = velocity.x;
		float height = Math.abs(mainSprite.getY() - maincharacter.getMainSprite().getY());
		// Zero horizontal velocity means the body was stopped. Flipping direction here lets the
		// branch below carry on the other way in the same frame.
		if(vX == 0)
		{
			if(direction == -1)
				moveright();
			else
				moveleft();
		}
		// The gap between top edges picks the speed: 20 to 40 means fast. Any other gap means slow
		// walking, which also stops the run animation on each frame.
		if(height <= 40 && height >= 20)
		{
			if(direction == -1)
				moveleftfast();
			else
				moverightfast();
		}
		else
		{
			if(direction == -1)
				moveleft();
			else
				moveright();
		}
	}
}
