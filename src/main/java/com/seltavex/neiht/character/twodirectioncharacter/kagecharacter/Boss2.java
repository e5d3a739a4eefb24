/*
 * Runs a flying boss on an AndEngine scene backed by a Box2D body. Once it is active it plays a
 * scripted entrance, then cycles through waiting, throwing, flying over the player and falling
 * while the play state is active. Update handlers registered in initProperties and registerBugFix
 * drive everything through the shared state field, the appear flag and the health counter. act()
 * advances the states, attack() launches the twelve DanBoss2 projectiles, and jump() arcs the
 * sprite toward the player. Sprite moves made by entity modifiers are copied back to the body with
 * setTransform at 32 px per metre, so setAppearPos, setStandPos, createWeapon and createNo must
 * run before the handlers read those fields.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import android.util.Pair;

import com.gnoud.playstate.PlayState;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.character.UserData;

import java.util.LinkedList;
import java.util.Random;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier.IEntityModifierListener;
import org.andengine.entity.modifier.PathModifier;
import org.andengine.entity.modifier.PathModifier.Path;
import org.andengine.entity.modifier.QuadraticBezierMoveModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.AnimatedSprite.IAnimationListener;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.ui.activity.BaseGameActivity;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.ease.EaseLinear;

public class Boss2 extends Boss{

	/**
	 * States read and written by act(), die() and the modifier callbacks; die() ignores hits while
	 * the state is STANDING or PREATTACKING.
	 */
	public final static int STANDING=0;
	public final static int ATTACKING=1;
	public final static int ATTACKED=2;
	public final static int FLYING =3;
	public final static int FALLING =4;
	public final static int PREATTACKING=5;


	
	/**
	 * Set only at the end of the entrance sequence; act() runs only while this is true.
	 */
	private boolean appear=false;
	
	/**
	 * Pixel offsets from (startX, startY) forming the entrance path; at least one entry is needed
	 * because the entrance arc starts at the last point.
	 */
	LinkedList<Pair<Integer, Integer>> appearPos;
	/**
	 * End point of the entrance arc, in scene pixels.
	 */
	float standX;
	float standY;
	float startX;
	float startY;
	
	/**
	 * Twelve projectiles made once by createWeapon and reused by every attack, thrown in pairs.
	 */
	private DanBoss2[] weapon; 
	

	

	public Boss2(TMXTiledMap map, float x, float y, PhysicsWorld w,
			BaseGameActivity activity, Scene scene, boolean isCameraUpdated,
			short categorybit, short maskbit, short groupindex) {
		super(map, x, y, w, activity, scene, isCameraUpdated, categorybit, maskbit,
				groupindex);
	}
	
	public void setAppearPos(float startX, float startY, LinkedList<Pair<Integer, Integer>> appearPos){
		this.startX=startX;
		this.startY=startY;
		this.appearPos=appearPos;
	}
	
	public void setStandPos(float standX, float standY){
		this.standX=standX;
		this.standY=standY;
	}
	
	/**
	 * Must run before the first attack, since attack() and act() index every slot of this array.
	 */
	public void createWeapon(ITextureRegion danregion, Scene scene){
		weapon=new DanBoss2[12];
		for(int i=0;i<weapon.length;i++){
			weapon[i]=new DanBoss2(danregion, scene );
		}

	}
	
	/**
	 * Fills two pools of ten hidden explosion sprites parked at (-200, -200); the death timer
	 * borrows an invisible one per explosion and returns it by hiding it when its animation ends.
	 */
	public void createNo(Scene scene){
		bossno1= new AnimatedSprite[10];
		bossno2=new AnimatedSprite[10];
		ITiledTextureRegion bossno1region=(ITiledTextureRegion)PipoUtils.getTextureRegion(characterMap, "bossno1");
		ITiledTextureRegion bossno2region=(ITiledTextureRegion)PipoUtils.getTextureRegion(characterMap, "bossno2");
		for(int i=0;i<bossno1.length;i++){
			bossno1[i]=new AnimatedSprite(-200,-200,bossno1region,activity.getVertexBufferObjectManager());
			scene.attachChild(bossno1[i]);
			bossno1[i].setVisible(false);
		}
		for(int i=0;i<bossno2.length;i++){
			bossno2[i]=new AnimatedSprite(-200,-200,bossno2region,activity.getVertexBufferObjectManager());
			scene.attachChild(bossno2[i]);
			bossno2[i].setVisible(false);
		}

		
	}

	@Override
	public void receiveSignal(int type) {
		// Signal 0 resets the cycle to STANDING and faces the player; in the shown code this is
		// the only way out of FALLING. Signals 1 and 2 are ignored.
		switch (type) {
		case 0:
			
			state=STANDING;
			stand();
			break;
		case 1:
			break;
		case 2:
			break;
		}
	
	}

	@Override
	public void initProperties() {
		body.setUserData(new UserData(SIGNALTYPE1, this));
		mainSprite.setVisible(true);
		state=STANDING;
		direction=-1;
		health=20;
		// Per-frame driver for the states; it stays idle until the entrance sets appear and stops
		// once health reaches zero.
		mainSprite.registerUpdateHandler(new IUpdateHandler() {

			@Override
			public void reset() {

			}

			@Override
			public void onUpdate(float pSecondsElapsed) {
				if(PlayState.PLAY.isActive() && appear && health>0){
				act();
				}
			}
		});
		registerBugFix();
	}

	@Override
	public void die(int lost) {
		die();
	}
	/**
	 * Horizontal body velocity while FALLING, kept between -10 and 10.
	 */
	float veloc=0;
	/**
	 * Counts accepted hits; with health 20 and one point lost per two hits, the 40th accepted hit
	 * kills the boss.
	 */
	int hit=0;
	/**
	 * Red-blink time left; each hit adds 0.2 and the blink timer removes 0.1 per 0.05 s tick.
	 */
	float attackedDuration=0;
	@Override
	public void die() {
		// The boss ignores hits while waiting or winding up, so only hits during the attack,
		// flight and fall count.
		if(state==PREATTACKING || state==STANDING)
			return;
		hit++;
		attackedDuration+=2*0.1f;
		// only every second hit costs health
		if(hit%2==0){
			
		updateHealth=true;
		
		lostHealth();
		health--;
		// Deactivating the body and clearing isActive ends combat; the death timer in
		// registerBugFix starts acting because health is now zero or less.
		if(health<=0){
		body.setActive(false);
		isActive=false;
		}
		}
		else
		lostHealth();
		

	}

	@Override
	public void stand() {
		AnimatedSprite animatedSprite=(AnimatedSprite) mainSprite;
		animatedSprite.stopAnimation(0);
		// deltaX is boss center minus player center; negative means the player is to the right, so
		// the sprite is flipped to face right and direction becomes 1.
		float deltaX=mainSprite.getX()+mainSprite.getWidth()/2-(maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2);
		if(deltaX<0){
			direction=1;
			mainSprite.setFlippedHorizontal(true);
		}
		else {
			direction=-1;
			mainSprite.setFlippedHorizontal(false);
		}
		// Zeroes the fall velocity so the next FALLING phase starts from rest.
		veloc=0;
		body.setLinearVelocity(veloc,0);

	}
	
	@Override
	public void jump() {
		// Kept false while modifiers move the sprite, and set back 0.05 s after the body has been
		// moved to where the sprite ended.
		isPositionUpdated=false;
		float deltaX=mainSprite.getX()+mainSprite.getWidth()/2-(maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2);
		if(deltaX<0){
			direction=1;
			mainSprite.setFlippedHorizontal(true);
		}
		else {
			direction=-1;
			mainSprite.setFlippedHorizontal(false);
		}
		final AnimatedSprite animatedSprite=(AnimatedSprite) mainSprite;
		
		animatedSprite.animate(new long[]{100,100}, 2, 3, true);
		// Offset from the sprite's top-left corner to the body position in pixels (body metres
		// times 32); adding it back later puts the body where the sprite ended up.
		final float dX=body.getPosition().x*32-animatedSprite.getX();
		final float dY=body.getPosition().y*32-animatedSprite.getY();
		
		// Flies for 1.5 s to the player's x at the moment of the call and y 50; the target does
		// not follow the player afterwards.
		PathModifier pathModifier=new PathModifier(1.5f, new Path(new float[]{mainSprite.getX(), maincharacter.getMainSprite().getX()}, new float[]{mainSprite.getY(), 50}), new IEntityModifierListener() {
		
		@Override
		public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
		
		}
		
		@Override
		public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
			animatedSprite.animate(new long[]{100,100},4,5,true);
		
					
		}
		});
		// After a 0.5 s hover the body is snapped to the sprite and FALLING starts, which hands
		// steering to act().
		DelayModifier delay=new DelayModifier(0.5f, new IEntityModifierListener() {
			
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier,
					IEntity pItem) {
				
			}
			
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier,
					IEntity pItem) {
				body.setTransform((animatedSprite.getX()+dX)/32, (animatedSprite.getY()+dY)/32, 0);
				state=FALLING;
				
			}
		});
		
		DelayModifier delay1=new DelayModifier(0.05f, new IEntityModifierListener() {
			
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier,
					IEntity pItem) {
	
			}
			
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier,
					IEntity pItem) {
				isPositionUpdated=true;
				
			}
		});
		
		
		animatedSprite.registerEntityModifier(new SequenceEntityModifier(pathModifier,delay,delay1));
	
	}
	
	@Override
	public void attack() {
		float deltaX=mainSprite.getX()+mainSprite.getWidth()/2-(maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2);
		if(deltaX<0){
			direction=1;
			mainSprite.setFlippedHorizontal(true);
		}
		else {
			direction=-1;
			mainSprite.setFlippedHorizontal(false);
		}
		AnimatedSprite animatedSprite=(AnimatedSprite) mainSprite;
		
		animatedSprite.stopAnimation(1);
		// Projectiles leave in pairs: each even index adds 0.5 s and 50 range, and index 6 adds
		// another 0.2 s and 50, so pair 0-1 leaves at 0.5 s with ranges 250 and 100, pair 2-3 at
		// 1.0 s with 300 and 150, and pair 6-7 at 2.2 s with 450 and 300.
		float time=0;
		float range=50;
		for(int i=0;i<weapon.length ;i++){
			if(i%2==0){
				time+=0.5f;
				range+=50;
			}
			if(i==6){
				range+=50;
				time+=0.2f;
			}
			// Start x is the facing edge of the boss moved 50 px (even index) or 80 px (odd index)
			// back toward its center, minus the projectile's scaled width; start y is 35 px below
			// the boss top, raised by the projectile's scaled height.
			weapon[i].move(time, mainSprite.getX()-weapon[i].dansprite.getWidthScaled()+(direction==-1?1:-1)*(i%2==0?50:80)+(direction==-1?0:mainSprite.getWidth()),mainSprite.getY()+35-weapon[i].dansprite.getHeightScaled() , i%2==0?150+range:range);
		}
	
	}
	
	public void act() {
		if(state==STANDING){
			// Waits 2 s before throwing; switching to PREATTACKING at once keeps later frames from
			// stacking more delays.
			mainSprite.registerEntityModifier(new DelayModifier(2f, new IEntityModifierListener() {
				
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
					
				}
				
				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
					attack();
					state=ATTACKING;
					
				}
			}));
			state=PREATTACKING;
		}
		else
			if(state==ATTACKING){
			// This local shadows the inherited isActive and only records whether any projectile is
			// still pending or in flight.
			boolean isActive=false;
			for(int i=0;i<weapon.length;i++){
				if(!weapon[i].finish){
					isActive=true;
					break;
				}
			}
			if(!isActive)
			state=ATTACKED;	
			}
		else
				if(state==ATTACKED){
				// jump() itself switches to FALLING from a modifier callback; FLYING does nothing
				// in between, so act() just waits.
				jump();
				state=FLYING;
			}
		else
					if(state==FLYING){
				
			}
		else
						if(state==FALLING){
					// Steers toward the player: 0.1 per frame plus 0.5 extra when the current
					// velocity points the wrong way, e.g. velocity 3 with the player now to the
					// left becomes 3 - 0.5 - 0.1 = 2.4 in one frame.
					float deltaX=mainSprite.getX()+mainSprite.getWidth()/2-(maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2);
					if(deltaX<0){
						direction=1;
						mainSprite.setFlippedHorizontal(true);
						if(veloc<0)
							veloc+=0.5f;
						veloc+=0.1f;
						veloc=veloc>=10?10:veloc;
					}
					else {
						if(veloc>=0)
							veloc-=0.5f;
						veloc-=0.1f;
						veloc=veloc<=-10?-10:veloc;
						direction=-1;
						mainSprite.setFlippedHorizontal(false);
					}
					
					// The vertical part stays fixed at 1; only the horizontal speed is steered.
					body.setLinearVelocity(veloc, 1);
				
			}
      
		
	}
	
	/**
	 * Projectile owned by the boss; as an inner class it reads the boss's activity, maincharacter,
	 * direction and health.
	 */
	class DanBoss2{
		Sprite dansprite;
		/**
		 * False while a throw is pending or in flight; set true 0.05 s after the arc ends, and
		 * act() waits until all twelve are true.
		 */
		boolean finish=false;
		public DanBoss2(ITextureRegion region, Scene scene){
			dansprite=new Sprite(-100, -100, region, activity.getVertexBufferObjectManager());
			scene.attachChild(dansprite);
			dansprite.setScale(0.5f);

			
			dansprite.registerUpdateHandler(new IUpdateHandler() {
				
				@Override
				public void reset() {
					
				}
				
				@Override
				public void onUpdate(float pSecondsElapsed) {
					// Kills the player with die(4) only when the sprites overlap and their centers
					// are within 25 px horizontally.
					if(dansprite.isVisible() && dansprite.collidesWith(maincharacter.getMainSprite())){
						if(Math.abs((dansprite.getX()+dansprite.getWidthScaled()/2)-(maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2))<=25)
						maincharacter.die(4);
						
					}
				}
			});
		}
		public void move(float time, float x, float y, float range){
			finish=false;
			// The 1.2 s arc has its control point at half the range with y -320 and ends at the
			// full range with y 720, on the facing side; e.g. x 300 and range 250 facing right
			// pass control x 425 and end at x 550.
			QuadraticBezierMoveModifier p1=new QuadraticBezierMoveModifier(1.2f, x, y, x+(direction==-1?-1:1)*range/2, -320, x+(direction==-1?-range:range), 720, EaseLinear.getInstance());
			
			DelayModifier delay=new DelayModifier(0.05f, new IEntityModifierListener() {
				
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier,
						IEntity pItem) {
					
				}
				
				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier,
						IEntity pItem) {
					finish=true;
					
				}
			});

			// The sprite becomes visible as soon as the launch delay starts; if the boss has died
			// by the end of that delay it is hidden again, though the arc still runs.
			dansprite.registerEntityModifier(new SequenceEntityModifier(new DelayModifier(time, new IEntityModifierListener() {

				@Override
				public void onModifierStarted(IModifier<IEntity> arg0,
						IEntity arg1) {
					dansprite.setVisible(true);
				}

				@Override
				public void onModifierFinished(IModifier<IEntity> arg0,
						IEntity arg1) {
					if(health<=0)
						dansprite.setVisible(false);
				}
			}),p1,delay));
		}
	}

	/**
	 * Registers four handlers on the boss sprite: the death timer, contact damage, the one-time
	 * entrance and the hit blink. They all read shared fields such as health, isActive and
	 * attackedDuration, so this runs from initProperties once the body and sprite exist.
	 */
	public void registerBugFix(){

		// death sequence: explosions on the boss, then scattered explosions, then hide everything
		mainSprite.registerUpdateHandler(new TimerHandler(0.1f, true, new ITimerCallback() {

			Random random=new Random();
			int step=0;
			// buff takes the value of failed when the handler is created, so the player's 10-point
			// heal is given at most once and skipped if failed was already true.
			boolean buff=failed;
			@Override
			public void onTimePassed(TimerHandler arg0) {
				if(health>0)
					return;
				if(!buff){
					buff=true;
					maincharacter.addHealth(10);
				}
				// step counts explosions actually placed; a tick with no free sprite in the pool
				// adds nothing. The first phase, while step is at most 20, scatters explosions
				// over the top-left three quarters of the boss.
				if(step<=20){
					float x=mainSprite.getX()+random.nextFloat()*mainSprite.getWidth()*3/4;
					float y=mainSprite.getY()+random.nextFloat()*mainSprite.getHeight()*3/4;
					for(int i=0;i<bossno1.length;i++){
						if(!bossno1[i].isVisible() ){
							step++;
							activity.getMusic().turnSound("explosion.ogg");
							bossno1[i].setVisible(true);
							bossno1[i].setPosition(x, y);
							final int index=i;
							bossno1[i].animate(50,false,new IAnimationListener() {

								@Override
								public void onAnimationStarted(AnimatedSprite arg0,
										int arg1) {

								}

								@Override
								public void onAnimationLoopFinished(
										AnimatedSprite arg0, int arg1, int arg2) {

								}

								@Override
								public void onAnimationFrameChanged(
										AnimatedSprite arg0, int arg1, int arg2) {

								}

								@Override
								public void onAnimationFinished(final AnimatedSprite arg0) {
									bossno1[index].setVisible(false);
									bossno1[index].setPosition(-200, -200);
								}
							});
							
							break;
						}

					}	
				}else

				if(step<=40){
					// Second phase: targets fall in a box 2.5 times the boss size starting half a
					// boss size above and to the left, and each explosion flies there from the
					// boss center in 0.3 s while it animates.
					float x=mainSprite.getX()-mainSprite.getWidth()/2+random.nextFloat()*2.5f*mainSprite.getWidth();
					float y=mainSprite.getY()-mainSprite.getHeight()/2+random.nextFloat()*2.5f*mainSprite.getHeight();
					for(int i=0;i<bossno2.length;i++){
						if(!bossno2[i].isVisible() ){
							activity.getMusic().turnSound("explosion.ogg");
							
							step++;
							bossno2[i].setVisible(true);
							bossno2[i].registerEntityModifier(new PathModifier(0.3f, new Path(new float[]{mainSprite.getX()+mainSprite.getWidth()/2-bossno2[i].getWidth()/2,x}, new float[]{mainSprite.getY()+mainSprite.getHeight()/2-bossno2[i].getHeight()/2,y}), new IEntityModifierListener() {

								@Override
								public void onModifierStarted(IModifier<IEntity> arg0,
										IEntity arg1) {

								}

								@Override
								public void onModifierFinished(
										IModifier<IEntity> arg0, IEntity arg1) {

								}
							}));
							final int index=i;
							bossno2[i].animate(50,false,new IAnimationListener() {

								@Override
								public void onAnimationStarted(AnimatedSprite arg0,
										int arg1) {

								}

								@Override
								public void onAnimationLoopFinished(
										AnimatedSprite arg0, int arg1, int arg2) {

								}

								@Override
								public void onAnimationFrameChanged(
										AnimatedSprite arg0, int arg1, int arg2) {

								}

								@Override
								public void onAnimationFinished(final AnimatedSprite arg0) {
									bossno2[index].setVisible(false);
									bossno2[index].setPosition(-200, -200);
								}
							});
							
							break;
						}


					}	
					// When the count reaches 40 the fight is marked failed and hideAll() runs.
					if(step==40){
						failed=true;
						hideAll();
				}
			}

		}
	}));
	
	mainSprite.registerUpdateHandler(new IUpdateHandler() {
		
		@Override
		public void reset() {
			
		}
		
		@Override
		public void onUpdate(float arg0) {
			if(health>0){
				// Contact damage: overlap kills the player only when the centers are within 50 px
				// horizontally and 20 px vertically.
				if(mainSprite.collidesWith(maincharacter.getMainSprite())){
					float deltaX=Math.abs(mainSprite.getX()+mainSprite.getWidth()/2-(maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2));
					float deltaY=Math.abs(mainSprite.getY()+mainSprite.getHeight()/2-(maincharacter.getMainSprite().getY()+maincharacter.getMainSprite().getHeight()/2));
					if(deltaX<=50 && deltaY<=20){
						maincharacter.die();
					}
				}
			}				
		}
	});
	
	// entrance: follow the appear path once, then arc down to the stand position
	mainSprite.registerUpdateHandler(new IUpdateHandler() {
		boolean flag=false;
		@Override
		public void reset() {
			
		}
		
		@Override
		public void onUpdate(float arg0) {
			// Waits for isActive, then runs the entrance only once because flag is never reset.
			if(flag || !isActive)
				return;
			flag=true;
			final AnimatedSprite animatedSprite=(AnimatedSprite) mainSprite;
			animatedSprite.setFlippedHorizontal(true);
			animatedSprite.animate(new long[]{100,100}, 2, 3, true);
			isPositionUpdated=false;
			// Same sprite-to-body offset as in jump(), used to snap the body after each leg.
			final float dX=body.getPosition().x*32-animatedSprite.getX();
			final float dY=body.getPosition().y*32-animatedSprite.getY();
			
			
			float[] posX=new float[appearPos.size()];
			float[] posY=new float[appearPos.size()];
			for(int i=0;i<posX.length;i++){
				// e.g. start (100, 50) with offset (20, -10) gives path point (120, 40).
				posX[i]=startX+appearPos.get(i).first;
				posY[i]=startY+appearPos.get(i).second;
			}
			
			PathModifier pathModifier=new PathModifier(1f, new Path(posX, posY), new IEntityModifierListener() {
			
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				
			}
			
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				animatedSprite.stopAnimation(0);
				body.setTransform((animatedSprite.getX()+dX)/32, (animatedSprite.getY()+dY)/32, 0);
			}
			});
			
			// After a 1 s pause at the end of the path, flapping resumes for the arc.
			DelayModifier delay=new DelayModifier(1f, new IEntityModifierListener() {
				
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier,
						IEntity pItem) {
					
				}
				
				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier,
						IEntity pItem) {
					animatedSprite.animate(new long[]{100,100},2,3,true);
				}
			});
			
			// A 2 s arc from the last path point through control point (400, 0) to the stand
			// position.
			QuadraticBezierMoveModifier quad=new QuadraticBezierMoveModifier(2f, posX[posX.length-1], posY[posY.length-1], 400, 0, standX, standY,EaseLinear.getInstance());
			
			DelayModifier delay2=new DelayModifier(0.1f, new IEntityModifierListener() {
				
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier,
						IEntity pItem) {
					
				}
				
				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier,
						IEntity pItem) {
					animatedSprite.stopAnimation(0);
					body.setTransform((animatedSprite.getX()+dX)/32, (animatedSprite.getY()+dY)/32, 0);
				}
			});
			
			DelayModifier delay1=new DelayModifier(0.1f, new IEntityModifierListener() {
				
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier,
						IEntity pItem) {
					
				}
				
				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier,
						IEntity pItem) {
					// Ends the entrance: position syncing resumes, the boss faces left, and appear
					// lets act() start the cycle from STANDING.
					isPositionUpdated=true;
					mainSprite.setFlippedHorizontal(false);
					direction=-1;
					appear=true;
				}
			});
				
			animatedSprite.registerEntityModifier(new SequenceEntityModifier(pathModifier,delay,quad,delay2,delay1));			
		}
	});
	
	// blink red while attackedDuration lasts
	mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true, new ITimerCallback() {
		boolean flag=true;
		@Override
		public void onTimePassed(TimerHandler arg0) {
			// A single hit (0.2) gives one red tick and then one white tick as the value drops by
			// 0.1 each time, after which the else branch resets the colour; more hits lengthen the
			// run.
			if(attackedDuration>0){
				
			if(flag)
				mainSprite.setColor(1,0,0);
			else
				mainSprite.setColor(1,1,1);
			flag=flag?false:true;
			attackedDuration-=0.1f;
			}
			else{
				flag=true;
				mainSprite.setColor(1,1,1);
				
			}
		}
	}));
	
	}

	/**
	 * Explosion pools filled by createNo and used only by the death timer.
	 */
	private AnimatedSprite[] bossno1;
	private AnimatedSprite[] bossno2;
}
