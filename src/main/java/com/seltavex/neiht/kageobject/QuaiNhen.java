/*
 * Runs a group of enemy units placed from a TMX object group, each with six projectiles, and draws
 * them through two sprite batches. A per-frame update handler redraws everything and tests contact
 * with the assigned character, while a repeating 0.01-second timer advances animation frames, each
 * unit's state machine and its projectiles, but only while PlayState.PLAY is active. A unit idles
 * until the character is within 500, then either fires its six projectiles along curved paths when
 * within 200 or hops toward the character: its Box2D body is launched first, and once it settles
 * the drawn position follows a curve to where the body stopped. Contact with a living unit or a
 * moving projectile calls die() on the character, and collide() lets an outside sprite take health
 * from units. Both update paths dereference assignCharacter, so it needs to hold a character
 * before the scene updates.
 */
package com.seltavex.neiht.kageobject;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.gnoud.playstate.PlayState;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.character.UserData;
import com.seltavex.neiht.character.twodirectioncharacter.ICharacterSignal;
import com.seltavex.neiht.character.twodirectioncharacter.TwoDirectionCharacter;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.IWeapon;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.NoEffect;
import com.seltavex.neiht.constants.GameConstants;

import java.util.ArrayList;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.physics.box2d.util.Vector2Pool;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;

/**
 * Acts as a weapon source for a Kage: assign() registers it, and collide(), attachBloodSprite()
 * and getPosition() are its IWeapon entry points.
 */
