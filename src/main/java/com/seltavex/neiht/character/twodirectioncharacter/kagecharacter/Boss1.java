/*
 * Runs a boss enemy's AI through update handlers on its sprite. Repeating timers set three
 * cooldown flags: a dash every 4 s, a melee strike every 1 s and an approach run every 2.5 s. Each
 * frame while PlayState.PLAY reports active, act wakes the boss when the main character is within
 * 400 px. From then on it starts a dash, an approach run or a melee animation, and only from
 * STANDING. Other handlers move the approach and dash along, and they flash the sprite red after a
 * hit. The die method counts hits, and when health runs out it rewards the main character and sets
 * failed.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.gnoud.playstate.PlayState;
import com.seltavex.neiht.character.UserData;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.ui.activity.BaseGameActivity;
import org.andengine.util.modifier.IModifier;

public class Boss1 extends Boss {
	/**
	 * Values for the inherited state field: STANDING is idle, ATTACKING is the dash, ACTSKILL is
	 * the melee animation and RUNNEAR is the approach run.
	 */
	private static final int STANDING=0,ATTACKING=1,ACTSKILL=2,RUNNEAR=3;
	/**
	 * Frame durations in milliseconds: the melee plays frames 0 to 4 once, and runs loop frames 7
	 * to 9.
	 */
	private static final long[] ATTACKDURATION={80,80,80,80,80},RUNDURATION={80,80,80};
	/**
	 * VELOCITY is the speed at which the dash starts to slide.
	 */
	private static final float VELOCITY=30,MVELOCITY=25;
	/**
	 * attackedDuration is the red-flash time left, raised by die. veloc is the horizontal speed
	 * that the handlers change each frame and apply to the body.
	 */
	private float attackedDuration=0,veloc=0;
	/**
	 * Cooldown flags set by the timers: energy allows a dash, attener a melee strike and
	 * canrunnear an approach run; act clears each one when it uses it.
	 */
	private boolean energy=false,attener=false,canrunnear=false;
	private int hit=0;
	public Boss1(TMXTiledMap tmxtile, float centerX, float centerY,
			PhysicsWorld physicsWorld, BaseGameActivity activity, Scene scene,
			boolean cameraUpdated, short catrogorybit, short maskbit,
			short groupindex) {
		super(tmxtile, centerX, centerY, physicsWorld, activity, scene, cameraUpdated, catrogorybit, maskbit, groupindex);
	}

	@Override
	public void receiveSignal(int signal) {
		// Unless the melee is playing, landing forces STANDING, and stand then stops the body and
		// animation; this also ends a dash or an approach run.
		switch (signal) {
		case STANDABLE:
			if(state!=ACTSKILL){
				state=STANDING;
				this.stand();
			}break;
		default:
			break;
		}
	}

	@Override
	public void initProperties() {
		// Tags the body with SIGNALTYPE1, so all four sides are UNKNOWN, together with a reference
		// to this boss.
		body.setUserData(new UserData(SIGNALTYPE1,this));
		mainSprite.setVisible(true);
		health=20;
		mainSprite.registerUpdateHandler(new IUpdateHandler() {
			@Override
			public void onUpdate(float pSecondsElapsed) {
				if(PlayState.PLAY.isActive()){
					act();
				}
			}
			@Override
			public void reset() { }
		});
		mainSprite.registerUpdateHandler(new TimerHandler(4, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				energy=true;                       
			}
		}));
		mainSprite.registerUpdateHandler(new TimerHandler(1, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				attener=true;                       
			}
		}));
		mainSprite.registerUpdateHandler(new TimerHandler(2.5f, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				canrunnear=true;                       
			}
		}));
		// While attackedDuration is above zero, every 0.05 s this switches between red and white
		// and takes 0.1 away. One hit adds 0.2, which gives about one red tick and one white tick.
		// Otherwise it resets flag so the next flash starts red.
		mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true, new ITimerCallback() {
			boolean flag=true;
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(attackedDuration>0){
					if(flag){
						mainSprite.setColor(1, 0, 0);
					}
					else mainSprite.setColor(1, 1, 1);
					if(flag)flag=false;
					else flag=true;
					attackedDuration-=0.1f;
				}
				else {
					flag=true;
					mainSprite.setColor(1, 1, 1);
				}
			}
		}));
		// Approach run: the run stops once the two sprite centres are within 60 px horizontally.
		// Until then the speed rises by 1 each frame with no cap (1, 2, 3 and so on), and attener
		// is cleared, so a melee waits for the next 1 s tick.
		mainSprite.registerUpdateHandler(new IUpdateHandler() {
			@Override
			public void onUpdate(float pSecondsElapsed) {
				if(state==RUNNEAR){
					float mx=Math.abs(mainSprite.getX()+mainSprite.getWidth()/2-maincharacter.getMainSprite().getX()-maincharacter.getMainSprite().getWidth()/2);
					if(mx<=60){
						state=STANDING;
						stand();
					}else {
						// runnear sets veloc to plus or minus 1, so this step keeps the sign and
						// only grows the size.
						veloc+= veloc< 0?-1:1; 
						body.setLinearVelocity(veloc,0);
						attener=false;
					}
				}
			}
			@Override
			public void reset() {}
		});
		mainSprite.registerUpdateHandler(new IUpdateHandler() {
			// dash phases: accelerate, slide to a stop, finish
			final int day=0,truot=1,xong=2;
			int attstate=0;
			boolean startatt=false;
			@Override
			public void onUpdate(float pSecondsElapsed) {
				if(state==ATTACKING){
					float mx=Math.abs(mainSprite.getX()+mainSprite.getWidth()/2-maincharacter.getMainSprite().getX()-maincharacter.getMainSprite().getWidth()/2);
		            float my=Math.abs(mainSprite.getY()+mainSprite.getHeight()/2-maincharacter.getMainSprite().getY()-maincharacter.getMainSprite().getHeight()/2);
					Sprite chr=maincharacter.getMainSprite();
					// startatt goes back to false whenever the state leaves ATTACKING, so each new
					// dash starts in the accelerate phase.
					if(!startatt){
						attstate=day;startatt=true;
					}
					// The speed grows by 1 each frame from plus or minus 1. Above 25 the sprite
					// shows frame 5. Above 30 it shows frame 6 and slides at VELOCITY (30) in the
					// facing direction.
					if(attstate==day){
						veloc+= veloc< 0?-1:1;
						AnimatedSprite as=(AnimatedSprite)mainSprite;
						if(veloc<-25||veloc>25){
							as.stopAnimation(5);
						}
						if(veloc<-30||veloc>30){
							as.stopAnimation(6);attstate=truot;
							veloc=direction==LEFT_DIRECTION? -VELOCITY:VELOCITY;
						}
						// Coming within 100 px of the character also starts the slide at full
						// VELOCITY, even while the boss is still slow.
						if(mx<=100){
							as.stopAnimation(6);attstate=truot;
							veloc=direction!=LEFT_DIRECTION? VELOCITY:-VELOCITY;
						}
					}
					else if(attstate==truot){
						// During the slide, touching the character with centres within 50 px
						// horizontally and 10 px vertically calls its die.
						if(mainSprite.collidesWith(chr)){
							if(my<=10&&mx<=50)maincharacter.die();
						}
						// If the body reports zero x velocity, the dash ends at once; otherwise
						// the speed drops by 0.8 each frame toward zero. From 30 this takes 38
						// frames (30/0.8 = 37.5).
						if(body.getLinearVelocity().x==0){
							attstate=xong;
						}else {
							if(direction==LEFT_DIRECTION){
								veloc+=0.8f;
								if(veloc>=0) {veloc=0;attstate=xong;}
							}else {
								veloc-=0.8f;
								if(veloc<=0) {veloc=0;attstate=xong;}
							}
						}
					}
					else if(attstate==xong){
						// Finished: the boss goes back to STANDING, and stand shows frame 0 and
						// stops the body.
						state=STANDING;stand();startatt=false;
					}
					// This is applied on every ATTACKING frame and replaces whatever x velocity
					// the body had.
					body.setLinearVelocity(veloc,0);
				} else startatt=false;
			}
			@Override
			public void reset() {}
		});
	}
	
	@Override
	public void die(int lost) {
		// The lost amount is ignored, and each call counts as one hit.
		this.die();
	}

	@Override
	public void die() {
		// Adds two ticks of the 0.05 s flash timer.
		attackedDuration+=0.2f;
		this.lostHealth();
		hit+=1;
		updateHealth=true;
		super.die();
		// On defeat the main character gains 5 health, the explosion sound plays and failed turns
		// true 2 s later. Each further call while health is at or below zero repeats all of this.
		if(health<=0){
			maincharacter.addHealth(5);
			mainSprite.registerEntityModifier(new DelayModifier(2, new IEntityModifier.IEntityModifierListener() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier,IEntity pItem) {failed=true;}
			}));
			activity.getMusic().turnSound("explosion.ogg");
		}
	}
	@Override
	public void stand() {
		// Acts only in STANDING, so callers set the state first; it shows frame 0 and stops the
		// body.
		if(state==STANDING){
			((AnimatedSprite)mainSprite).stopAnimation(0);
			body.setLinearVelocity(0,0);
		}
	}
	@Override
	public void attack() {
		// The boss stands still and plays frames 0 to 4 once. At every frame change, a collision
		// with centres within 70 px horizontally and 10 px vertically calls the character's die,
		// so one swing can hit more than once.
		if(state==STANDING){
			state=ACTSKILL;
			body.setLinearVelocity(0,0);
			AnimatedSprite as=(AnimatedSprite)mainSprite;
			as.animate(ATTACKDURATION,0,4,false,new AnimatedSprite.IAnimationListener() {
				@Override
				public void onAnimationStarted(AnimatedSprite pAnimatedSprite,int pInitialLoopCount) {}
				@Override
				public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite,int pRemainingLoopCount,int pInitialLoopCount) {}
				@Override
				public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite,int pOldFrameIndex,int pNewFrameIndex) {
					Sprite chr=maincharacter.getMainSprite();
					if(mainSprite.collidesWith(chr)){
						float mx=Math.abs(mainSprite.getX()+mainSprite.getWidth()/2-maincharacter.getMainSprite().getX()-maincharacter.getMainSprite().getWidth()/2);
			            float my=Math.abs(mainSprite.getY()+mainSprite.getHeight()/2-maincharacter.getMainSprite().getY()-maincharacter.getMainSprite().getHeight()/2);
						if(mx<=70&&my<=10){
							maincharacter.die();
						}
					}
				}
				@Override
				public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
					state=STANDING;stand();
				}
			});
		}
	}
	@Override
	public void moveright() {
		// Starts a dash to the right: the sprite is flipped to face right, frames 7 to 9 loop, and
		// the dash handler builds speed up from 1.
		if(state==STANDING){
			state=ATTACKING;
			direction=RIGHT_DIRECTION;
			mainSprite.setFlippedHorizontal(true);
			AnimatedSprite as=(AnimatedSprite)mainSprite;
			as.animate(RUNDURATION,7,9,true);
			veloc=1;
			body.setLinearVelocity(veloc,0);
		}
	}
	@Override
	public void moveleft() {
		// Same as moveright, but the unflipped sprite faces left and the speed starts at -1.
		if(state==STANDING){
			state=ATTACKING;
			direction=LEFT_DIRECTION;
			mainSprite.setFlippedHorizontal(false);
			AnimatedSprite as=(AnimatedSprite)mainSprite;
			as.animate(RUNDURATION,7,9,true);
			veloc=-1;
			body.setLinearVelocity(veloc,0);
		}
	}
	/**
	 * Runs in the direction that act set just before the call; the RUNNEAR handler builds the
	 * speed and stops the run near the character.
	 */
	private void runnear(){
		if(state==STANDING){
			state=RUNNEAR;
			AnimatedSprite as=(AnimatedSprite)mainSprite;
			as.animate(RUNDURATION,7,9,true);
			veloc=direction==LEFT_DIRECTION? -1:1;
			body.setLinearVelocity(veloc,0);
		}
	}
	private void act(){
		// The boss stays inactive until the left edges are within 400 px horizontally; then it
		// calls stand once.
		if(!isActive){
			float mx=Math.abs(maincharacter.getMainSprite().getX() - mainSprite.getX());
			if(mx<=400){
				isActive=true;
				stand();
			}
		}
		else {
			// A ready dash toward the character comes first. Otherwise the boss makes an approach
			// run at 60 to 800 px between centres, or a melee within 90 px. Between 60 and 90 px
			// an approach run wins, because it leaves STANDING first.
			if(maincharacter.isActive()){
				if(energy&&state==STANDING){
					// The boss dashes left when its x is greater than the character's, and right
					// otherwise.
					if(mainSprite.getX()>maincharacter.getMainSprite().getX())this.moveleft();
					else this.moveright();
					energy=false;
				}
				else {
					float mx=Math.abs(maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2 - mainSprite.getX()-mainSprite.getWidth()/2);
					if(mx>=60&&mx<=800&&state==STANDING&&canrunnear){
						direction=(mainSprite.getX()>maincharacter.getMainSprite().getX())? LEFT_DIRECTION : RIGHT_DIRECTION;
						mainSprite.setFlippedHorizontal(direction==LEFT_DIRECTION?false:true);
						this.runnear();
						canrunnear=false;
					}
					if(mx<=90&&attener&&state==STANDING){
						direction=(mainSprite.getX()>maincharacter.getMainSprite().getX())? LEFT_DIRECTION : RIGHT_DIRECTION;
						mainSprite.setFlippedHorizontal(direction==LEFT_DIRECTION?false:true);
						this.attack();
						attener=false;
					}
				}
			}
		}
	}

}
