/*
 * A stationary enemy that waits in a defending pose and, every four seconds while alive and
 * visible, switches to attacking: it picks a pose from where the main character stands and fires
 * two projectiles a fraction of a second apart, then returns to defending two seconds later. It
 * takes damage only while attacking. Each hit starts a red flash, and at zero health it stops the
 * projectiles, plays an explosion and deactivates its body. Per-frame handlers registered from
 * initProperties kill the character on close contact, hide the enemy when it is far from the
 * camera and turn it to face the character. createWeapon must run before the first four-second
 * tick, because attack loops over the weapon array.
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

public class Quai4 extends Enemy{

	/**
	 * Values for the inherited state field. The attack timer fires only in DEFENDING, and damage
	 * counts only in ATTACKING.
	 */
	private static final int DEFENDING =0;
	private static final int ATTACKING =1;

	private VKQuai4[] weapon;
	
	/**
	 * Remaining flash time. Each hit adds 0.2 and the flash timer takes away 0.1 every 0.05 s, so
	 * one hit gives about two ticks of red and white alternating.
	 */
	private float attackedDuration =0;
	
	public Quai4(TMXTiledMap tmxtilemap, float posX, float posY,
			PhysicsWorld world, BaseGameActivity activity, Scene scene, boolean isCameraUpdated, 
			short categorybit, short maskbit, short groupindex) {
		super(tmxtilemap, posX, posY, world, activity, scene,isCameraUpdated, categorybit,maskbit,groupindex);
	}
	
	public void createWeapon(ITextureRegion vkregion,Scene scene){
		// Two projectiles are reused for every attack and fired with staggered delays.
		weapon = new VKQuai4[2];
		for(int i=0;i<weapon.length;i++){
			weapon[i] = new VKQuai4(vkregion,scene);
		}
	}

	@Override
	public void initProperties() {
		body.setUserData(new UserData(SIGNALTYPE1,this));
		mainSprite.setVisible(true);
		
		health = 3;
		state = DEFENDING;
		isPositionUpdated = false;
		direction = -1;
		
		// The spawn point marks the enemy's bottom edge, so the sprite is lifted by its own
		// height.
		mainSprite.setPosition(initX, initY-mainSprite.getHeight());

		// The body is static, inactive and asleep, so physics never moves it. Positions are
		// divided by 32 to get metres, and the body centre sits bodyHeight/2 above the sprite's
		// bottom.
		body.setType(BodyDef.BodyType.StaticBody);
		body.setTransform((mainSprite.getX()+mainSprite.getWidth()/2)/32.0f,
				(mainSprite.getY()+mainSprite.getHeight()-bodyHeight/2)/32.0f, 0);
		body.setActive(false);
		body.setAwake(false);
		
		AnimatedSprite animatedSprite = (AnimatedSprite)mainSprite;
		// Freezing on tile 1 gives the defending pose that the currentTile==1 branch of attack
		// expects.
		animatedSprite.stopAnimation(1);
		registerListener();
	}

	@Override
	public void receiveSignal(int signal) {
		// Signals are ignored
	}

	@Override
	public void attack() {
		state = ATTACKING;
		AnimatedSprite animatedSprite = (AnimatedSprite)mainSprite;
		int currentTile = animatedSprite.getCurrentTileIndex();
		float charY = maincharacter.getMainSprite().getY();
		float charH = maincharacter.getMainSprite().getHeight();
		float mainY = mainSprite.getY();
		float mainH = mainSprite.getHeight();
		
		// The character's vertical centre is above the enemy's top edge, so it shoots diagonally
		// upward (type 1). The two shots leave at 0 s and 0.3 s.
		if(charY+charH/2<mainY){
			animatedSprite.setCurrentTileIndex(4);
			for(int i=0;i<weapon.length;i++){
				weapon[i].attack(mainSprite.getX()+(direction==-1?50:50),
						mainSprite.getY()+30, i*0.3f,1);
			}
		}else if(mainY+mainH/2<charY){
			// The character's centre is below the enemy's vertical middle, so it shoots diagonally
			// downward (type 2).
			animatedSprite.setCurrentTileIndex(5);
			for(int i=0;i<weapon.length;i++){
				weapon[i].attack(mainSprite.getX()+(direction==-1?20:80),
						mainSprite.getY()+80, i*0.3f,2);
			}
		}else if(currentTile==1){
			// Otherwise both shots fly straight. Tile 1 switches to tile 0 and tile 3 to tile 2.
			// On any other tile nothing is fired, but the state still becomes ATTACKING.
			animatedSprite.setCurrentTileIndex(0);
			for(int i=0;i<weapon.length;i++){
				weapon[i].attack(mainSprite.getX()+(direction==-1?0:80),
						mainSprite.getY()+50, i*0.2f,0);
			}
		}else if(currentTile==3){
			animatedSprite.setCurrentTileIndex(2);
			for(int i=0;i<weapon.length;i++){
				weapon[i].attack(mainSprite.getX()+(direction==-1?00:80),
						mainSprite.getY()+75, i*0.3f,0);
			}
		}
		
		// After two seconds stop() puts the enemy back into DEFENDING, which lets the four-second
		// timer attack again.
		mainSprite.registerEntityModifier(new DelayModifier(2.0f, new
				IEntityModifier.IEntityModifierListener() {
			
			@Override
			public void onModifierStarted(IModifier<IEntity> arg0, IEntity arg1) {}
			
			@Override
			public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {
				stop();
			}
		}));
	}

	@Override
	public void stop() {
		state = DEFENDING;
		AnimatedSprite animatedSprite = (AnimatedSprite)mainSprite;
		// Tile 2 comes only from the tile-3 branch, so that attack ends on tile 1. Every other
		// attack ends on tile 3. The straight attacks therefore alternate between the two
		// defending poses.
		if(animatedSprite.getCurrentTileIndex()==2){
			animatedSprite.setCurrentTileIndex(1);
		}else{
			animatedSprite.setCurrentTileIndex(3);
		}
	}

	@Override
	public void die(int lost) {
		// Hits taken while defending are ignored completely.
		if(state==ATTACKING){
			health -=lost;
			die();
		}
	}

	@Override
	public void die() {
		// The flash and super.die() happen only while attacking. The health check below runs in
		// either state.
		if(state==ATTACKING){
			attackedDuration +=0.2f;
			if(health<=0){
				for(int i=0;i<weapon.length;i++){
					weapon[i].stop();
				}
			}
			super.die();
		}
		if(health<=0){
			activity.getMusic().turnSound("explosion.ogg");
			body.setActive(false);
		}
	}
	
	private void registerListener(){
		mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true, new ITimerCallback() {
			
			// Toggles the colour each tick so the sprite blinks red and white.
			boolean flag = true;
			
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(attackedDuration>0){
					if(flag){
						mainSprite.setColor(1, 0, 0);
					}else{
						mainSprite.setColor(1, 1, 1);
					}
					flag = !flag;
					attackedDuration -=0.1f;
				}else{
					flag = true;
					mainSprite.setColor(1, 1, 1);
				}
			}
		}));
		
		mainSprite.registerUpdateHandler(new TimerHandler(4.0f, true, new ITimerCallback() {
			
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(state==DEFENDING && health>0 && mainSprite.isVisible()){
					attack();
				}
			}
		}));
		
		mainSprite.registerUpdateHandler(new IUpdateHandler() {
			
			@Override
			public void reset() {}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				if(health>0){
					if(mainSprite.collidesWith(maincharacter.getMainSprite())){
						// Contact alone is not enough: the horizontal centres must also be within
						// 20 px of each other.
						if(Math.abs(mainSprite.getX()+mainSprite.getWidth()/2
								-maincharacter.getMainSprite().getX()
								-maincharacter.getMainSprite().getWidth()/2)<=20){
							maincharacter.die();
						}					
					}
				}
			}
		});
		
		mainSprite.registerUpdateHandler(new IUpdateHandler() {
			
			@Override
			public void reset() {}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				if(health>0){
					float cX = activity.getEngine().getCamera().getCenterX();
					// The enemy stays visible only within 400 px of the camera centre. A hidden
					// enemy never attacks, because of the isVisible check in the attack timer.
					if(Math.abs(mainSprite.getX()+mainSprite.getWidth()/2
							-cX)<=400){
						mainSprite.setVisible(true);
					}else{
						mainSprite.setVisible(false);
					}
				}
			}
		});
		
		mainSprite.registerUpdateHandler(new IUpdateHandler() {
			
			// This holds the x position set in initProperties. Facing right moves the sprite 35 px
			// right of it.
			float initX = mainSprite.getX();
			@Override
			public void reset() {}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				// The 45 px threshold leaves a dead zone where nothing changes. For example, with
				// the character at 100 and the enemy at 50, the difference is 50, so the enemy
				// faces right.
				if(maincharacter.getMainSprite().getX()-mainSprite.getX()>=45){
					direction=1;
					mainSprite.setPosition(initX+35, mainSprite.getY());
				}else if(mainSprite.getX()-maincharacter.getMainSprite().getX()>=45){
					direction=-1;
					mainSprite.setPosition(initX, mainSprite.getY());
				}
				mainSprite.setFlippedHorizontal(direction!=-1);
			}
		});
	}
	
	private class VKQuai4{
				
		private Sprite vksprite;
		private Body vkBody;
		
		public VKQuai4(ITextureRegion vkregion,Scene scene){
			vksprite = new Sprite(0,0,vkregion,activity.getVertexBufferObjectManager());
			vksprite.setScale(0.5f);
			scene.attachChild(vksprite);
			vksprite.setVisible(false);
			
			// The mask bits are 0, so the projectile body hits nothing in physics. Hits come from
			// the per-frame kage.collide check instead.
			FixtureDef fixtureDef = PhysicsFactory.createFixtureDef(0, 0, 0);
			fixtureDef.filter.categoryBits = 4;
			fixtureDef.filter.maskBits = 0;
			fixtureDef.filter.groupIndex = -1;
		
			// A kinematic body keeps its set velocity and ignores gravity.
			vkBody = PhysicsFactory.createBoxBody(world, vksprite, BodyDef.BodyType.KinematicBody, fixtureDef);
			vkBody.setUserData(DEFINEDUSERDATATYPE2);
			
			// The connector copies position but not rotation, so rotation is set on the sprite by
			// hand.
			world.registerPhysicsConnector(new PhysicsConnector(vksprite,vkBody,true,false));
			
			vksprite.registerUpdateHandler(new IUpdateHandler() {
				
				@Override
				public void reset() {}
				
				@Override
				public void onUpdate(float pSecondsElapsed) {
					if(vksprite.isVisible()){
						Kage kage = ((Kage)maincharacter);
						if(kage.collide(vksprite)){
							maincharacter.die(2);
						}
					}
				}
			});
					
		}
				
		/**
		 * Hides the projectile and halts it where it is.
		 */
		public void stop(){
			vksprite.setVisible(false);
			vkBody.setLinearVelocity(0,0);
		}
		
		public void attack(final float startX, final float startY, 
				float delay, final int type){
			vksprite.registerEntityModifier(new DelayModifier(delay,new IEntityModifier.IEntityModifierListener() {
				
				@Override
				public void onModifierStarted(IModifier<IEntity> arg0, IEntity arg1) {}
				
				@Override
				public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {
					// The direction is read when the delay ends, not when attack was called.
					int vkdirection = direction;
					if(type==0){
						vksprite.setRotation(0);
					}else if(type==1){
						// A projectile of type 1 fired while facing left rotates +45 degrees and
						// moves at (-6, -6) m/s, about 192 px/s on each axis. Type 2 mirrors the
						// vertical component.
						vksprite.setRotation((vkdirection==-1?1:-1)*45);
					}else if(type==2){
						vksprite.setRotation((vkdirection==-1?1:-1)*(-45));
					}
					vksprite.setVisible(true);
					vksprite.setFlippedHorizontal(vkdirection!=-1);
					// Converts pixels to metres at 32 px per metre.
					vkBody.setTransform(startX/32.0f
							,startY/32.0f, 0);
					vkBody.setLinearVelocity(vkdirection==-1?-6:6, 
							type==0?0:(type==1?-6:6));
				}
			}));
		}
	}
	

}
