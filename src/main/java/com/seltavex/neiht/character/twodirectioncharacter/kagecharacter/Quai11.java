/*
 * A patrolling enemy driven by one 0.01 s timer running a five-state machine. It stands for 4 s
 * facing the character, shows frames 2 and 3 to start walking, then walks for 4 s cycling frames 4
 * to 7. It shows frames 3 and 2 to stop and returns to standing. While standing it attacks if the
 * character is within 100 pixels and at least a second of standing has passed since the last
 * attack. Each hit pauses the machine for 0.1 s and adds red blinking.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.gnoud.playstate.PlayState;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.character.UserData;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.ui.activity.BaseGameActivity;

public class Quai11 extends Enemy{
    private static final int STANDING=0;
    private static final int STARTMOVING=1;
    private static final int MOVING=2;
    private static final int ENDMOVING=3;
    private static final int ATTACKING=4;
    /**
     * Shares the mainSprite instance and is used for frame changes.
     */
    AnimatedSprite animatedSprite;
	public Quai11(TMXTiledMap map, float initX, float initY,
			PhysicsWorld pw, BaseGameActivity activity, Scene scene,
			boolean isCameraUpdated, short categorybit, short maskbit, short groupindex) {
		super(map, initX, initY, pw, activity, scene, isCameraUpdated, categorybit,maskbit,groupindex);
	}
	/**
	 * Must be set before the first walk, since move iterates over it.
	 */
	private Rectangle[] bounds;
	public void setBounds(Rectangle[] bounds){
		this.bounds=bounds;
	}
	@Override
	public void initProperties() {
		this.body.setUserData(new UserData(SIGNALTYPE1, this));
		body.setActive(false);
		isPositionUpdated=false;
		animatedSprite=(AnimatedSprite)mainSprite;
		mainSprite.setVisible(true);
		// Treats initY as the bottom edge: with height 64 and initY 500, y becomes 436.
		mainSprite.setPosition(initX, initY-mainSprite.getHeight());
		health=5;
		state=STANDING;
		direction=-1;
		mainSprite.registerUpdateHandler(new TimerHandler(.01f, true, new QuaiCallBack() ));
		// blink red while recently hit
		mainSprite.registerUpdateHandler(new TimerHandler(.05f, true,new ITimerCallback() {
			boolean flag=true;
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if (attackedDuration>0) {
					if (flag) {
						mainSprite.setColor(1, 0, 0);
					}else{
						mainSprite.setColor(1, 1, 1);
					}
					flag=flag?false:true;
					attackedDuration-=0.1f;
				}else{
					flag=true;
					mainSprite.setColor(1, 1, 1);
				}
			}
		} ) );
	}

	/**
	 * Stun seconds; each hit adds 0.1, and the state machine is skipped while this is non-zero.
	 */
	float attackedtime=0;
	float attackedDuration=0;
	@Override
	public void die(int  lost) {
		health-=lost;
		die();
	}
	@Override
	public void die() {
		attackedtime+=.1f;
		attackedDuration+=0.2f;
		super.die();
		if (health<=0) {
			activity.getMusic().turnSound("explosion.ogg");
		}	
	}
	
	@Override
	public void receiveSignal(int signal) {
		
	}
	private final class QuaiCallBack implements ITimerCallback{
		/**
		 * time measures the current stand or walk phase, tile is the next frame, tiletime times
		 * frame changes, and canattacktime is standing time since the last attack.
		 */
		float time=0;
		int tile=0;
		float tiletime=0;
		float canattacktime=0;
	

		@Override
		public void onTimePassed(TimerHandler pTimerHandler) {
			if(PlayState.PLAY.isActive()&&health>0){
				// stunned for a short while after being hit
				if (attackedtime==0)
					check(pTimerHandler);
				else {
					attackedtime-=pTimerHandler.getTimerSeconds();
					// Clamping to exactly 0 matters because onTimePassed tests attackedtime==0; a
					// leftover negative would pause the machine for good.
					attackedtime=attackedtime<=0?0:attackedtime;
				}
			}
		}
		void check(TimerHandler pTimerHandler){
			float distance=PipoUtils.getDistance(mainSprite.getX()+mainSprite.getWidth()/2, mainSprite.getY()+mainSprite.getHeight()/2, 
					  maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2, 
					  maincharacter.getMainSprite().getY()+maincharacter.getMainSprite().getHeight()/2);
			// Contact damage at 20 pixels applies in every state.
			if (mainSprite.collidesWith(maincharacter.getMainSprite())&&distance<=20) {
				maincharacter.die();
			}
			if(state==STANDING) {
                // Uses the same 45-pixel hysteresis as Quai10, but with no distance limit.
                if ((maincharacter.getMainSprite().getX()-mainSprite.getX())>=45) {
                    direction=1;
                }else if ((mainSprite.getX()-maincharacter.getMainSprite().getX())>=45) {
                    direction=-1;
                }
                mainSprite.setFlippedHorizontal(direction==-1?false:true);
				if (tiletime>=0.1f) {
                    animatedSprite.stopAnimation(tile);
                    tile++;
                    if(tile==2) tile=0;
                    tiletime=0;
                }else tiletime+=pTimerHandler.getTimerSeconds();
                // After 4 s, setting tile to 2 begins the start-walking frames.
                if (time>=4){
                    state=STARTMOVING;
                    time=0;
                    tile=2;
                    tiletime=0;
                }else {
                    time+=pTimerHandler.getTimerSeconds();
                    // An attack does not reset time, so attacks count toward the 4 s standing
                    // phase.
                    canattacktime+=pTimerHandler.getTimerSeconds();
                    if (distance<=100&&canattacktime>=1) {
						state=ATTACKING;
						// Frame 8 is the attack pose; tile is left alone, so standing resumes its
						// frame cycle.
						animatedSprite.stopAnimation(8);
						tiletime=0;
						canattacktime=0;
					}
                }
            }else if (state==ATTACKING) {
            	// The reach grows to 70 pixels while attacking; the window lasts roughly six
            	// ticks.
            	if (mainSprite.collidesWith(maincharacter.getMainSprite())&&distance<=70) {
					maincharacter.die();
				}
				if (tiletime>=0.05f) {
					state=STANDING;
					tiletime=0;
				}else tiletime+=pTimerHandler.getTimerSeconds();
			}else if (state==STARTMOVING){
                if (tiletime>=0.1f) {
                    animatedSprite.stopAnimation(tile);
                    tile++;
                    tiletime=0;
                    if (tile==4){
                        state=MOVING;
                        time=0;
                    }
                }else {
                    tiletime+=pTimerHandler.getTimerSeconds();
                }
            }else if(state==MOVING){
                // Moves 1.6 pixels per 0.01 s tick, about 160 pixels per second.
                move();
                    if (tiletime>=0.06f){
                        animatedSprite.stopAnimation(tile);
                        tile++;
                        if (tile==8) tile=4;
                        tiletime=0;
                    }else{
                        tiletime+=pTimerHandler.getTimerSeconds();
                    }
                if (time>=4) {
                    state=ENDMOVING;
                    time=0;
                    tiletime=0;
                    // The wind-down counts down from frame 3.
                    tile=3;
                }else time+=pTimerHandler.getTimerSeconds();
            }else if(state==ENDMOVING){
                if (tiletime>=0.1f) {
                    animatedSprite.stopAnimation(tile);
                    tile--;
                    tiletime=0;
                    // Frames 3 and 2 have been shown; going back to standing restarts at frame 0.
                    if (tile==1) {
                        state=STANDING;
                        time=0;
                        tiletime=0;
                        tile=0;
                    }
                }else tiletime+=pTimerHandler.getTimerSeconds();
            }
		}
        // walks and turns around when touching one of the bounds
        void move(){
            mainSprite.setPosition(mainSprite.getX()+(direction==-1?-1.6f:1.6f), mainSprite.getY());
            // The first overlapping rectangle decides the direction. If the sprite's x is past the
            // rectangle's x it walks right, otherwise left.
            for (Rectangle rectangle:bounds) {
                if (mainSprite.collidesWith(rectangle)) {
                    if (mainSprite.getX()>rectangle.getX()) {
                        direction=1;
                    }else{
                        direction=-1;
                    }
                    break;
                }
            }
        }
    }
}
