/*
 * Drives a walking enemy that wakes when the player comes within 266 px horizontally. It then
 * patrols left and right at a fixed speed and turns whenever its horizontal speed drops to zero.
 * The update handlers registered in initProperties share the state, direction and isActive fields.
 * One moves the enemy between RUNNING, JUMPING and FALLING from its vertical speed, one keeps the
 * walk going in the air, one caps fall speed and one kills the player on close contact. A hit
 * flashes the sprite red and switches the physics body off for 0.3 s.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.gnoud.playstate.PlayState;
import com.gnoud.util.PipoUtils;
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

public class Quai8 extends Enemy {

	/**
	 * Horizontal speed set on the body by moveleft, moveright and jump; its sign comes from
	 * direction (-1 left, 1 right).
	 */
	private static final int veloc = 7;

	private final static int RUNNING=0;
	private final static int JUMPING=1;
	private final static int FALLING=2;

	/**
	 * Seconds of red flashing still owed. Each die() adds 0.2 and the 0.05 s timer takes 0.1 per
	 * tick, so one hit gives about two ticks, red then white.
	 */
	float attackedDuration = 0;


	public Quai8(final TMXTiledMap characterMap, final float X,
			final float Y, final PhysicsWorld world,
			final BaseGameActivity activity, final Scene cScene,
			boolean isCameraUpdated, short categorybit, short maskbit,
			short groupindex) {
		super(characterMap, X, Y, world, activity, cScene, isCameraUpdated, categorybit, maskbit, groupindex);
	}
	@Override
	public void initProperties() {
		body.setUserData(new UserData(SIGNALTYPE1, this));
		this.mainSprite.setVisible(true);
		this.health = 2;
		this.state = RUNNING;
		this.direction = -1;

		this.mainSprite.registerUpdateHandler(new JumpHandler());
		this.mainSprite.registerUpdateHandler(new FallHandler());
		this.mainSprite.registerUpdateHandler(new MoveHandler());
		this.mainSprite.registerUpdateHandler(new CollideHandler());
		this.mainSprite.registerUpdateHandler(new FlipHandler());
		this.mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true,new ITimerCallback() {
			boolean flag = true;
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(attackedDuration>0) {
					if(flag)
						mainSprite.setColor(1, 0, 0);
					else
						mainSprite.setColor(1, 1, 1);
					flag = flag?false:true;
					attackedDuration-=0.1f;
				} else{
					flag = true;
					mainSprite.setColor(1, 1, 1);
				}
			}
		}));

	}
	@Override
	public void receiveSignal(int signalType) {
		// Only signal 0 has an effect: it puts the enemy back into RUNNING, and any other value is
		// ignored.
		switch(signalType) {
		case 0:
			this.state = RUNNING;
			break;
		}
	}

	private final class FallHandler implements IUpdateHandler{

		@Override
		public void reset() {

		}

		@Override
		public void onUpdate(float pSecondsElapsed) {
			// Positive y is downward here (jump sends negative y), so this caps fall speed at 15
			// and leaves horizontal speed as it is.
			if(body.getLinearVelocity().y > 15){
				body.setLinearVelocity(body.getLinearVelocity().x, 15);
			}
		}
	}
	private final class FlipHandler implements IUpdateHandler{

		@Override
		public void reset() {

		}

		@Override
		public void onUpdate(float pSecondsElapsed) {
			// A horizontal speed of exactly 0 means something stopped the walk, so the enemy turns
			// round. While RUNNING it also restarts movement the other way. An idle one stays put.
			if(PlayState.PLAY.isActive() && isActive && body.getLinearVelocity().x == 0){
				direction = direction==-1?1:-1;
				mainSprite.setFlippedHorizontal(!(direction==-1));
				if(state==RUNNING){
					if(direction==1){
						moveright();
					}else{
						moveleft();
					}
				}
			}
		}
	}
	private final class CollideHandler implements IUpdateHandler{

		@Override
		public void reset() {

		}

		@Override
		public void onUpdate(float pSecondsElapsed) {
			// Box overlap is only a first test; the player dies only when the two centers are also
			// within 40 px, so touching box corners does nothing.
			if(mainSprite.collidesWith(maincharacter.getMainSprite())){
				if(PipoUtils.getDistance(mainSprite.getX()+mainSprite.getWidth()/2, mainSprite.getY()+mainSprite.getHeight()/2,
						maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2,
						maincharacter.getMainSprite().getY()+maincharacter.getMainSprite().getHeight()/2)<=40){
					maincharacter.die();
				}
			}
		}

	}
	private final class JumpHandler implements IUpdateHandler{
		float preX = 0, delay = 0;

		@Override
		public void reset() {
				}

		@Override
		public void onUpdate(float pSecondsElapsed) {
			if(PlayState.PLAY.isActive()){
				if(!isActive){
					// Waking needs only horizontal closeness, 266 px either side, and the first
					// move is always leftwards, matching the starting direction of -1.
					if(Math.abs(maincharacter.getMainSprite().getX()-mainSprite.getX())<=266){
						isActive = true;
						moveleft();
					}
				}else{
					if(state == JUMPING || state == FALLING){
						// Exactly zero vertical speed counts as landing, and horizontal speed is
						// reapplied on every update while airborne.
						if(body.getLinearVelocity().y == 0){
							state = RUNNING;
						}
						if(direction == -1){
							moveleft();
						}else{
							moveright();
						}
					}else{
						// A running enemy that gains downward speed, for example by walking off a
						// ledge, becomes FALLING so MoveHandler keeps it moving.
						if(body.getLinearVelocity().y > 0){
							state = FALLING;
						}
					}
				}
			}
		}


	}
	private final class MoveHandler implements IUpdateHandler{

		@Override
		public void reset() {

		}

		@Override
		public void onUpdate(float pSecondsElapsed) {
			if(PlayState.PLAY.isActive()){
				if(state == FALLING){
					if(direction==1)
						moveright();
					else
						moveleft();
				}
			}
		}
	}
	@Override
	public void moveright() {
		direction=1;
		mainSprite.setFlippedHorizontal(true);
		// The animation restarts only in RUNNING; jump freezes it on tile 5 and it stays frozen
		// until a move happens after landing.
		if (state == RUNNING) {
			AnimatedSprite aniSprite = (AnimatedSprite)mainSprite;
			if (!aniSprite.isAnimationRunning())
				aniSprite.animate(100);
		}
		// Vertical speed is kept so gravity and jumps are not cancelled.
		body.setLinearVelocity(veloc, body.getLinearVelocity().y);
	}
	@Override
	public void moveleft() {
		direction=-1;
		mainSprite.setFlippedHorizontal(false);
		if (state == RUNNING) {
			AnimatedSprite aniSprite = (AnimatedSprite)mainSprite;
			if (!aniSprite.isAnimationRunning())
				aniSprite.animate(100);
		}
		body.setLinearVelocity(-veloc, body.getLinearVelocity().y);
	}

	@Override
	public void jump() {
		if(state==RUNNING){
			state=JUMPING;
			((AnimatedSprite) mainSprite).stopAnimation(5);
			// An upward speed of sqrt(2*g*3) rises 3 world units before gravity stops it; with g =
			// 10 that is about 7.75, applied as -7.75.
			body.setLinearVelocity((direction==-1)?-veloc:veloc, -(float)Math.sqrt(2*world.getGravity().y*3));
		}
	}

	@Override
	public void die(int lost) {
		this.health -= lost;
		this.die();
	}

	@Override
	public void die() {
		attackedDuration+=0.2f;
		// The body stays inactive for 0.3 s after a hit, then the delay modifier switches it back
		// on.
		body.setActive(false);
		mainSprite.registerEntityModifier(new DelayModifier(0.3f, new IEntityModifier.IEntityModifierListener() {

			@Override
			public void onModifierStarted(
					IModifier<IEntity> pModifier, IEntity pItem) {
			}

			@Override
			public void onModifierFinished(
					IModifier<IEntity> pModifier,
					IEntity pItem) {
				body.setActive(true);
			}
		}));
		super.die();
		// The explosion sound plays only once health reaches 0 or below; otherwise a hit brings
		// just the flash and the pause.
		if(this.health<=0){
			activity.getMusic().turnSound("explosion.ogg");
		}
	}
}