public class QuaiNhen extends KageObject implements GameConstants,IWeapon{
	private ArrayList<Nhen> nhens;
	private ITextureRegion danregion;
	private ITiledTextureRegion nhenregion;
	private PhysicsWorld world;
	/**
	 * Sized in the constructor to six draws per unit, which matches Nhen.DANNUMBER; raising that
	 * constant without changing the capacity would overflow the batch.
	 */
	private SpriteBatch danbatch; 
	private SpriteBatch nhenbatch;
	private NoEffect noEffect;
	public void setNoEffect(NoEffect noEffect){
		this.noEffect = noEffect;
	}
	private Rectangle rectangle;
	public QuaiNhen(final TMXObjectGroup nhengroup,final TMXTiledMap nhenconfigmap,final ITiledTextureRegion nhenregion,
			final ITextureRegion danregion,final PhysicsWorld world,final Scene scene,MainActivity activity){
		super(activity);
		this.world = world;
		final int ntsum = nhengroup.getTMXObjects().size();
		this.nhenregion = nhenregion;
		this.danregion = danregion;
		nhenbatch = new SpriteBatch(nhenregion.getTexture(),ntsum,activity.getVertexBufferObjectManager());
		scene.attachChild(nhenbatch);
		danbatch = new SpriteBatch(danregion.getTexture(),ntsum*6,activity.getVertexBufferObjectManager());
		scene.attachChild(danbatch);

		nhens = new ArrayList<Nhen>();
		// Zero density, elasticity and friction, category 4, mask -19 (every bit but 0x2 and 0x10)
		// and group -1; a negative group means these bodies never collide with each other.
		FixtureDef fixtureDef = PhysicsFactory.createFixtureDef(0, 0, 0, false, (short) 4, (short) -19, (short) -1);
		for(final TMXObject tmxObject: nhengroup.getTMXObjects()){
			// Shifts the TMX y up by the region height, so the unit's top-left corner sits one
			// sprite height above the object's y.
			Nhen nhen = new Nhen(tmxObject.getX(), tmxObject.getY()-nhenregion.getHeight(), nhenconfigmap, world, fixtureDef);
			nhens.add(nhen);
		}
		rectangle = new Rectangle(0, 0, 1, 1, activity.getVertexBufferObjectManager());
		// Runs once per scene update: redraws all units and projectiles, then tests them against
		// the character.
		nhenbatch.registerUpdateHandler(new NhenHandler());
		// Fires every 0.01 s and passes that period to the state updates, so all their timers
		// count in steps of 0.01 regardless of frame rate.
		nhenbatch.registerUpdateHandler(new TimerHandler(0.01f,true, new NhenCallBack()));
	}
	/**
	 * Draws every unit and all its projectiles each frame, including dead units and hidden
	 * projectiles, which are kept invisible by an alpha of 0 rather than skipped.
	 */
	public void refresh(){
		for(final Nhen nhen: nhens){
			nhenbatch.drawWithoutChecks(nhenregion.getTextureRegion(nhen.currenttile), nhen.posX, nhen.posY, nhenregion.getWidth(), nhenregion.getHeight(), 1, 1, 1, nhen.alpha);
			for(NhenDan nhenDan:nhen.nhenDans){
				danbatch.drawWithoutChecks(danregion, nhenDan.posX, nhenDan.posY, danregion.getWidth(), danregion.getHeight(), nhenDan.scale, nhenDan.scale, 1, 1, 1, nhenDan.alpha);				
			}
		}
		nhenbatch.submit();
		danbatch.submit();
	}
	@Override
	public void assign(TwoDirectionCharacter character) {
		// The cast below throws ClassCastException unless the assigned character is a Kage.
		super.assign(character);
		Kage kage = (Kage)assignCharacter;
		kage.addWeapon(this);
	}
	@Override
	public boolean collide(Sprite item){
		for(final Nhen nhen:nhens){
			if(nhen.collide(item)){
				 return true;
			}
		}
		return false;
	}
	private AnimatedSprite[] bloodsprite;
	@Override
	public void attachBloodSprite(AnimatedSprite[] bloodsprite) {
		this.bloodsprite = bloodsprite;
	}
	@Override
	public Vector2 getPosition(float posX, float posY) {
		for(final Nhen nhen:nhens){
			if(nhen.health>0&&PipoUtils.rectangle_inside(activity.getCamera().getCenterX()-400, activity.getCamera().getCenterY()-240, 800, 480, nhen.posX+nhenregion.getWidth()/2,nhen.posY+nhenregion.getHeight()/2)){
				if(PipoUtils.getDistance(posX, posY, nhen.posX, nhen.posY)<=1000){
					return Vector2Pool.obtain(nhen.posX,nhen.posY);
				}
			}
		}
		return null;
	}
	/**
	 * Holds one unit's drawn position, health, animation tile and state; the physics body is moved
	 * only during the hop, while posX/posY change only along the jump curve.
	 */
	private final class Nhen implements ICharacterSignal{
		private static final int NHENDEFEND = 0;
		private static final int NHENSTAND = 1;
		private static final int NHENJUMP = 2;
		private static final int NHENATTACK = 3;
		private static final int NHENDIE = 4;
		private static final int DANNUMBER = 6;
		
		private NhenDan[] nhenDans;
		private int health;			
		private float dX;
		private float dY;
		
		private float posX;
		private float posY;
		
		private int currenttile;
		private float tiletime;
		private float attacktime;
		private float actiontime;
		private int nhenstate;
		
		private float alpha;
		
		private float attackedDuration;
		private Body body;
		//JUMP
		private boolean getjump;
		private float jumpX1,jumpY1,jumpX2,jumpY2,jumpX3,jumpY3,jumpX4,jumpY4;
		private int maxpoint;
		private int currentpoint;
		private float offset;
		private float t;

		private boolean haspoint;
		
