/*
 * An enemy that waits until the player's center is within 400 px, then flies straight at the
 * player with a separate, animated head sprite. A call to die while it is flying sends the head up
 * off the top of the screen and hands the body to the physics world. Once it has landed, the enemy
 * stands and walks toward the player in short bursts. initProperties must run first: it records
 * the sprite-to-body offset, starts with the body inactive and registers four handlers (a 0.02 s
 * flying step, a per-frame wake-up and landing check, a 0.5 s walk cycle and a 1 s contact-kill
 * check). These handlers share the state field, which goes from NONE to FLYING to BREAKING, then
 * alternates between STANDING and WALKING.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.character.UserData;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.ui.activity.BaseGameActivity;
import org.andengine.util.modifier.IModifier;

public class QuaiBay extends Enemy
{
	/**
	 * Values for the shared state field; NONE means the enemy has not yet woken.
	 */
	private static final int NONE = -1;
	private static final int STANDING = 0;
	private	static final int FLYING = 1;
	private	static final int BREAKING = 2;
	private	static final int WALKING = 3;
	/**
	 * Frame times in milliseconds: four 25 ms frames for the head's flying loop and two 80 ms
	 * frames for the walk.
	 */
	private	static final long[] FLYDURATION = {25, 25, 25, 25};
	private	static final long[] WALKINGDURATION = {80, 80};
	/**
	 * Offset in pixels from the sprite's position to the body's position (body meters times 32),
	 * taken once in initProperties so breakHead can put the body back under wherever the sprite
	 * has flown.
	 */
	float sbX;
	float sbY;
	private AnimatedSprite animatedSprite;
	private FlyHandler flyHandler;
	private AnimatedSprite headsprite;
	private WalkingCallBack walkingCallBack;
	private QuaibayAttackCallBack quaibayAttackCallBack;
	private QuaiBayBreakListener quaiBayBreakListener;
	private QuaiBayUpdateHandler quaiBayUpdateHandler;
	
	public QuaiBay(TMXTiledMap tmxtilemap,float initX,float initY, PhysicsWorld physicsworld,BaseGameActivity baseactivity,Scene scene,boolean isCameraUpdated,short categorybit, short maskbit,short groupindex)
	{
		super(tmxtilemap,initX,initY,physicsworld, baseactivity,scene,isCameraUpdated, categorybit,maskbit,groupindex);
	}
	
	/**
	 * Must be called before the enemy wakes, because the handlers move and animate the head. The
	 * head starts at the sprite's position and is attached to the scene, not to the sprite, so
	 * FlyHandler moves it by hand.
	 */
	public void createHeadAndBody(ITiledTextureRegion region,Scene scene)
	{
		headsprite = new AnimatedSprite(mainSprite.getX(),mainSprite.getY(), region, activity.getVertexBufferObjectManager());
		scene.attachChild(headsprite);
	}
	
	@Override
	public void initProperties() 
	{
		body.setUserData(new UserData(SIGNALTYPE1, this));
		// The body stays inactive while the enemy flies, because flight moves the sprite directly;
		// breakHead turns it on.
		body.setActive(false);
		isPositionUpdated = false;
		
		{
			// Example: a body at (5, 8) m and a sprite at (150, 240) px give sbX 10 and sbY 16.
			sbX = body.getPosition().x * 32.0f - mainSprite.getX();
			sbY = body.getPosition().y * 32.0f - mainSprite.getY();
		}
		
		mainSprite.setVisible(true);
		health = 3;
		state = NONE;
		animatedSprite = (AnimatedSprite)mainSprite;
		
		{
			flyHandler = new FlyHandler();
			// Flight has its own 0.02 s timer, so each 2 px step gives 100 px/s on each axis.
			mainSprite.registerUpdateHandler(new TimerHandler(0.02f, true, flyHandler));
			
			quaiBayUpdateHandler = new QuaiBayUpdateHandler();
			mainSprite.registerUpdateHandler(quaiBayUpdateHandler);
			quaiBayBreakListener = new QuaiBayBreakListener();
			
			walkingCallBack = new WalkingCallBack();
			// Walking runs on a 0.5 s timer; WalkingCallBack counts these ticks.
			mainSprite.registerUpdateHandler(new TimerHandler(0.5f, true, walkingCallBack));
			
			quaibayAttackCallBack = new QuaibayAttackCallBack();
			mainSprite.registerUpdateHandler(new TimerHandler(1.0f, true, quaibayAttackCallBack));
		}
	}
	
	@Override
	public void die()
	{
		super.die();
		// A hit while flying breaks the head off; breakHead leaves FLYING, so this happens only
		// once.
		if(state == FLYING) breakHead();
		if(health <= 0)
		{
			activity.getMusic().turnSound("explosion.ogg");
		}
	}
	
	private void breakHead()
	{
		state = BREAKING;
		// The head flies up to the screen's top at 200 px/s; e.g. camera center Y 400 gives posY
		// 160, and a head at 256 takes 96 / 200 = 0.48 s.
		float posY = activity.getEngine().getCamera().getCenterY() - 240.0f;
		float tempY = headsprite.getY() - posY;
		float speed = 200.0f;
		float time = tempY / speed;
		// The listener hides the head once it reaches the top.
		headsprite.registerEntityModifier(new MoveYModifier(time, headsprite.getY(), posY, quaiBayBreakListener));
		// Converts the sprite's pixel position plus the saved offset back to meters, so physics
		// takes over from where the enemy flew to.
		body.setTransform((mainSprite.getX() + sbX)/ 32.0f, (mainSprite.getY() + sbY) / 32.0f, 0);
		body.setActive(true);
		body.setAwake(true);
		isPositionUpdated = true;
	}
		
	@Override
	public void receiveSignal(int signal)
	{
		// Only signal 0 is handled: it makes the enemy stand, which starts the walk cycle. Any
		// other signal is ignored.
		switch(signal)
		{
		case 0:
			stand();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void stand()
	{
		state = STANDING;
	}
	
	private final class FlyHandler implements ITimerCallback
	{
		private static final float offsetY = 2;
		private static final float offsetX = 2;

		@Override
		public void onTimePassed(TimerHandler timerhandler) 
		{
			if(state == FLYING)
			{
				// tX and tY are the enemy's center minus the player's center. Their signs choose
				// one of four diagonal steps, so in FLYING the enemy always moves 2 px on both
				// axes toward the player. A difference of exactly 0 still steps toward the
				// negative side, so it jitters by 2 px when lined up.
				float tX = mainSprite.getX() + mainSprite.getWidth()/2 - maincharacter.getMainSprite().getX() - maincharacter.getMainSprite().getWidth()/2;
				float tY = mainSprite.getY() + mainSprite.getHeight()/2 - maincharacter.getMainSprite().getY() - maincharacter.getMainSprite().getHeight()/2;
				if(tX >= 0 && tY >= 0)
				{
					mainSprite.setPosition(mainSprite.getX() - offsetX ,mainSprite.getY() - offsetY);
				}
				else if(tX >= 0 && tY < 0)
				{
					mainSprite.setPosition(mainSprite.getX() - offsetX ,mainSprite.getY() + offsetY);
				}
				else if (tX < 0 && tY >=0)
				{
					mainSprite.setPosition(mainSprite.getX() + offsetX ,mainSprite.getY() - offsetY);
				}
				else 
				{
					mainSprite.setPosition(mainSprite.getX() + offsetX ,mainSprite.getY() + offsetY);
				}
				
				// The head is a separate scene child, so it is moved to match.
				headsprite.setPosition(mainSprite.getX(), mainSprite.getY());
			}
		}
	}
	
	private final class QuaiBayBreakListener implements IEntityModifier.IEntityModifierListener
	{

		@Override
		public void onModifierFinished(IModifier<IEntity> modifier, IEntity entity) 
		{
			headsprite.setVisible(false);
		}

		@Override
		public void onModifierStarted(IModifier<IEntity> modifier, IEntity entity) 
		{
		}
		
	}
	
	private final class QuaiBayUpdateHandler implements IUpdateHandler
	{

		@Override
		public void onUpdate(float pSecondsElapsed) 
		{
			// Until woken, each frame checks whether the player's center is within 400 px of the
			// enemy's center.
			if(isActive == false)
			{
				if(PipoUtils.getDistance(mainSprite.getX() + mainSprite.getWidth()/2, mainSprite.getY() + mainSprite.getHeight()/2, 
						maincharacter.getMainSprite().getX() + maincharacter.getMainSprite().getWidth()/2, maincharacter.getMainSprite().getY() + maincharacter.getMainSprite().getHeight()/2) <= 400.0f)
				{
					isActive = true;
					state = FLYING;
					// The head loops frames 0 to 3 while the body sprite is held on frame 4.
					headsprite.animate(FLYDURATION,0, 3, true);
					animatedSprite.stopAnimation(4);
				}
			}
			else 
			{
				if(state == BREAKING)
				{
					// After breakHead the body falls; a vertical velocity of exactly zero counts
					// as landing, which starts the walk cycle.
					if(body.getLinearVelocity().y == 0)
					{
						state = STANDING;
					}
				}
			}
		}

		@Override
		public void reset() 
		{
		}
		
	}

	private final class QuaibayAttackCallBack implements ITimerCallback
	{

		@Override
		public void onTimePassed(TimerHandler timerhandler) 
		{
			// Every second, the player dies if the sprites overlap and their centers are within 45
			// px. This check runs in every state.
			if(mainSprite.collidesWith(maincharacter.getMainSprite()))
			{
				if(PipoUtils.getDistance(mainSprite.getX() + mainSprite.getWidth()/2, mainSprite.getY() + mainSprite.getHeight()/2, 
						maincharacter.getMainSprite().getX() + maincharacter.getMainSprite().getWidth()/2, maincharacter.getMainSprite().getY() + maincharacter.getMainSprite().getHeight()/2) <= 45)
				{
					maincharacter.die();
				}
			}
		}
	}
	
	private final class WalkingCallBack implements ITimerCallback
	{
		int count = 0;
		
		@Override
		public void onTimePassed(TimerHandler timerhandler)
		{
			// Trace with 0.5 s ticks: the tick that finds STANDING sets WALKING and count 0, which
			// then becomes 1. The next tick starts the move, and two ticks after that count is 3
			// and the enemy stops. The following tick restarts the cycle, so it walks for 1 s and
			// rests for 1 s.
			if(state == STANDING)
			{
				state = WALKING;
				count = 0;
			}
			if(state == WALKING && count == 1)
			{
				// OK may thang nay quyet dinh cho no di
				if(mainSprite.getX() + mainSprite.getWidth()/2 < maincharacter.getMainSprite().getX() + maincharacter.getMainSprite().getWidth()/2)
				{
					direction = 1;
				}
				else
				{
					direction = -1;
				}
				
				mainSprite.setFlippedHorizontal(direction == -1);
				{
					// Horizontal speed of 3 in physics units toward the player, with no vertical
					// speed; the sprite is flipped when heading left.
					body.setLinearVelocity((direction == -1 ? -1 : 1)*3 , 0);
				}
				animatedSprite.animate(WALKINGDURATION, 4, 5, true);
			}
			// Stops horizontal motion but keeps the vertical velocity, so the enemy can still
			// fall, then returns to STANDING for the next cycle.
			if(state == WALKING && count >= 3)
			{
				// khong, tui met roi hon, nghi the thoi
				body.setLinearVelocity(0, body.getLinearVelocity().y);
				animatedSprite.stopAnimation();
				state = STANDING;
			}
			count++;
		}
	}
}
