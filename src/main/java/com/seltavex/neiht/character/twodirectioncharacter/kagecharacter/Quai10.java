/*
 * An enemy that stays idle until the main character comes within 400 pixels horizontally. It then
 * alternates between hopping along an arc onto the character and short close-range attacks. The
 * update handlers on the sprite share the state, see, attackView and isActive fields. FlipHandler
 * sets see when the character is within 500 pixels and attackView when it is within 100.
 * JumpCallBack and AttackCallBack read those flags to start a jump or an attack. Each hit adds red
 * blinking, and a hit that leaves health at zero or less plays an explosion sound.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.gnoud.playstate.PlayState;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.character.UserData;

import java.util.Random;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.ui.activity.BaseGameActivity;

public class Quai10 extends Enemy{
/**
 * State codes; ATTACKING and BEAT are also used as frame indices for stopAnimation, showing frames
 * 2 and 3 as still poses.
 */
private static final int STANDING=0;
private static final int JUMPING=1;
private static final int ATTACKING=2;
private static final int BEAT=3;

/**
 * Millisecond durations for the two-frame standing loop over frames 0 and 1.
 */
private static final long[] STANDDURATION={200,200};
private AnimatedSprite animatedSprite;
private JumpCallBack jumpCallBack;

private boolean attackView=false;
private boolean see=false;
/**
 * Blink time left. Each 0.05 s tick subtracts 0.1, so it counts down twice as fast as timer time.
 */
