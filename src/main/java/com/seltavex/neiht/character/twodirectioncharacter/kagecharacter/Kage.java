/*
 * Drives the player character Kage as a state machine over the int state constants. Each state
 * change swaps the visible sprite, sets the Box2D body's velocity or type, or starts an attack.
 * Input methods such as moveleft, jump, attack, leoThang and swing change state at once. The
 * update handlers that appear() installs through registerBugFix then fix up landing, falling,
 * knock-back recovery, healing, protection, respawn and death on every frame. Attacks go through
 * one dispatcher: pooled sword trails, or the inner Phitieu, Xich and Bom classes, which own their
 * sprite pools and tick handlers. A kinematic chase body that the camera follows trails the
 * character's body, and hits are tested against the enemies table and the enemyweapons list, both
 * supplied from outside; pixels become body metres by dividing by 32.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.gnoud.playstate.PlayState;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.SavedGame.SavedGame;
import com.seltavex.neiht.character.UserData;
import com.seltavex.neiht.character.twodirectioncharacter.TwoDirectionCharacter;
import com.seltavex.neiht.constants.GameConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.shape.IShape;
import org.andengine.entity.shape.RectangularShape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.physics.box2d.util.Vector2Pool;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.ui.activity.BaseGameActivity;
import org.andengine.util.math.MathUtils;
import org.andengine.util.modifier.IModifier;

/**
 * Implements IGetWeapon through addWeapon, which fills the enemyweapons list that every trail,
 * shuriken, chain and bomb checks each frame.
 */
public class Kage extends TwoDirectionCharacter implements GameConstants, IGetWeapon{
	/**
	 * Values stored in the inherited state field. Every action method branches on them. Each
	 * attack method moves a base state to its ATTACKING partner and back: STANDING or MOVING to
	 * STANDATTACKING, SITTING to SITATTACKING, SWINGING to SWINGATTACKING, JUMPING or FALLING to
	 * JUMPATTACKING, and LEOTHANG to LEOTHANGATTACKING.
	 */
	public static final int STANDING = 0;
	public static final int MOVING = 1;
	public static final int PREJUMPING = 2;
	public static final int JUMPING = 3;
	public static final int SITTING = 4;
	public static final int STANDATTACKING = 5;
	public static final int SITATTACKING = 6;
	public static final int JUMPATTACKING = 7;
	public static final int SWINGATTACKING = 8;
	public static final int SWINGING = 9;
	public static final int FALLING = 10;
	/**
	 * SWINGUP and SWINGDOWN are short transition states set by swingUp() and swingDown(). LANDON
	 * lasts only the 0.1 s landing pause inside stand().
	 */
	public static final int SWINGUP = 11;
	public static final int LANDON = 12;
	/**
	 * ATTACKED is the knock-back state set by die(); the recovery handler returns it to STANDING
	 * once vertical speed is zero. DIE is entered only by the death handler, after health reaches
	 * zero and the body has stopped falling.
	 */
	public static final int ATTACKED = 13;
	public static final int SWINGDOWN = 14;
	public static final int DIE = 15; 
	public static final int LEOTHANG = 16;
	public static final int LEOTHANGATTACKING = 17;
	
	
	/**
	 * Health ceiling used by the healing timer and whenever a life is spent. The starting health
	 * and life count come from SavedGame, so MAXLIFE only seeds the life field until the
	 * constructor overwrites it.
	 */
	public final static int MAXHEALTH = 20;
	public final static int MAXLIFE = 2;
	
	/**
	 * Horizontal run speed in body units, metres per second, since positions are pixels divided by
	 * 32. Carried movement uses a quarter of it or twice it.
	 */
	private final static float VELOCITY  = 6.5f;	
	/**
	 * Jump height in metres. jump() turns it into a launch speed with v = sqrt(2 g h), so changing
	 * it changes apex height, not speed, directly.
	 */
	private final static float JUMPHIGH = 4.5f;
	
	/**
	 * Size of the sword-trail pool. A slash while all five trails are still visible draws nothing
	 * but still starts the cooldown.
	 */
	private final static int DKNUM = 5;
	
	/**
	 * Per-frame milliseconds for fixed frame ranges. Each array's length must match the range
	 * passed to animate: three frames for SWINGDURATION and LEOTHANGATTACKDURATION, four frames (0
	 * to 3) for LEOTHANGDURATION.
	 */
	private static final long[] SWINGDURATION = new long[]{200, 200, 200};
	private static final long[] LEOTHANGATTACKDURATION = new long[]{100, 100, 100};
	private static final long[] LEOTHANGDURATION = new long[]{100, 100, 100, 100};
	
	/**
	 * Aura sprite taken out of the sprites map in initProperties; only phathaoquang() shows it.
	 */
	private AnimatedSprite haoquangsprite;
	//total number of kage lives
	public int life = MAXLIFE;

	/**
	 * True while an attack animation plays. moveleft, moveright, jump, stop, stand and sit all do
	 * nothing while it is set, so every attack's finish callback clears it before restoring the
	 * state.
	 */
	private boolean isAttacking = false;
	//kage's weapon is default kiem 
	private KageWeapon kageWeapon = KageWeapon.KIEM;
	/**
	 * Weapon to return to when the PHITIEU or BOM throw count runs out; both throw paths then
	 * reset this field to KIEM, so only one level of fallback is kept.
	 */
	private KageWeapon prekageWeapon = kageWeapon;
	
	//entity followed by the camera
	private Rectangle chaseEntity;
	
	//left right move range
	private float minLeoX = 0, maxLeoX = 0, LeoY = 0, preLeoY = 0;
	/**
	 * Pixel values set by setLeoThangXY. leoThang() snaps the body horizontally to leoThangX, and
	 * LeoThangHandler ends the LEOTHANG state when the sprite's bottom passes leoThangUpY going up
	 * or leoThangDownY going down.
	 */
	public float leoThangUpY;
	public float leoThangDownY;
	public float leoThangX;
	/**
	 * While SWINGING, reaching minLeoX (left) or maxLeoX (right) halts the body when the matching
	 * flag is set. When the flag is clear, the body turns dynamic and the character drops into
	 * FALLING.
	 */
	private boolean leoXstopleft = false, leoXstopright = false;
	
	//ready to swing down 
	private boolean readyToSwingDown = false;
	
	/**
	 * Set from outside while the body is being carried. It keeps stop(), the falling check and the
	 * sliding check from overriding that motion, and it lets the recovery handler end ATTACKED
	 * without waiting for zero vertical speed.
	 */
	private boolean passiveMoving = false;
	
	/**
	 * Direction of the carry. Moving with it doubles the input speed and moving against it
	 * quarters it; stand(), sit() and stop() keep the body drifting at 2 * VELOCITY that way. If
	 * both flags are set, the left value wins because it is applied last.
	 */
	private boolean passiveMovingRight = false;
	private boolean passiveMovingLeft = false;
	
	//when don't release, can't release more (second)
	private boolean canreleaseduongkiem = true;
	
	/*  MELEE ATTACK DATA TYPE   */
	//array of sprites for melee weapon
	private Sprite[] duongkiem;
	/**
	 * Trail centre relative to the top-left of each attack sprite, keyed by the sprite object
	 * itself. createDuongKiemPos fills it; a slash made with a sprite that has no entry releases
	 * no trail, plays no sound and starts no cooldown.
	 */
	private Hashtable<Sprite, Vector2> duongkiempos;
	//first: kill any enemy, second: kill any enemy weapon
	private boolean[] duongkiemstate;
	/**
	 * Per-trail flags, cleared on each release, so a trail hits at most one enemy and registers at
	 * most one enemy-weapon contact during its life.
	 */
	private boolean[] duongkiemvsvkstate;
	
	//receive bullets from any enemies
	private ArrayList<IWeapon> enemyweapons = new ArrayList<IWeapon>();
	
	/* GAME DATA TYPE */
	//is kage protected after attacked?
	private boolean isProtected = false;
	//blood effect shown when hit
	private AnimatedSprite bloodsprite;
	
	//chase camera
	private Body chaseBody;
	
	/**
	 * Turn the chase body's follow velocity on or off per axis. Both start false; appear() turns
	 * them on once the chase body has reached the character.
	 */
	private boolean chaseX = false;
	private boolean chaseY = false;

	//is currently good to receive signal?
	private boolean isSignalFeasible = true;
	
	//kage health is updated ?
	private boolean updateHealth = false;

	//all enemies in screen
	private Hashtable<String, ArrayList<Enemy>> enemies;
	
	/**
	 * Set by appear() when the chase body arrives. The chase handler follows the character only
	 * while it is true, and the upward pan clears it when it finishes.
	 */
	private boolean isBeginGame = false;
	
	/*   RECURSE POSITION DATA TYPE  */
	private RPList rpList;
	
	/* LEO THANG */
	private boolean canLeoThangLen = false;
	/**
	 * Permissions, set from outside, to enter LEOTHANG upward or downward. LeoThangHandler clears
	 * both when the character leaves at either end.
	 */
	private boolean canLeoThangXuong = false;
	
	/* NORMAL WEAPON DATA TYPE */
	//throwable number of a throwable weapon bullets
	private int thrownb = 0;
	
	/**
	 * Pending heal points added by addHealth. The healing timer spends one point every 0.07 s
	 * whether or not health is already full.
	 */
	int healthbuff = 0;
	
	/**
	 * The three weapon helpers attach their sprites to mainSprite's parent while they are being
	 * constructed.
	 */
	private Phitieu phitieu;
	
	//xich weapon
	private Xich xich;
	
	//bom weapon
	private Bom bom;
	
	/**
	 * Invisible 1x1 rectangle attached to the scene by the constructor.
	 */
	private Rectangle releaseduongkiemhandler;
	
	//no effect kind of effect drawer
	private NoEffect noEffect;
	
	/**
	 * Builds the sword-trail pool, the camera chase body and the blood sprite first, then the
	 * three thrown-weapon helpers. The helpers call mainSprite.getParent(), so mainSprite must
	 * already be set and attached by the superclass constructor. Weapon, previous weapon, throw
	 * count and lives then come from SavedGame and replace the field defaults; KageWeapon.valueOf
	 * throws if a saved name matches no constant. duongkiempos is created last, so
	 * createDuongKiemPos must be called after construction.
	 */
	public Kage(TMXTiledMap characterMap, float x, float y, PhysicsWorld world, BaseGameActivity activity, Scene scene, boolean iscameraupdate, short categorybits, short maskbits, short groupindex) {		
		super(characterMap, x, y, world, activity, scene, iscameraupdate, categorybits, maskbits, groupindex);
		createDuongKiem(scene); 
		createChase(scene); 
		createBlood(scene);
		
		phitieu = new Phitieu();
		xich = new Xich();
		bom = new Bom();
		kageWeapon = KageWeapon.valueOf(SavedGame.getInstance(activity).getWeapon()); 
		prekageWeapon = KageWeapon.valueOf(SavedGame.getInstance(activity).getPreWeapon());
		thrownb = SavedGame.getInstance(activity).getThrowNb();
		life = SavedGame.getInstance(activity).getLife();
			
		releaseduongkiemhandler = new Rectangle(0.0f, 0.0f, 1, 1, activity.getVertexBufferObjectManager());
		scene.attachChild(releaseduongkiemhandler);
		releaseduongkiemhandler.setVisible(false);
		duongkiempos = new Hashtable<Sprite, Vector2>();
	}
	public void setPreKageWeapon(KageWeapon kW){
		this.prekageWeapon = kW;
	}
	public KageWeapon getPreKageWeapon(){
		return this.prekageWeapon;
	}
	public void setKageWeapon(KageWeapon kW){
		this.kageWeapon = kW;
	}
	public KageWeapon getKageWeapon(){
		return this.kageWeapon;
	}
	
	public void setPassiveMovingLeft(boolean flag){
		this.passiveMovingLeft = flag;
	}
	
	public void setPassiveMovingRight(boolean flag){
		this.passiveMovingRight = flag;
	}
	
	/**
	 * Registers an enemy projectile so that trails, shuriken, chain and bombs test against it.
	 * null is refused and returns false; nothing in this class ever removes an entry.
	 */
	@Override
	public boolean addWeapon(IWeapon weapon){
		if(weapon != null){
			enemyweapons.add(weapon);
			return true;
		}
		return false;
	}
	
	/**
	 * Optional. When present, the chase handler hands the camera body over to it once the
	 * character's sprite overlaps its trigger rectangle.
	 */
	private ChaseUpwardHandler chaseUpwardHandler;
	/**
	 * All arguments are pixels: stopY is where the upward pan ends, x, y, width and height form
	 * the trigger rectangle, and centerX is the horizontal target of the chase body during the
	 * pan.
	 */
	public void setChaseUpwardHandler(float stopY, float x, float y, float width, float height, float centerX){
		chaseUpwardHandler = new ChaseUpwardHandler(stopY, x, y, width, height, centerX);
	}
	
	//set up if kage can leo thang
	public void setLeoThangLen(boolean flag){
		this.canLeoThangLen = flag;
	}
	public void setLeoThangXuong(boolean flag){
		this.canLeoThangXuong = flag;
	}
	public boolean isLeoThangLen(){
		return this.canLeoThangLen;
	}
	public boolean isLeoThangXuong(){
		return this.canLeoThangXuong;
	}
	public int getThrowNb(){
		return this.thrownb;
	}
	