		/**
		 * dX/dY are the offset from the sprite's top-left to the body's center, read from the
		 * first objects of the config map's "nhen" and "body" groups; e.g. a body object at x 10
		 * with width 20 and a nhen object at x 0 gives dX = 20.
		 */
		private Nhen(final float posX,final float posY, final TMXTiledMap nhenconfigmap,final PhysicsWorld world,FixtureDef fixtureDef){
			tiletime = 0f;
			attacktime = 0f;
			actiontime = 0f;
			nhenstate = NHENDEFEND;
			alpha = 1f;
			attackedDuration = 0f;
			this.posX = posX;
			this.posY = posY;
			health = 5;
			currenttile = 2;
			
			TMXObject nhenobject = PipoUtils.getObjectGroup(nhenconfigmap, "nhen").getTMXObjects().get(0);
			TMXObject bodyobject = PipoUtils.getObjectGroup(nhenconfigmap, "body").getTMXObjects().get(0);
			dX = bodyobject.getX()+bodyobject.getWidth()/2-nhenobject.getX();
			dY = bodyobject.getY()+bodyobject.getHeight()/2-(nhenobject.getY()-nhenregion.getHeight());
			
			body = PhysicsFactory.createBoxBody(world, posX+dX, posY+dY, bodyobject.getWidth(), bodyobject.getHeight(), BodyDef.BodyType.DynamicBody, fixtureDef);
			body.setUserData(new UserData(SIGNALTYPE1, this)); 
			
			nhenDans = new NhenDan[DANNUMBER];
			for(int i=0;i<DANNUMBER;i++){
				nhenDans[i] = new NhenDan();
			}
		}
		public boolean collide(final Sprite item){
			// A hit needs both overlapping rectangles and centers within 80; each hit costs one of
			// the 5 health points.
			if(health>0&&PipoUtils.rectangle_collision(posX, posY, nhenregion.getWidth(), nhenregion.getHeight(), item.getX(), item.getY(), item.getWidth(), item.getHeight())){
				if(PipoUtils.getDistance(posX+nhenregion.getWidth()/2, posY+nhenregion.getHeight()/2, item.getX()+item.getWidth()/2, item.getY()+item.getHeight()/2)<=80){
					--health;
					if(bloodsprite!=null){
						for(AnimatedSprite animatedSprite:bloodsprite){
							// Reuses the first blood sprite that is not visible; when all are
							// showing, the hit gets no blood effect.
							if(!animatedSprite.isVisible()){
								animatedSprite.setVisible(true);
								animatedSprite.setPosition(posX+nhenregion.getWidth()/2, posY+nhenregion.getHeight()/2);
								animatedSprite.animate(50l, false,hideAnimation);
								break;
							}
						}
					}
					// On death alpha drops to 0, and the timer stops updating this unit's state
					// because health is no longer positive.
					if(health<=0){
						nhenstate = NHENDIE;
						alpha = 0f;
						rectangle.setPosition(posX,posY);
						explore(posX+nhenregion.getWidth()/2, posY+nhenregion.getHeight()/2);
					}
					return true;
				}
			}
			return false;		
		}
		public void checkcollide(){
			final Sprite sprite= assignCharacter.getMainSprite();
			if(health>0&&PipoUtils.rectangle_collision(posX, posY, nhenregion.getWidth(), nhenregion.getHeight(), sprite.getX(), sprite.getY(), sprite.getWidth(), sprite.getHeight())){
				// Contact is tighter than the rectangle test: centers must be within 40 for the
				// character to die.
				if(PipoUtils.getDistance(posX+nhenregion.getWidth()/2, posY+nhenregion.getHeight()/2, sprite.getX()+sprite.getWidth()/2, sprite.getY()+sprite.getHeight()/2)<=40){
					assignCharacter.die();
				}
			}
		}
		/**
		 * Restarts all six projectiles from a point centered horizontally and one third down the
		 * sprite, even those still in flight.
		 */
		public void attack(){
			final float R = 1000;
			final float startX = posX+nhenregion.getWidth()/2-danregion.getWidth()/2;
			final float startY = posY+nhenregion.getHeight()/3-danregion.getHeight()/2;
			final float[] phi = new float[DANNUMBER];
			final float[] height = new float[DANNUMBER];
			float fireX1,fireY1,fireX2,fireY2,fireX3,fireY3,fireX4,fireY4;
			phi[0] = -50;
			phi[1] = -20;
			phi[2] = -10;
			phi[3] = 10;
			phi[4] = 20;
			phi[5] = 50;
			height[0] = 70;
			height[1] = 200;
			height[2] = 300;
			height[3] = 300;
			height[4] = 200;
			height[5] = 70;
			for(int i=0;i<DANNUMBER;i++){
				fireX1 = startX;
				fireY1 = startY;
				// Each end point lies 1000 away at angle phi from the y axis; for phi = -50, sin
				// gives about -766 on x and cos about +643 on y.
				fireX4 = (float)(fireX1+R*(Math.sin(phi[i]/180*Math.PI)));
				fireY4 = (float)(fireY1+R*(Math.cos(phi[i]/180*Math.PI)));
				fireX2 = fireX1+(fireX4-fireX1)/3;
				// Both middle control points sit height[i] off the start on y, at one and two
				// thirds of the x span, so the outer shots at 70 arc less than the inner ones at
				// 300.
				fireY2 = fireY1-height[i];
				fireX3 = fireX1+(fireX4-fireX1)*2/3;
				fireY3 = fireY1-height[i];
				nhenDans[i].fire(fireX1,fireY1,fireX2,fireY2,fireX3,fireY3,fireX4,fireY4);
			}
		}
		public void checkdan(float timePassed){
			for(int i=0;i<DANNUMBER;i++){
				nhenDans[i].checkstate(timePassed);
			}
		}
		public void checkdancollide(){
			for(int i=0;i<DANNUMBER;i++){
				nhenDans[i].checkcollide();
			}
		}
		public void checkstate(float timePassed){	
			if(nhenstate == NHENDEFEND){
				if(checksee()){
					nhenstate = NHENSTAND;
				}
			}else if(nhenstate==NHENSTAND ){
				if(!getjump){	
					attacktime+=timePassed;
					actiontime+=timePassed;
					// Attack takes priority: after 0.5 s accumulated and with the character within
					// 200, the unit fires and enters ATTACK, resetting both timers.
					if(attacktime>=0.5f&&PipoUtils.getDistance(posX+nhenregion.getWidth()/2, posY+nhenregion.getHeight()/2, assignCharacter.getMainSprite().getX()+assignCharacter.getMainSprite().getWidth()/2, assignCharacter.getMainSprite().getY()+assignCharacter.getMainSprite().getHeight()/2)<=200){
						attack();
						nhenstate = NHENATTACK;
						attacktime = 0;
						actiontime = 0;
					}else if(actiontime >= 0.25f){		
						getjump = true;
						// Launches the body sideways at 12 toward the character, with a vertical
						// speed of sqrt(2·g·4) against world gravity y.
						body.setLinearVelocity(posX+nhenregion.getWidth()/2>assignCharacter.getMainSprite().getX()+assignCharacter.getMainSprite().getWidth()/2?-12 : 12, (float)-Math.sqrt(world.getGravity().y*2*4));
						actiontime = 0;
					}
				}else{
					// Settling time accumulates only on ticks whose vertical velocity is exactly
					// zero; after 0.1 s the body is stopped and the drawn unit starts its curve.
					if(body.getLinearVelocity().y==0){
						actiontime+=timePassed;
						if(actiontime >=0.1f){
							body.setLinearVelocity(0, 0);
							actiontime = 0f;
							getjump = false;
							nhenstate = NHENJUMP;
							jump();
						}
					} 
				}
			}else if(nhenstate==NHENJUMP){				
				checkjump();
				if(!haspoint){
					nhenstate=NHENSTAND;
					actiontime = 0f;
				}
			}else if(nhenstate==NHENATTACK){
				actiontime+=timePassed;
				if(actiontime>=0.25f){
					nhenstate = NHENSTAND;
					actiontime = 0;			
				}
			}
		}
		// steps along the cubic Bezier curve set up by jump()
		private void checkjump(){
			if(haspoint){
				if(currentpoint<maxpoint){
					// At t = 0 the weights reduce to jumpX1/jumpY1; at t = 1 only the last term is
					// left, giving jumpX4/jumpY4.
					float u = (1-t);
					float tt = t*t;
					float uu = u*u;
					float uuu=uu*u;
					float ttt=tt*t;

					float ut3 = u*t*3;
					float utt3 = u*tt*3;

					posX = jumpX1*uuu+
					jumpX2* ut3+
					jumpX3* utt3 +
					jumpX4* ttt;

					posY =jumpY1*uuu+
					jumpY2*ut3+
					jumpY3*utt3+
					jumpY4* ttt;
					t=t+offset;
					currentpoint= currentpoint+1;	
				}else{
					// Snaps to the end point, so the last step lands exactly on the body's resting
					// spot.
					haspoint = false;
					posX=jumpX4;
					posY=jumpY4;					
				}				
			}
		}
		private void jump(){
			jumpX1 = posX;
			jumpY1 = posY;
			// Converts the body's position from meters to pixels with a factor of 32, then
			// subtracts dX/dY to recover the sprite's top-left.
			jumpX4 = body.getPosition().x*32 - dX;
			jumpY4 = body.getPosition().y*32 - dY;
			jumpX2 = jumpX1+(jumpX4-jumpX1)/3;
			// Both inner control points sit 250 off the start on y, which raises the drawn path
			// above the straight line to the target.
			jumpY2 = jumpY1-250;
			jumpX3 = jumpX1+(jumpX4-jumpX1)*2/3;
			jumpY3 = jumpY1-250;
			// Step count scales with distance: 200 px gives 200/100·35 = 70 steps, an offset of
			// 1/70 per step, about 0.7 s at the 0.01 s timer.
			maxpoint = (int)(PipoUtils.getDistance(jumpX1, jumpY1,jumpX4 , jumpY4)/100 * 35);
			currentpoint = 0;
			t = 0f;
			offset = (float)1/maxpoint;
			haspoint = true;
		}
		private boolean checksee(){	
			return PipoUtils.getDistance(posX+nhenregion.getWidth()/2, posY+nhenregion.getHeight()/2, assignCharacter.getMainSprite().getX()+assignCharacter.getMainSprite().getWidth()/2, assignCharacter.getMainSprite().getY()+assignCharacter.getMainSprite().getHeight()/2)<=500;
		}
		/**
		 * DEFEND always shows tile 2, STAND flips between tiles 0 and 1 every 0.1 s, JUMP shows 3
		 * and ATTACK shows 4; any other state only resets the timer.
		 */
		public void checktile(float timePassed){	
			tiletime +=timePassed;
			if(nhenstate == NHENDEFEND){
				tiletime = 0f;
				currenttile = 2;
			}else if(nhenstate == NHENSTAND ){
				if(tiletime >= 0.1f){
					if(currenttile == 0){
						currenttile = 1;
					}else{				
						currenttile = 0;
					}
					tiletime = 0;
				}
			}else if(nhenstate == NHENJUMP){
				tiletime = 0;
				currenttile = 3;
			}else if(nhenstate == NHENATTACK){
				tiletime = 0;
				currenttile = 4;
			}else{
				tiletime = 0;
			}			
		}
		@Override
		public int sendSignal(int signal) {
			return 0;
		}
		@Override
		public void receiveSignal(final int signal) {
			switch(signal){
			case 0:
				body.setLinearVelocity(0, 0);
				break;
			}		
		}
	}
	/**
	 * One projectile, idle in HIDING with alpha 0 until fire() puts it in MOVING along a curve.
	 */
	private final class NhenDan{
		private static final int HIDING = 0;
		private static final int MOVING = 1;
		private float posX;
		private float posY;
		private float fireX1,fireY1,fireX2,fireY2,fireX3,fireY3,fireX4,fireY4;
		private boolean haspoint;
		private int maxpoint;
		private int currentpoint;
		private float offset;
		private float t;		
		private int danstate = HIDING;
		private float alpha;
		private float scale;
		public NhenDan(){	
			haspoint = false;
			alpha = 0f;
			scale = 0.5f;
		}
		public void checkcollide(){
			if(danstate==MOVING){
				// Tests a box shrunk to scale around the projectile's center; at scale 0.5 a
				// 40-wide region gives a 20-wide box offset by 10.
				if(PipoUtils.rectangle_collision(posX+danregion.getWidth()*(1-scale)/2, posY+danregion.getHeight()*(1-scale)/2, danregion.getWidth()*scale, danregion.getHeight()*scale, assignCharacter.getMainSprite().getX(), assignCharacter.getMainSprite().getY(), assignCharacter.getMainSprite().getWidth(), assignCharacter.getMainSprite().getHeight())){
					float topY = assignCharacter.getTopY();
					// Measures to a point below the sprite's center by half the gap between
					// getTopY() and the sprite's y, and needs it within 30.
					if(PipoUtils.getDistance(posX+danregion.getWidth()/2, posY+danregion.getHeight()/2, assignCharacter.getMainSprite().getX()+assignCharacter.getMainSprite().getWidth()/2, assignCharacter.getMainSprite().getY()+assignCharacter.getMainSprite().getHeight()/2+(topY-assignCharacter.getMainSprite().getY())/2)<=30){
						assignCharacter.die();
					}
				}
			}			
		}
		public void checkstate(float timePassed){
			if(danstate == HIDING){
			}else if(danstate == MOVING){
				checkfire();
				if(!haspoint){
					danstate = HIDING;
					alpha = 0f;
				}
			}
		}
		public void fire(float fireX1,float fireY1,float fireX2,float fireY2,float fireX3,float fireY3,float fireX4,float fireY4){	
			this.fireX1 = fireX1;
			this.fireY1 = fireY1;
			this.fireX2 = fireX2;
			this.fireY2 = fireY2;
			this.fireX3 = fireX3;
			this.fireY3 = fireY3;
			this.fireX4 = fireX4;
			this.fireY4 = fireY4;

			// Steps come from the control polygon's length: a total of 1200 gives 1200/100·10 =
			// 120 steps, an offset of 1/120, about 1.2 s of flight.
			maxpoint = (int)((PipoUtils.getDistance(fireX1, fireY1, fireX2, fireY2)+PipoUtils.getDistance(fireX2, fireY2, fireX3, fireY3)+PipoUtils.getDistance(fireX3, fireY3, fireX4, fireY4))/100 * 10);
			currentpoint = 0;
			t = 0f;
			offset = (float)1/maxpoint;
			haspoint = true;
			alpha = 1;
			danstate = MOVING;
		}
		// steps along the cubic Bezier curve set up by fire()
		public void checkfire(){
			if(haspoint){
				if(currentpoint<maxpoint){
					float u = (1-t);
					float tt = t*t;
					float uu = u*u;
					float uuu=uu*u;
					float ttt=tt*t;
					float ut3 = u*t*3;
					float utt3 = u*tt*3;
					posX = fireX1*uuu+
					fireX2* ut3+
					fireX3* utt3 +
					fireX4* ttt;

					posY =fireY1*uuu+
					fireY2*ut3+
					fireY3*utt3+
					fireY4* ttt;
					t=t+offset;
					currentpoint= currentpoint+1;
				}else{
					// Only clears the flag; checkstate then hides the projectile on the same tick.
					haspoint = false;
				}
			}
		}
	}
	private final class NhenHandler implements IUpdateHandler{
		@Override
		public void onUpdate(final float pSecondsElapsed) {
			// Drawing and collision run every frame, independent of the PlayState check in the
			// timer.
			refresh();
			for(final Nhen nhen:nhens){
				if(nhen.health>0){
					nhen.checkcollide();
				}
				// Projectiles of dead units are still tested, so shots already in flight can still
				// kill the character.
				nhen.checkdancollide();
			}		
		}

		@Override
		public void reset() {		
		}
	}
	private final class NhenCallBack implements ITimerCallback{
		@Override
		public void onTimePassed(final TimerHandler pTimerHandler) {	
			// Pauses animation, movement and projectiles while the play state is inactive.
			if(!PlayState.PLAY.isActive()){
				return;
			}
			for(final Nhen nhen:nhens){
				if(nhen.health>0){
					nhen.checktile(pTimerHandler.getTimerSeconds());
					nhen.checkstate(pTimerHandler.getTimerSeconds());
				}
				// Projectiles keep advancing after their unit dies, until each finishes its curve.
				nhen.checkdan(pTimerHandler.getTimerSeconds());
			}			
		}
	}
}
