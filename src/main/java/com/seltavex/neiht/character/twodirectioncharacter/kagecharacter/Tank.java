/*
 * Runs a tank boss whose kinematic Box2D body carries a stack of sprites: hull, shadow, wheels, a
 * track of 22 teeth and hidden hit boxes. It also carries three attacks: a forward gun, a head
 * turret that fires eight small shells in a fan, and a cannon that lobs four arcing shells.
 * initProperties places the body and registers the timers for movement, wheel spin, vibration,
 * carrying the player and the defeat check. completeBuilding then reads a TMX config map to add
 * the extra bodies, wheels, track and weapons; it must run before those timers first fire, because
 * they read banhRang and tankHead. Each gun or head hit costs one health, and the tank is beaten
 * once the gun is broken and the head destroyed.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import android.util.Pair;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.gnoud.playstate.PlayState;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.character.UserData;

import java.util.ArrayList;
import java.util.LinkedList;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.shape.IAreaShape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.ui.activity.BaseGameActivity;
import org.andengine.util.modifier.IModifier;

public class Tank extends Boss {
	/**
	 * Values for the inherited state field; TankMoveCallBack uses WAITING to start a new patrol
	 * cycle.
	 */
	private final static int MOVING = 1;
	private final static int WAITING = 0;
	
	/**
	 * Every body whose velocity moveleft, moveright, stop and movefast set together. The order is
	 * the main body, then the TMX "body" boxes, then the gun body added by SungDai, so all of them
	 * travel as one tank.
	 */
	private ArrayList<Body> bodies = new ArrayList<Body>();
	/**
	 * Hidden rectangles that follow the TMX boxes; a DanTo shell ends its flight when it overlaps
	 * any of them.
	 */
	private ArrayList<Rectangle> bodyrecs = new ArrayList<Rectangle>();
		
	private Sprite[] banhxebesprites;
	private Sprite banhxetosprite;
	/**
	 * Connectors for the hull and shadow sprites; TankVibrationCallBack changes their dY fields
	 * directly.
	 */
	private TankBodyPhysicConnector shadowspriteconnector;
	private TankBodyPhysicConnector bodyspriteconnector;
	
	@Override
	public void initProperties() {
		body.setUserData(new UserData(SIGNALTYPE1, this));
		body.setType(BodyDef.BodyType.KinematicBody);
		mainSprite = sprites.get("tankbody");
		// Five gun hits plus fifteen head hits each take one point, which adds up to this starting
		// 20.
		health = 20;
		// Gap in pixels between the body position (32 pixels per physics unit) and the sprite's
		// top-left corner, kept fixed so the sprite holds its place relative to the body.
		float dX = body.getPosition().x*32.0f-mainSprite.getX();
		float dY = body.getPosition().y*32.0f-mainSprite.getY();
		// Moves the body so the sprite's left edge lands on initX and its bottom edge on initY.
		// With initX 100 and dX 40 the body goes to 140/32, and 140 − 40 puts the sprite back at
		// 100.
		body.setTransform((initX+dX) / 32.0f,
					 (initY-mainSprite.getHeight()+dY) / 32.0f,
					 0.0f);
		// One manual update pushes every sprite to the moved body. The default hull and shadow
		// connectors are then turned off and replaced by TankBodyPhysicConnector, which keeps the
		// dX/dY gap.
		for (PhysicsConnector connector: connectors.values()) {
			connector.onUpdate(2);
		}
		connectors.get("tankbody").setUpdatePosition(false);
		connectors.get("tankshadow").setUpdatePosition(false);
		bodyspriteconnector = new TankBodyPhysicConnector(sprites.get("tankbody"), body, dX, dY);
		shadowspriteconnector = new TankBodyPhysicConnector(sprites.get("tankshadow"), body, dX, dY);
		world.registerPhysicsConnector(bodyspriteconnector);
		world.registerPhysicsConnector(shadowspriteconnector);
		direction = 1;
		// Direction 1 and WAITING make TankMoveCallBack begin with moveleft on its first tick.
		state = WAITING;
		setVisibleAll();
		// Movement and vibration tick every 0.05 s and wheel spin every 0.025 s, while the two
		// plain handlers run every frame. Wheel spin, the defeat check and every move read
		// banhRang or tankHead, which only completeBuilding creates.
		mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true, new TankMoveCallBack()));
		mainSprite.registerUpdateHandler(new CollideKageHandler());
		mainSprite.registerUpdateHandler(new TimerHandler(0.025f, true, new RotatingCallBack()));
		mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true, new TankVibrationCallBack()));
		mainSprite.registerUpdateHandler(new TankHandler());

	}

	@Override
	public void receiveSignal(int signal) {

	}
	
	private Rectangle gamxerec;
	private TankHead tankHead;
	private TankPhao tankPhao;
	private SungDai sungDai;
	private BanhRang banhRang;
	
	public Tank(TMXTiledMap tmxtilemap, float PosX, float PosY,
			PhysicsWorld world, BaseGameActivity activity, Scene scene, boolean isCameraUpdated, short categorybit, short maskbit, short groupindex) {
		super(tmxtilemap, PosX, PosY, world, activity, scene, isCameraUpdated, categorybit, maskbit, groupindex);
	}
	
	/**
	 * Hands the head turret to the collector; the gun is exposed separately through getWeapon.
	 */
	@Override
	public void putWeapon(IGetWeapon iGetWeapon) {
		iGetWeapon.addWeapon(tankHead);
	}

	/**
	 * Must run after initProperties because it reads mainSprite and attaches each new part to
	 * mainSprite's parent. Each part sits at its TMX offset from the "than" object, added to
	 * mainSprite's current position.
	 */
	public void completeBuilding(TMXTiledMap configMap) {
		TMXObjectGroup thanobjects = PipoUtils.getObjectGroup(configMap, "than");
		TMXObjectGroup bodyobjects = PipoUtils.getObjectGroup(configMap, "body");
		
		TMXObject thanobject = thanobjects.getTMXObjects().get(0);	
		float thanX = thanobject.getX();
		// With this shift, an object placed exactly at (thanX, thanY) lands on mainSprite's
		// top-left corner.
		float thanY = thanobject.getY()-mainSprite.getHeight();	

		bodies.add(body);
		// Density 10, no friction or restitution. The shared negative group index keeps these
		// fixtures from colliding with each other, while mask −1 lets them meet any other
		// category.
		FixtureDef df = PhysicsFactory.createFixtureDef(10, 0, 0);
		df.filter.categoryBits = 4;
		df.filter.groupIndex = -1;
		df.filter.maskBits = -1;
		Rectangle bodyrec;
		Body bodyl;
		PhysicsConnector bodyconnector;
		for (int i=0; i<bodyobjects.getTMXObjects().size(); i++) {
			TMXObject o = bodyobjects.getTMXObjects().get(i);
			bodyrec = new Rectangle(o.getX(), o.getY(), o.getWidth(), o.getHeight(), activity.getVertexBufferObjectManager());
			mainSprite.getParent().attachChild(bodyrec);
			bodyrec.setVisible(false);
			bodyrecs.add(bodyrec);
			// createBoxBody takes a centre, hence the half width and height added to the box's
			// corner offset.
			bodyl = PhysicsFactory.createBoxBody(world, mainSprite.getX()+(o.getX()-thanX)+o.getWidth()/2,
					 mainSprite.getY()+(o.getY()-thanY)+o.getHeight()/2,
					 o.getWidth(),
					 o.getHeight(),
					 BodyDef.BodyType.KinematicBody, df);
			bodyl.setUserData(DEFINEDUSERDATATYPE2);
			bodies.add(bodyl);
			// This connector follows the body, so each hidden rectangle tracks its box and DanTo
			// can hit-test it.
			bodyconnector = new PhysicsConnector(bodyrec, bodyl, true, false);
			world.registerPhysicsConnector(bodyconnector);
		}	
		
		
		TMXObjectGroup banhxetogroup = PipoUtils.getObjectGroup(configMap, "tankbanhxeto");
		TMXObject banhxetoobject = banhxetogroup.getTMXObjects().get(0);
		ITextureRegion banhxetoregion = PipoUtils.getTextureRegion(configMap, "tankbanhxeto");
		banhxetosprite = new Sprite(mainSprite.getX()+banhxetoobject.getX()-thanX,
							    mainSprite.getY()+banhxetoobject.getY()-banhxetoregion.getHeight()-thanY,
							    banhxetoregion,
							    activity.getVertexBufferObjectManager());
		mainSprite.getParent().attachChild(banhxetosprite);
		// The shadow is drawn under the wheels and the wheels under the hull; sortChildren below
		// applies these indices.
		sprites.get("tankbody").setZIndex(2);
		sprites.get("tankshadow").setZIndex(0);
		banhxetosprite.setZIndex(1);
		// The wheels follow mainSprite through TankPhysicConnector rather than the body, so they
		// also take on the hull's vibration.
		world.registerPhysicsConnector(new TankPhysicConnector(banhxetosprite, body,
															banhxetoobject.getX()-thanX,
															banhxetoobject.getY()-banhxetoregion.getHeight()-thanY));
		TMXObjectGroup banhxebegroup = PipoUtils.getObjectGroup(configMap, "tankbanhxebe");
		ITextureRegion banhxeberegion = PipoUtils.getTextureRegion(configMap, "tankbanhxebe");
		banhxebesprites = new Sprite[banhxebegroup.getTMXObjects().size()];
		for (int i=0; i<banhxebesprites.length; i++) {
			TMXObject banhxebeobject = banhxebegroup.getTMXObjects().get(i);
			banhxebesprites[i] = new Sprite(mainSprite.getX()+banhxebeobject.getX()-thanX,
										mainSprite.getY()+banhxebeobject.getY()-banhxeberegion.getHeight()-thanY,
										banhxeberegion,
										activity.getVertexBufferObjectManager());
			mainSprite.getParent().attachChild(banhxebesprites[i]);
			banhxebesprites[i].setZIndex(1);
			world.registerPhysicsConnector(new TankPhysicConnector(banhxebesprites[i], body,
																banhxebeobject.getX()-thanX,
																banhxebeobject.getY()-banhxeberegion.getHeight()-thanY));

		}
		
		mainSprite.getParent().sortChildren();
		
		banhRang = new BanhRang(configMap);
		
		tankHead =new TankHead(configMap);
		
		// The SungDai constructor appends the gun body to bodies, so from here on every move also
		// carries the gun.
		sungDai = new SungDai();
		tankPhao = new TankPhao();
		
		
		TMXObjectGroup gamxeobjectgroup = PipoUtils.getObjectGroup(configMap, "gamxe");		
		TMXObject gamxeobject = gamxeobjectgroup.getTMXObjects().get(0);
		// Hidden rectangle the size of the "gamxe" object; CollideKageHandler stops carrying the
		// player while the player overlaps it.
		gamxerec = new Rectangle(0, 0, gamxeobject.getWidth(), gamxeobject.getHeight(), activity.getVertexBufferObjectManager());
		mainSprite.getParent().attachChild(gamxerec);
		gamxerec.setVisible(false);
		world.registerPhysicsConnector(new TankPhysicConnector(gamxerec, body,
															gamxeobject.getX()-thanX,
															gamxeobject.getY()-thanY));

	}
	
	/**
	 * Places the shape at the body's pixel position minus a fixed offset. The offsets stay open to
	 * TankVibrationCallBack.
	 */
	private final class TankBodyPhysicConnector extends PhysicsConnector {
		float dX, dY;

		public TankBodyPhysicConnector(IAreaShape pAreaShape, Body pBody, float dX, float dY) {
			super(pAreaShape, pBody, true, false);
			this.dX = dX;
			this.dY = dY;
		}
		
		@Override
		public void onUpdate(final float pSecondsElapsed) {
			if(this.mUpdatePosition) {
				this.mShape.setPosition(this.mBody.getPosition().x * 32.0f-dX,
								   this.mBody.getPosition().y * 32.0f-dY);
			}
		}
	}
	
	/**
	 * Every 0.05 s adds 1.2 to both dY values, then takes 1.2 off on the next tick. Starting from
	 * d, dY runs d+1.2, d, d+1.2, and so on, so hull and shadow shake together by 1.2 px.
	 */
	private final class TankVibrationCallBack implements ITimerCallback {
		boolean flag;
		public TankVibrationCallBack() {
			flag = true;
		}
		@Override
		public void onTimePassed(TimerHandler timerHandler) {
			bodyspriteconnector.dY += (flag?1.2f:-1.2f);
			shadowspriteconnector.dY += (flag?1.2f:-1.2f);
			flag = !flag;
		}
		
	}
	
	private final class TankHandler implements IUpdateHandler{

		@Override
		public void onUpdate(float pSecondsElapsed) {
			if (!PlayState.PLAY.isActive())
				return;
			if (failed)
				return;		

			// Once the head is destroyed the cannon stops arming.
			if (tankHead.tankHeadState == TankHead.TANKHEADDIE)
				tankPhao.active = false;
			
			// Defeat needs both the broken gun and the dead head. Setting failed keeps this branch
			// from running again and freezes TankMoveCallBack, and the player gets 10 health.
			if (sungDai.sungdaistate == SungDai.SUNGDAIBROKEN && tankHead.tankHeadState == TankHead.TANKHEADDIE) {
				noEffect.explose(mainSprite, mainSprite.getWidth(), mainSprite.getHeight(), 20);
				noEffect.explosebig(mainSprite, mainSprite.getWidth(), mainSprite.getHeight(), 20);
				failed = true;
				maincharacter.addHealth(10);
				stop();
			}
			
		}

		@Override
		public void reset() {
			
		}
		
	}
	
	/**
	 * The track: 22 tooth sprites hang from the shadow sprite and slide along points sampled from
	 * the "banhrang" polyline.
	 */
	private final class BanhRang {
		private static final int NUMB = 22;
		private boolean banhrangactive = true;
		/**
		 * Index in brx/bry of the lead tooth, tooth 0.
		 */
		private int currentPos;
		private float[] brx;
		private float[] bry;
		/**
		 * Rotation per polyline segment, and for each segment the inclusive range of path indexes
		 * it owns.
		 */
		float[] degrees;
		Pair<Integer, Integer>[] indexes;
		private Sprite[] bsprite;
		/**
		 * Total number of sampled path points.
		 */
		private int numpos;	
		
		public BanhRang(TMXTiledMap configMap) {
			
			ITextureRegion banhrangregion = PipoUtils.getTextureRegion(characterMap, "tankbanhrang");
			bsprite = new Sprite[NUMB];
			for (int i=0; i<NUMB; i++) {
				bsprite[i] = new Sprite(0, 0, banhrangregion, activity.getVertexBufferObjectManager());
				sprites.get("tankshadow").attachChild(bsprite[i]);
			}
			
			TMXObjectGroup thanobjects = PipoUtils.getObjectGroup(configMap, "than");	
			TMXObject thanobject = thanobjects.getTMXObjects().get(0);	
			float thanX = thanobject.getX();
			float thanY = thanobject.getY()-mainSprite.getHeight();	

			
			TMXObjectGroup banhranggroup = PipoUtils.getObjectGroup(configMap, "banhrang");
			TMXObject banhrangobject = banhranggroup.getTMXObjects().get(0);
			// A polyline of n points gives n − 1 segments, which sizes both arrays.
			LinkedList<Pair<Integer, Integer>> list = banhrangobject.getTMXObjectPolyline();
			indexes = new Pair[list.size()-1];
			degrees = new float[list.size()-1];
			for (int i = 0; i<list.size()-1; i++) {
				float x1 = list.get(i).first;
				float y1 = list.get(i).second;
				float x2 = list.get(i+1).first;
				float y2 = list.get(i+1).second;	
				float dd = PipoUtils.getDistance(x1, y1, x2, y2);				
				// The compound assignment truncates to int, so each segment adds about one point
				// per pixel of length. A 45.7 px segment after 100 points gives 145.
				numpos += 100*dd/100;
				// Ranges are inclusive and back to back: segments of length 30 and 20 get (0, 29)
				// and (30, 49).
				if (i==0)
					indexes[i] = new Pair<Integer, Integer>(0, numpos-1);
				else
					indexes[i] = new Pair<Integer, Integer>(indexes[i-1].second+1, numpos-1);
				
				// c1 is the horizontal leg and c2 the segment length, so acos gives the slope from
				// horizontal between 0 and 90 degrees. A 3-4-5 segment gives acos(0.6) ≈ 53.1.
				float c1 = PipoUtils.getDistance(x1, y1, x2, y1);
				float c2 = PipoUtils.getDistance(x1, y1, x2, y2);
				float cosine = c1/c2;
				float degree = (float) Math.acos(cosine);
				degree = (float) (degree/Math.PI*180);
				
				// Turns the 0–90 angle a into a full rotation: code 1 keeps a, 2 gives 180 − a, 3
				// gives 180 + a, 4 gives −a, and any other code keeps a.
				int type = PipoUtils.checkPos(x1, y1, x2, y2);
				if (type == 1) {
					degree = 0 + degree;
				} else if (type == 2) {
					degree = 180 - degree;
				} else if (type == 3) {
					degree = 180 + degree;
				} else if (type == 4) {
					degree = 0 - degree;
				}
				
				degrees[i] = degree;
			}
			brx = new float[numpos];
			bry = new float[numpos];
			for (int i = 0; i<list.size()-1; i++) {
				// This pass shifts points by the object's offset from "than", so the coordinates
				// are in the frame of the shadow sprite the teeth hang from.
				float x1 = list.get(i).first + banhrangobject.getX()-thanX;
				float y1 = list.get(i).second + banhrangobject.getY()-thanY;
				float x2 = list.get(i+1).first + banhrangobject.getX()-thanX;
				float y2 = list.get(i+1).second + banhrangobject.getY()-thanY;
				
				// Passing the segment end as all three later control points keeps every sampled
				// point on the straight segment from (x1, y1) to (x2, y2).
				refreshBrPath(indexes[i].first, indexes[i].second, x1, y1, x2, y2, x2, y2, x2, y2);
			}	
			
			// One timer on tooth 0 moves the whole chain.
			bsprite[0].registerUpdateHandler(new TimerHandler(0.05f, true, new MoveCallBack()));
		}
		
		/**
		 * Fills brx/bry from index from to index to, inclusive, with a cubic Bézier. t starts at 0
		 * and steps by 1/(to − from + 1), so it stops one step short of the end: 4 points get t 0,
		 * 0.25, 0.5 and 0.75, and the next segment's first point supplies the end.
		 */
		public void refreshBrPath(int from, int to, float mX1, float mY1, float mX2, float mY2, float mX3, float mY3, float mX4, float mY4) {
			float t = 0;
			float offset = (float) 1/(to-from+1);



			for (int i = from;i<=to;i++) {
				float u = 1 - t;
				float tt = t*t;
				float uu = u*u;
			    float uuu = uu * u;
			    float ttt = tt * t;
			    
			    float ut3 = 3 * uu * t; 
			    float utt3 = 3 * u * tt;

				
				brx[i] = uuu * mX1;
				brx[i] += ut3 * mX2;
				brx[i] += utt3 *mX3;
				brx[i] += ttt * mX4;

				bry[i] = uuu * mY1;
				bry[i] += ut3 * mY2;
				bry[i] += utt3 *mY3;
				bry[i] += ttt * mY4;
				t+=offset;
			}			
		}
		
		/**
		 * Every 0.05 s the lead tooth moves to the next point at least 7 px away, and each later
		 * tooth is then placed from the one before it. The chain keeps its spacing while moving
		 * and stays still while banhrangactive is false.
		 */
		private final class MoveCallBack implements ITimerCallback {

			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				if (!banhrangactive)
					return;
				currentPos = checkPos(0, currentPos);
				int prePos = currentPos;
				for (int i=1; i<NUMB; i++) {
					prePos = checkPos(i, prePos);
				}
				
			}
			
		}


		// Walks the track path (wrapping around) until a point far enough from pos is found,
		// places the tooth sprite there and returns that point's index.
		private int checkPos(int index, int pos) {
			int current = pos;
			float distance;
			// Direction −1 walks forward through the indexes and any other value walks backward.
			// Setting i to −1 or to numpos lets the loop's own i++ or i-- wrap to the other end.
			if (direction == -1) {
				for (int i=pos; i<numpos; i++) {
					distance = PipoUtils.getDistance(brx[pos],bry[pos],brx[i],bry[i]);
					// Tooth 0 stops at the first point 7 px or more away, other teeth only at 31
					// px or more, which sets the spacing between teeth.
					if (distance >=31) {
						current = i;
						break;
					} else if (distance >= 7) {
						if (index == 0) {
							current = i;
							break;
						}
					}
					if (i==numpos-1) {
						i=-1;
					}
				}	
				
				bsprite[index].setPosition(brx[current], bry[current]);
				int j;
				// The tooth takes the rotation of the segment whose range holds the chosen point;
				// a point in no range keeps its previous rotation.
				for (j=0; j<indexes.length; j++) {
					if (current >= indexes[j].first && current <= indexes[j].second) {
						bsprite[index].setRotation(degrees[j]);
						break;
					}
				}
				
				
			} else {
				for (int i=pos; ; i--) {
					distance = PipoUtils.getDistance(brx[pos],bry[pos],brx[i],bry[i]);
					if (distance >=31) {
						current = i;
						break;
					} else if (distance >= 7) {
						if (index == 0) {
							current = i;
							break;
						}
					}
					if (i==0) {
						i = numpos;
					}
				}	
				
				bsprite[index].setPosition(brx[current], bry[current]);
				int j;
				for (j=0; j<indexes.length; j++) {
					if (current >= indexes[j].first && current <= indexes[j].second) {
						bsprite[index].setRotation(degrees[j]);
						break;
					}
				}
				
				
			}
			return current;
		}
	
		
	}
	
	/**
	 * Ignores where the body is and pins the shape at a fixed offset from mainSprite, so these
	 * parts follow the hull, shake included.
	 */
	private final class TankPhysicConnector extends PhysicsConnector {
		float dX, dY;

		public TankPhysicConnector(IAreaShape pAreaShape, Body pBody, float dX,
				float dY) {
			super(pAreaShape, pBody, true, false);
			this.dX = dX;
			this.dY = dY;
		}
		
		@Override
		public void onUpdate(final float pSecondsElapsed) {
			if(this.mUpdatePosition) {
				this.mShape.setPosition(mainSprite.getX()+dX,
								   mainSprite.getY()+dY);
			}
		}
	}

	/**
	 * The forward gun has its own kinematic body that travels with the tank. Three 0.1 s timers
	 * and a per-frame range check drive a cycle of charge, fire and recoil.
	 */
	private final class SungDai implements IWeapon {
		private static final int SUNGDAIWAITING = 0;
		private static final int SUNGDAIREADY = 1;
		private static final int SUNGDAIATTACKING = 2;
		private static final int SUNGDAIBEAT = 3;
		private static final int SUNGDAIBROKEN = 4;
		
		private int sungdaistate = SUNGDAIWAITING;
		private int hit=0;
		private boolean seen = false;
		private Sprite dansungdai;
		private AnimatedSprite sungdaisprite;
		private Body sungdaibody;
		
		public SungDai() {
			sungdaisprite = (AnimatedSprite) sprites.get("gunlight");
			
			FixtureDef df = PhysicsFactory.createFixtureDef(10,0,0);
			df.filter.categoryBits = 4;
			df.filter.groupIndex = -1;
			df.filter.maskBits = -1;
			// The box is centred on the sprite's horizontal middle and its bottom edge and is
			// twice the sprite's height, so it spans from the sprite's top to one sprite height
			// below it.
			sungdaibody = PhysicsFactory.createBoxBody(world, sungdaisprite.getX()+sungdaisprite.getWidth()/2, sungdaisprite.getY()+sungdaisprite.getHeight(), sungdaisprite.getWidth(), sungdaisprite.getHeight()*2, BodyDef.BodyType.KinematicBody, df);
			sungdaibody.setUserData(DEFINEDUSERDATATYPE2);
			bodies.add(sungdaibody);
			
			ITextureRegion dansungregion = PipoUtils.getTextureRegion(characterMap, "buttlelight");
			dansungdai = new Sprite(0,0,dansungregion,activity.getVertexBufferObjectManager());
			dansungdai.setVisible(false);
			sungdaisprite.getParent().attachChild(dansungdai);
				
			sungdaisprite.registerUpdateHandler(new TimerHandler(0.1f, true, new BeatCallBack()));
			sungdaisprite.registerUpdateHandler(new TimerHandler(0.1f, true, new SungAttackCallBack()));
			dansungdai.registerUpdateHandler(new TimerHandler(0.02f, true, new DanSungDaiCallBack()));
			sungdaisprite.registerUpdateHandler(new SungDaiSeenHandler());

		}
		
		@Override
		public Vector2 getPosition(float pX, float pY) {
			return null;
		}

		/**
		 * Ends the recoil: resets the gun to frame 0 and WAITING so SungAttackCallBack's count can
		 * resume.
		 */
		private final class BeatCallBack implements ITimerCallback{
			int count = 0;
			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				if (sungdaistate == SUNGDAIBEAT) {
					count++;
					if (count==2) {
						sungdaistate = SUNGDAIWAITING;
						count = 0;
						sungdaisprite.stopAnimation(0);
					}
				}
				
			}
			
		}
		
		/**
		 * A visible bullet moves 25 px left every 0.02 s, which is 1250 px/s. It kills only if the
		 * sprites overlap and the centres are within 80 px.
		 */
		private final class DanSungDaiCallBack implements ITimerCallback{

			@Override
			public void onTimePassed(TimerHandler timerHandler) {
    			if (dansungdai.isVisible()) {
    				dansungdai.setPosition(dansungdai.getX()-25, dansungdai.getY());
    			    if (dansungdai.collidesWith(maincharacter.getMainSprite())) {
    			    	float ax = dansungdai.getX()+dansungdai.getWidth()/2;
    			    	float ay = dansungdai.getY()+dansungdai.getHeight()/2;
    			    	float bx = maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2;
    			    	float by = maincharacter.getMainSprite().getY()+maincharacter.getMainSprite().getHeight()/2;
    			    	float distance = PipoUtils.getDistance(ax, ay, bx, by);
    			    	if (distance<=80.0f){
    			    		maincharacter.die(2);
    			    	}
    			    }
    			}
			}
			
		}
		
		/**
		 * Two seconds after the gun breaks, it is left on frame 3.
		 */
		private final class SungDaiBrokenDelayListener implements IEntityModifier.IEntityModifierListener{

			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier,
					IEntity pItem) {
				
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier,
					IEntity pItem) {
				sungdaisprite.stopAnimation(3);
			}
			
		}
		
		/**
		 * The gun sees the player within 400 px, measured from the player's centre to the gun's
		 * top-left corner.
		 */
		private final class SungDaiSeenHandler implements IUpdateHandler {

			@Override
			public void onUpdate(float pSecondsElapsed) {
		    	float ax = maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2;
		    	float ay = maincharacter.getMainSprite().getY()+maincharacter.getMainSprite().getHeight()/2;
		    	float bx = sungdaisprite.getX();
		    	float by = sungdaisprite.getY();
		    	float distance = PipoUtils.getDistance(ax, ay, bx, by);
		    	if (distance<=400.0f){
		    		seen = true;
		    	} else{
		    		seen = false;
		    	}
			}

			@Override
			public void reset() {
				
			}
			
		}

		private final class SungAttackCallBack implements ITimerCallback {
			int count = 0;
			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				// Charging counts 0.1 s ticks only while the player is seen and the gun is not in
				// recoil or broken; otherwise the count keeps its value, so the charge pauses
				// instead of restarting. At 30 ticks (3 s) frame 2 shows, at 32 frame 0, and at 33
				// the bullet fires and the count resets.
				if ((sungdaistate == SUNGDAIWAITING || sungdaistate == SUNGDAIREADY || sungdaistate == SUNGDAIATTACKING) && seen) {
					count++;
					if (count==30) {
						sungdaistate = SUNGDAIREADY;
						sungdaisprite.stopAnimation(2);
					}
					if (count==32) {
						sungdaistate = SUNGDAIATTACKING;
						sungdaisprite.stopAnimation(0);						
					}
					if (count==33) {
						sungdaistate = SUNGDAIWAITING;
						count=0;
						// create dan
						dansungdai.setVisible(true);
						// The bullet starts centred on the gun's centre.
						dansungdai.setPosition(sungdaisprite.getX()+sungdaisprite.getWidth()/2-dansungdai.getWidth()/2,
								sungdaisprite.getY()+sungdaisprite.getHeight()/2-dansungdai.getHeight()/2);
					}
				}
			}
			
		}		

		@Override
		public void attachBloodSprite(AnimatedSprite[] bloodSprite) {
			
		}

		@Override
		public boolean collide(Sprite sprite) {
			// Hits count only while WAITING. BEAT then blocks further hits for two 0.1 s ticks.
			// Only a hit that registers stops the weapon that made it.
			if (sprite.collidesWith(sungdaisprite) && sungdaistate == SUNGDAIWAITING) {
			    sungdaistate = SUNGDAIBEAT;
			    sungdaisprite.stopAnimation(1);
			    hit+=1;
			    beAttacked(sungdaisprite.getX(), sungdaisprite.getY(), true);
				if (health>0) {
					health--;
					updateHealth = true;
				}
			    // Five accepted hits break the gun. Its body goes inactive, so Box2D no longer
			    // simulates or collides it.
			    if (hit==5) {
			    	sungdaistate = SUNGDAIBROKEN;
			    	sungdaibody.setActive(false);
			    	noEffect.explose(sungdaisprite, sungdaisprite.getWidth(), sungdaisprite.getHeight(), 2);
			    	sungdaisprite.registerEntityModifier(new DelayModifier(2f, new SungDaiBrokenDelayListener()));
			    }
			    return true;
			}
			return false;
		}
		
	}
	
	/**
	 * One small shell from the head turret. Its path offsets are built once, and each attack only
	 * sets a new start point.
	 */
	private final class DanNho {
		private final static int HIDING = 0;
		private final static int MOVING = 1;
		private final static int MAXPOINT = 200;
		
		private float[] moveX;
		private float[] moveY;
		private float startX, startY;
		
		private Sprite dansprite;
		private int dannhostate = HIDING;
		private int currentPos = 0;
		
		public DanNho(ITextureRegion region) {
			moveX = new float[MAXPOINT];
			moveY = new float[MAXPOINT];
			dansprite = new Sprite(0, 0, region, activity.getVertexBufferObjectManager());
			dansprite.setVisible(false);
			mainSprite.getParent().attachChild(dansprite);
			// Advances one path point every 0.008 s, so a full flight of 200 points takes 1.6 s
			// before the shell hides.
			dansprite.registerUpdateHandler(new TimerHandler(0.008f, true, new DanNhoCallBack()));
			dansprite.registerUpdateHandler(new CollideHandler());
		}
		
		private final class CollideHandler implements IUpdateHandler {

			@Override
			public void onUpdate(float pSecondsElapsed) {
				if (dansprite.isVisible() && dansprite.collidesWith(maincharacter.getMainSprite())) {
			    	float ax = dansprite.getX()+dansprite.getWidth()/2;
			    	float ay = dansprite.getY()+dansprite.getHeight()/2;
			    	float bx = maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2;
			    	float by = maincharacter.getMainSprite().getY()+maincharacter.getMainSprite().getHeight()/2;
			    	float distance = PipoUtils.getDistance(bx, by, ax, ay);
			    	// Kills only on overlap with the centres within 50 px.
			    	if (distance<=50.0f) {
			    		maincharacter.die(2);
			    	}
				}
			}

			@Override
			public void reset() {
				
			}
			
		}
		
		private final class DanNhoCallBack implements ITimerCallback{

			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				if (dannhostate == MOVING) {
					if (currentPos>= MAXPOINT) {
						dannhostate = HIDING;
						dansprite.setVisible(false);
						return;
					}
					dansprite.setPosition(startX+moveX[currentPos], startY+moveY[currentPos]);
					currentPos++;
				}
				
			}
			
		}
		/**
		 * Restarts the flight from path point 0, offset from (X, Y).
		 */
		public void attack(float X, float Y) {
			startX = X;
			startY = Y;
			dannhostate = MOVING;
			dansprite.setVisible(true);
			currentPos = 0;
		}
		/**
		 * Steps u by 0.005 from 0, so point 199 sits at about u 0.995, just short of (mX2, mY2).
		 */
		public void generateMovePath(float mX1, float mY1, float mX2, float mY2) {
			float u = 0;
			float offset = 0.005f;

			for (int i=0;i<MAXPOINT;i++) {
				moveX[i] = (1 - u) * mX1 + u * mX2;
				moveY[i] = (1 - u) * mY1 + u * mY2;
				u+=offset;
			}

		}
	}
	
	/**
	 * Head turret: a hatch (kinh) slides aside, a gun (sung) slides out and fires a fan of eight
	 * DanNho shells, then both slide back. It can only be hit while closed, and 15 hits destroy
	 * it.
	 */
	private final class TankHead implements IWeapon{
		private static final int KINHHIDE = 1;
		private static final int SUNGWAIT = 2;
		private static final int SUNGAPPEAR = 3;
		private static final int SUNGATTACK = 4;
		private static final int SUNGHIDE = 5;
		private static final int KINHAPPEAR = 6;
		private static final int TANKHEADDIE = 7;
		private static final int TANKHEADWAITING = 0;
		
		private AnimatedSprite kinh;
		private Sprite sung;
		private int tankHeadState = TANKHEADWAITING;
		private boolean seen = false;
		private DanNho[] dannhos = new DanNho[8];
		private int hit = 0;
		private Rectangle hitRec;
		
		public TankHead(TMXTiledMap configMap) {
			TMXObjectGroup thanobjects = PipoUtils.getObjectGroup(configMap, "than");	
			TMXObject thanobject = thanobjects.getTMXObjects().get(0);	
			float thanX = thanobject.getX();
			float thanY = thanobject.getY()-mainSprite.getHeight();	

			ITiledTextureRegion kinhregion = (ITiledTextureRegion) PipoUtils.getTextureRegion(configMap, "tankkinh");
			ITextureRegion sungregion = PipoUtils.getTextureRegion(configMap, "tanksung");
			
			TMXObjectGroup kinhgroup = PipoUtils.getObjectGroup(configMap, "kinh");
			TMXObject kinhobject = kinhgroup.getTMXObjects().get(0);
			kinh = new AnimatedSprite(kinhobject.getX()-thanX,
								    kinhobject.getY()-kinhregion.getHeight()-thanY,
								    kinhregion,
								    activity.getVertexBufferObjectManager());
			// The hatch and gun are children of the shadow sprite, so their positions are local to
			// it.
			sprites.get("tankshadow").attachChild(kinh);
			
			TMXObjectGroup sunggroup = PipoUtils.getObjectGroup(configMap, "dausung");
			TMXObject sungobject = sunggroup.getTMXObjects().get(0);
			sung = new Sprite(sungobject.getX()-thanX,
							  sungobject.getY()-sungregion.getHeight()-thanY, 
							  sungregion,
							  activity.getVertexBufferObjectManager());
			sprites.get("tankshadow").attachChild(sung);
			
			TMXObjectGroup hitGroup = PipoUtils.getObjectGroup(configMap, "dautank");
			TMXObject hitobject = hitGroup.getTMXObjects().get(0);
			hitRec = new Rectangle(0, 0, hitobject.getWidth(), hitobject.getHeight(), activity.getVertexBufferObjectManager());
			hitRec.setVisible(false);
			mainSprite.getParent().attachChild(hitRec);
			// The hit box follows mainSprite at its TMX offset.
			world.registerPhysicsConnector(new TankPhysicConnector(hitRec, body,
					hitobject.getX()-thanX,
					hitobject.getY()-thanY));
			kinh.registerUpdateHandler(new TimerHandler(0.01f, true, new TankHeadCallBack()));
			kinh.registerUpdateHandler(new SeenHandler());
			
			// The step is 90 / (8 − 1 + 3) = 9 degrees, so the eight 800 px paths point at 0, 9, …
			// 63 degrees with x and y both negated. Shell 7 ends about (−363, −713) from its
			// start.
			float degree = (float) 90 / (dannhos.length-1+3);
			ITextureRegion dannhoregion = PipoUtils.getTextureRegion(configMap, "tankdannho");
			float pathlength = 800;
			for (int i=0; i<dannhos.length; i++) {
				dannhos[i] = new DanNho(dannhoregion);	
				float pX = - (float) (pathlength*Math.cos(i*degree*Math.PI/180));
				float pY = - (float) (pathlength*Math.sin(i*degree*Math.PI/180));
				
				dannhos[i].generateMovePath(0, 0, pX, pY);
			}
		}
		
		/**
		 * Runs every 0.01 s and moves parts 1.5 px per tick (150 px/s). The blocks are separate
		 * ifs, so a state entered in one block can run its next block in the same tick.
		 */
		private final class TankHeadCallBack implements ITimerCallback {
			int count=0;
			float veloc = 1.5f;
			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				if (tankHeadState == TANKHEADDIE)
					return;
				
				if (tankHeadState == TANKHEADWAITING) {
					count++;
					// The player is checked only when count reaches 200 (2 s); if the player is
					// out of range the count restarts.
					if (count==200) {
						if (seen) {
							tankHeadState = KINHHIDE;
						}
						count = 0;
					}
				}
				
				if (tankHeadState == KINHHIDE) {
					kinh.setPosition(kinh.getX()+veloc, kinh.getY());
					// The hatch slides right until it has moved by its full width.
					if (kinh.getX()>=kinh.getInitialX()+kinh.getWidth()) {
						tankHeadState = SUNGWAIT;
					}
				}

				if (tankHeadState == SUNGWAIT) {
					count++;
					if (count==50) {
						tankHeadState = SUNGAPPEAR;
						count = 0;
					}
				}
				
				if (tankHeadState ==	SUNGAPPEAR) {
					sung.setPosition(sung.getX()-veloc, sung.getY());
					// The gun slides left until its right edge reaches its starting x.
					if (sung.getX()+sung.getWidth()<=sung.getInitialX()) {
						tankHeadState = SUNGATTACK;
					}
				}
				
				if (tankHeadState == SUNGATTACK) {
					count++;
					// At 0.5 s into the attack, fires every shell not already in flight. The start
					// is sung's local spot plus mainSprite's position; this works because sung's
					// parent, the shadow, is placed at mainSprite's spot, since both connectors
					// share dX, dY and the shake.
					if (count==50) {
						for (int i=0; i<dannhos.length; i++) {
							if (dannhos[i].dannhostate == DanNho.HIDING)
								dannhos[i].attack(mainSprite.getX()+sung.getX(), mainSprite.getY()+sung.getY());
						}
					}
					// After 1 s the gun starts sliding back in.
					if (count==100) {
						tankHeadState = SUNGHIDE;
						count = 0;
					}					
				}
				
				if (tankHeadState == SUNGHIDE) {
					sung.setPosition(sung.getX()+veloc, sung.getY());
					if (sung.getX()>=sung.getInitialX()) {
						tankHeadState = KINHAPPEAR;
					}
				}

				if (tankHeadState == KINHAPPEAR) {
					kinh.setPosition(kinh.getX()-veloc, kinh.getY());
					if (kinh.getX()<=kinh.getInitialX()) {
						tankHeadState = TANKHEADWAITING;
					}
				}	
				
			}
			
		}
		
		/**
		 * Range is 250 px from the player's centre to the hatch's position in mainSprite's frame.
		 */
		private final class SeenHandler implements IUpdateHandler{

			@Override
			public void onUpdate(float pSecondsElapsed) {
				if (tankHeadState == TANKHEADDIE)
					return;
		    	float ax = maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2;
		    	float ay = maincharacter.getMainSprite().getY()+maincharacter.getMainSprite().getHeight()/2;
		    	float bx = mainSprite.getX()+kinh.getX();
		    	float by = mainSprite.getY()+kinh.getY();
		    	float distance = PipoUtils.getDistance(ax, ay, bx, by);
		    	if (distance<=250.0f){
		    		seen = true;
		    	} else{
		    		seen = false;
		    	}
			}

			@Override
			public void reset() {
				
			}
			
		}

		@Override
		public Vector2 getPosition(float pX, float pY) {
			return null;
		}

		@Override
		public boolean collide(Sprite sprite) {
			// Hits register only while the turret is closed and idle.
			if (tankHeadState == TANKHEADWAITING && sprite.collidesWith(hitRec)) {
				hit+=1;
				beAttacked(hitRec.getX(), hitRec.getY(), true);
				if (health>0) {
					health--;
					updateHealth = true;
				}
				if (hit == 15) {
					noEffect.explose(hitRec, hitRec.getWidth(), hitRec.getHeight(), 2);
					kinh.setVisible(false);
					sung.setVisible(false);
					tankHeadState = TANKHEADDIE;
				}
				return true;
			}
			return false;
		}
		
		@Override
		public void attachBloodSprite(AnimatedSprite[] bloodSprite) {
			
		}
	}

	/**
	 * Cannon: when the player is within 400 px and no shell is in flight, it arms and fires four
	 * DanTo shells along one shared Bézier path.
	 */
	private final class TankPhao {
		private static final int MAXPOINT = 300;
		/**
		 * All four DanTo receive these same arrays through addPath, so rebuilding the path changes
		 * it for every shell.
		 */
		float[] moveX = new float[MAXPOINT];
		float[] moveY = new float[MAXPOINT];
		private boolean canAttack = false;
		private boolean active = true;
		private DanTo[] danto;
		public TankPhao() {
			danto = new DanTo[4];
			ITextureRegion dantoregion = PipoUtils.getTextureRegion(characterMap, "tankdanto");
			ITiledTextureRegion dantonoregion = (ITiledTextureRegion) PipoUtils.getTextureRegion(characterMap, "tankdanno");
			for (int i=0; i< danto.length; i++)
				danto[i] = new DanTo(dantoregion, dantonoregion);
			setPath(0, 0, -150, -500, -250, -500, -400, mainSprite.getHeight()-15);
			mainSprite.registerUpdateHandler(new TankPhaoHandler());
			mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true, new TankPhaoCallBack()));
		}
		/**
		 * t starts at 0 and steps by 1/300, up to 299/300. From (0, 0), control points at (−150,
		 * −500) and (−250, −500) pull the arc toward negative y before it ends at (−400, hull
		 * height − 15).
		 */
		public void setPath(float mX1, float mY1, float mX2, float mY2, float mX3, float mY3, float mX4, float mY4) {
			float t = 0;
			float offset = 1f/MAXPOINT;
			for (int i = 0;i<MAXPOINT;i++) {
				float u = 1 - t;
				float tt = t*t;
				float uu = u*u;
			    float uuu = uu * u;
			    float ttt = tt * t;
			    
			    float ut3 = 3 * uu * t; 
			    float utt3 = 3 * u * tt;

			    moveX[i] = uuu * mX1; 
			    moveX[i] += ut3 * mX2;
			    moveX[i] += utt3 *mX3;
			    moveX[i] += ttt * mX4;
			    
			    moveY[i] = uuu * mY1; 
			    moveY[i] += ut3 * mY2;
			    moveY[i] += utt3 *mY3;
			    moveY[i] += ttt * mY4;

				t+=offset;
			}
			for (int i=0; i<danto.length; i++)
				danto[i].addPath(moveX, moveY);
		}
		private final class TankPhaoHandler implements IUpdateHandler {

			@Override
			public void onUpdate(float pSecondsElapsed) {
				// canAttack is set only when the loop reaches the last shell without meeting an
				// active one, that is, when all four are idle.
				if(active && !canAttack) {
					float ax = mainSprite.getX()+mainSprite.getWidth()/2;
			    	float ay = mainSprite.getY()+mainSprite.getHeight()/2;
			    	float bx = maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2;
			    	float by = maincharacter.getMainSprite().getY()+maincharacter.getMainSprite().getHeight()/2;
			    	float distance = PipoUtils.getDistance(ax, ay, bx, by);
			    	if (distance<=400.0f){
			    		for (int i=0; i<danto.length; i++) {
			    			if (danto[i].dantoactive)
			    				break;
			    			if (i==danto.length-1) {
			    				canAttack = true;
				    			// While moving left the tank uses a wider, taller arc that ends at
				    			// −450.
				    			if (direction == -1) {
				    				setPath(0, 0, -200, -600, -300, -600, -450, mainSprite.getHeight()-15);
				    			} else {
				    				setPath(0, 0, -150, -500, -250, -500, -400, mainSprite.getHeight()-15);
				    			}
			    			}
			    		}
			    	} else{
			    		canAttack = false;
			    	}
				}
			}

			@Override
			public void reset() {
				
			}
			
		}
		private final class TankPhaoCallBack implements ITimerCallback{
			int count = 0;
			int current = 0;
			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				if (active && canAttack) {
					for (int i=0; i<danto.length; i++) {
						// Every 0.05 s, shell i fires at count 5i, at 0, 0.25, 0.5 and 0.75 s. The
						// x offset 360 + (i mod 3)·20 gives 360, 380, 400 and 360.
						if (count==i*5) {
							danto[i].fire(mainSprite.getX()+360+i%3*20, mainSprite.getY()-15);
							current = i;
						}
					}
					count++;
					// Disarms once the last shell has fired, so TankPhaoHandler must see all four
					// idle again before the next volley.
					if (current==danto.length-1) {
						count=0;
						current=0;
						canAttack = false;
					}
				}
			}
			
		}
	}
	
	/**
	 * One cannon shell flies along the shared path, one point every 0.01 s, and then plays four
	 * stacked explosion sprites. dantoactive stays true from fire until the explosions finish.
	 */
	private final class DanTo{
		private final static int DANTOWAITING = 0;
		private final static int DANTOFIRING = 1;
		private final static int DANTOEXPLORING = 2;
		
		private float[] moveX;
		private float[] moveY;
		private float startX, startY;
		
		private boolean dannoattacked = false;
		private boolean dantoattacked = false;
		private Sprite dantosprite;
		private AnimatedSprite[] dantonosprites;
		private int dantostate = DANTOWAITING;
		private int currentPos = 0;
		private boolean dantoactive = false;
		
		public DanTo(ITextureRegion dantoregion, ITiledTextureRegion dantonoregion) {
			dantosprite = new Sprite(0, 0, dantoregion, activity.getVertexBufferObjectManager());
			dantosprite.setAlpha(0);
			mainSprite.getParent().attachChild(dantosprite);
			
			dantonosprites = new AnimatedSprite[4];
			for (int i=0; i<dantonosprites.length; i++) {
				dantonosprites[i] = new AnimatedSprite(0, 0, dantonoregion, activity.getVertexBufferObjectManager());
				dantonosprites[i].setAlpha(0);
				// The explosion sprites are stacked upward, each its height minus 10 px above the
				// one before. A 50 px frame puts them at y 0, −40, −80 and −120 relative to the
				// shell.
				dantonosprites[i].setPosition(0, -(dantonosprites[i].getHeight()-10)*i);
				dantosprite.attachChild(dantonosprites[i]);
			}
			
			dantosprite.registerUpdateHandler(new TimerHandler(0.01f, true, new DanToCallBack()));
			dantosprite.registerUpdateHandler(new AttackHandler());
		}
		
		private final class AttackHandler implements IUpdateHandler {

			@Override
			public void onUpdate(float pSecondsElapsed) {
				// In flight, the shell kills at most once, and only with the centres within 40 px.
				if (dantostate == DANTOFIRING) {
					if (!dantoattacked && dantosprite.collidesWith(maincharacter.getMainSprite())) {
				    	float ax = dantosprite.getX()+dantosprite.getWidth()/2;
				    	float ay = dantosprite.getY()+dantosprite.getHeight()/2;
				    	float bx = maincharacter.getMainSprite().getX()+maincharacter.getMainSprite().getWidth()/2;
				    	float by = maincharacter.getMainSprite().getY()+maincharacter.getMainSprite().getHeight()/2;
				    	float distance = PipoUtils.getDistance(ax, ay, bx, by);
				    	if (distance<=40.0f) {
				    		maincharacter.die(4);
				    		dantoattacked = true;
				    	}
					}
				}
				// While exploding, any explosion sprite that overlaps the player kills once per
				// shot.
				if (dantostate == DANTOEXPLORING) {
					if (!dannoattacked) {
						for (int i=0; i<dantonosprites.length; i++) {
							if (dantonosprites[i].collidesWith(maincharacter.getMainSprite())) {
								maincharacter.die(4);
								dannoattacked = true;
								return;
							}
						}
					}
				}
			}

			@Override
			public void reset() {
				
			}
			
		}
		
		private final class DanToCallBack implements ITimerCallback{
			int count = 0;
			@Override
			public void onTimePassed(TimerHandler timerHandler) {

				if (dantoactive) {
					if (dantostate == DANTOWAITING) {
						count++;
						// count ≥ 1 already holds on the first tick after fire, so the shell
						// appears at path point 0 at once. Both kill flags are cleared for the new
						// flight.
						if (count>=1) {
							dantosprite.setAlpha(1);	
							dantosprite.setPosition(startX+moveX[0], startY+moveY[0]);
							currentPos = 0;
							dantostate = DANTOFIRING;
							count = 0;	
							dantoattacked = false;
							dannoattacked = false;
						}
					}
					if (dantostate ==DANTOFIRING) {
						currentPos++;
						// The flight ends after 300 points (3 s) or on touching any hidden tank
						// body rectangle, and the shell is then hidden.
						if (currentPos>=moveX.length || checkCollideTank()) {
							dantostate = DANTOEXPLORING;
							dantosprite.setAlpha(0);
						} else {
							dantosprite.setPosition(startX+moveX[currentPos], startY+moveY[currentPos]);
						}
					}
					if (dantostate == DANTOEXPLORING) {
						for (int i=0; i<dantonosprites.length; i++) {
							// Since 4·2+3 = 11, explosion i starts at count 11i (0, 11, 22, 33),
							// and the shell goes idle once count passes 44.
							if (count == i*(4*2+3)) {
								dantonosprites[i].animate(110, false, alphaAnimation);
							}
						}
						count++;
						if (count>dantonosprites.length*(4*2+3)) {
							dantostate = DANTOWAITING;		
							count=0;
							dantoactive = false;
						}
					}
				}
			}
			
		}

		/**
		 * Keeps references to the given arrays, so later changes to them show up here.
		 */
		public void addPath(float[] moveX, float[] moveY) {
			this.moveX = moveX;
			this.moveY = moveY;
		}

		/**
		 * Only records the start and marks the shell active; the flight begins on the next
		 * DanToCallBack tick.
		 */
		public void fire(float startX, float startY) {
			this.startX = startX;
			this.startY = startY;
			dantoactive = true;
			activity.getMusic().turnSound("explosion.ogg");
		}
		
		/**
		 * True if the shell overlaps any of the hidden rectangles that follow the tank's TMX body
		 * boxes.
		 */
		private boolean checkCollideTank() {
			for (Rectangle rec:bodyrecs) {
				if (dantosprite.collidesWith(rec)) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Turns all wheels 3 degrees every 0.025 s (120 per second), with the sign set by direction.
	 * It runs only while the track is active, which moveleft, moveright and movefast turn on and
	 * stop turns off.
	 */
	private final class RotatingCallBack implements ITimerCallback {

		float phi = 0;
		@Override
		public void onTimePassed(TimerHandler timerHandler) {
			if (!(banhRang.banhrangactive))
				return;
			phi+=(direction==-1?-3:3);
			banhxetosprite.setRotation(phi);
			for (int i=0; i<banhxebesprites.length; i++) {
				banhxebesprites[i].setRotation(phi);
			}
		}
		
	}

	/**
	 * While the tank body is active and the player overlaps the hull but not gamxerec, the player
	 * moves at the tank's x velocity and keeps its own y velocity. maincharacter must be a Kage
	 * here.
	 */
	private final class CollideKageHandler implements IUpdateHandler {

		@Override
		public void onUpdate(float pSecondsElapsed) {
			if (!PlayState.PLAY.isActive())
				return;
			if (body.isActive()) {
				Kage kage = (Kage) maincharacter;
				if (mainSprite.collidesWith(kage.getMainSprite())) {
					if (!gamxerec.collidesWith(kage.getMainSprite())) {
						kage.setPassiveMoving(true);
						kage.tryMove(body.getLinearVelocity().x, kage.getBody().getLinearVelocity().y);
					} else {
						kage.setPassiveMoving(false);
					}
				} else {
					kage.setPassiveMoving(false);
				}
			}
		}

		@Override
		public void reset() {
			
		}
		
	}
	
	/**
	 * Patrol from initX at 2 units/s (64 px/s), or 5 when fast. The cycle is: left one hull width,
	 * back, fast left, fast right, left four fifths of a width, pause 80 ticks (4 s), then right
	 * to initX and stop before starting over.
	 */
	private final class TankMoveCallBack implements ITimerCallback {
		int turn = 0;
		int count = 0;
		@Override
		public void onTimePassed(TimerHandler timerHandler) {
			if (!PlayState.PLAY.isActive())
				return;
			// A beaten tank stays where it stopped.
			if (!body.isActive() || failed)
				return;
			
			if (state == WAITING) {
				moveleft();
				state = MOVING;
			}
			
			if (state == MOVING) {
				if (turn == 0 && mainSprite.getX()<=initX-mainSprite.getWidth()) {
					moveright();
					turn = 1;
				}
				if (turn == 1 && mainSprite.getX()>=initX) {
					movefast(-1);
					turn = 2;
				}
				if (turn == 2 && mainSprite.getX()<=initX-mainSprite.getWidth()) {
					movefast(1);
					turn = 3;
				}
				if (turn == 3 && mainSprite.getX()>=initX) {
					moveleft();
					turn = 4;
				}
				if (turn == 4 && mainSprite.getX()<=initX-mainSprite.getWidth()*4/5) {
					stop();
					turn = 5;
				}
				if (turn==5) {
					count++;
					if (count==80) {
						moveright();
						turn = 6;
						count=0;						
					}
				}
				if (turn==6&&mainSprite.getX()>=initX) {
					stop();
					state = WAITING;
					turn = 0;
				}
			}
			
		}
		
	}

	@Override
	public void die() {
		
	}

	/**
	 * Sets every body in bodies to −2 units/s and restarts the track and wheels.
	 */
	@Override
	public void moveleft()  {	
		direction = -1;
		for (Body b : bodies)
			b.setLinearVelocity(-2, 0);
		banhRang.banhrangactive = true;
	}

	@Override
	public void moveright() {
		direction = 1;
		for (Body b:bodies)
			b.setLinearVelocity(2, 0);
		banhRang.banhrangactive = true;
	}

	/**
	 * Halts every body and freezes the track and wheels.
	 */
	@Override
	public void stop() {
		for (Body b:bodies)
			b.setLinearVelocity(0, 0);
		banhRang.banhrangactive = false;
	}

	/**
	 * Like moveleft and moveright at 5 units/s; any direction other than −1 moves right.
	 */
	public void movefast(int direction) {
		this.direction = direction;
		for (Body b:bodies)
			b.setLinearVelocity(direction == -1?-5:5, 0);
		banhRang.banhrangactive = true;

	}

	/**
	 * Shows every sprite in the inherited sprites map.
	 */
	public void setVisibleAll() {
		for (Sprite sprite:sprites.values())
			sprite.setVisible(true);
	}

	/**
	 * Exposes the forward gun; the head turret goes out through putWeapon instead.
	 */
	@Override
	public IWeapon getWeapon() {
		return sungDai;
	}


}