	public void setThrownb(int nb){
		this.thrownb = nb;
	}
	public void setNoEffect(NoEffect noEffect){
		this.noEffect = noEffect;
	}
	/**
	 * Pixel values. Only x is used directly, converted to metres when leoThang() snaps the body;
	 * the two y values bound LEOTHANG in LeoThangHandler.
	 */
	public void setLeoThangXY(float x, float yUP, float yDOWN){
		leoThangX = x;
		leoThangUpY = yUP;
		leoThangDownY = yDOWN;
	}
	/**
	 * Each object in the group becomes a respawn rectangle. While the character is falling
	 * off-screen, the respawn handler uses the one RPList.checkCurrent last chose.
	 */
	public void createRPList(TMXObjectGroup tournOG) {
		rpList = new RPList(tournOG);
	}
	/**
	 * For each object group, pairs the "kagevetchem" marker with the first other object, whose
	 * name must be a key of sprites. It stores the trail centre relative to that sprite's top-left
	 * corner, and both y values are reduced by a height first, treating them as bottom edges.
	 * Example: marker (150, 100), object (100, 120), trail 40x20, sprite height 80 give x = 50 +
	 * 20 = 70 and y = (100 - 20) - (120 - 80) + 10 = 50. A group with no other object leaves
	 * kageobject null and throws.
	 */
	public void createDuongKiemPos(TMXTiledMap duongkiemdatamap){
		for(TMXObjectGroup t : duongkiemdatamap.getTMXObjectGroups()){
			TMXObject vetchem = PipoUtils.getObject(t, "kagevetchem");
			TMXObject kageobject = null;
			for(TMXObject to : t.getTMXObjects()){
				if(!to.getName().equalsIgnoreCase("kagevetchem")){
					kageobject = to;
					break;
				}
			}
			// The key is the sprite object, so releaseDuongKiem finds the offset through whichever
			// sprite is mainSprite at the moment of the slash.
			Sprite kagesprite = sprites.get(kageobject.getName());
			Vector2 p = Vector2Pool.obtain((vetchem.getX() - kageobject.getX()) + duongkiem[0].getWidth() / 2, 
					(vetchem.getY() - duongkiem[0].getHeight()) - (kageobject.getY() - kagesprite.getHeight()) + duongkiem[0].getHeight() / 2);
			duongkiempos.put(kagesprite, p);
		}
	}
	/**
	 * One blood sprite shared by every hit; die() moves and replays it each time.
	 */
	private void createBlood(Scene scene) {
		ITiledTextureRegion kageDead = (ITiledTextureRegion) PipoUtils.getTextureRegion(characterMap, "blood1");
		bloodsprite = new AnimatedSprite(0, 0, kageDead, activity.getVertexBufferObjectManager());
		scene.attachChild(bloodsprite);
		bloodsprite.setVisible(false);
	}
	/* SCENE CAMERA DATA TYPE  */
	private void createChase(Scene scene) {
		// Creates an invisible 2x2 rectangle backed by a kinematic body and makes it the camera's
		// chase entity, so the camera follows this body rather than the character directly.
		chaseEntity = new Rectangle(0.0f, 0.0f, 2.0f, 2.0f, activity.getVertexBufferObjectManager());
		scene.attachChild(chaseEntity);
		chaseEntity.setVisible(false);
		// The arguments after the three zeros are sensor false, category 4, mask 0 and group -1.
		// With a mask of 0, Box2D reports no contacts for this fixture, so it never pushes or
		// blocks anything.
		FixtureDef chaseFixtureDef = PhysicsFactory.createFixtureDef(0.0f, 0.0f, 0.0f, false, (short)4, (short)0, (short)-1);
		chaseBody = PhysicsFactory.createBoxBody(world, chaseEntity, BodyDef.BodyType.KinematicBody, chaseFixtureDef);
		
		chaseBody.setUserData(DEFINEDUSERDATATYPE1);
		// Copies the body position to the rectangle as the stock connector does. It then asks the
		// camera to re-centre on it, but only while isCameraUpdated is set, which appear() turns
		// on.
		world.registerPhysicsConnector(new PhysicsConnector(chaseEntity, chaseBody, true, false){
			@Override
			public void onUpdate(final float pSecondsElapsed) {
				final IShape shape = mShape;
				final Body body = mBody;

				if(this.mUpdatePosition) 
				{
					final Vector2 position = body.getPosition();
					final float pixelToMeterRatio = this.mPixelToMeterRatio;
					shape.setPosition(position.x * pixelToMeterRatio - this.mShapeHalfBaseWidth, position.y * pixelToMeterRatio - this.mShapeHalfBaseHeight);
				} 

				if(this.mUpdateRotation) 
				{
					final float angle = body.getAngle();
					shape.setRotation(MathUtils.radToDeg(angle));
				}
				if(isCameraUpdated){
					activity.getEngine().getCamera().updateChaseEntity();
				}
			}
		});
		
		// From here the camera tracks chaseEntity, not the character sprite.
		activity.getEngine().getCamera().setChaseEntity(chaseEntity);
		
		// Runs every frame. While the upward pan runs, it alone drives the chase body. Otherwise,
		// after appear() has finished, each enabled axis gets a speed of ten times the gap to the
		// character. Example: a 2 m gap gives 20 m/s, so the gap shrinks roughly exponentially
		// with a time constant of 0.1 s.
		chaseEntity.registerUpdateHandler(new IUpdateHandler() {
			@Override
			public void reset() {}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				if(chaseUpwardHandler != null && chaseUpwardHandler.chaseUpward){
					chaseUpwardHandler.chase();
				}
				else if(isBeginGame){
					float chaseXV = (chaseX) ? 10 * (body.getPosition().x - chaseBody.getPosition().x) : 0;
					float chaseYV = (chaseY) ? 10 * (body.getPosition().y - chaseBody.getPosition().y) : 0;
					chaseBody.setLinearVelocity(chaseXV, chaseYV);
					// The trigger rectangle is tested only during normal following, never during
					// the pan itself.
					if(chaseUpwardHandler != null)
						chaseUpwardHandler.check();
				}
			}
		});
	}
	
	/**
	 * Sitting lowers the reported top by 40 px, the same band collide() ignores while sitting.
	 */
	@Override
	public float getTopY(){
		if(state == SITTING || state == SITATTACKING)
			return mainSprite.getY() + 40;
		return mainSprite.getY();
	}
	public boolean isPassiveMoving() {
		return passiveMoving;
	}

	public void setPassiveMoving(boolean passiveMoving) {
		this.passiveMoving = passiveMoving;
	}
	
	public boolean isSignalFeasible() {
		return isSignalFeasible;
	}
	
	public void setSignalFeasible(boolean signalFeasible) {
		this.isSignalFeasible = signalFeasible;
	}
	
	/**
	 * Swing bounds in pixels. minLeoX and maxLeoX limit horizontal travel on the rope, preLeoY is
	 * the body's y while hanging, and LeoY is its y after swinging up; the two flags choose
	 * between halting and dropping at each end.
	 */
	public void setLeoCor(float minLeoX, float maxLeoX, float LeoY, float preLeoY, boolean xStopLeft, boolean xStopRight){
		this.minLeoX = minLeoX;
		this.maxLeoX = maxLeoX;
		this.LeoY = LeoY;
		this.preLeoY = preLeoY;
		this.leoXstopleft = xStopLeft;
		this.leoXstopright = xStopRight;
	}
	
	public boolean isUpdateHealth() {
		return updateHealth;
	}

	public void setUpdateHealth(boolean updateHealth) {
		this.updateHealth = updateHealth;
	}

	public void setEnemies(Hashtable<String, ArrayList<Enemy>> enemies) {
		this.enemies = enemies;
	}
	
	/**
	 * Read by jump(). When it is set and the character is SITTING, a jump starts swingDown()
	 * instead and clears the flag.
	 */
	public void readyToSwingDown(boolean readyToSwingDown) {
		this.readyToSwingDown = readyToSwingDown;
	}

	public boolean isProtected() {
		return isProtected;
	}
	/**
	 * Loads health from SavedGame and tags the body with a UserData that holds SIGNALTYPE1 and
	 * this object. It shows the standing sprite and removes the aura from the sprites map, so the
	 * alpha resets that walk that map no longer reach it.
	 */
	@Override
	public void initProperties() {
		health = SavedGame.getInstance(activity).getHealth();
		direction = 1;
		body.setUserData(new UserData(SIGNALTYPE1, this));
		hideAll();
		mainSprite = sprites.get("kagedungtho");
		mainSprite.setVisible(true);
		haoquangsprite = (AnimatedSprite) sprites.remove("haoquang");
	}
	/**
	 * Plays the aura at 100 ms per frame for two loops; the sprite is visible only between the
	 * start and finish callbacks.
	 */
	public void phathaoquang(){
		haoquangsprite.animate(100, 2, new AnimatedSprite.IAnimationListener() {
			
			@Override
			public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
					int pInitialLoopCount) {
				haoquangsprite.setVisible(true);
			}
			
			@Override
			public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite,
					int pRemainingLoopCount, int pInitialLoopCount) {
				
			}
			
			@Override
			public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite,
					int pOldFrameIndex, int pNewFrameIndex) {
				
			}
			
			@Override
			public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
				haoquangsprite.setVisible(false);
			}
		});
	}
	/**
	 * Registers the per-frame rules on the sprite that is mainSprite at call time; appear() calls
	 * it once, after blinking ends. The handlers stay bound to that sprite object, not to later
	 * values of mainSprite. A second call would register a second copy of every handler.
	 */
	public void registerBugFix(){
		// Heals gradually. Each 0.01 s tick adds its elapsed time, and every 0.07 s one pending
		// point is spent. Example: addHealth(5) at health 18 takes about 0.35 s; health reaches 20
		// with two beeps, and the other three points are used up without effect.
		mainSprite.registerUpdateHandler(new TimerHandler(0.01f, true, new ITimerCallback() {
			float time;
			
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if (healthbuff > 0) {
					time += pTimerHandler.getTimerSeconds();
					if (time >= 0.07f) {
						time = 0;
						healthbuff--;
						if (health < MAXHEALTH) {
							health++;
							updateHealth = true;
							activity.getMusic().turnSound("bip.ogg");
						}
					}
				}
			}
		}));
		
		// recover from being attacked once landed
		mainSprite.registerUpdateHandler(new IUpdateHandler() {
			@Override
			public void reset() {}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				// Ends knock-back once vertical speed is exactly zero, meaning the character has
				// landed, or at once if the body is being carried.
				if (health > 0 && state == ATTACKED) {
					if(body.getLinearVelocity().y == 0 || passiveMoving){
						state = STANDING;
						stand();
					}
				}
			}
			
		});
		
		// health > 0 and dynamic body: fix landing, sliding and falling states
		mainSprite.registerUpdateHandler(new IUpdateHandler() {
			@Override
			public void reset() {}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				// Applies only to dynamic bodies. swing(), swingDown() and leoThang() make the
				// body kinematic and move it explicitly, so these velocity-based tests would
				// misread those states.
				if (health > 0 && body.getType() == BodyDef.BodyType.DynamicBody) {
					if(state == JUMPING || state == FALLING){
						// Lands on zero vertical speed. When carried with LeoY set, it also lands
						// while still above LeoY and moving down. Setting STANDING before stand()
						// sends it straight into the idle branch, so this path skips the LANDON
						// pause.
						if(body.getLinearVelocity().y == 0 || 
								(mainSprite.getY() < LeoY && LeoY != 0
								&& body.getLinearVelocity().y > 0 && passiveMoving)){
							state = STANDING;
							stand();
						}
					}
					
					if(state == STANDING || state == SITTING || state == SITATTACKING){	
						// A grounded body that is still sliding sideways is stopped by stand().
						// Because stand() also sets STANDING, a sliding sitter stands up.
						if(body.getLinearVelocity().x != 0 && body.getLinearVelocity().y == 0 && !passiveMoving){
							stand();
						}
					}
					
					// Walking or standing while moving downward, and not carried, means the ground
					// is gone: switch to FALLING and hold frame 3 of the jump sprite.
					if(state == MOVING || state == STANDING){
						if(body.getLinearVelocity().y > 0 && !passiveMoving){
							state = FALLING;
							hideAll();
							mainSprite = sprites.get("kagenhay");
							mainSprite.setVisible(true);
							mainSprite.setFlippedHorizontal(direction == -1);
							AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
							animatedSprite.stopAnimation(3);
						}
					}
				}
			}
			
		});
		
		// Protection timer. While not ATTACKED, every 0.1 s it adds 0.1 to counting and clears
		// isProtected after about 0.8 s. Once unprotected, it sets every sprite in the map back to
		// full alpha on each tick.
		mainSprite.registerUpdateHandler(new TimerHandler(0.1f, true, new ITimerCallback() {
			float counting = 0;
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(health > 0  && state != ATTACKED){
					if(isProtected){
						counting += 0.1f;
						if(counting >= 0.8f){
							isProtected = false;
							counting = 0;
						}
					}
					else{
						Iterator<Sprite> iter = sprites.values().iterator();
						while(iter.hasNext()){
							Sprite sprite = iter.next();
							sprite.setAlpha(1);
						}
					}
				}
			}
			
		}));	
		//respawn at the nearest recurse position after falling below the screen
		mainSprite.registerUpdateHandler(new IUpdateHandler() {

			@Override
			public void reset() {}

			@Override
			public void onUpdate(float pSecondsElapsed) {
				// Falling below the view: cameraDown is the bottom edge of the 480 px tall view
				// (centre + 240), and the trigger is 50 px below that. Each drop costs 3 health,
				// clamped at zero. Reaching zero spends a life and, if one remains, refills health
				// so the respawn below still runs.
				if(PlayState.PLAY.isActive()){
					if(rpList != null){
						// Runs every frame, so current already names the nearest on-screen
						// rectangle before a fall needs it.
						rpList.checkCurrent();			
						float cameraDown = activity.getEngine().getCamera().getCenterY() + 240;
						if(health > 0 && mainSprite.getY() > cameraDown + 50){
							health -= 3;
							health = (health < 0) ? 0 : health;
							updateHealth = true;
							if(health <= 0){
								life--;
								if(life > 0){
									health = MAXHEALTH;
									updateHealth = true;
								}
							}
							// Puts the body so its bottom rests on the bottom of the chosen
							// rectangle. Example: rpX 320, rpY 400, rpHeight 64 and a 40x80 body
							// give x = 340 / 32 = 10.625 m and y = (464 - 40) / 32 = 13.25 m.
							// Calling each connector by hand moves the sprites now instead of at
							// the next physics step. rpList must hold at least one rectangle.
							if(health > 0){
								RecursePosition recursePosition = rpList.recursePositions.get(rpList.current);
								body.setType(BodyDef.BodyType.DynamicBody);
								body.setAwake(true);
								
								body.setTransform((recursePosition.rpX + bodyWidth/2)/32.0f
										,(recursePosition.rpY + recursePosition.rpHeight - bodyHeight/2)/32.0f
										,0);
								Iterator<PhysicsConnector> iter = connectors.values().iterator();
								while(iter.hasNext()){
									PhysicsConnector connector = iter.next();
									connector.onUpdate(2);
								}
								isPositionUpdated = true;
								state = STANDING;
								stand();
							}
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
			if(PlayState.PLAY.isActive()){
				// Death at zero health. In the rope or LEOTHANG states, the kinematic body is
				// first made dynamic and set FALLING with the hit sprite. On a later frame with
				// zero vertical speed, the character enters DIE, spends a life and plays the death
				// animation.
				if(health <= 0 && state != DIE){
				if(state == SWINGING || state == SWINGATTACKING || state == SWINGUP || state == SWINGDOWN || state == LEOTHANG || state == LEOTHANGATTACKING){
						body.setType(BodyDef.BodyType.DynamicBody);
						body.setAwake(true);
						state = FALLING;
						hideAll();
						mainSprite = sprites.get("KageDinhDon");
						mainSprite.setVisible(true);
						mainSprite.setFlippedHorizontal(direction == -1);
					}
					else if(body.getLinearVelocity().y == 0){
						Iterator<Sprite> iter = sprites.values().iterator();
						while(iter.hasNext()){
							Sprite sprite = iter.next();
							sprite.setAlpha(1);
						}
						body.setLinearVelocity(0, 0);
						
						isPositionUpdated = false;
						state = DIE;
						life--;
						hideAll();
						mainSprite = sprites.get("KageDie"); 
						mainSprite.setVisible(true);
						mainSprite.setFlippedHorizontal(direction == -1);
						AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
						// 700 ms per frame, with the sprite lowered 7 px when frame 1 ends. If
						// lives remain when the animation ends, health refills and the character
						// stands where it fell; with none left, the state stays DIE.
						animatedSprite.animate(700, false, new AnimatedSprite.IAnimationListener() {
							
							@Override
							public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
									int pInitialLoopCount) {
								
							}
							
							@Override
							public void onAnimationLoopFinished(
									AnimatedSprite pAnimatedSprite,
									int pRemainingLoopCount, int pInitialLoopCount) {
								
							}
							
							@Override
							public void onAnimationFrameChanged(
									AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
									int pNewFrameIndex) {
								if(pOldFrameIndex == 1){
									mainSprite.setPosition(mainSprite.getX(), mainSprite.getY() + 7);
								}
							}
							
							@Override
							public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
								if(life > 0){
									health = MAXHEALTH;
									updateHealth = true;
									isPositionUpdated = true;
									state = STANDING;
									stand();
								}
							}
						});
					}
				}
				
				else if(state == DIE){
					// While in DIE, horizontal drift is cancelled every frame but vertical speed
					// is left to gravity.
					if(body.getLinearVelocity().x != 0){
						body.setLinearVelocity(0, body.getLinearVelocity().y);
					}
				}
			}
		}});
		// Sword cooldown. After a slash clears canreleaseduongkiem, 0.05 s ticks add up to 0.5 s
		// and then allow the next slash. While slashing is allowed, the counter is held at zero so
		// a new cooldown always starts fresh.
		mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true, new ITimerCallback() {
			float time;
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(!canreleaseduongkiem){
					time += pTimerHandler.getTimerSeconds();
					if(time >= 0.5f){
						//release passed
						canreleaseduongkiem = true;
						//release time
						time = 0;
					}
				}
				else{
					time = 0;
				}
			}
		}));
		
		//leo thang
		mainSprite.registerUpdateHandler(new LeoThangHandler());
	}
	
	
	/*  KAGE RECEIVE SIGNAL */
	@Override
	public void receiveSignal(int signalType) {
		// Handles only signal type 0, and only while isSignalFeasible. Airborne states get
		// stand(), which plays the landing pause; other states go to STANDING, except moving and
		// grounded attacks, which are left alone.
		if(isSignalFeasible){
			switch (signalType) {
			case 0:
				if (state == JUMPING || state == FALLING) {
					stand();
				} 
				else {
					if(!(state == MOVING || state == SITATTACKING || state == STANDATTACKING)){
						state = STANDING;
						stand();
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	/*    KAGE ACTIONS   */
	@Override
	public void moveleft() {
		// Sets horizontal speed and keeps vertical speed, except in ATTACKED and the LEOTHANG
		// states. Example with VELOCITY 6.5: plain -6.5, against a rightward carry -1.625, with a
		// leftward carry -13. Grounded states switch to the running sprite and MOVING; airborne
		// states only turn to face left; SWINGING moves along the rope more slowly and checks the
		// left bound.
		if(health > 0 && !isAttacking){
			float currentVelocityY = body.getLinearVelocity().y;
	    	if(state != ATTACKED && state != LEOTHANGATTACKING && state != LEOTHANG){
	    		body.setLinearVelocity(-VELOCITY, currentVelocityY);
		    	if(passiveMovingRight){
		    		body.setLinearVelocity(-VELOCITY/4,  currentVelocityY);
		    	}
		    	if(passiveMovingLeft){
		    		body.setLinearVelocity(-VELOCITY * 2,  currentVelocityY);
		    	}
	    	}
	    	// States other than the three grounded ones only turn the character. The LEOTHANG
	    	// sprites are flipped the opposite way for the same direction.
	    	if(state != STANDING && state != MOVING && state != SITTING){
		    	if(state != SWINGING){
		    		direction = -1;
		    		if(state != LEOTHANG && state != LEOTHANGATTACKING)
		    			mainSprite.setFlippedHorizontal(true);
		    		else 
		    			mainSprite.setFlippedHorizontal(false);
		    	}
		    	else{
		    		hideAll();
		    		// Rope speed: -4.3333335 is numerically two thirds of VELOCITY. The rope
		    		// sprite loops frames 1 to 3 only if it is not already animating, so held
		    		// input does not restart it.
		    		body.setLinearVelocity(-4.3333335f, currentVelocityY);
		    		mainSprite = sprites.get("kageduchem");
		    		mainSprite.setVisible(true);
		    		AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
	
		    		animatedSprite.setFlippedHorizontal(true);
		    		direction = -1;
		    		if(!animatedSprite.isAnimationRunning()){
		    			animatedSprite.animate(SWINGDURATION, 1, 3, true);
		    		}
		    		// Reaching minLeoX either halts the body (leoXstopleft) or lets go: the body
		    		// turns dynamic and falls with frame 3 of the jump sprite.
		    		if(mainSprite.getX() <= minLeoX){
		    			if(leoXstopleft){
		    				body.setLinearVelocity(0, 0);
		    			}
		    			else{
					    	body.setType(BodyDef.BodyType.DynamicBody);
							body.setAwake(true);
		    				state = FALLING;
		    				hideAll();
		    				mainSprite = sprites.get("kagenhay");
		    				mainSprite.setVisible(true);
		    				mainSprite.setFlippedHorizontal(direction == -1);
		    				AnimatedSprite fallingSprite = (AnimatedSprite) mainSprite;
		    				fallingSprite.stopAnimation(3);
		    			}
		    		}
		    	}
	    	}
	    	else{
	    		// From STANDING, SITTING or MOVING, shows the running animation at 90 ms per
	    		// frame. It starts only if not already running, so repeated calls while MOVING
	    		// keep the current cycle.
	    		hideAll();
	    		mainSprite = sprites.get("kagechay");
	        	mainSprite.setVisible(true);
	        	AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
	
	        	animatedSprite.setFlippedHorizontal(true);
	        	direction = -1;
	        	
				if(state == STANDING || state == SITTING){
					state = MOVING;
					if(!animatedSprite.isAnimationRunning()){
						animatedSprite.animate(90, true);
					}
				}
	    	}
		}
	}

	@Override
	public void moveright() {
		// Mirror of moveleft. Example speeds: plain 6.5, against a leftward carry 1.625, with a
		// rightward carry 13.
		if(health > 0 && !isAttacking){
			float currentVelocityY = body.getLinearVelocity().y;
	    	if(state != ATTACKED && state != LEOTHANG && state != LEOTHANGATTACKING){
	    		body.setLinearVelocity(VELOCITY, currentVelocityY);
		    	if(passiveMovingRight){
		    		body.setLinearVelocity(VELOCITY * 2, currentVelocityY);
		    	}
		    	if(passiveMovingLeft){
		    		body.setLinearVelocity(VELOCITY/4, currentVelocityY);
		    	}
	    	}
	    	if(state != STANDING && state != MOVING && state != SITTING){
		    	if(state != SWINGING){
		    		direction = 1;
		    		if(state != LEOTHANG && state != LEOTHANGATTACKING)
		    			mainSprite.setFlippedHorizontal(false);
		    		else
		    			mainSprite.setFlippedHorizontal(true);
		    	}
		    	else{
		    		hideAll();
		    		body.setLinearVelocity(4.3333335f, currentVelocityY);
		    		mainSprite = sprites.get("kageduchem");
		    		mainSprite.setVisible(true);
		    		AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
	
		    		animatedSprite.setFlippedHorizontal(false);
		    		direction = 1;
		    		if(!animatedSprite.isAnimationRunning()){
		    			animatedSprite.animate(SWINGDURATION, 1, 3, true);
		    		}
		    		// The right bound is tested against the sprite's horizontal centre, while the
		    		// left bound in moveleft uses its left edge.
		    		if(mainSprite.getX() + mainSprite.getWidth()/2 >= maxLeoX){
		    			if(leoXstopright){
		    				body.setLinearVelocity(0, 0);
		    			}
		    			else{
					    	body.setType(BodyDef.BodyType.DynamicBody);
							body.setAwake(true);
		    				state = FALLING;
		    				hideAll();
		    				mainSprite = sprites.get("kagenhay");
		    				mainSprite.setVisible(true);
		    				mainSprite.setFlippedHorizontal(direction == -1);
		    				AnimatedSprite fallingSprite = (AnimatedSprite) mainSprite;
		    				fallingSprite.stopAnimation(3);
		    			}
		    		}
		    	}
	    	}
	    	else{
	    		hideAll();
	    		mainSprite = sprites.get("kagechay");
	    		 
	        	mainSprite.setVisible(true);
	        	AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
	
	        	animatedSprite.setFlippedHorizontal(false);
	        	direction = 1;
	        	
				if(state == STANDING || state == SITTING){
					state = MOVING;
					if(!animatedSprite.isAnimationRunning()){
						animatedSprite.animate(90, true);
					}
				}
	    	}
		}
	}

	@Override
	public void jump() {
		// Jumps only from grounded states. A PREJUMPING crouch holds frame 1 for 0.1 s, then
		// JUMPING starts with an upward speed of sqrt(2 g JUMPHIGH) and the horizontal speed kept.
		// Example: with g = 10 m/s², sqrt(90) ≈ 9.49 m/s. Negative y is upward, since the falling
		// checks treat positive y speed as downward.
		if(health > 0 && !isAttacking){	
	    	if(state == STANDING || state == MOVING || state == SITTING){
	    		if(state == SITTING && readyToSwingDown){
	    			readyToSwingDown = false;
	    			swingDown();
	    		}
	    		else{
		        	state = PREJUMPING;
		        	hideAll();
		        	mainSprite = sprites.get("kagenhay");
		        	mainSprite.setVisible(true);
		        	mainSprite.setFlippedHorizontal(direction == -1);
		        	final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
		        	
		        	animatedSprite.stopAnimation(1);
		        	mainSprite.registerEntityModifier(new DelayModifier(0.1f, new IEntityModifier.IEntityModifierListener() {
						
						@Override
						public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
						
						@Override
						public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
							// Horizontal speed is read when the delay ends, so steering during the
							// crouch carries into the jump.
							state = JUMPING;
							float currentVelocityX = body.getLinearVelocity().x;			       
				        	body.setLinearVelocity(currentVelocityX, (float) -Math.sqrt(2 * world.getGravity().y * JUMPHIGH));

				        	// Frames 2 and 3 play once, at 50 ms and 100 ms.
				        	animatedSprite.animate(new long[]{50,100},2,3,false);
						}
					}));	
	    		}
	    	}
	    	else if(state == SWINGING){
	    		//kage use the rope by his weapon
	    		body.setType(BodyDef.BodyType.DynamicBody);
				body.setAwake(true);
	    		// Jumping while SWINGING lets go of the rope: the body was made dynamic and woken
	    		// just above, and the character falls holding frame 3 of the jump sprite.
	    		state = FALLING;
	    		hideAll();
	    		mainSprite = sprites.get("kagenhay");
	    		mainSprite.setVisible(true);
	    		mainSprite.setFlippedHorizontal(direction == -1);
	    		AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
	    		animatedSprite.stopAnimation(3);
	    	}
		}
	}

	@Override
	public void stop() {
		// Releasing input. MOVING or SITTING returns to standing; when carried, only the idle
		// sprite is set and the velocity is left alone. SWINGING freezes on frame 0 and stops
		// sideways motion unless carried. Other non-ATTACKED states stop sideways or resume the
		// carry speed, and ATTACKED stands only once landed.
		if(health > 0 && !isAttacking){
			if(state == MOVING || state == SITTING){
				if(!passiveMoving){
					stand();
				}
				else{
					state = STANDING;
		    		hideAll();
		    		mainSprite = sprites.get("kagedungtho");
		    		mainSprite.setVisible(true);
		    		mainSprite.setFlippedHorizontal(direction == -1);
		    		AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
		    		if(!animatedSprite.isAnimationRunning()){
		    			animatedSprite.animate(200, true);
		    		}
				}
	    	}
			else if(state == SWINGING){
				if(!passiveMoving){
					AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
					animatedSprite.stopAnimation(0);
					
					float currentVelocityY = body.getLinearVelocity().y;
					body.setLinearVelocity(0, currentVelocityY);
				}
				else{
					AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
					animatedSprite.stopAnimation(0);
				}
			}
			else if(state != ATTACKED ){
				if(!passiveMoving){
					float currentVelocityY = body.getLinearVelocity().y;
					body.setLinearVelocity(0, currentVelocityY);
					if(passiveMovingRight){
	    				body.setLinearVelocity(2 *VELOCITY, currentVelocityY);
	    			}
					if(passiveMovingLeft){
	    				body.setLinearVelocity(-2 *VELOCITY, currentVelocityY);
	    			}
					// In the LEOTHANG states, stand() also halts the climb and its animation.
					if(state == LEOTHANG || state == LEOTHANGATTACKING){
						stand();
					}
				}
			}
			else if(state == ATTACKED){ 
				if(!passiveMoving){
					float currentVelocityY = body.getLinearVelocity().y;
					if(currentVelocityY == 0){
	    				stand();
	    			}
				}
			}
		}
	}

	@Override
	public void stand() {
		// Three cases. In LEOTHANG it freezes in place. Airborne, it becomes LANDON with velocity
		// zeroed and frame 1 held for 0.1 s, then calls itself again as STANDING. Otherwise it
		// sets STANDING, zeroes velocity or applies the 2 * VELOCITY carry, and loops the idle
		// sprite at 200 ms per frame. Because of the isAttacking guard, attack callbacks clear
		// that flag first.
		if(health > 0 && !isAttacking){
			if(state == LEOTHANG || state == LEOTHANGATTACKING){
				body.setLinearVelocity(0, 0);
				AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
				animatedSprite.stopAnimation();
			}
			else if(state == JUMPING || state == PREJUMPING || state == FALLING){
				state = LANDON;
				body.setLinearVelocity(0, 0);
				hideAll();
				mainSprite = sprites.get("kagenhay");
				mainSprite.setVisible(true);
				mainSprite.setFlippedHorizontal(direction == -1);
				final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
				animatedSprite.stopAnimation(1);
				animatedSprite.registerEntityModifier(new DelayModifier(0.1f, new IEntityModifier.IEntityModifierListener() {
					
					@Override
					public void onModifierStarted(
							IModifier<IEntity> pModifier, IEntity pItem) {}
					
					@Override
					public void onModifierFinished(
							IModifier<IEntity> pModifier, IEntity pItem) {
						// If an attack has started or health is zero by then, this call does
						// nothing, and the state stays STANDING with the landing sprite still
						// shown.
						state = STANDING;
						stand();
					}
				}));
			}
			else {
				state = STANDING;
				body.setLinearVelocity(0, 0);	
				if(passiveMovingRight){
					body.setLinearVelocity(2 * VELOCITY, 0);
				}
				if(passiveMovingLeft){
					body.setLinearVelocity(-2 * VELOCITY, 0);
				}
				hideAll();
				mainSprite = sprites.get("kagedungtho");
				mainSprite.setVisible(true);
				mainSprite.setFlippedHorizontal(direction == -1);
				AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
				if(!animatedSprite.isAnimationRunning()){
					animatedSprite.animate(200, true);
				}
			}
		}
	}

	@Override
	public void sit() {
		// Sits only from STANDING or MOVING. The crouch pose is frame 0 of the crouched slash
		// sprite, which kiemattack later animates from the same state.
		if(health > 0 && !isAttacking && (state == STANDING || state == MOVING)){
        	state = SITTING;
        	body.setLinearVelocity(0, 0);
        	if(passiveMovingRight){
				body.setLinearVelocity(2 * VELOCITY, 0);
			}
			if(passiveMovingLeft){
				body.setLinearVelocity(-2 * VELOCITY, 0);
			}
        	hideAll();
        	mainSprite = sprites.get("kagengoichem");
        	mainSprite.setVisible(true);
        	mainSprite.setFlippedHorizontal(direction == -1);
        	AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;

        	animatedSprite.stopAnimation(0);
		}
	}

	@Override
	public void attack() {
		// Dispatches on the current weapon. KIEM waits for the sword cooldown, XICH allows one
		// chain at a time, and PHITIEU and BOM are not limited here; their helpers stop when their
		// pools are full.
		switch (kageWeapon) {
		case KIEM:
			if (canreleaseduongkiem) {
				kiemattack();
			}
			break;
		case PHITIEU:
			phitieuattack();
			break;
		case XICH:
			if (!xich.xich.isVisible()) {
				xichattack();
			}
			break;
		case BOM:
			bomattack();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Bomb throw with one variant per state. Each variant sets isAttacking, shows that state's
	 * throwing sprite and releases the bomb when the animation leaves frame 1. The release point
	 * is 70 px in from the sprite's left edge when facing right, 20 px when facing left. The
	 * finish callback restores the base state; states not listed do nothing.
	 */
	public void bomattack(){
		if(health > 0){
			if(state == STANDING || state == MOVING){
				
				isAttacking = true;
				// Ground throws stop the body first; the rope and LEOTHANG variants do the same or
				// rely on the body being kinematic.
				body.setLinearVelocity(0, 0);	
				state = STANDATTACKING;
	        	hideAll();
	        	mainSprite = sprites.get("kagephitieu");
	        	mainSprite.setVisible(true);
	        	mainSprite.setFlippedHorizontal(direction == -1);
	        	AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
	        	animatedSprite.animate(70, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							// Released 30 px below the sprite's top, or 50 px when crouched.
							bom.throwbom(mainSprite.getX() + (direction == 1 ? 70 : 20), 
									mainSprite.getY() + 30);
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						stand();
					}
				});
			}
			else if(state == SITTING){
				isAttacking = true;
				state = SITATTACKING;
	        	hideAll();
	        	mainSprite = sprites.get("kagengoiphitieu");
	        	mainSprite.setVisible(true);
	        	mainSprite.setFlippedHorizontal(direction == -1);
	        	final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
				animatedSprite.animate(100, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							bom.throwbom(mainSprite.getX() + (direction == 1 ? 70 : 20),
									mainSprite.getY() + 50);
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						// Crouched throws return to SITTING on frame 0 of the same sprite rather
						// than through stand().
						state = SITTING;
						animatedSprite.stopAnimation(0);
					}
				});
			}
			else if(state == SWINGING){
				isAttacking = true;
				state = SWINGATTACKING;
	        	hideAll();
	        	mainSprite = sprites.get("kageduphitieu");
	        	mainSprite.setVisible(true);
	        	mainSprite.setFlippedHorizontal(direction == -1);
	        	final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
	        	body.setLinearVelocity(0, 0);
				// Frames 0 to 2 at 100 ms each.
				animatedSprite.animate(new long[]{100, 100, 100}, 0, 2, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {
						
					}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {
						
					}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							bom.throwbom(mainSprite.getX() + (direction == 1 ? 70 : 20),
									mainSprite.getY() + 30);
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						// Back on the rope, the rope sprite shows frame 0; its flip is not changed
						// here, so it keeps whatever flip it last had.
						isAttacking = false;
						state = SWINGING;
						hideAll();
						mainSprite = sprites.get("kageduchem");
						mainSprite.setVisible(true);
						AnimatedSprite ropeSprite = (AnimatedSprite) mainSprite;
						ropeSprite.stopAnimation(0);
					}
				});
			}
			else if(state == JUMPING || state == FALLING){
				isAttacking = true;
				state = JUMPATTACKING;
				hideAll();
				mainSprite = sprites.get("kagenhayphitieu");
				mainSprite.setVisible(true);
				mainSprite.setFlippedHorizontal(direction == -1);
				final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
				animatedSprite.animate(100, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							bom.throwbom(mainSprite.getX() + (direction == 1 ? 70 : 20),
									mainSprite.getY() + 30);
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						// Airborne throws end in FALLING so the landing handler finishes them, or
						// in STANDING when carried.
						state = passiveMoving ? STANDING : FALLING;
						animatedSprite.stopAnimation(0);
					}
				});
			}
			else if(state == LEOTHANG){
	    		isAttacking = true;
	    		state = LEOTHANGATTACKING;
	    		hideAll();
	    		mainSprite = sprites.get("kageleothangphitieu");
	    		mainSprite.setVisible(true);
	    		// The LEOTHANG sprites use the reversed flip also seen in moveleft and moveright.
	    		mainSprite.setFlippedHorizontal(direction != -1);
	    		final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
	    		animatedSprite.animate(new long[]{100, 100, 100}, 0, 2, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							bom.throwbom(mainSprite.getX() + (direction == 1 ? 70 : 20),
									mainSprite.getY() + 30);
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						state = LEOTHANG;
						hideAll();
						mainSprite = sprites.get("kageleothang");
						mainSprite.setVisible(true);
						mainSprite.setFlippedHorizontal(direction != -1);
					}
				});
		    }
		
		}
	}

	/**
	 * Same shape as bomattack, but the sprites play frames of 70, 70 and 300 ms. Leaving frame 1
	 * starts the chain sweeping around a point ahead of the character, with the facing direction
	 * passed in so it sweeps that way.
	 */
	public void xichattack(){
		if(health > 0){
			if(state == STANDING || state == MOVING){
				
				isAttacking = true;
				body.setLinearVelocity(0, 0);	
				state = STANDATTACKING;
	        	hideAll();
	        	mainSprite = sprites.get("kagexich");
	        	mainSprite.setVisible(true);
	        	mainSprite.setFlippedHorizontal(direction == -1);
	        	AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
	        	animatedSprite.animate(new long[]{70, 70, 300}, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {
						
					}
					
					@Override
					public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite,
							int pRemainingLoopCount, int pInitialLoopCount) {
						
					}
					
					@Override
					public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite,
							int pOldFrameIndex, int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							xich.xichattack(mainSprite.getX() + (direction == 1 ? 70 : 20), 
									mainSprite.getY() + 40, direction);
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						stand();
					}
				});
			}
			else if(state == SITTING){
				isAttacking = true;
				state = SITATTACKING;
	        	hideAll();
	        	mainSprite = sprites.get("kagengoixich");
	        	mainSprite.setVisible(true);
	        	mainSprite.setFlippedHorizontal(direction == -1);
	        	final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
				animatedSprite.animate(new long[]{70, 70, 300}, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							// The chain's anchor is 55 px below the top when crouched, 30 to 40 px
							// otherwise.
							xich.xichattack(mainSprite.getX() + (direction == 1 ? 70 : 20),
									mainSprite.getY() + 55, direction);
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						state = SITTING;
						animatedSprite.stopAnimation(0);
					}
				});
			}
			else if(state == SWINGING){
				isAttacking = true;
				state = SWINGATTACKING;
	        	hideAll();
	        	mainSprite = sprites.get("kageduxich");
	        	mainSprite.setVisible(true);
	        	mainSprite.setFlippedHorizontal(direction == -1);
	        	final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
	        	body.setLinearVelocity(0, 0);
				animatedSprite.animate(new long[]{70, 70, 300}, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							xich.xichattack(mainSprite.getX() + (direction == 1 ? 70 : 20),
									mainSprite.getY() + 30, direction);
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						state = SWINGING;
						hideAll();
						mainSprite = sprites.get("kageduchem");
						mainSprite.setVisible(true);
						AnimatedSprite ropeSprite = (AnimatedSprite) mainSprite;
						ropeSprite.stopAnimation(0);
					}
				});
			}
			else if(state == JUMPING || state == FALLING){
				isAttacking = true;
				state = JUMPATTACKING;
				hideAll();
				mainSprite = sprites.get("kagenhayxich");
				mainSprite.setVisible(true);
				mainSprite.setFlippedHorizontal(direction == -1);
				final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
				animatedSprite.animate(new long[]{70, 70, 300}, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							xich.xichattack(mainSprite.getX() + (direction == 1 ? 70 : 20),
									mainSprite.getY() + 40, direction);
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						state = passiveMoving ? STANDING : FALLING;
						animatedSprite.stopAnimation(0);
					}
				});
			}
			else if(state == LEOTHANG){
	    		isAttacking = true;
	    		state = LEOTHANGATTACKING;
	    		hideAll();
	    		mainSprite = sprites.get("kageleothangxich");
	    		mainSprite.setVisible(true);
	    		mainSprite.setFlippedHorizontal(direction != -1);
	    		final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
	    		animatedSprite.animate(new long[]{70, 70, 300}, 0, 2, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							xich.xichattack(mainSprite.getX() + (direction == 1 ? 70 : 20),
									mainSprite.getY() + 30, direction);
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						state = LEOTHANG;
						hideAll();
						mainSprite = sprites.get("kageleothang");
						mainSprite.setVisible(true);
						mainSprite.setFlippedHorizontal(direction != -1);
					}
				});
		    }
		
		}
	}
	
	/**
	 * Same shape again with the shuriken sprites. Each throw goes through Phitieu.phi, which
	 * spends throw count and may switch the weapon back.
	 */
	public void phitieuattack(){
		if(health > 0){
			if(state == STANDING || state == MOVING){
				
				isAttacking = true;
				body.setLinearVelocity(0, 0);	
				state = STANDATTACKING;
	        	hideAll();
	        	mainSprite = sprites.get("kagephitieu");
	        	mainSprite.setVisible(true);
	        	mainSprite.setFlippedHorizontal(direction == -1);
	        	AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
	        	animatedSprite.animate(70, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							phitieu.phi(mainSprite.getX() + (direction == 1 ? 70 : 20), 
									mainSprite.getY() + 30);
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						stand();
					}
				});
			}
			else if(state == SITTING){
				isAttacking = true;
				state = SITATTACKING;
	        	hideAll();
	        	mainSprite = sprites.get("kagengoiphitieu");
	        	mainSprite.setVisible(true);
	        	mainSprite.setFlippedHorizontal(direction == -1);
	        	final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
				animatedSprite.animate(100, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							phitieu.phi(mainSprite.getX() + (direction == 1 ? 70 : 20),
									mainSprite.getY() + 50);
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						state = SITTING;
						animatedSprite.stopAnimation(0);
					}
				});
			}
			else if(state == SWINGING){
				isAttacking = true;
				state = SWINGATTACKING;
	        	hideAll();
	        	mainSprite = sprites.get("kageduphitieu");
	        	mainSprite.setVisible(true);
	        	mainSprite.setFlippedHorizontal(direction == -1);
	        	final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
	        	body.setLinearVelocity(0, 0);
				animatedSprite.animate(new long[]{100, 100, 100}, 0, 2, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {
						
					}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {
						
					}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							phitieu.phi(mainSprite.getX() + (direction == 1 ? 70 : 20),
									mainSprite.getY() + 30);
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						state = SWINGING;
						hideAll();
						mainSprite = sprites.get("kageduchem");
						mainSprite.setVisible(true);
						AnimatedSprite ropeSprite = (AnimatedSprite) mainSprite;
						ropeSprite.stopAnimation(0);
					}
				});
			}
			else if(state == JUMPING || state == FALLING){
				isAttacking = true;
				state = JUMPATTACKING;
				hideAll();
				mainSprite = sprites.get("kagenhayphitieu");
				mainSprite.setVisible(true);
				mainSprite.setFlippedHorizontal(direction == -1);
				final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
				animatedSprite.animate(100, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							phitieu.phi(mainSprite.getX() + (direction == 1 ? 70 : 20),
									mainSprite.getY() + 30);
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						state = passiveMoving ? STANDING : FALLING;
						animatedSprite.stopAnimation(0);
					}
				});
			}
			else if(state == LEOTHANG){
	    		isAttacking = true;
	    		state = LEOTHANGATTACKING;
	    		hideAll();
	    		mainSprite = sprites.get("kageleothangphitieu");
	    		mainSprite.setVisible(true);
	    		mainSprite.setFlippedHorizontal(direction != -1);
	    		final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
	    		animatedSprite.animate(new long[]{100, 100, 100}, 0, 2 , false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							phitieu.phi(mainSprite.getX() + (direction == 1 ? 70 : 20),
									mainSprite.getY() + 30);
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						state = LEOTHANG;
						hideAll();
						mainSprite = sprites.get("kageleothang");
						mainSprite.setVisible(true);
						mainSprite.setFlippedHorizontal(direction != -1);
					}
				});
		    }
		
		}
	}
	
	/**
	 * Sword slash. Leaving frame 1 calls releaseDuongKiem, which draws a trail only if the current
	 * sprite has a stored offset.
	 */
	public void kiemattack(){
		if(health > 0){
			if(state == STANDING || state == MOVING){
				isAttacking = true;
				body.setLinearVelocity(0, 0);	
				state = STANDATTACKING;
	        	hideAll();
	        	mainSprite = sprites.get("kagechem");
	        	mainSprite.setVisible(true);
	        	mainSprite.setFlippedHorizontal(direction == -1);
	        	AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
	        	animatedSprite.animate(100, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							releaseDuongKiem();
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						stand();
					}
				});
			}
			else if(state == SITTING){
				isAttacking = true;
				state = SITATTACKING;
	        	hideAll();
	        	mainSprite = sprites.get("kagengoichem");
	        	mainSprite.setVisible(true);
	        	mainSprite.setFlippedHorizontal(direction == -1);
	        	final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
				animatedSprite.animate(100, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							releaseDuongKiem();
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						state = SITTING;
						animatedSprite.stopAnimation(0);
					}
				});
			}
			else if(state == SWINGING){
				isAttacking = true;
				state = SWINGATTACKING;
	        	// On the rope, the current rope sprite is reused and plays its frames 4 to 6, so
	        	// no sprite swap or flip happens.
	        	final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
	        	body.setLinearVelocity(0, 0);
				animatedSprite.animate(new long[]{100, 100, 100}, 4, 6, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {
						
					}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {
						
					}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							releaseDuongKiem();
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						state = SWINGING;
						animatedSprite.stopAnimation(0);
					}
				});
			}
			else if(state == JUMPING || state == FALLING){
				isAttacking = true;
				state = JUMPATTACKING;
				hideAll();
				mainSprite = sprites.get("kagenhaychem");
				mainSprite.setVisible(true);
				mainSprite.setFlippedHorizontal(direction == -1);
				final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
				animatedSprite.animate(100, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							releaseDuongKiem();
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						state = passiveMoving ? STANDING : FALLING;
						animatedSprite.stopAnimation(0);
					}
				});
			}
			else if(state == LEOTHANG){
	    		isAttacking = true;
	    		state = LEOTHANGATTACKING;
	    		hideAll();
	    		// In LEOTHANG the climbing sprite itself plays frames 4 to 6 as the slash.
	    		mainSprite = sprites.get("kageleothang");
	    		mainSprite.setVisible(true);
	    		mainSprite.setFlippedHorizontal(direction != -1);
	    		final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
	    		animatedSprite.animate(LEOTHANGATTACKDURATION, 4, 6, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1){
							releaseDuongKiem();
						}
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						isAttacking = false;
						state = LEOTHANG;
						animatedSprite.stopAnimation(0);
					}
				});
		    }
		
		}
	}

	/**
	 * Sets the body velocity from outside, but only in grounded, rope and grounded-attack states.
	 * Airborne, climbing, knock-back and death states ignore it, and so does the float overload
	 * below.
	 */
	public void tryMove(Vector2 movingvector){
		if(state == STANDING || state == SITTING || state == SWINGING || state == STANDATTACKING || state == SITATTACKING || state == SWINGATTACKING)
		body.setLinearVelocity(movingvector);
	}
	public void tryMove(float vx, float vy){
		if(state == STANDING || state == SITTING || state == SWINGING || state == STANDATTACKING || state == SITATTACKING || state == SWINGATTACKING)
		body.setLinearVelocity(vx, vy);
	}
	/**
	 * Long trail. Takes the first hidden pooled sprite and centres it on the slash point, mirrored
	 * across the sprite's width when facing left. It then slides it length px ahead over
	 * animatedTime seconds and hides it. Example: sprite at x 100, width 120, kiempos.x 70, trail
	 * width 40, facing left gives x = 100 + 50 - 20 = 130.
	 */
	private void releaseKiemDai(final Vector2 kiempos, final float length, final float animatedTime){
		for(int i = 0; i < duongkiem.length ; i++){
			if(!duongkiem[i].isVisible()){
				final int t = i;
				duongkiem[t].setVisible(true);
				duongkiem[t].setFlippedHorizontal(direction == -1);
				duongkiem[t].setPosition(mainSprite.getX() + (direction == -1 ? mainSprite.getWidth() - kiempos.x : kiempos.x) - duongkiem[t].getWidth()/2, 
						mainSprite.getY() + kiempos.y - duongkiem[t].getHeight()/2);
				// Clearing both flags lets this trail hit one enemy and one enemy weapon again.
				duongkiemstate[t] = false;
				duongkiemvsvkstate[t] = false;
				// The zero-length delay after the move only exists to hide the trail the moment
				// the slide ends.
				duongkiem[t].registerEntityModifier(
						new SequenceEntityModifier(
							//move
							new ParallelEntityModifier(
								new MoveXModifier(animatedTime, duongkiem[t].getX(), duongkiem[t].getX() + (direction == 1 ? length : -length))
							),
							//hide
							new DelayModifier(0, new IEntityModifier.IEntityModifierListener() {
								@Override
								public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
								
								@Override
								public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
									duongkiem[t].setVisible(false);	
								} 
							})
						)
				);
				break;
			}
		}
	}
	/**
	 * Short trail: same placement as the long one, but it stays in place and hides after 0.1 s.
	 */
	private void releaseKiemNgan(final Vector2 kiempos){
		for(int i = 0; i < duongkiem.length ; i++){
			if(!duongkiem[i].isVisible()){
				final int t = i;
				duongkiem[t].setVisible(true);
				duongkiem[t].setFlippedHorizontal(direction == -1);
				duongkiem[t].setPosition(mainSprite.getX() + (direction == -1 ? mainSprite.getWidth() - kiempos.x : kiempos.x) - duongkiem[t].getWidth()/2, 
						mainSprite.getY() + kiempos.y - duongkiem[t].getHeight()/2);
				duongkiemstate[t] = false;
				duongkiemvsvkstate[t] = false;
				duongkiem[t].registerEntityModifier(
						new SequenceEntityModifier(
							//hide
							new DelayModifier(0.1f, new IEntityModifier.IEntityModifierListener() {
								@Override
								public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
								
								@Override
								public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
									duongkiem[t].setVisible(false);	
								} 
							})
						)
				);
				break;
			}
		}
	}
	//release a sword trail from the slash position of the current sprite
	private void releaseDuongKiem(){
		// The cooldown starts even when all five trails are busy. The trail kind follows
		// kageWeapon.level: level 1 short, level 2 a 50 px slide in 0.13 s, any other level a 200
		// px slide in 0.2 s.
		Vector2 kiempos = duongkiempos.get(mainSprite);
		if(kiempos!= null){
			activity.getMusic().turnSound("swordslash.ogg"); 
			canreleaseduongkiem = false;
			if(kageWeapon == KageWeapon.KIEM){
				if(kageWeapon.level == 1){
					releaseKiemNgan(kiempos);
				}
				else {
					float length = (kageWeapon.level == 2) ? 50 : 200;
					releaseKiemDai(kiempos,length, (kageWeapon.level == 2) ? 0.13f : 0.2f);
				}			
			}
		}
	}
	
	/**
	 * For damage above one, subtracts damage - 1 here, clamped to leave 1, then die() takes the
	 * last point and plays the hit effects once. Example: health 10 and damage 5 give 6, then 5;
	 * health 3 and damage 5 give -1, clamped to 1, then 0.
	 */
	@Override
	public void die(int damage) {
		if(!isProtected && health > 0){
			health = health - (damage - 1);
			if(health <= 0){
				health = 1;
			}
			die();
		}
	}
	
	/**
	 * One point of damage unless protected. Starts the protection window that the 0.1 s timer
	 * later clears, and shows blood a third of the sprite's size in from its top-left.
	 */
	@Override
	public void die() {
		if(!isProtected && health > 0){
			--health;
			updateHealth = true;
			isProtected = true;
			bloodsprite.setPosition(mainSprite.getX() + mainSprite.getWidth()/3, mainSprite.getY() +  mainSprite.getHeight()/3);
			bloodsprite.setFlippedHorizontal(direction == -1);
			bloodsprite.animate(50, false, new AnimatedSprite.IAnimationListener() {
				
				@Override
				public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
						int pInitialLoopCount) {
					bloodsprite.setVisible(true);
				}
				
				@Override
				public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite,
						int pRemainingLoopCount, int pInitialLoopCount) {
					
				}
				
				@Override
				public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite,
						int pOldFrameIndex, int pNewFrameIndex) {
					
				}
				
				@Override
				public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
					bloodsprite.setVisible(false);
				}
			});
			// At zero health the weapons go back to KIEM and the throw count empties; the death
			// handler takes over from here.
			if(health <= 0){
				kageWeapon = KageWeapon.KIEM;
				thrownb = 0;
				
				prekageWeapon = KageWeapon.KIEM;
				KageWeapon.refresh();
			}
			else{
				// Otherwise, knock-back away from the facing direction at 4 m/s, rising about 1.5
				// m. On the rope only the damage and blood apply, so the character stays hanging.
				if(state != SWINGING && state != SWINGATTACKING && state != SWINGUP && state != SWINGDOWN){
					hideAll();
					body.setType(BodyDef.BodyType.DynamicBody);
					body.setActive(true);
					body.setAwake(true);
					mainSprite = sprites.get("KageDinhDon");
					mainSprite.setVisible(true);
					mainSprite.setFlippedHorizontal(direction == -1);
					body.setLinearVelocity((direction == -1) ? 4 : -4 , (float) -Math.sqrt(2 * world.getGravity().y * 1.5f));
					state = ATTACKED;	
				}
			}
		}
	}
	/**
	 * Narrows the sprite's box for hits. Sitting, the target must reach below the top 40 px.
	 * Otherwise it must overlap the band from x + 20 to x + width - 50 and start no lower than y +
	 * 70. Example: sprite x 100, width 120: a target spanning 60 to 115 misses because 115 < 120.
	 */
	public boolean collide(RectangularShape target) {
		if(target.collidesWith(mainSprite))
		{
			if(state == SITTING || state == SITATTACKING){
				if(target.getY() + target.getHeightScaled() < mainSprite.getY() + 40){
					return false;
				}
			}
			else{
				if(target.getX() + target.getWidthScaled() < mainSprite.getX() + 20 ||
						target.getX() > mainSprite.getX() + mainSprite.getWidth() - 50){
					return false;
				}
				if(target.getY() > mainSprite.getY() + 70)
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * In LEOTHANG, each call climbs at 2 m/s and loops frames 0 to 3. Otherwise it enters LEOTHANG
	 * only if the permission for that direction is set: the body turns kinematic, the climbing
	 * sprite shows, and the body snaps to leoThangX while keeping its height.
	 */
	public void leoThang(boolean goingup){
		if(health > 0){
			if(state == LEOTHANG || state == LEOTHANGATTACKING){
				body.setLinearVelocity(0, goingup ? -2 : 2);
				AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
	    		if(!animatedSprite.isAnimationRunning()){
	    			animatedSprite.animate(LEOTHANGDURATION, 0, 3, true);
	    		}
			}
			else if(canLeoThangLen && goingup || canLeoThangXuong && !goingup){
				if(canLeoThangXuong || canLeoThangLen){
					state = LEOTHANG;
					body.setType(BodyDef.BodyType.KinematicBody);
					hideAll();
					mainSprite = sprites.get("kageleothang");
					mainSprite.setVisible(true);
					body.setLinearVelocity(0, 0);
					body.setTransform(leoThangX / 32.0f, body.getPosition().y, 0);
				}
			}
		}
	}
	/**
	 * Queued rather than applied, so the healing timer adds it one point per 0.07 s.
	 */
	@Override
	public void addHealth(int amount) {
		healthbuff+= amount;
	}
	/**
	 * Reached from jump() when SITTING with readyToSwingDown. The body jumps to preLeoY and turns
	 * kinematic. The hanging sprite shows frame 1, then frame 0, each for 0.07 s, and the
	 * character then settles into SWINGING on the rope sprite.
	 */
	public void swingDown(){
		if(health > 0){
			state = SWINGDOWN;
			hideAll();
			mainSprite = sprites.get("kagedubat");
			mainSprite.setVisible(true);
			mainSprite.setFlippedHorizontal(direction == -1);
			final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;	
			animatedSprite.stopAnimation(1);
			body.setLinearVelocity(0, 0);
			body.setTransform(body.getPosition().x, preLeoY / 32.0f, 0);
			body.setType(BodyDef.BodyType.KinematicBody);
			mainSprite.registerEntityModifier(new SequenceEntityModifier(
					new DelayModifier(0.07f, new IEntityModifier.IEntityModifierListener() {
						
						@Override
						public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
						
						@Override
						public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
							animatedSprite.stopAnimation(0);
						}
					}),
					new DelayModifier(0.07f, new IEntityModifier.IEntityModifierListener() {
						
						@Override
						public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
						
						@Override
						public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
							state = SWINGING;
							hideAll();
							mainSprite = sprites.get("kageduchem");
							mainSprite.setVisible(true);
							mainSprite.setFlippedHorizontal(direction == -1);
							AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
							animatedSprite.stopAnimation(0);
						}
					}))
			);
		}
	}
	/**
	 * Works only from SWINGING. Plays the climb-up sprite at 70 ms per frame; when frame 1 ends,
	 * the sprite lifts by preLeoY - LeoY, for example 300 - 200 = 100 px. At the end the body
	 * moves to LeoY, turns dynamic and the state becomes STANDING. isPositionUpdated is off while
	 * the sprite is placed by hand.
	 */
	public void swingUp(){
		if(health > 0){
			if(state == SWINGING){
				state = SWINGUP;
				hideAll();
				mainSprite = sprites.get("kagedubat");
				mainSprite.setVisible(true);
				mainSprite.setFlippedHorizontal(direction == -1);
				final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
				isPositionUpdated = false;
				animatedSprite.animate(70, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
							int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if(pOldFrameIndex == 1)
							animatedSprite.setPosition(animatedSprite.getX(), mainSprite.getY() - (preLeoY - LeoY));
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						body.setTransform(body.getPosition().x, LeoY / 32.0f, 0);
						body.setType(BodyDef.BodyType.DynamicBody);
						body.setAwake(true);
						body.setActive(true);
						body.setLinearVelocity(0, 0);
						isPositionUpdated = true;
						state = STANDING;
					}
				});
			}
		}
	}
	/**
	 * Catches the rope only while JUMPING: velocity is zeroed, and the body turns kinematic and
	 * moves to preLeoY.
	 */
	public void swing(){
		if(health > 0){
			if(state == JUMPING){
		    	state = SWINGING;
		    	body.setLinearVelocity(0, 0);
				body.setType(BodyDef.BodyType.KinematicBody);
				body.setTransform(body.getPosition().x, preLeoY / 32.0f, 0);
		    	hideAll();
		    	mainSprite = sprites.get("kageduchem");
		    	mainSprite.setVisible(true);
		    	mainSprite.setFlippedHorizontal(direction == -1);
		    	AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
		    	animatedSprite.stopAnimation(0);
			}
		}
	}
	/**
	 * Intro sequence. The chase body is pulled toward the character at a speed equal to the gap.
	 * Once its x speed is 0.2 m/s or less, which includes any negative value, following starts and
	 * the transformation sprite plays. It then blinks every 0.05 s between alpha 0.3 and 1 for
	 * about one second. After that, play becomes READYSTART, signals are accepted and the
	 * per-frame rules are registered.
	 */
	public void appear(){
		this.isCameraUpdated = true;
		chaseEntity.registerUpdateHandler(new IUpdateHandler() {
			boolean arrived = false;
			
			@Override
			public void reset() {}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				if(!arrived){
					chaseBody.setLinearVelocity(body.getPosition().x - chaseBody.getPosition().x, body.getPosition().y - chaseBody.getPosition().y);	
		    		if(chaseBody.getLinearVelocity().x <= 0.2f){
		    			isBeginGame = true;
		    			arrived = true;
		    			chaseX = true;
						chaseY = true;
		    			hideAll();
		    			mainSprite = sprites.get("KageBienHinh");
		    			mainSprite.setVisible(true);
		    			final AnimatedSprite animatedSprite = (AnimatedSprite) mainSprite;
		    			animatedSprite.animate(100, false, new AnimatedSprite.IAnimationListener() {
							@Override
							public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
							}
							@Override
							public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
									int pInitialLoopCount) {
							}
							@Override
							public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
									int pNewFrameIndex) {
							}
							@Override
							public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
								// Holds frame 4 during the blink.
								animatedSprite.stopAnimation(4);
								mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true, new ITimerCallback() {
									float counting = 0;
									boolean blinking = true;
									boolean sound = false;
									@Override
									public void onTimePassed(TimerHandler pTimerHandler) {
										if(blinking){
											counting += 0.05f;
											mainSprite.setAlpha(mainSprite.getAlpha() >= 1 ? 0.3f : 1);
											if(!sound){
												activity.getMusic().turnSound("appear.ogg");
												sound = true;
											}
											if(counting >= 1){
												counting = 0;
												mainSprite.setAlpha(1);
												blinking = false;
												PlayState.set(PlayState.READYSTART);
												setSignalFeasible(true);
												stand();
												registerBugFix();
											}
										}
									}
								}));
							}
						});
		    		}
				}
			}
		});
	}
	/**
	 * Every pooled trail gets its own per-frame hit handler. enemies must be set with setEnemies
	 * before any trail becomes visible, since the handler walks it without a null check.
	 */
	private void createDuongKiem(Scene scene) {
		ITextureRegion duongkiemtr = PipoUtils.getTextureRegion(characterMap, "kagevetchem");
		duongkiem = new Sprite[DKNUM];
		duongkiemstate = new boolean[DKNUM];
		duongkiemvsvkstate = new boolean[DKNUM];
		for(int i = 0; i < duongkiem.length; i++){
			duongkiem[i] = new Sprite(0, 0, duongkiemtr, activity.getVertexBufferObjectManager());
			scene.attachChild(duongkiem[i]);
			duongkiem[i].setVisible(false);
			final int t = i;
			duongkiem[t].registerUpdateHandler(new IUpdateHandler() {
				@Override
				public void reset() {}
				
				@Override
				public void onUpdate(float pSecondsElapsed) {
					//hit at most one enemy per trail
					if(duongkiem[t].isVisible() && !duongkiemstate[t]){
						for(ArrayList<Enemy> enemyarr : enemies.values()){
							for(Enemy enemy : enemyarr){
								if(enemy.getHealth() <= 0 || !enemy.getMainSprite().isVisible()
										|| !enemy.getMainSprite().collidesWith(duongkiem[t])){
									continue;
								}
								float dkcX = duongkiem[t].getX() + duongkiem[t].getWidth() / 2;
								float dkcY = duongkiem[t].getY() + duongkiem[t].getHeight() / 2;
								float ecX = enemy.getMainSprite().getX() + enemy.getMainSprite().getWidth() / 2;
								float ecY = enemy.getMainSprite().getY() + enemy.getMainSprite().getHeight() / 2;
								// Beyond sprite overlap, the centres must be within 80 px
								// horizontally and 60 px vertically. Example: trail centre (200,
								// 100) and enemy centre (270, 150) hit, since 70 ≤ 80 and 50 ≤ 60.
								if(Math.abs(dkcX - ecX) <= 80 && Math.abs(dkcY - ecY) <= 60){
									enemy.die();
									duongkiemstate[t] = true;
									break;
								}
							}
							if(duongkiemstate[t]){
								break;
							}
						}
					}
					//hit at most one enemy weapon per trail
					if(duongkiem[t].isVisible() && !duongkiemvsvkstate[t]){
						for(IWeapon vkweapon : enemyweapons){
							if(!vkweapon.collide(duongkiem[t])){
								continue;
							}
							// Here only the trail's flag changes; the trail keeps moving and stays
							// visible.
							duongkiemvsvkstate[t] = true;
							break;
						}
					}
				}
			});
		}
	}
	/**
	 * One-shot upward camera pan, driven by the chase handler.
	 */
	private final class ChaseUpwardHandler{
		private boolean chaseUpward = false;
		private boolean start = false;
		float stopY,  startX, startY, startWidth, startHeight, centerX;
		private ChaseUpwardHandler(float stopY, float startX, float startY, float startWidth, float startHeight, float centerX) {
			this.stopY = stopY;
			this.startX = startX;
			this.startY = startY;
			this.startWidth = startWidth;
			this.startHeight = startHeight;
			this.centerX = centerX;
		}
		
		/**
		 * Starts the pan the first time the character's sprite overlaps the trigger rectangle;
		 * start keeps it from firing again.
		 */
		public void check(){
			if(!start && PipoUtils.rectangle_collision(mainSprite.getX(), mainSprite.getY(), 
				mainSprite.getWidth(), mainSprite.getHeight(), startX, startY, startWidth, startHeight)){
				chaseUpward = true;
				start = true;
			}
		}
		/**
		 * Moves the chase body up at 1.5 m/s and sideways toward centerX at twice the gap. At
		 * stopY it ends the pan and clears isBeginGame, so normal following also stays off
		 * afterwards.
		 */
		public void chase(){
			chaseBody.setLinearVelocity(2 * (-chaseBody.getPosition().x + centerX / 32.0f), -1.5f);
			if(chaseBody.getPosition().y * 32.0f <= stopY){
				chaseUpward = false;
				isBeginGame = false;
			}
		}
	}
	
	//leaves the ladder at its top or bottom end
	private final class LeoThangHandler implements IUpdateHandler{
		@Override
		public void onUpdate(float pSecondsElapsed) {
			// Only the state, the two permissions and the body type change here. The climbing
			// sprite stays until the next action replaces it.
			if(health > 0 && (state == LEOTHANG || state == LEOTHANGATTACKING)){
				float currentVelocityY = body.getLinearVelocity().y;
				if(mainSprite.getY() + mainSprite.getHeight() <= leoThangUpY && currentVelocityY < 0
						|| mainSprite.getY() + mainSprite.getHeight() >= leoThangDownY && currentVelocityY > 0){
					state = STANDING;
					canLeoThangLen = false;
					canLeoThangXuong = false;
					body.setType(BodyDef.BodyType.DynamicBody);
					body.setAwake(true);
				}
			}
		}
		@Override
		public void reset() {
		}
	}
	
	/*  PHITIEU WEAPON   */
	private final class Phitieu{
		/**
		 * Pool of ten shuriken kept in index-parallel arrays. Both handlers are registered on the
		 * first sprite and serve the whole pool.
		 */
		private Sprite[] phitieusprite;
		private int[] phitieudirection;
		/**
		 * Per-shot flags, so each shuriken hits at most one enemy or one enemy weapon and then
		 * hides.
		 */
		private boolean[] phitieuvse;
		private boolean[] phitieuvsvk;
		
		//bezier parameter (0 <= t <= 1) and its step
		private float[] t, offset;

		/**
		 * haspoint marks a level 3 shot that follows its curve; currentpoint counts steps taken,
		 * and maxpoint caps them.
		 */
		private boolean[] haspoint;
		private int[] currentpoint, maxpoint;
		//bezier control points
		private float[] x1, y1, x2, y2, x3, y3;
		
		Random random = new Random();
		
		public Phitieu() {
			ITextureRegion phitieutr = PipoUtils.getTextureRegion(characterMap, "phitieukage");
			phitieusprite = new Sprite[10];
			phitieudirection = new int[10];
			phitieuvse = new boolean[10];
			phitieuvsvk = new boolean[10];
			t = new float[10];
			offset = new float[10];
			haspoint = new boolean[10];
			currentpoint = new int[10];
			maxpoint  = new int[10];
			x1 = new float[10];
			y1 = new float[10];
			x2 = new float[10];
			y2 = new float[10];
			x3 = new float[10];
			y3 = new float[10];
			for(int i = 0; i < phitieusprite.length; i++){
				phitieusprite[i] = new Sprite(0, 0, phitieutr, activity.getVertexBufferObjectManager());
				mainSprite.getParent().attachChild(phitieusprite[i]);
				phitieusprite[i].setVisible(false);
				phitieudirection[i] = -1;
				phitieuvse[i] = false;
				phitieuvsvk[i] = false;
				haspoint[i] = false;
				currentpoint[i] = 0;
				t[i] = 0;
			}
			phitieusprite[0].registerUpdateHandler(new PhiTieuHandler());
			phitieusprite[0].registerUpdateHandler(new TimerHandler(0.01f, true, new PhiTieuCallBack()));
		}
		/**
		 * Launches from the first hidden slot, centred on (x, y). Levels 1 and 2 fly straight;
		 * level 3 gets a quadratic curve. Each launch spends one throw. When the count reaches
		 * zero, the weapon falls back to prekageWeapon, which then becomes KIEM. With all ten
		 * slots busy, nothing is thrown or spent.
		 */
		public void phi(float x, float y){
			for(int i = 0; i < phitieusprite.length; i++){
				if(!phitieusprite[i].isVisible()){
					activity.getMusic().turnSound("phitieu.ogg");
					// Any other level only plays the sound; the break after the switch still ends
					// the search.
					switch (kageWeapon.level) {
					case 1:
					case 2:
						--thrownb;
						phitieusprite[i].setVisible(true);
						phitieusprite[i].setPosition(x - phitieusprite[i].getWidth()/2, y - phitieusprite[i].getHeight()/2);
						phitieudirection[i] = direction;
						phitieuvse[i] = false;
						phitieuvsvk[i] = false;
						break;
					case 3: 
						--thrownb;
						phitieusprite[i].setVisible(true);
						phitieusprite[i].setPosition(x - phitieusprite[i].getWidth()/2, y - phitieusprite[i].getHeight()/2);
						phitieudirection[i] = direction;
						phitieuvse[i] = false;
						phitieuvsvk[i] = false;
					
						haspoint[i] = true;
						currentpoint[i] = 0;	
						
						//aim at a nearby enemy or enemy weapon, otherwise curve toward a screen corner
						int type = 1;
						
						x1[i] = phitieusprite[i].getX();
						y1[i] = phitieusprite[i].getY();
						
						// A live, visible enemy whose centre is inside the 800x480 view and within
						// 1000 px is aimed at with 80% chance (nextInt(50) ≥ 10). A roll under 10
						// skips the rest of that enemy list and moves on to the next list.
						for(ArrayList<Enemy> enemyarr : enemies.values()){
							for(Enemy enemy : enemyarr){
								//nếu enemy bên trong map và gần cây phi tiêu
								if(enemy.getHealth() <= 0 || !enemy.getMainSprite().isVisible() ||
										!PipoUtils.rectangle_inside(activity.getCamera().getCenterX() - 400, activity.getCamera().getCenterY() - 240, 
										800, 480, enemy.getMainSprite().getX() + enemy.getMainSprite().getWidth() / 2, enemy.getMainSprite().getY() + enemy.getMainSprite().getHeight() / 2)){
									continue;
								}
								float distance = PipoUtils.getDistance(phitieusprite[i].getX() + phitieusprite[i].getWidth()/2, phitieusprite[i].getY() + phitieusprite[i].getHeight() / 2, 
									enemy.getMainSprite().getX() + enemy.getMainSprite().getWidth() / 2, enemy.getMainSprite().getY()  + enemy.getMainSprite().getHeight() / 2);
								if(distance <= 1000){
									type = random.nextInt(50);
									if(type < 10){
										break;
									}
									x3[i] = enemy.getMainSprite().getX() + enemy.getMainSprite().getWidth() / 2;
									y3[i] = enemy.getMainSprite().getY() + enemy.getMainSprite().getHeight() / 2;
									x2[i] = x3[i]; y2[i] = y3[i];
									break;
								}
							}
							if(type >= 10){
								break;
							}
						}
						if(type < 10){
							// Enemy weapons get the same 80% roll, but only the first one that
							// reports a position.
							for(IWeapon vkweapon : enemyweapons){
								Vector2 pos = vkweapon.getPosition(x1[i], y1[i]);
								if(pos == null){
									continue;
								}
								type = random.nextInt(50);
								if(type < 10){
									break;
								}
								else{
									x3[i] = pos.x;
									y3[i] = pos.y;
									x2[i] = x3[i]; y2[i] = y3[i];
									break;
								}
							}
						}
						// With no target, one of the four view corners is picked with equal
						// chance. The control point sits 300 px ahead and 120 px up for top
						// corners or 120 px down for bottom ones.
						if(type < 10){
							type = random.nextInt(20); 

							if(type < 5){
								x3[i] = activity.getCamera().getCenterX() - 400;
								y3[i] = activity.getCamera().getCenterY() - 240;
								float distance1 = 300;
								float distance2 = 120;
								x2[i] = x1[i] + (phitieudirection[i] == 1 ? distance1 : -distance1);
								y2[i] = y1[i] - distance2;
							}
							
							else if(type >= 5 && type < 10){
								x3[i]= activity.getCamera().getCenterX() + 400;
								y3[i] = activity.getCamera().getCenterY() - 240;
								float distance1 = 300;
								float distance2 = 120;
								x2[i] = x1[i]  + (phitieudirection[i] == 1 ? distance1 : -distance1);
								y2[i] = y1[i] - distance2;
							}

							else if(type >= 10 && type < 15){
								x3[i] = activity.getCamera().getCenterX() - 400;
								y3[i] = activity.getCamera().getCenterY() + 240;
								float distance1 = 300;
								float distance2 = 120;
								x2[i] = x1[i] + (phitieudirection[i] == 1 ? distance1 : -distance1);
								y2[i] = y1[i] + distance2;
							}
							else{
								x3[i] = activity.getCamera().getCenterX() + 400;
								y3[i] = activity.getCamera().getCenterY() + 240;
								float distance1 = 300;
								float distance2 = 120;
								x2[i] = x1[i] + (phitieudirection[i] == 1 ? distance1 : -distance1);
								y2[i] = y1[i] + distance2;
							}
						}
						// 35 steps of 1/35 each, at 0.01 s per tick, make the curve last about
						// 0.35 s.
						maxpoint[i] = 35;
						t[i] = 0;
						offset[i] = (float)1 / maxpoint[i];
						break;
					}
					break;
				}
			} 
		
			// Runs even when no slot was free.
			if(thrownb <= 0){
				thrownb = 0;
				kageWeapon = prekageWeapon;
				prekageWeapon = KageWeapon.KIEM;
			}
		}
		/**
		 * Every frame: collision tests, then hiding any shuriken whose top-left has left the
		 * 800x480 view.
		 */
		public void checkVisible(){
			float camX = activity.getEngine().getCamera().getCenterX();
			float camY = activity.getEngine().getCamera().getCenterY();
			int i = 0;
			for(Sprite phitieu : phitieusprite){
				if(phitieu.isVisible()){
					checkCollide(i);
					if(!PipoUtils.rectangle_inside(camX - 400, camY - 240, 800, 480, phitieu.getX(), phitieu.getY())){ 
						phitieu.setVisible(false);
					}
				}
				++i;
			}
			
		}
		/**
		 * An enemy hit needs overlap and centres within 45 px. A weapon hit needs that weapon's
		 * collide() to return true. Either one hides the shuriken.
		 */
		public void checkCollide(int i){
			if(!phitieuvse[i]){
				for(ArrayList<Enemy> enemyarr : enemies.values()){
					for(Enemy enemy : enemyarr){
						if(enemy.getHealth() <= 0 || !enemy.getMainSprite().isVisible() 
								|| !enemy.getMainSprite().collidesWith(phitieusprite[i]) ||  PipoUtils.getDistance(phitieusprite[i].getX() + phitieusprite[i].getWidth() / 2, phitieusprite[i].getY() + phitieusprite[i].getHeight() / 2, 
										enemy.getMainSprite().getX() + enemy.getMainSprite().getWidth() / 2, enemy.getMainSprite().getY()  + enemy.getMainSprite().getHeight() / 2) > 45){
							continue;
						}
						enemy.die();
						phitieuvse[i] = true;
						phitieusprite[i].setVisible(false);
						break;
					}
					if(phitieuvse[i]){
						break;
					}
				}
			}
			if(!phitieuvsvk[i]){
				for(IWeapon vkweapon : enemyweapons){
					if(!vkweapon.collide(phitieusprite[i])){
						continue;
					}
					phitieuvsvk[i] = true;
					phitieusprite[i].setVisible(false);
					break;
				}
			}
		}
		/**
		 * Straight flight: steep px per 0.01 s tick, about 400 px/s at 4, plus 30 degrees of spin
		 * per tick, wrapping to 0 at 360.
		 */
		public void move(float steep){
			for(int i = 0; i < phitieusprite.length; i++){
				if(phitieusprite[i].isVisible()){
					phitieusprite[i].setPosition(phitieusprite[i].getX() + ((phitieudirection[i] == -1) ? -steep : steep), phitieusprite[i].getY());
					float degree = (phitieusprite[i].getRotation()+30);
					if(degree >= 360){
						degree = 0;
					}
					phitieusprite[i].setRotation(degree);
				}
			}
		}
		/**
		 * Quadratic Bezier B(t) = (1-t)² P1 + 2(1-t)t P2 + t² P3. Example: t = 0.5 gives 0.25 P1 +
		 * 0.5 P2 + 0.25 P3. When P2 equals P3 the path is a straight line that slows near the
		 * target. After maxpoint steps the shot hides, with t having reached 34/35 rather than 1.
		 */
		public void movecurve(){
			for(int i = 0; i < phitieusprite.length; i++){
				if(phitieusprite[i].isVisible()){
					if(haspoint[i]){
						if(currentpoint[i] < maxpoint[i]){
							phitieusprite[i].setPosition((1-t[i])*(1-t[i]) * x1[i] + 2 * ((1- t[i]) * t[i]) * x2[i] + (t[i] * t[i]) * x3[i],
								  (1-t[i])*(1-t[i]) * y1[i] + 2 * ((1- t[i]) * t[i]) * y2[i] + (t[i] * t[i]) * y3[i]);
							++currentpoint[i];
							t[i]+=offset[i];
						}
						else{
							haspoint[i] = false;
							phitieusprite[i].setVisible(false);
						}
					}
					float degree = (phitieusprite[i].getRotation() + 30);
					if(degree >= 360){
						degree = 0;
					}
					phitieusprite[i].setRotation(degree);
				}
			}
		}
		
		private final class PhiTieuHandler implements IUpdateHandler{
			@Override
			public void onUpdate(float pSecondsElapsed) {
				checkVisible();
			}
			@Override
			public void reset() {
			}	
		}
		/**
		 * Reads kageWeapon.level on every tick, so shuriken already in flight move by the current
		 * weapon's level. Any level outside 1 to 3 hides them all.
		 */
		private final class PhiTieuCallBack implements ITimerCallback{
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				switch (kageWeapon.level) {
				case 1:
					move(4);
					break;
				case 2:
					move(8);
					break;
				case 3:
					movecurve();
					break;
				default:
					for(int i = 0; i < phitieusprite.length; i++)
						phitieusprite[i].setVisible(false);
					break;
				}
			}
		}
	}
	/**
	 * One chain head, xich, and its cord, dayxich, reused for every throw; attack() refuses a new
	 * throw while the head is visible.
	 */
	private final class Xich{
		/**
		 * The anchor is stored as an offset from mainSprite so the cord stays attached while the
		 * character moves; radius is the cord length in px.
		 */
		private float centerX, centerY, offsetmx, offsetmy, rotation, radius;
		private int xichdirection;
		private Sprite xich;
		private Sprite dayxich;
		private boolean vse, vsvk;
		public Xich() {
			ITextureRegion xichtr = PipoUtils.getTextureRegion(characterMap, "xichkage");
			ITextureRegion dayxichtr = PipoUtils.getTextureRegion(characterMap, "dayxichkage");
			xich = new Sprite(0, 0, xichtr, activity.getVertexBufferObjectManager());
			mainSprite.getParent().attachChild(xich);
			xich.setVisible(false);
			
			dayxich = new Sprite(0, 0, dayxichtr, activity.getVertexBufferObjectManager());
			mainSprite.getParent().attachChild(dayxich);
			dayxich.setVisible(false);
			// Rotation and scale pivot on the top middle, so scaling Y stretches the cord away
			// from the anchor.
			dayxich.setRotationCenter(dayxich.getWidth() / 2, 0);
			dayxich.setScaleCenter(dayxich.getWidth() / 2, 0);
			
			vse = false;
			vsvk = false;
			radius = 70;
			
			xich.registerUpdateHandler(new TimerHandler(0.01f, true, new XichCallback()));
		}
		
		/**
		 * Resets the sweep angle and both hit flags, then shows both sprites.
		 */
		public void xichattack(float centerX, float centerY, int xichdirection){
			this.centerX = centerX;
			this.centerY = centerY;
			this.offsetmx = centerX - mainSprite.getX();
			this.offsetmy = centerY - mainSprite.getY();
			this.xichdirection = xichdirection;
			rotation = 0;
			xich.setVisible(true);
			xich.setRotation(0);
			dayxich.setVisible(true);
			vse = false;
			vsvk = false;
			activity.getMusic().turnSound("xich.ogg");
		}
		/**
		 * Spins the head 50 degrees per tick, wrapping to 0 at -360, whether or not it is visible.
		 */
		public void xoayxich(){
			float xichRotation = xich.getRotation() - 50;
			if(xichRotation <= -360){
				xichRotation = 0;
			}
			xich.setRotation(xichRotation);
		}
		/**
		 * Advances the sweep 15 degrees per 0.01 s tick. The head sits radius px from the anchor,
		 * mirrored when facing left, and rises for positive angles because y grows downward.
		 * Example: at 90 degrees the head is 70 px straight above the anchor. It hides at 410
		 * degrees or more, which the 28th tick reaches at 420.
		 */
		public void xoay(){
			rotation += 15;
			float cX = (float) (mainSprite.getX() + offsetmx + radius * Math.cos((rotation / 180) * Math.PI) * (xichdirection == 1 ? 1 : -1));
			float cY = (float) (mainSprite.getY() + offsetmy - radius * Math.sin((rotation / 180) * Math.PI));
			//Xich
			xich.setPosition(cX - xich.getWidth() / 2, cY - xich.getHeight() / 2);
			//Day Xich
			float h2 = PipoUtils.getDistance(mainSprite.getX() + offsetmx, mainSprite.getY() + offsetmy, 
					cX, cY) ;
			// Cord length h2 divided by the texture height gives the stretch factor.
			dayxich.setScaleY(h2 / dayxich.getHeight());
			
			dayxich.setPosition(mainSprite.getX() + offsetmx, mainSprite.getY() + offsetmy);
			float h1 = PipoUtils.getDistance(dayxich.getX(), dayxich.getY(), cX, dayxich.getY());
			// h1 is the horizontal leg, so acos(h1 / h2) is the cord's angle from horizontal in
			// degrees; PipoUtils.checkPos picks the rotation formula for the quadrant.
			float cosin = h1 / h2;
			float dayxichRotation = (float)((Math.acos(cosin)/Math.PI) * 180);
			int quadrant = PipoUtils.checkPos(dayxich.getX(), dayxich.getY(), cX, cY);
			if(quadrant == 1){
				dayxich.setRotation(-90  + dayxichRotation);
			}
			else if(quadrant == 2){
				dayxich.setRotation(90 - dayxichRotation);
			}
			else if(quadrant == 3){
				dayxich.setRotation(90 + dayxichRotation);
			}
			else if(quadrant == 4){
				dayxich.setRotation(-90 - dayxichRotation);
			}
			checkCollide();
			if(rotation >= 410){
				xich.setVisible(false);
				dayxich.setVisible(false);
			}
		}
		/**
		 * Hits one enemy per throw, needing overlap and centres within 100 px. A weapon hit only
		 * sets its flag, and the chain keeps sweeping.
		 */
		public void checkCollide(){
			if(!vse){
				for(ArrayList<Enemy> enemyarr : enemies.values()){
					for(Enemy enemy : enemyarr){
						if(enemy.getHealth() <= 0 || !enemy.getMainSprite().isVisible() 
								|| !enemy.getMainSprite().collidesWith(xich) || PipoUtils.getDistance(xich.getX() + xich.getWidth() / 2, xich.getY() + xich.getHeight() / 2, 
										enemy.getMainSprite().getX() + enemy.getMainSprite().getWidth() / 2, enemy.getMainSprite().getY()  + enemy.getMainSprite().getHeight() / 2) > 100){
							continue;
						}
						enemy.die();
						vse = true;
						break;
					}
					if(vse){
						break;
					}
				}
			}
			if(!vsvk){
				for(IWeapon vkweapon : enemyweapons){
					if(!vkweapon.collide(xich)){
						continue;
					}
					vsvk = true;
					break;
				}
			}
		}
		
		private final class XichCallback implements ITimerCallback{
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				xoayxich();
				if(xich.isVisible()){
					xoay();
				}
			}
			
		}
	}
	/**
	 * Ten physics bombs, each with a sprite, a dynamic body, a connector and a fuse slot.
	 */
	private final class Bom{
		private Sprite[] bomsprite;
		private Body[] bombody;
		private float[] bomtime;
		private PhysicsConnector[] bomconnectors;
		private boolean[] bomvse;
		private boolean[] bomvsvk;
		
		public Bom() {
			ITextureRegion bomtr = PipoUtils.getTextureRegion(characterMap, "kagebom");
			
			bomsprite = new Sprite[10];
			bombody = new Body[10];
			bomtime = new float[10];
			bomconnectors = new PhysicsConnector[10];
			bomvse = new boolean[10];
			bomvsvk = new boolean[10];
			// Density 0, elasticity 0.6 and friction 0.5. Category 2 with mask -17, which is every
			// bit except 16, so bombs ignore fixtures of category 16.
			FixtureDef bomfixtureDef = PhysicsFactory.createFixtureDef(0.0f, 0.6f, 0.5f);
			bomfixtureDef.filter.categoryBits = 2;
			bomfixtureDef.filter.maskBits = -17;
			bomfixtureDef.filter.groupIndex = 0;
			for(int i = 0; i < bomsprite.length; i++){
				bomsprite[i] = new Sprite(0, 0, bomtr, activity.getVertexBufferObjectManager());
				bomsprite[i].setVisible(false);
				mainSprite.getParent().attachChild(bomsprite[i]);
				bombody[i] = PhysicsFactory.createBoxBody(world, bomsprite[i], BodyDef.BodyType.DynamicBody, bomfixtureDef);
				bombody[i].setUserData(DEFINEDUSERDATATYPE1);
				bomconnectors[i] = new PhysicsConnector(bomsprite[i], bombody[i], true, false);
				world.registerPhysicsConnector(bomconnectors[i]);
				// Bodies start inactive and become active only when thrown.
				bombody[i].setActive(false);
				bomtime[i] = 0;
				bomvse[i] = false;
				bomvsvk[i] = false;
			}
			bomsprite[0].registerUpdateHandler(new BomHandler());

			bomsprite[0].registerUpdateHandler(new TimerHandler(0.01f, true, new BomCallBack()));
		}
		/**
		 * An enemy hit calls die(5) and hides the bomb. BomHandler then sees the flag and
		 * detonates it.
		 */
		public void checkCollide(int i){
			if(!bomvse[i]){
				for(ArrayList<Enemy> enemyarr : enemies.values()){
					for(Enemy enemy : enemyarr){
						if(enemy.getHealth() <= 0 || !enemy.getMainSprite().isVisible() 
								|| !enemy.getMainSprite().collidesWith(bomsprite[i])  ||  PipoUtils.getDistance(bomsprite[i].getX() + bomsprite[i].getWidth() / 2, bomsprite[i].getY() + bomsprite[i].getHeight() / 2, 
										enemy.getMainSprite().getX() + enemy.getMainSprite().getWidth() / 2, enemy.getMainSprite().getY()  + enemy.getMainSprite().getHeight() / 2) > 45){
							continue;
						}
						enemy.die(5);
						bomvse[i] = true;
						bomsprite[i].setVisible(false);	
						break;
					}
					if(bomvse[i]){
						break;
					}
				}
			}
			if(!bomvsvk[i]){
				for(IWeapon vkweapon : enemyweapons){
					if(!vkweapon.collide(bomsprite[i])){
						continue;
					}
					bomvsvk[i] = true;
					bomsprite[i].setVisible(false);
					break;
				}
			}
		}
		/**
		 * Centres the body at (x, y) / 32, re-enables the connector and syncs the sprite at once.
		 * It then launches forward at 9 m/s and upward enough to rise 1 m, with a one-second fuse.
		 * Each throw spends one count, falling back to prekageWeapon at zero; with all ten bombs
		 * busy, nothing is thrown or spent.
		 */
		public void throwbom(float x, float y){
			for(int i = 0; i < bomsprite.length; i++){
				if(!bomsprite[i].isVisible()){
					bomsprite[i].setVisible(true);
					bomsprite[i].setPosition(x - bomsprite[i].getWidth()/2, y - bomsprite[i].getHeight()/2);
					bombody[i].setTransform(x / 32.0f, y / 32.0f, 0);
					bomconnectors[i].setUpdatePosition(true);
					bomconnectors[i].onUpdate(2);
					bombody[i].setActive(true);
					bomvse[i] = false;
					bomvsvk[i] = false;
					bombody[i].setLinearVelocity(direction == 1 ? 9 : -9, (float) -Math.sqrt(2 * world.getGravity().y * 1f));
					bomtime[i] = 1;
					
					--thrownb;
					if(thrownb <= 0){
						thrownb = 0;
						kageWeapon = prekageWeapon;
						prekageWeapon = KageWeapon.KIEM;
					}
					break;
				}
			}
		} 
		
		/**
		 * Per frame, for each visible bomb: caps fall speed at 15 m/s and tests hits. On a hit or
		 * an expired fuse, it hides the bomb, deactivates its body, freezes the connector and
		 * passes the sprite, moved 30 px up and left, to noEffect for a 40x40, 0.5 s explosion.
		 * setNoEffect must have been called first.
		 */
		private final class BomHandler implements IUpdateHandler{
			@Override
			public void onUpdate(float pSecondsElapsed) {
				for(int i = 0; i < bomsprite.length; i++){
					if(bomsprite[i].isVisible()){
						//limit falling speed
						if(bombody[i].getLinearVelocity().y >= 15){
							bombody[i].setLinearVelocity(bombody[i].getLinearVelocity().x, 15);
						}
						checkCollide(i);
						if(bomvsvk[i] || bomvse[i])
							bomtime[i] = 0;
						if(bomtime[i] <= 0){
							bomsprite[i].setVisible(false);
							bombody[i].setActive(false);
							bomconnectors[i].setUpdatePosition(false);
							bomsprite[i].setPosition(bomsprite[i].getX() - 30, bomsprite[i].getY() - 30);
							noEffect.explosered(bomsprite[i], 40, 40, 0.5f);
						}
					}
				}
			}
			@Override
			public void reset() {
			}	
		}
		/**
		 * Counts every fuse down by the timer's interval on each tick, clamped at zero, so expiry
		 * does not depend on frame rate.
		 */
		private final class BomCallBack implements ITimerCallback{
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				for(int i = 0; i < bomsprite.length; i++){
					bomtime[i] -= pTimerHandler.getTimerSeconds(); 
					bomtime[i] = (bomtime[i] <= 0) ? 0 : bomtime[i];
				}
			}
		}
	}
	

	
	
	/**
	 * Respawn rectangle in map pixels.
	 */
	private final class RecursePosition{
		float rpX, rpY, rpWidth, rpHeight;
		
		private RecursePosition(float x, float y, float width, float height){
			this.rpX = x;
			this.rpY = y;
			this.rpWidth = width;
			this.rpHeight = height;
		}
	}
	//respawn positions read from the map
	private final class RPList{
		/**
		 * current starts at 0 and keeps its last value whenever no rectangle is on screen.
		 */
		private int current;
		private ArrayList<RecursePosition> recursePositions = new ArrayList<Kage.RecursePosition>();

		private RPList(TMXObjectGroup tournOG) {
			ArrayList<TMXObject> tournOs = tournOG.getTMXObjects();
			for (TMXObject t : tournOs) {
				RecursePosition recursePosition = new RecursePosition(t.getX(), t.getY(), t.getWidth(), t.getHeight());
				recursePositions.add(recursePosition);
			}
		}

		//pick the on-screen respawn position nearest to kage
		public void checkCurrent(){
			// Only rectangles whose top-left lies inside the 800x480 view compete, and the nearest
			// one by centre-to-centre distance wins; a tie keeps the earlier index.
			float min = Float.MAX_VALUE;
			for(int i = 0; i < recursePositions.size(); i++){
				RecursePosition rp = recursePositions.get(i);
				if(!PipoUtils.rectangle_inside(activity.getEngine().getCamera().getCenterX() - 400, activity.getEngine().getCamera().getCenterY() - 240, 800, 480, rp.rpX, rp.rpY)){
					continue;
				}
				float itemdistance = PipoUtils.getDistance(mainSprite.getX() + mainSprite.getWidth() / 2, mainSprite.getY() + mainSprite.getHeight() / 2, 
						rp. rpX + rp.rpWidth / 2, rp.rpY + rp.rpHeight / 2);
				
				if(itemdistance < min){
					min = itemdistance;
					current = i;
				}
			}
		}
	}
	
	
}
