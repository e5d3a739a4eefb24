/*
 * Drives a two-stage enemy built on Enemy. While whole, it stands still, turns toward the main
 * character once it comes within 400 units, and fires a horizontal projectile; touching it at
 * close range kills the character. The first hit that leaves health above zero brings in a walking
 * lower body and releases FlyPart, which flies a repeating sequence of straight-line paths and
 * shoots the same projectile. All behaviour runs from timers and update handlers registered on the
 * sprites, and these share the outer state and direction fields. createSprite and createWeapon
 * must run before die or attack is reached; initProperties registers the handlers and sets health
 * to 3.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.gnoud.playstate.PlayState;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.character.UserData;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.shape.IAreaShape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.ui.activity.BaseGameActivity;

public class Quai7 extends Enemy {

	private FlyPart flypart;

	/**
	 * The only projectile. The standing attack and the fly part both use it, and each shot moves
	 * the same body, so a new shot replaces one still in flight.
	 */
	private VKQuai7 weapon;

	/**
	 * Set from mainSprite in initProperties; die sets its alpha to 0 when the enemy splits.
	 */
	private AnimatedSprite animatedSprite;

	/**
	 * Hidden until the split; positioned by Quai7Connector.
	 */
	private AnimatedSprite bottombodysprite;

	/**
	 * STANDING and ATTACKING belong to the whole enemy; HALFSTANDING and MOVING belong to the
	 * walking lower body after the split.
	 */
	private static final int STANDING = 0;

	private static final int ATTACKING = 1;

	private static final int HALFSTANDING = 2;
	
	private static final int MOVING = 3;

	public Quai7(TMXTiledMap tmxTiledMap, float startTileX, float startTileY,
			PhysicsWorld physicsWorld, BaseGameActivity gameactivity,
			Scene baseScene, boolean isCameraUpdated, short categorybit, short maskbit,
			short groupbit) {
		super(tmxTiledMap, startTileX, startTileY, physicsWorld, gameactivity,
				baseScene, isCameraUpdated, categorybit, maskbit, groupbit);
	}

	/**
	 * Needs mainSprite, body and world from the superclass already in place; the lower body starts
	 * at mainSprite's position.
	 */
	public void createSprite(ITiledTextureRegion region,
			ITiledTextureRegion flyregion, Scene scene) {
		this.bottombodysprite = new AnimatedSprite(mainSprite.getX(),
				mainSprite.getY(), region, activity.getVertexBufferObjectManager());
		flypart = new FlyPart(flyregion, scene);
		scene.attachChild(bottombodysprite);
		bottombodysprite.setVisible(false);
		// Quai7Connector never reads the body and copies mainSprite's position instead, so the
		// lower body tracks the main sprite.
		world.registerPhysicsConnector(new Quai7Connector(bottombodysprite, body, true, false));
	}

	public void createWeapon(ITextureRegion region, Scene scene) {
		weapon = new VKQuai7(region, scene);
	}

	/**
	 * Subtracts damage before die() runs, so die() checks the new health; health 3 with damage 1
	 * leaves 2, which triggers the split.
	 */
	@Override
	public void die(int damage) {
		this.health -= damage;
		die();
	}

	/**
	 * Time left for the red flash. Each die() adds 0.2 and the 0.05 s timer in initProperties
	 * removes 0.1 per tick, so one hit gives about two ticks of flashing.
	 */
	private float attackedDuration = 0;
	@Override
	public void die() {
		attackedDuration+=0.2f;
		super.die();
		if (this.health <= 0) {
			this.bottombodysprite.setVisible(false);
			activity.getMusic().turnSound("explosion.ogg");
		}
		// A first hit that leaves health splits the enemy: the upper body fades out, the lower
		// body appears and walks, and the fly part starts its cycle. Nothing in this class sets state back to
		// STANDING afterwards, so the standing attack timer stops acting.
		if (this.health > 0 && (this.state == STANDING || this.state == ATTACKING)) {
			this.state = HALFSTANDING;
			this.animatedSprite.setAlpha(0);
			bottombodysprite.setVisible(true);
			// Every sprite in this class is flipped only when facing direction 1.
			bottombodysprite.setFlippedHorizontal(direction==-1?false:true);
			// canFly is now true and no path is loaded, so FlyPartUpdateHandler starts the first
			// climb on the next frame from mainSprite's position and facing.
			flypart.flydirection = direction;
			flypart.canFly = true;
			flypart.flysprite.setVisible(true);
			flypart.flysprite.setPosition(mainSprite.getX(), mainSprite.getY());
		}
	}

	@Override
	public void initProperties() {
		this.body.setUserData(new UserData(SIGNALTYPE1, this));
		mainSprite.setVisible(true);
		this.animatedSprite = (AnimatedSprite) mainSprite;
		// Stops the animation and shows tile 2 as the idle frame.
		animatedSprite.stopAnimation(2);
		this.health = 3;
		this.state = STANDING;
		// The 1 s attack timer acts only in STANDING and ATTACKING, the 0.5 s walk timer only in
		// HALFSTANDING and MOVING, and the update handler checks contact every frame in every
		// state.
		animatedSprite.registerUpdateHandler(new TimerHandler(1, true,
				new Quai7AttackCallBack()));
		animatedSprite.registerUpdateHandler(new TimerHandler(0.5f, true,new WalkingCallBack()));
		animatedSprite.registerUpdateHandler(new Quai7UpdateHandler());
		// While attackedDuration is positive, alternates red and white every tick; once it runs
		// out, it resets to white and flag, so the next hit starts on red.
		this.mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true, new ITimerCallback() {
			boolean flag = true;
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(attackedDuration>0){
					if(flag){
						mainSprite.setColor(1.0f, 0, 0);
					}else{
						mainSprite.setColor(1.0f, 1.0f, 1.0f);
					}
					flag = !flag;
					attackedDuration-=0.1f;
				}else{
					flag = true;
					mainSprite.setColor(1.0f, 1.0f, 1.0f);
				}
			}
		}));
	}

	/**
	 * Signal 0 interrupts a walk but leaves the body's velocity as it is. WalkingCallBack resumes
	 * MOVING on its next tick and sets a new velocity on the tick after, so up to 1 s can pass.
	 * Other values are ignored.
	 */
	@Override
	public void receiveSignal(int signalEffectState) {
		switch (signalEffectState) {
		case 0:
			if (state == MOVING) {
				state = HALFSTANDING;
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Spawns the projectile 40 below the sprite's top, at its left edge when facing -1 or 80 to
	 * the right when facing 1, flying level (action 0).
	 */
	@Override
	public void attack() {
		weapon.attack(mainSprite.getX() + (direction == -1 ? 0 : 80),
				mainSprite.getY() + 40, 0, direction);
	}

	/**
	 * onUpdate does not call super, so the body's transform never reaches the lower body directly.
	 */
	private final class Quai7Connector extends PhysicsConnector {

		public Quai7Connector(IAreaShape pAreaShape, Body pBody,
				boolean pUpdatePosition, boolean pUpdateRotation) {
			super(pAreaShape, pBody, pUpdatePosition, pUpdateRotation);
		}

		@Override
		public void onUpdate(float pSecondsElapsed) {
			bottombodysprite.setPosition(mainSprite.getX(), mainSprite.getY());
		}
	}

	/**
	 * Runs every 0.5 s. Entering MOVING resets count. On the next tick (count 1) it turns toward
	 * the character and moves at 3. At count 10, 4.5 s later, it stops and goes back to
	 * HALFSTANDING, which restarts the walk on the next tick.
	 */
	private final class WalkingCallBack implements ITimerCallback {
		int count = 0;
		@Override
		public void onTimePassed(TimerHandler pTimerHandler) {
			if (state == HALFSTANDING) {
				state = MOVING;
				count = 0;
			}
			if (state == MOVING && count==1) {
				if (bottombodysprite.getX() + bottombodysprite.getWidth()/2 < maincharacter
						.getMainSprite().getX() + maincharacter.getMainSprite().getWidth()/2) {
					direction = 1;
				} else {
					direction = -1;
				}
				bottombodysprite.setFlippedHorizontal(direction==-1?false:true);
				body.setLinearVelocity((direction == -1 ? -1 : 1) * 3, 0);
				bottombodysprite.animate(50,true);
			} 
			if(state==MOVING && count>=10 ){
				body.setLinearVelocity(0, body.getLinearVelocity().y);
				bottombodysprite.stopAnimation(0);
				state = HALFSTANDING;
			}
			count++;
		}
	}

	/**
	 * A contact kill needs the sprite bounds to overlap and the centres to be no more than 40
	 * apart, so an overlap of box corners alone does not count.
	 */
	private final class Quai7UpdateHandler implements IUpdateHandler {
		@Override
		public void onUpdate(float pSecondsElapsed) {
			if (mainSprite.collidesWith(maincharacter.getMainSprite())
					&& PipoUtils.getDistance(mainSprite.getX()
							+ mainSprite.getWidth() / 2, mainSprite.getY()
							+ mainSprite.getHeight() / 2, maincharacter
							.getMainSprite().getX()
							+ maincharacter.getMainSprite().getWidth() / 2,
							maincharacter.getMainSprite().getY()
									+ maincharacter.getMainSprite().getHeight()
									/ 2) <= 40) {
				maincharacter.die();
			}
		}

		@Override
		public void reset() {

		}

	}

	/**
	 * The tick that finds the character within 400 enters ATTACKING with count 1, the next makes
	 * 2, and the third makes 3, fires and returns to STANDING. In range it therefore shoots once
	 * every 3 s, turning to face the character on each ATTACKING tick.
	 */
	private final class Quai7AttackCallBack implements ITimerCallback {
		int count = 0;

		@Override
		public void onTimePassed(TimerHandler pTimerHandler) {
			// Nothing advances unless PlayState.PLAY is active; count keeps its value through the
			// pause.
			if (PlayState.PLAY.isActive()) {
				float enemyx = mainSprite.getX() + mainSprite.getWidth() / 2;
				float enemyy = mainSprite.getY() + mainSprite.getHeight() / 2;
				float charx = maincharacter.getMainSprite().getX()
						+ maincharacter.getMainSprite().getWidth() / 2;
				float chary = maincharacter.getMainSprite()
						.getY()
						+ maincharacter.getMainSprite().getHeight()
						/ 2;
				if (state == STANDING
						&& PipoUtils.getDistance(enemyx, enemyy, charx,
								chary) <= 400) {
					count = 0;
					state = ATTACKING;
				}
				if (state == ATTACKING) {
					count++;
					direction = ((enemyx < charx) ? 1 : -1);
					mainSprite.setFlippedHorizontal(direction==-1?false:true);
					if (count == 3) {
						attack();
						state = STANDING;
						count = 0;
					}
				}
			}
		}

	}

	/**
	 * Exposes the fly part rather than the projectile, so IWeapon calls such as collide and
	 * attachBloodSprite reach FlyPart.
	 */
	@Override
	public IWeapon getWeapon() {
		return flypart;
	}

	/**
	 * A reusable projectile on a kinematic body whose filter has maskBits 0, so Box2D reports no
	 * contacts for it; VKQuai7Handler detects hits with sprite checks instead.
	 */
	private class VKQuai7 {

		private Body vkBody;

		private Sprite vksprite;

		public VKQuai7(ITextureRegion vkregion, Scene scene) {
			this.vksprite = new Sprite(0, 0, vkregion,
					activity.getVertexBufferObjectManager());
			vksprite.setScale(0.5f);
			scene.attachChild(vksprite);
			vksprite.setVisible(false);
			FixtureDef fixtureDef = PhysicsFactory.createFixtureDef(0, 0, 0);
			fixtureDef.filter.categoryBits = 0x0004;
			fixtureDef.filter.maskBits = 0;
			fixtureDef.filter.groupIndex = -1;
			vkBody = PhysicsFactory.createBoxBody(world, vksprite,
					BodyDef.BodyType.KinematicBody, fixtureDef);
			vkBody.setUserData(DEFINEDUSERDATATYPE2);
			world
					.registerPhysicsConnector(new PhysicsConnector(vksprite,
							vkBody, true, false));
			vksprite.registerUpdateHandler(new VKQuai7Handler());
		}

		/**
		 * Horizontal speed is 8 toward direction. Action 0 flies level, action 1 moves at -6 in y
		 * and action 2 at +6, with rotations of 45 degrees of opposite sign that also flip with
		 * direction.
		 */
		public void attack(float startx, float starty, int action/*
																 * 0 thang 1
																 * cheo len 2
																 * cheo xuong
																 */,
				int direction) {
			if (action == 0) {
				vksprite.setRotation(0);
			} else if (action == 1) {
				vksprite.setRotation((direction == -1 ? 1 : -1) * 45);
			} else if (action == 2) {
				vksprite.setRotation((direction == -1 ? 1 : -1) * -45);
			}
			vksprite.setVisible(true);
			vksprite.setFlippedHorizontal(direction == -1 ? false : true);
			// The pixel start position is divided by 32 for the body transform; the
			// PhysicsConnector then places the sprite from the body.
			vkBody.setTransform(startx / 32,
					starty / 32, 0);
			vkBody.setLinearVelocity((direction == -1 ? -8 : 8),
					(action == 0 ? 0 : (action == 1 ? -6 : 6)));
		}

		private final class VKQuai7Handler implements IUpdateHandler {

			@Override
			public void onUpdate(float pSecondsElapsed) {
				// Only a visible projectile can hit. After a hit it is hidden, but its body keeps
				// moving until the next attack resets it.
				if (vksprite.isVisible()) {
					// The cast needs maincharacter to be a Kage; any other type throws here.
					Kage kage = (Kage) maincharacter;
					if (kage.collide(vksprite)) {
						float enemyx = vksprite.getX()
								+ vksprite.getWidth() / 2;
						float enemyy = vksprite.getY()
								+ vksprite.getHeight() / 2;
						float charx = maincharacter.getMainSprite().getX()
								+ maincharacter.getMainSprite().getWidth() / 2;
						float chary = maincharacter.getMainSprite()
								.getY() + maincharacter.getMainSprite()
								.getHeight() / 2;
						// Damage 2 lands only when Kage.collide agrees and the centres are within
						// 40.
						if (PipoUtils
								.getDistance(enemyx, enemyy, charx, chary) <= 40) {
							maincharacter.die(2);
							vksprite.setVisible(false);
						}
					}
				}
			}

			@Override
			public void reset() {

			}

		}

	}

	private final class FlyPart implements IWeapon {

		private boolean canFly = false;

		private boolean hasFlyPoint = false;

		private static final int FLYWAITING = 0;

		private static final int FLYUP = 1;

		private static final int FLYTOP = 2;

		private static final int FLYDOWN = 3;

		private static final int ENDFLY = 4;

		private static final int FLYATTACKING = 5;

		private AnimatedSprite flysprite;

		private AnimatedSprite[] vkhiteffect;

		private int flydirection = -1;

		private int flystate = FLYWAITING;

		/**
		 * Each path has 100 samples, played one per tick of the 0.01 s FlyPartCallBack timer.
		 */
		private static final int MAXPOINT = 100;

		private float moveX[], moveY[];

		/**
		 * Reset to 0 whenever a path is loaded; reaching MAXPOINT clears hasFlyPoint, which lets
		 * FlyPartUpdateHandler choose the next step.
		 */
		private int currentFlyPoint = 0;

		/**
		 * Hits the fly part can take in collide; kept apart from the outer health.
		 */
		int flyhealth = 3;

		public FlyPart(ITiledTextureRegion flyregion, Scene scene) {
			this.flysprite = new AnimatedSprite(mainSprite.getX(),
					mainSprite.getY(), flyregion,
					activity.getVertexBufferObjectManager());
			scene.attachChild(flysprite);
			flysprite.setVisible(false);
			flysprite.animate(100, true);
			moveX = new float[MAXPOINT];
			moveY = new float[MAXPOINT];
			flysprite.registerUpdateHandler(new FlyPartUpdateHandler());
			flysprite.registerUpdateHandler(new TimerHandler(0.01f, true,
					new FlyPartCallBack()));
			flysprite.registerUpdateHandler(new TimerHandler(0.5f, true,
					new FlyAttackCallBack()));
		}

		/**
		 * In FLYATTACKING it ticks every 0.5 s, faces the character and tilts 35 degrees. It fires
		 * on the 2nd and 4th ticks, 23 below the sprite's top, then returns to FLYWAITING so the
		 * flight restarts. Both shots use one projectile, so the second replaces the first if it
		 * is still flying.
		 */
		private final class FlyAttackCallBack implements ITimerCallback {
			int count = 0;
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if (canFly) {
					float flyenemyx = flysprite.getX()
							+ flysprite.getWidth() / 2;
					float maincharacterx = maincharacter.getMainSprite().getX()
							+ maincharacter.getMainSprite().getWidth() / 2;
					if (flystate == FLYATTACKING) {
						count++;
						flydirection = (flyenemyx < maincharacterx ? 1 : -1);
						flysprite.setFlippedHorizontal(flydirection == -1 ? false
								: true);
						flysprite.setRotation(flydirection == -1 ? 35 : -35);
						if (count == 2 || count == 4) {
							weapon.attack(
									flysprite.getX()
											+ (flydirection == -1 ? 0 : 80),
									flysprite.getY() + 23, 0, flydirection);
							if(count==4){
								flystate = FLYWAITING;
								count = 0;
								flysprite.setRotation(0);
							}
						}
					}
				}
			}
		}

		/**
		 * Acts only between paths. FLYWAITING loads a climb ending 250 ahead and 200 less in y,
		 * and FLYUP becomes FLYTOP at once. FLYTOP loads two horizontal legs of 250, reversing
		 * direction before each. FLYDOWN loads a dive to the character sprite's x and y, ENDFLY
		 * becomes FLYATTACKING, and FLYATTACKING waits for FlyAttackCallBack.
		 */
		private final class FlyPartUpdateHandler implements IUpdateHandler {

			int flyTopCount = 0;

			@Override
			public void onUpdate(float pSecondsElapsed) {
				if (canFly && !hasFlyPoint) {
					if (flystate == FLYWAITING) {
						flystate = FLYUP;
						hasFlyPoint = true;
						currentFlyPoint = 0;
						refreshDyPosCubic(
								flysprite.getX(),
								flysprite.getY(),
								flysprite.getX(),
								flysprite.getY() - 150,
								flysprite.getX() + 200
										* (flydirection == -1 ? -1 : 1),
								flysprite.getY() - 250,
								flysprite.getX() + 250
										* (flydirection == -1 ? -1 : 1),
								flysprite.getY() - 200);
					} else if (flystate == FLYUP) {
						flystate = FLYTOP;
						flyTopCount = 0;
					} else if (flystate == FLYTOP) {
						if (flyTopCount == 2) {
							flystate = FLYDOWN;
							// Returning skips the flip update. hasFlyPoint is still false, so
							// FLYDOWN is handled on the next frame.
							return;
						}
						flyTopCount++;
						flydirection = flydirection == -1 ? 1 : -1;
						hasFlyPoint = true;
						currentFlyPoint = 0;
						refreshDyPosCubic(flysprite.getX(), flysprite.getY(),
								flysprite.getX() + 250 * (flydirection == -1 ? -1 : 1),
								flysprite.getY(),
								flysprite.getX() + 250 * (flydirection == -1 ? -1 : 1),
								flysprite.getY(),
								flysprite.getX() + 250 * (flydirection == -1 ? -1 : 1),
								flysprite.getY());
					} else if (flystate == FLYDOWN) {
						flystate = ENDFLY;
						hasFlyPoint = true;
						currentFlyPoint = 0;
						float flyx = flysprite.getX();
						float flyy = flysprite.getY();
						float characterx = maincharacter.getMainSprite()
								.getX();
						float charactery = maincharacter.getMainSprite()
								.getY();
						flydirection = (flyx<characterx?1:-1);
						refreshDyPosCubic(flyx, flyy, characterx, charactery,
								characterx, charactery, characterx,
								charactery);
					} else if (flystate == ENDFLY) {
						flystate = FLYATTACKING;
					}
					flysprite.setFlippedHorizontal(flydirection == -1 ? false
							: true);
				}

			}

			@Override
			public void reset() {
			}
		}

		/**
		 * flag alternates every tick, adding 2 to y on every other sample as a jitter. zig never
		 * exceeds 3, so flag alone decides the offset.
		 */
		private final class FlyPartCallBack implements ITimerCallback {
			int zig = 0;
			boolean flag = false;

			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if (canFly) {
					if(hasFlyPoint){
						if (currentFlyPoint >= MAXPOINT) {
							hasFlyPoint = false;
						}else{
							flysprite.setPosition(moveX[currentFlyPoint], moveY[currentFlyPoint]+(flag&&zig<=3?2:0));
							flag = !flag;
							if(zig==3){
								zig=0;
							}
							zig++;
							currentFlyPoint++;
						}
					}
				}
			}
		}

		/**
		 * Interpolates straight from (a1x, a1y) to (a2x, a2y) with t from 0 to 0.99 in steps of
		 * 0.01. For example, a1x 100 and a2x 350 give 100, 102.5 … 347.5, so each path stops one
		 * step short of its end point.
		 */
		public void refreshDyPosCubic(float a1x, float a1y, float b1x,
				float b1y, float b2x, float b2y, float a2x, float a2y) {
			float t = 0.0f;
			float step = 0.01f;
			for (int i = 0; i < MAXPOINT; i++) {
				moveX[i] = (1 - t) * a1x + t * a2x;
				moveY[i] = (1 - t) * a1y + t * a2y;
				t += step;
			}
		}

		/**
		 * Returns null for every pivot.
		 */
		@Override
		public Vector2 getPosition(float pivotX, float pivotY) {
			return null;
		}

		/**
		 * Shows and animates every effect sprite that is currently hidden, placed about the fly
		 * part's centre. attachBloodSprite must have supplied the array before the first hit.
		 */
		public void hiteffect() {
			for (int i = 0; i < vkhiteffect.length; i++) {
				if (!vkhiteffect[i].isVisible()) {
					vkhiteffect[i].setPosition(flysprite.getX()
							+ flysprite.getWidth() / 2
							- vkhiteffect[i].getWidth() / 4,
							flysprite.getY() + flysprite.getHeight() / 2
									- vkhiteffect[i].getHeight() / 2);
					vkhiteffect[i].setVisible(true);
					vkhiteffect[i].animate(50, false, hideAnimation);
				}
			}
		}

		@Override
		public void attachBloodSprite(AnimatedSprite[] vkhiteffect) {
			this.vkhiteffect = vkhiteffect;
		}

		/**
		 * Counts a hit only when the fly part is visible, its bounds overlap the shape and the
		 * centres are within 60. Each hit removes one flyhealth and plays the effect; the third
		 * hit hides it and clears canFly, which stops all three FlyPart handlers. Returns true for
		 * each counted hit.
		 */
		@Override
		public boolean collide(Sprite shape) {
			if (flysprite.isVisible() && flysprite.collidesWith(shape)) {
				if(PipoUtils.getDistance(flysprite.getX()
						+ flysprite.getWidth() / 2, flysprite.getY()
						+ flysprite.getHeight() / 2, shape.getX()
						+ shape.getWidth() / 2, shape.getY()
						+ shape.getHeight() / 2) <= 60){
					flyhealth--;
					hiteffect();
					if(flyhealth<=0){
						flysprite.setVisible(false);
						canFly = false;
						explore(flysprite);
						activity.getMusic().turnSound("explosion.ogg");
					}
					return true;
				}
			}
			return false;
		}
	}
}
