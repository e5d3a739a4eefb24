/*
 * Jumping enemy driven by update handlers that initProperties() registers. Once the player is
 * within 400 pixels horizontally, act() makes it face the player on each frame and hop in place.
 * After three jumps, and only while the Kage player is not protected, it makes a leaping attack
 * instead, and only during that attack can contact kill the player. The state field gates every
 * action, and the takeoff and attack lunge are deferred 0.05 s through DelayModifiers. Hits blink
 * the sprite red and briefly disable the body.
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

public class Monkey extends Enemy{
	/**
	 * Launch speeds come from heights as sqrt(2*g*h), negated to point against gravity. For
	 * example, with gravity y = 10, a height of 0.5 gives about 3.16 and ATTACKJUMPHIGH gives
	 * about 6.32.
	 */
	private static final float VELOCITY = 5;
	private static final float JUMPHIGH = 0.5f;
	private static final float ATTACKVELOCITY= 15;
	private static final float ATTACKJUMPHIGH= 2;
	
	/**
	 * The states also pick frames: 0–2 for the run loop, 3 for the attack wind-up and 4 for the
	 * lunge.
	 */
	private static final int STANDING = 0;
	private static final int MOVING = 1;
	private static final int JUMPING = 2;
	private static final int ATTACKING = 3;
	private static final int PREJUMPING = 4;
		
	private static final long[] RUNDURATION = {100, 100, 100};
	
	/**
	 * The pending takeoff of the last jump, which an attack drops.
	 */
	private DelayModifier takeoff;
	
	public Monkey(TMXTiledMap tMapPreset, float pX, float pY,
			PhysicsWorld pW, BaseGameActivity act, Scene a_Scene, boolean isCameraUpdated,
			short categoryBit, short maskBit, short group) {
		super(tMapPreset, pX, pY, pW, act, a_Scene, isCameraUpdated, categoryBit, maskBit, group);
	}
	
	/**
	 * Signal 0 resets every state except MOVING to STANDING. Every action method refuses ATTACKING
	 * and jump() refuses JUMPING, so this signal is the only way out of either state.
	 */
	@Override
	public void receiveSignal(int signal) {
		switch(signal)
		{
		case 0:
			if(state != MOVING)
			{
				state = STANDING;
				stand();
			}
			break;
		}	
	}
	
	/**
	 * Each hit adds 0.2 and each 0.05 s tick removes 0.1, so two quick hits give about four ticks
	 * of alternating red and white.
	 */
	private float attackedDuration = 0;
	/**
	 * Counts the jumps begun since the last attack. act() attacks once this reaches 3 or more.
	 */
	private int jumpcount = 0;

	@Override
	public void initProperties() {
		body.setUserData(new UserData(SIGNALTYPE1, this));
		mainSprite.setVisible(true);
		health = 2;
		mainSprite.registerUpdateHandler(new IUpdateHandler() {
			
			@Override
			public void reset() {}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				act();
			}
		});
		mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true, new ITimerCallback() {
			boolean flag = true;
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(attackedDuration > 0)
				{
					if(flag)
						mainSprite.setColor(1, 0, 0);
					else
						mainSprite.setColor(1, 1, 1);
					flag = !flag;
					attackedDuration-=0.1f;
				}
				else
				{
					flag = true;
					mainSprite.setColor(1,1,1);
				}
			}
		}));
		mainSprite.registerUpdateHandler(new IUpdateHandler() {
			
			@Override
			public void reset() {}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				// Contact kills only while ATTACKING and only when the top-left corners are within
				// 30 pixels. For example, dx 18 and dy 24 give exactly 30 and still kill.
				if(health <= 0 || state != ATTACKING)
					return;
				if(mainSprite.collidesWith(maincharacter.getMainSprite()))
				{
					float dx = Math.abs(mainSprite.getX() - maincharacter.getMainSprite().getX());
					float dy = Math.abs(mainSprite.getY() - maincharacter.getMainSprite().getY());
					float distance = (float) Math.sqrt(dx*dx + dy*dy);
					if(distance > 30)
						return;
					maincharacter.die();					
				}				
			}
		});
	}
	
	/**
	 * Refused outside STANDING and MOVING, so it cannot cut a jump or attack short. Vertical
	 * velocity is kept.
	 */
	@Override
	public void stand()
	{
		if(health <= 0 || state != MOVING && state != STANDING)
			return;
		state = STANDING;
		final Vector2 velocity = body.getLinearVelocity();
		final float vY = velocity.y;
		body.setLinearVelocity(0, vY);
		AnimatedSprite animatedSprite = (AnimatedSprite)mainSprite;
		animatedSprite.stopAnimation(0);
	}
	
	/**
	 * Leaves the lunge untouched during ATTACKING. The state and animation are not changed here.
	 */
	@Override
	public void stop()
	{
		if(health <= 0 || state == ATTACKING)
			return;
		final Vector2 velocity = body.getLinearVelocity();
		final float vY = velocity.y;
		body.setLinearVelocity(0, vY);
	}
	
	/**
	 * Moving is allowed while JUMPING for in-air steering without changing state. Only a standing
	 * monkey switches to MOVING and starts the run loop. Unlike MiniRobot, the flipped sprite
	 * faces left here.
	 */
	@Override
	public void moveleft() {
		if(health <= 0 || state != MOVING && state != STANDING && state != JUMPING)
			return;
		final Vector2 velocity = body.getLinearVelocity();
		final float vY = velocity.y;
		body.setLinearVelocity(-VELOCITY, vY);
		AnimatedSprite animatedSprite = (AnimatedSprite)mainSprite;				
		animatedSprite.setFlippedHorizontal(true);
		direction = -1;
		if(state == STANDING)
		{
			state = MOVING;
			if(!animatedSprite.isAnimationRunning())
			{
				animatedSprite.animate(RUNDURATION, 0, 2, true);
			}
		}
	}

	@Override
	public void moveright() {
		if(health <= 0 || state != STANDING && state != MOVING && state != JUMPING)
			return;
		final Vector2 velocity = body.getLinearVelocity();
		final float vY = velocity.y;
		body.setLinearVelocity(VELOCITY, vY);
		AnimatedSprite animatedSprite = (AnimatedSprite)mainSprite;
		animatedSprite.setFlippedHorizontal(false);
		direction = 1;
		if(state == STANDING)
		{
			state = MOVING;
			if(!animatedSprite.isAnimationRunning())
			{
				animatedSprite.animate(RUNDURATION, 0, 2, true);
			}
		}
	}

	/**
	 * jumpcount rises when the jump is requested, not at takeoff. The launch keeps the current
	 * horizontal velocity.
	 */
	@Override
	public void jump() {
		if(health <= 0 || state != STANDING && state != MOVING)
			return;
		jumpcount++;
		state = PREJUMPING;
		AnimatedSprite animatedSprite = (AnimatedSprite)mainSprite;		
		animatedSprite.registerEntityModifier(takeoff = new DelayModifier(0.05f, new 
				IEntityModifier.IEntityModifierListener(){

					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier,
							IEntity pItem) {}
					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier,
							IEntity pItem) {
						state = JUMPING;
						final Vector2 velocity = body.getLinearVelocity();
						final float vX = velocity.x;
						body.setLinearVelocity(vX, -(float)Math.sqrt(2*world.getGravity().y*JUMPHIGH));
					}}));
	}
	
	@Override
	public void attack() {
		// Allowed mid-prejump: the pending takeoff is unregistered, so that jump never fires. A
		// hit's pending reactivation stays.
		if(health <= 0 || state != PREJUMPING && state != STANDING && state != JUMPING)
			return;
		state = ATTACKING;
		final AnimatedSprite animatedSprite = (AnimatedSprite)mainSprite;
		// The wind-up shows frame 3. After 0.05 s the listener shows frame 4 and lunges in the
		// facing direction.
		animatedSprite.stopAnimation(3);
		animatedSprite.unregisterEntityModifier(takeoff);
		animatedSprite.registerEntityModifier(new DelayModifier(0.05f, new 
				IEntityModifier.IEntityModifierListener(){
			
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier,
					IEntity pItem) {}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier,
					IEntity pItem) {
				animatedSprite.stopAnimation(4);
				body.setLinearVelocity(direction == -1 ? -ATTACKVELOCITY : ATTACKVELOCITY, -(float)Math.sqrt(ATTACKJUMPHIGH*2*world.getGravity().y));				
			}}));
	}
	
	/**
	 * Same accounting as MiniRobot: the damage plus Enemy.die()'s own point, so die(1) from health
	 * 2 kills.
	 */
	@Override
	public void die(int damage) {
		health -= damage;
		die();
	}

	@Override
	public void die() {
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
		// Unlike MiniRobot, blink time adds up across hits.
		attackedDuration+=0.2f;
		super.die();
		if(health <= 0)
			activity.getMusic().turnSound("explosion.ogg");
	}
	
	private void act()
	{
		if(!isActive)
		{
			if(Math.abs(maincharacter.getMainSprite().getX() - mainSprite.getX()) <= 400)
			{
				isActive = true;
				stand();
			}
			return;
		}
		
		// The main character must be a Kage for the isProtected() check below.
		Kage kage = (Kage)maincharacter;
		// This unbraced if covers the whole if-else after it. Facing therefore tracks the player
		// on every frame except during an attack, which keeps the lunge's direction.
		if(state != ATTACKING)
		if(mainSprite.getX() < maincharacter.getMainSprite().getX())
		{
			direction = 1;
			mainSprite.setFlippedHorizontal(false);
		}
		else
		{
			direction = -1;
			mainSprite.setFlippedHorizontal(true);
		}
		// jump() runs on each frame but succeeds only from STANDING or MOVING, so the count rises
		// once per return to STANDING. The frame after the third jump request finds state
		// PREJUMPING, and attack() turns that jump into the attack. While the player is protected,
		// the monkey keeps hopping and the count keeps growing.
		if(!kage.isProtected() && jumpcount >= 3)
		{
			attack();
			jumpcount = 0;
		}
		else
		{
			stop();
			jump();
		}
	}
	
}