float attackedDuration=0;
public Quai10(TMXTiledMap map, float initX, float initY,
        PhysicsWorld pw, BaseGameActivity activity, Scene scene,
        boolean isCameraUpdated, short categorybit,short maskbit,short groupindex) {
    super(map, initX, initY, pw, activity, scene, isCameraUpdated, categorybit,maskbit,groupindex);

}
@Override
public void initProperties() {
	this.body.setUserData(new UserData(SIGNALTYPE1, this));
	// The body starts inactive, and the jump moves the sprite with setPosition instead.
	this.body.setActive(false);
	isPositionUpdated=false;
	mainSprite.setVisible(true);
	animatedSprite=(AnimatedSprite)mainSprite;
	state=STANDING;
	health=2;
	direction=-1;
	jumpCallBack=new JumpCallBack();
	// A jump advances once every 0.005 s for 250 ticks with t growing by 0.004, so t runs from 0
	// to 1 over about 1.25 s.
	mainSprite.registerUpdateHandler(new TimerHandler(.005f, true,jumpCallBack) );
	mainSprite.registerUpdateHandler(new Quai10Handler());
	mainSprite.registerUpdateHandler(new FlipHandler());
	// Centring the rotation keeps the spinning jump from swinging the sprite around a corner.
	mainSprite.setRotationCenter(mainSprite.getWidth()/2, mainSprite.getHeight()/2);
	mainSprite.registerUpdateHandler(new TimerHandler(.05f,true,new AttackCallBack()));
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
@Override
public void receiveSignal(int signal) {
	
}
@Override
public void stand() {
    this.animatedSprite.animate(STANDDURATION, 0, 1, true);
    
}

public void checkFlip(){
	// Turns only when the centres are within 100 pixels. The 45-pixel gap between left edges adds
	// hysteresis: facing left at x=200, a character at x=250 flips it, but one at x=240 does not.
	if (Math.abs(mainSprite.getX()+mainSprite.getWidth()/2-maincharacter.getMainSprite().getX()-maincharacter.getMainSprite().getWidth()/2)<=100) {
		if (maincharacter.getMainSprite().getX()-mainSprite.getX()>=45&&direction==-1) {
			direction=1;
		}else if (mainSprite.getX()-maincharacter.getMainSprite().getX()>=45&&direction==1) {
			direction=-1;
		}
		mainSprite.setFlippedHorizontal(direction!=-1);
	}
}
@Override
public void attack() {
	// Only shows the attack pose; the hit test runs in AttackCallBack.
	animatedSprite.stopAnimation(ATTACKING);
	
}
@Override
public void die(int lost) {
	health-=lost;
		die();
}
@Override
public void die() {
	super.die();
	// Hits stack, adding 0.2 blink time each.
	attackedDuration+=0.2f;
	if (health<=0) {
		activity.getMusic().turnSound("explosion.ogg");
	}	
}
private final class JumpCallBack implements ITimerCallback{

    /**
     * Used both as the arc height and as the number of ticks in one jump.
     */
    private static final float MAXPOINT=250;
    float mX1, mX2, mX3, mX4, mY1, mY2, mY3, mY4;

    private static final float offset = 0.004f;
    private float pX, pY;
    
    private int currentPoint=0;

   
    /**
     * Snapshots the curve when a jump starts. With the enemy at x=100, the character at x=400 and
     * direction 1, the distance is 300. That gives control points at x=200 and x=300, 250 pixels
     * higher, and the end at x=400.
     */
    public void refreshPoint() {
    	float distance=Math.abs(mainSprite.getX()-maincharacter.getMainSprite().getX());
        mX1 = mainSprite.getX();
        mY1 = mainSprite.getY();
        mX2 = mainSprite.getX()+(direction==-1?-1:1)*(distance/3);
        mY2 = mainSprite.getY()-MAXPOINT;
        mX3 = mainSprite.getX()+(direction!=-1?1:-1)*(2*distance/3);
        mY3 = mainSprite.getY()-MAXPOINT;
        mX4 =maincharacter.getMainSprite().getX();
        // Puts the enemy's bottom edge level with the character's bottom edge.
        mY4 =maincharacter.getMainSprite().getY()+maincharacter.getMainSprite().getHeight()-mainSprite.getHeight();
    }

    private float t = 0;
    float degree=0;

    // moves along a cubic Bezier curve towards the main character while spinning
    public void move() {
        if (state==JUMPING) {
            if (currentPoint<MAXPOINT) {
                degree-=20;
                // These Bernstein weights sum to 1, so t=0 gives the start point and t=1 the end
                // point.
                float A = 1 - t;
                float B = A * A;
                float C = t * t;
                float a = B * A;
                float b = 3 * B * t;
                float c = 3 * A * C;
                float d = C * t;
                pX = a * mX1 + b * mX2 + c * mX3 + d * mX4;
                pY = a * mY1 + b * mY2 + c * mY3 + d * mY4;
                mainSprite.setPosition(pX, pY);
                t += offset;
                currentPoint++;
            }else{
                // Resets the counters so the next jump begins again at t=0.
                degree=0;
                currentPoint=0;
                t=0;
                state=STANDING;
                animatedSprite.animate(STANDDURATION,0,1,true);
                checkFlip();
            }
            mainSprite.setRotation(degree);
        }
    }
    float timedelay=0;
    @Override
    public void onTimePassed(TimerHandler pTimerHandler) {
    	// Stays inert until Quai10Handler sets isActive.
    	if(!isActive) return;
        if (state==STANDING&&see) {
        	// The delay grows only while standing with the character in view. If it passes 0.5 s
        	// while the character is in attack range, the jump fires as soon as the character
        	// leaves that range and has zero vertical velocity.
        	timedelay+=pTimerHandler.getTimerSeconds();
			if (timedelay>=.5f&&!attackView) {
				if (maincharacter.getBody().getLinearVelocity().y==0) {
					jumpCallBack.refreshPoint();
					state=JUMPING;
		            animatedSprite.stopAnimation(BEAT);
		            timedelay=0;
				}
			}
		}else if(state==JUMPING){
            move();
        }
    }
}
private final class AttackCallBack implements ITimerCallback{
	float timedelay=0;
	Random random=new Random();
	float maxdelay=.5f;
	@Override
	public void onTimePassed(TimerHandler pTimerHandler) {
		if (!isActive) return;
		if (attackView&&state==STANDING) {
			timedelay+=pTimerHandler.getTimerSeconds();
			if (timedelay>=maxdelay) {
				checkFlip();
				state=ATTACKING;
				attack();
				timedelay=0;
				// The next attack delay is between 0 and 149/150 s; for example, 75 gives 0.5 s.
				maxdelay=random.nextInt(150)/150f;
			}
		}
		if (state==ATTACKING) {
			timedelay+=pTimerHandler.getTimerSeconds();
			// The check runs on each 0.05 s tick of the 0.5 s window, so one attack can hit
			// several times.
			if (mainSprite.collidesWith(maincharacter.getMainSprite())&&PipoUtils.getDistance(mainSprite.getX()+mainSprite.getWidth()/2, mainSprite.getY()+mainSprite.getHeight()/2, 
					maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2, maincharacter.getMainSprite().getY()+maincharacter.getMainSprite().getHeight()/2)<=60) {
				maincharacter.die(2);
			}
			if (timedelay>=0.5f) {
				timedelay=0;
				state=STANDING;
				stand();
				checkFlip();
			}
		}
	}
	
}
private final class Quai10Handler implements IUpdateHandler{

	@Override
	public void onUpdate(float pSecondsElapsed) {
		if (PlayState.PLAY.isActive()) {
			// Activation is one-way; nothing here sets isActive back to false.
			if (!isActive) {
					if ( Math.abs(maincharacter.getMainSprite().getX()-mainSprite.getX())<=400 )  {
					isActive=true;
				}
			}
		}
	}

	@Override
	public void reset() {
		
	}
	
}
private final class FlipHandler implements IUpdateHandler{

	@Override
	public void onUpdate(float pSecondsElapsed) {
		if(PlayState.PLAY.isActive()){
			// Facing updates only while standing, so jumps and attacks keep their direction.
			if(state==STANDING)	 checkFlip();
			  float distance=PipoUtils.getDistance(mainSprite.getX()+mainSprite.getWidth()/2, mainSprite.getY()+mainSprite.getHeight()/2, 
					  maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2, 
					  maincharacter.getMainSprite().getY()+maincharacter.getMainSprite().getHeight()/2);
			  // Contact damage within 50 pixels applies in every state.
			  if (mainSprite.collidesWith(maincharacter.getMainSprite())&&distance<=50) {
				maincharacter.die();
			}
			  if (distance<=500) {
				see=true;
			}else see=false;
			  if(distance<=100) attackView=true;
			  else attackView=false;
		}
		
	}

	@Override
	public void reset() {
		
	}
	
}

}
