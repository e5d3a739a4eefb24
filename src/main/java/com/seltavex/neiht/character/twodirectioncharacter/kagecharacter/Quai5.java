/*
 * An enemy that swims along a water surface, leaps toward the player, stands and throws
 * projectiles when signalled, then drops back into the water. Each frame, act() advances a state
 * machine: SWIMMING slows the enemy once the player is near and then jumps, JUMPING and FALLING
 * spin the sprite, and STANDING schedules either an attack or a fall. The fields state, veloc,
 * direction and hasCollideWater are shared across these steps, the timer callbacks and the
 * modifier callbacks. createWeapon, putWater and setWaterobject must all run before act() or
 * attack() use the projectiles, the splash sprites or the water rectangle.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.seltavex.neiht.character.UserData;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.PathModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.ui.activity.BaseGameActivity;
import org.andengine.util.modifier.IModifier;

public class Quai5 extends Enemy {
	

	private AnimatedSprite animatedSprite;
	private AnimatedSprite[] water;
	/**
	 * Frame durations in milliseconds for the two-frame throw animation: frame 0 shows for 0 ms
	 * and frame 1 for 150 ms.
	 */
	private static final long[] attackAnimationDuration=new long[]{0,150};
	private AttackAnimation attackAnimation;
	public void setWaterobject(Rectangle waterobject) {
		this.waterobject = waterobject;
	}

	private Rectangle waterobject;
	private VKPhitieu weapon[];
	private static final int STANDING=3,FALLING=2,JUMPING=1,SWIMMING=0,ATTACKING=4;
	private static final float MAXVELOC=8f;
	/**
	 * veloc starts leftward at -8, matching the direction of -1 set in initProperties; its sign,
	 * not direction, decides which way the body moves.
	 */
	private float veloc=-MAXVELOC,dX,dY;
	private boolean seeKage=false,hasCollideWater=false;
	/**
	 * Seconds of red blinking still owed; each hit adds 0.2 and each 0.05 s timer tick subtracts
	 * 0.1, so one hit gives two ticks, red then white.
	 */
	private float attackedDuration=0f;
	
	
	public Quai5(TMXTiledMap tmxMap, float x, float y, PhysicsWorld pw, 
			BaseGameActivity activity, Scene scene, boolean isCameraUpdated, 
			short categorybit, short maskbit, short groupindex) {
		super(tmxMap, x, y, pw, activity, scene, isCameraUpdated, categorybit, maskbit, groupindex);
	}

	@Override
	public void receiveSignal(int signal) {
		switch (signal) {
		case 0:
			state=STANDING;
			stand();
			break;

		default:
			break;
		}
	}

	@Override
	public void initProperties() {
		body.setUserData(new UserData(SIGNALTYPE1, this));
		body.setType(BodyDef.BodyType.KinematicBody);
		mainSprite.setVisible(true);
		
		health=2;
		state=SWIMMING;
		direction=-1;
		// dX and dY are the offsets from the sprite's top-left corner to the body position, at 32
		// pixels per meter; every later setTransform adds them back.
		dX=body.getPosition().x*32f-mainSprite.getX();
		dY=body.getPosition().y*32f-mainSprite.getY();
		// Places the body so that the sprite's bottom edge sits at initY.
		body.setTransform((initX+dX)/32f,
				(initY-mainSprite.getHeight()+dY)/32f, 0);
		
		animatedSprite=(AnimatedSprite)mainSprite;
		// Frame 3 is the frame that stopAnimation(3) holds while swimming.
		animatedSprite.setCurrentTileIndex(3);
		
		
		attackAnimation=new AttackAnimation();
		
		// blink red while the recent hit time lasts
		mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true, new ITimerCallback(){
			// Alternates the colour on each tick; resetting it to true makes the next hit start on
			// red.
			boolean flag=true;
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(attackedDuration>0){
					if(flag==true){mainSprite.setColor(1,0,0);}
					else {mainSprite.setColor(1,1,1);}
					flag=!flag;
					attackedDuration-=0.1f;
				}else{
					flag=true;
					mainSprite.setColor(1,1,1);
				}
			}
			
		}));
		
		animatedSprite.registerUpdateHandler(new IUpdateHandler(){

			@Override
			public void onUpdate(float pSecondsElapsed) {
				act();
			}

			@Override
			public void reset() {
			}
		});
		
		mainSprite.registerUpdateHandler(new IUpdateHandler(){

			@Override
			public void reset() {
			
			}

			@Override
			public void onUpdate(float arg0) {
				// A kill needs both a bounding-box overlap and horizontal centres within 20 px, so
				// a graze at the edges does nothing; a dead enemy never kills.
				if(health>0 && mainSprite.collidesWith(maincharacter.getMainSprite())){
					if(Math.abs(mainSprite.getX()+mainSprite.getWidth()/2-maincharacter.getMainSprite().getX()
							-maincharacter.getMainSprite().getWidth()/2)<=20)maincharacter.die();
				}
			}

			
		});

	}
	
	public void putWater(AnimatedSprite water[]){
		this.water=water;
	}
	
	private void act(){
		// Horizontal distance between the two sprite centres.
		float range=Math.abs(maincharacter.getMainSprite().getX()
				+maincharacter.getMainSprite().getWidth()/2-mainSprite.getX()-mainSprite.getWidth()/2);

		// Activation happens at 400 px, and the activating frame returns without acting.
		if(isActive==false){
			if(range<=400){isActive=true;}
			return;
		}
		
		// seeKage is never cleared in this class, so once the player has come within 300 px, every
		// later swim slows down.
		if(range<=300){seeKage=true;}
		
		if(state==SWIMMING){
			animatedSprite.stopAnimation(3);
			animatedSprite.setRotation(0);
			if(isPositionUpdated==false){isPositionUpdated=true;}
			// At 0.1 per frame, a veloc of -8 reaches the clamped value of exactly 0 after about
			// 80 frames, which is what makes the equality test below work.
			if(seeKage==true)decreaseVeloc(0.1f);
			if(veloc==0){
				// The jump goes toward the player at a speed of 10.
				if(maincharacter.getMainSprite().getX()>mainSprite.getX())
					veloc=MAXVELOC+2;
					else veloc=-MAXVELOC-2;
				jump();
			}else move();
		}
		if(state==JUMPING){
			// The y axis points down, so a positive y velocity means falling; the category bit
			// removed in jump() is restored only once the body is descending.
			if(body.getLinearVelocity().y>0)setHasCategory((short)8);
			animatedSprite.setRotation(animatedSprite.getRotation()+25);
		}
		if(state==STANDING){
			// The 0.75 s delay is registered once, because the state switches to ATTACKING in the
			// same frame; after the delay the enemy attacks if the player is within 400 px and
			// falls otherwise.
			mainSprite.registerEntityModifier(new DelayModifier(0.75f, new DelayModifier.IEntityModifierListener(){
				
				@Override
				public void onModifierStarted(IModifier<IEntity> arg0, IEntity arg1) {
					
				}

				@Override
				public void onModifierFinished(IModifier<IEntity> arg0,
						IEntity arg1) {
					if(Math.abs(maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2-mainSprite.getX()
							-mainSprite.getWidth()/2)<=400)attack();
					else fall();
				}
				
			}));
			state=ATTACKING;
		}
		if(state==FALLING){
			animatedSprite.setRotation(animatedSprite.getRotation()-25);
		}
		
		// Spawns one splash per airborne phase; jump() and fall() clear the flag again.
		if(hasCollideWater==false && mainSprite.collidesWith(waterobject)){
			collideWater();
			hasCollideWater=true;
		}
	}
	
	private void checkPos(){
		if(maincharacter.getMainSprite().getX()>mainSprite.getX()){
			direction=1;mainSprite.setFlippedHorizontal(true);
		}else{
			direction=-1;mainSprite.setFlippedHorizontal(false);
		}
	}
	
	@Override
	public void attack() {
		checkPos();
		for(int i=0;i<weapon.length;i++){
			// The three projectiles launch from the front edge (offset 0 when facing left, 80 when
			// facing right) after delays of 0.3, 0.6 and 0.9 s, all of type 0, which is
			// horizontal.
			weapon[i].attack(mainSprite.getX()+(direction==-1?0:80), mainSprite.getY()+30, 0.3f*(i+1), 0);
		}
		// The 2 s wait outlasts the last launch at 0.9 s before the enemy drops back.
		animatedSprite.registerEntityModifier(new DelayModifier(2f, new DelayModifier.IEntityModifierListener(){

			@Override
			public void onModifierFinished(IModifier<IEntity> modifier, IEntity arg1) {
				fall();
			}

			@Override
			public void onModifierStarted(
					IModifier<IEntity> arg0,
					IEntity arg1) {
				
			}
			
		}));
	}

	private void fall() {
		hasCollideWater=false;
		state=FALLING;
		animatedSprite.stopAnimation(2);
		isPositionUpdated=false;
		// The sprite slides straight down over 0.5 s until its bottom reaches initY, then the body
		// is moved to match it and the enemy swims toward the player again at speed 8.
		mainSprite.registerEntityModifier(new PathModifier(0.5f, 
				new PathModifier.Path(new float[]{mainSprite.getX(),mainSprite.getX()}, 
						new float[]{mainSprite.getY(), initY-mainSprite.getHeight()}),
						new IEntityModifier.IEntityModifierListener() {

							@Override
							public void onModifierFinished(
									IModifier<IEntity> arg0,
									IEntity arg1) {
								state=SWIMMING;
								body.setType(BodyDef.BodyType.KinematicBody);
								body.setTransform((mainSprite.getX()+dX)/32f, (mainSprite.getY()+dY)/32f,0);
								if(maincharacter.getMainSprite().getX()>mainSprite.getX()){
									veloc=MAXVELOC; direction=1;
								}else{
									veloc=-MAXVELOC;direction=-1;
								}
							}

							@Override
							public void onModifierStarted(
									IModifier<IEntity> arg0, IEntity arg1) {
								
							}
					
		}));
	}

	@Override
	public void stand() {
		// Setting veloc to 0 means a later swim starts from a standstill.
		state=STANDING;veloc=0;
		animatedSprite.stopAnimation(0);
		body.setLinearVelocity(0,0);
		animatedSprite.setRotation(0);
		checkPos();
	}

	private void move() {
		if(direction==-1)moveleft();
		else {
			moveright();
		}
	}

	@Override
	public void moveleft() {
		// moveleft and moveright set the same velocity; they differ only in how they flip the
		// sprite.
		body.setLinearVelocity(veloc, 0);
		animatedSprite.setFlippedHorizontal(false);
	}

	@Override
	public void moveright() {
		body.setLinearVelocity(veloc,0);
		animatedSprite.setFlippedHorizontal(true);
	}

	@Override
	public void jump() {
		state=JUMPING;
		// The body becomes dynamic so gravity acts on it, and it loses category 8 while rising;
		// the launch speed sqrt(2·g·10) gives a peak about 10 m (320 px) above the start.
		body.setType(BodyDef.BodyType.DynamicBody);
		setNoCategory((short)8);
		body.setLinearVelocity(veloc, -(float)Math.sqrt(2*
				world.getGravity().y*10));
		animatedSprite.stopAnimation(2);
		hasCollideWater=false;
	}

	@Override
	public void die(int lost){
		// Every hit also passes through die(), so each one adds to the blinking time.
		health-=lost;die();
	}
	
	@Override
	public void die() {
		attackedDuration+=0.2f;
		super.die();
		if(health<=0){
			// Clearing the modifiers also cancels any pending delayed launches, so no projectile
			// fires after death.
			for(VKPhitieu k:weapon){
				k.vkBody.setLinearVelocity(0,0);
				k.vksprite.setVisible(false);
				k.vksprite.clearEntityModifiers();
				k.vksprite.clearUpdateHandlers();
			}
			activity.getMusic().turnSound("explosion.ogg");
		}
	}
	
	private void collideWater(){
		// Uses the first hidden splash sprite; if all of them are already visible, no splash is
		// shown.
		for(final AnimatedSprite asprite:water){
			if(asprite.isVisible()==false){
				asprite.setVisible(true);
				asprite.setPosition(mainSprite.getX(), waterobject.getY()-asprite.getHeight());
				// Plays once at 80 ms per frame and hides itself at the end, which makes the
				// sprite available to the next splash.
				asprite.animate(80, false, new AnimatedSprite.IAnimationListener(){

					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {
						
					}

					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						
					}

					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite,
							int pRemainingLoopCount, int pInitialLoopCount) {
						
					}

					@Override
					public void onAnimationFinished(
							AnimatedSprite pAnimatedSprite) {
						asprite.setVisible(false);
					}
					
				});
				break;
			}
		}
	}
	
	/**
	 * Moves veloc toward zero by amount against the current direction and clamps at exactly 0, so it
	 * never changes sign; e.g. direction -1, veloc -0.05, amount 0.1 gives 0.05, clamped to 0.
	 */
	private void decreaseVeloc(float amount){
		amount=direction==-1?amount:-amount;
		veloc=veloc+amount;
		if(direction==-1)veloc=veloc>=0?0:veloc;
		if(direction==1)veloc=veloc<=0?0:veloc;
	}
	
	/**
	 * Returns the sprite to frame 0 when the throw animation ends.
	 */
	private final class AttackAnimation implements AnimatedSprite.IAnimationListener{

		@Override
		public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
				int pInitialLoopCount) {
			
		}

		@Override
		public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite,
				int pOldFrameIndex, int pNewFrameIndex) {
			
		}

		@Override
		public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite,
				int pRemainingLoopCount, int pInitialLoopCount) {
			
		}

		@Override
		public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
			pAnimatedSprite.stopAnimation(0);
		}
		
	}
	
	public void createWeapon(ITextureRegion vkregion,Scene scene){
		// Always exactly three projectiles; attack() throws all of them.
		weapon=new VKPhitieu[3];
		for(int i=0;i<weapon.length;i++)weapon[i]=new VKPhitieu(vkregion,scene);
	}
	
	private class VKPhitieu{
		private Sprite vksprite;
		private Body vkBody;
		
		
		public VKPhitieu(ITextureRegion vkregion,Scene scene){
			this.vksprite=new Sprite(0,0,vkregion,activity.getVertexBufferObjectManager());
			scene.attachChild(vksprite);
			vksprite.setVisible(false);
			
			// With category 4 and a mask of 0 the projectile's fixture collides with nothing, so
			// hits on the player are checked by hand in the update handler.
			final FixtureDef fixtureDef=PhysicsFactory.createFixtureDef(0, 0, 0);
			fixtureDef.filter.categoryBits=4;
			fixtureDef.filter.maskBits=0;
			fixtureDef.filter.groupIndex=-1;
			
			vkBody=PhysicsFactory.createBoxBody(world,vksprite,BodyDef.BodyType.KinematicBody, fixtureDef);
			vkBody.setUserData(DEFINEDUSERDATATYPE2);
			world.registerPhysicsConnector(new PhysicsConnector(vksprite,vkBody,true,true));
			// Spins at a constant 15 rad/s.
			vkBody.setAngularVelocity(15);
			
			vksprite.registerUpdateHandler(new IUpdateHandler(){

				@Override
				public void reset() {
					
				}

				@Override
				public void onUpdate(float arg0) {
					// Only a visible projectile can hit; it is hidden and stopped after a hit or
					// once it is 400 px from the camera centre.
					if(vksprite.isVisible()){
						if(((Kage)maincharacter).collide(vksprite)==true){
							maincharacter.die();
							vksprite.setVisible(false);
							vkBody.setLinearVelocity(0, 0);
						}
						final float cX=activity.getEngine().getCamera().getCenterX();
						if(Math.abs(vksprite.getX()-cX)>=400){
							vksprite.setVisible(false);
							vkBody.setLinearVelocity(0, 0);
						}
					}
				}
				
			});
		}
		
		public void attack(float x, float y, float duration, final int type){
			//type==0:ngang, type==1:lên, type==2:xuống
			vkBody.setTransform(x/32f, y/32f, 0);
			// The projectile stays hidden and still at its launch point until the delay ends.
			vkBody.setLinearVelocity(0, 0);
			vksprite.setVisible(false);
			vksprite.registerEntityModifier(new DelayModifier(duration,new DelayModifier.IEntityModifierListener(){

				@Override
				public void onModifierStarted(
						IModifier<IEntity> arg0,
						IEntity arg1) {
					
				}

				@Override
				public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {
					animatedSprite.animate(attackAnimationDuration, 0, 1, false,attackAnimation);
					// Direction is read when the delay ends, not when attack() was called.
					int vkdirection=direction;
					if(type==0)vksprite.setRotation(0);
					if(type==1)vksprite.setRotation(45*(vkdirection==-1?1:-1));
					if(type==2)vksprite.setRotation(-45*(vkdirection==-1?1:-1));
					vksprite.setVisible(true);
					vksprite.setFlippedHorizontal(vkdirection==-1?false:true);
					// Moves at 10 m/s horizontally; type 1 also moves up at 6 and type 2 down at
					// 6, matching the ±45° rotations above.
					vkBody.setLinearVelocity(10*(vkdirection==-1?-1:1), type==0?0:(type==1?-6:6));
				}
				
			}));
		}
	}
}
