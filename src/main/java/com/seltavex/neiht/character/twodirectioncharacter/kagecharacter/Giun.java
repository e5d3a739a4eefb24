/*
 * Runs a segmented worm boss that follows Bezier paths. Its twenty body segments, with the head
 * last, are placed along a 200-point path held in dyX/dyY. Timer callbacks polling the shared
 * state field drive a cycle: HIDE waits two seconds, APPEAR grows the body along a fresh curve,
 * and MOVE reshapes the curve every tick while throwing a projectile at the player. A hit taken
 * during MOVE sends it to DISAPPEAR, which shrinks the body back to HIDE; the last hit leads to
 * DIE, where segments explode one after another. Battle bounds close the arena once the player
 * passes the boss and open again after the final explosion.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.character.UserData;

import java.util.ArrayList;
import java.util.Random;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.ui.activity.BaseGameActivity;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

public class Giun extends Enemy {

	/**
	 * State codes kept in the inherited state field; each callback checks it before doing
	 * anything.
	 */
	private static final int MOVE = 1;
	private static final int APPEAR = 0;
	private static final int DISAPPEAR = 2;
	private static final int HIDE = 3;
	private static final int DIE = 4;
	/**
	 * Twenty segments, where index 0 sits at the path start and the last slot is the head
	 * (mainSprite).
	 */
	private Sprite[] bodysprite;
	/**
	 * One explosion sprite per segment, at the same index as in bodysprite.
	 */
	private AnimatedSprite[] bodynosprite;
	private BodyNoSprite[] bodyNoSpritesAnimation;
	/**
	 * Path samples written by the refresh methods and read by arrange; both methods fill exactly
	 * MAXPOINT entries.
	 */
	private float[] dyX;
	private float[] dyY;
	/**
	 * Path anchors: (x1, y1) starts curves that run right when direction is 1, and (x2, y2) starts
	 * curves that run left when it is -1.
	 */
	private float x1, x2, y1, y2;
	private GiunStartHandler giunStartHandler;
	private GiunBattleBound[] giunBattleBounds;
	private DelayModifier giunHideModifier;
	private GiunAppearCallBack giunAppearCallBack;
	private GiunDisappearCallBack giunDisappearCallBack;
	private GiunMoveCallBack giunMoveCallBack;
	private GiunCollideHandler giunCollideHandler;
	/**
	 * Sample count of the path; a tenth of it gives the segment count.
	 */
	private final int MAXPOINT = 200;
	private GiunWeapon weapon;
	/**
	 * Seconds of remaining hit flash; each hit in die() adds 0.2 and the blink timer drains it.
	 */
	private float attackedDuration = 0;

	public Giun(TMXTiledMap characterMap, float x, float y,
			PhysicsWorld physics, BaseGameActivity activity, Scene scene,
			boolean isCameraUpdated, short categoryBits, short maskBits,
			short groupIndex) {
		super(characterMap, x, y, physics, activity, scene, isCameraUpdated,
				categoryBits, maskBits, groupIndex);
	}

	@Override
	public void receiveSignal(int signal) {
		// do nothing

	}

	/**
	 * Must be set before the first APPEAR, otherwise the paths start at 0.
	 */
	public void setXY(float x1, float y1, float x2, float y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/**
	 * Builds one wall per TMX object. Each wall is a vertical column of tiles plus a static Box2D
	 * box, and both start hidden and inactive.
	 */
	public void createGiunBattleBound(ITextureRegion bossbound, Scene scene,
			TMXObjectGroup tog) {
		giunBattleBounds = new GiunBattleBound[tog.getTMXObjects().size()];
		int count = 0;
		for (TMXObject to : tog.getTMXObjects()) {
			// Truncates, e.g. an object 96 high with a 32-high region gives 3 tiles stacked down
			// from the object's top.
			int tileCount = (int) (to.getHeight() / bossbound.getHeight());

			SpriteBatch spriteBatch = new SpriteBatch(bossbound.getTexture(),
					tileCount, activity.getVertexBufferObjectManager());
			for (int i = 0; i < tileCount; i++) {
				float x = to.getX();
				float y = to.getY();
				spriteBatch.drawWithoutChecks(bossbound, x, y
						+ bossbound.getHeight() * i, bossbound.getWidth(),
						bossbound.getHeight(), Color.WHITE_ABGR_PACKED_FLOAT);
			}
			spriteBatch.submit();
			scene.attachChild(spriteBatch);
			spriteBatch.setVisible(false);

			FixtureDef fixtureDef = PhysicsFactory.createFixtureDef(0.0f,
					0.0f, 0.0f);
			// Category 4, colliding with every category; a negative group index stops fixtures of
			// that group from colliding with each other.
			fixtureDef.filter.categoryBits = 4;
			fixtureDef.filter.maskBits = -1;
			fixtureDef.filter.groupIndex = -1;
			// Box bodies are positioned by their center, hence the half-size offsets.
			Body boundBody = PhysicsFactory.createBoxBody(world, to.getX()
					+ to.getWidth() / 2, to.getY() + to.getHeight() / 2,
					to.getWidth(), to.getHeight(), BodyDef.BodyType.StaticBody,
					fixtureDef);

			boundBody.setUserData(DEFINEDUSERDATATYPE2);

			giunBattleBounds[count] = new GiunBattleBound(spriteBatch,
					boundBody);
			count++;
		}

	}

	public void createWeapon(ITextureRegion vk, Scene scene) {
		weapon = new GiunWeapon(vk, scene);
	}

	/**
	 * Must run after mainSprite exists and before the fight starts, because arrange, setVisible
	 * and the collide handler all walk bodysprite.
	 */
	public void createBodySprite(ITextureRegion bodyregion, Scene scene) {
		// 200 / 10 = 20 segments; the loop creates only the first 19.
		bodysprite = new Sprite[MAXPOINT / 10];
		for (int i = 0; i < bodysprite.length - 1; i++) {
			bodysprite[i] = new Sprite(mainSprite.getX(), mainSprite.getY(),
					bodyregion, activity.getVertexBufferObjectManager());
			scene.attachChild(bodysprite[i]);
			bodysprite[i].setVisible(false);
		}
		bodysprite[bodysprite.length - 1] = mainSprite;
		// Re-attaching moves the head to the end of the scene's children, so it draws above the
		// segments created just before.
		mainSprite.detachSelf();
		scene.attachChild(mainSprite);

		bodynosprite = new AnimatedSprite[bodysprite.length];

		// The explosion frames come from the map's "bossno2" region and must be a tiled region for
		// the cast.
		ITiledTextureRegion bodynospriteregion = (ITiledTextureRegion) PipoUtils
				.getTextureRegion(characterMap, "bossno2");

		for (int i = 0; i < bodynosprite.length; i++) {
			bodynosprite[i] = new AnimatedSprite(mainSprite.getX(),
					mainSprite.getY(), bodynospriteregion,
					activity.getVertexBufferObjectManager());
			scene.attachChild(bodynosprite[i]);
			bodynosprite[i].setVisible(false);
		}

		// Each listener keeps its index so the finished animation can hide the matching segment.
		bodyNoSpritesAnimation = new BodyNoSprite[bodysprite.length];
		for (int i = 0; i < bodysprite.length; i++)
			bodyNoSpritesAnimation[i] = new BodyNoSprite(i);

	}

	/**
	 * Covers the head too, since it occupies the last slot.
	 */
	public void setVisible(boolean isVisible) {
		for (int i = 0; i < bodysprite.length; i++) {
			bodysprite[i].setVisible(isVisible);
		}

	}

	@Override
	public void initProperties() {
		// The body is made static, so the sprite is moved only by arrange and not by physics.
		body.setUserData(new UserData(SIGNALTYPE1, this));
		body.setType(BodyDef.BodyType.StaticBody);

		mainSprite.setVisible(false);

		// Lifts the sprite by its height so its bottom edge sits at the spawn point.
		mainSprite.setPosition(initX, initY - mainSprite.getHeight());

		if (mainSprite instanceof AnimatedSprite) {
			((AnimatedSprite) mainSprite).animate(130, true);
		}

		health = 7;

		isPositionUpdated = false;
		direction = 1;
		// Starts in HIDE, but nothing leaves that state until registerHandler adds the two-second
		// delay.
		state = HIDE;
		dyX = new float[MAXPOINT];
		dyY = new float[MAXPOINT];

		giunStartHandler = new GiunStartHandler();
		// Waits for the player to approach; the movement timers are registered only then.
		mainSprite.registerUpdateHandler(giunStartHandler);
		// blink red while recently hit
		mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true,
				new ITimerCallback() {

					boolean flag = true;

					@Override
					public void onTimePassed(TimerHandler pTimerHandler) {
						if (attackedDuration > 0) {
							if (flag)
								mainSprite.setColor(1, 0, 0);
							else
								mainSprite.setColor(1, 1, 1);
							flag = !flag;
							// Every 0.05 s tick removes 0.1, so one hit's 0.2 gives roughly two
							// ticks of red and white alternation.
							attackedDuration -= 0.1f;
						} else {
							// Resetting the flag makes the next hit start on red.
							flag = true;
							mainSprite.setColor(1, 1, 1);
						}

					}
				}));
	}

	// handler
	private final class GiunHideListener implements
			IEntityModifier.IEntityModifierListener {

		Random random = new Random();

		@Override
		public void onModifierStarted(IModifier<IEntity> pModifier,
				IEntity pItem) {

		}

		@Override
		public void onModifierFinished(IModifier<IEntity> pModifier,
				IEntity pItem) {
			// Once the hide delay ends the worm appears again, from either anchor with equal odds.
			state = APPEAR;
			direction = random.nextInt(100) < 50 ? 1 : -1;

		}

	}

	/**
	 * Called once, from GiunStartHandler. The three timers all tick every 0.05 s and the collide
	 * check runs every frame.
	 */
	public void registerHandler() {
		giunHideModifier = new DelayModifier(2, new GiunHideListener());
		// Keeps the finished delay attached so DISAPPEAR can reset() it and start the two-second
		// hide again.
		giunHideModifier.setAutoUnregisterWhenFinished(false);
		mainSprite.registerEntityModifier(giunHideModifier);
		giunAppearCallBack = new GiunAppearCallBack();
		giunDisappearCallBack = new GiunDisappearCallBack();
		giunMoveCallBack = new GiunMoveCallBack();
		giunCollideHandler = new GiunCollideHandler();
		mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true,
				giunMoveCallBack));
		mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true,
				giunAppearCallBack));
		mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true,
				giunDisappearCallBack));
		mainSprite.registerUpdateHandler(giunCollideHandler);

	}

	private final class GiunWeapon {

		/**
		 * Distance in front of the head where a throw starts.
		 */
		private static final float fD = 30f;
		private Sprite vksprite;
		private GiunWeaponHandler giunWeaponHandler;
		/**
		 * Lets a single throw hurt the player only once; the next throw sets it again.
		 */
		boolean attacking = true;

		public GiunWeapon(ITextureRegion vkregion, Scene scene) {
			vksprite = new Sprite(0, 0, vkregion,
					activity.getVertexBufferObjectManager());
			vksprite.setScale(0.5f);
			scene.attachChild(vksprite);
			vksprite.setVisible(false);

			giunWeaponHandler = new GiunWeaponHandler();
			vksprite.registerUpdateHandler(giunWeaponHandler);
		}

		private final class GiunWeaponHandler implements IUpdateHandler {

			@Override
			public void onUpdate(float pSecondsElapsed) {
				// Only checked while a throw is in flight.
				if (vksprite.isVisible() && attacking) {
					Kage kage = (Kage) maincharacter;
					if (kage.collide(vksprite)) {
						float ax = vksprite.getX() + vksprite.getWidth() / 2;
						float ay = vksprite.getY() + vksprite.getHeight() / 2;
						float bx = maincharacter.getMainSprite().getX()
								+ maincharacter.getMainSprite().getWidth() / 2;
						float by = maincharacter.getMainSprite().getY()
								+ maincharacter.getMainSprite().getHeight() / 2;
						float distance = PipoUtils.getDistance(ax, ay, bx, by);
						// Kage.collide must pass and the centers must also be within 40, so a
						// graze at the edge does not count.
						if (distance <= 40) {
							maincharacter.die(2);
							attacking = false;
						}

					}
				}
			}

			@Override
			public void reset() {

			}

		}

		/**
		 * Throws from a point fD ahead of the head toward the player's center, flying past it to
		 * three times that distance.
		 */
		public void attack() {
			vksprite.setVisible(true);

			float rotation = mainSprite.getRotation();
			float prero = 0;
			// Folds the head rotation into an angle from the vertical axis, e.g. rotation 30 gives
			// 60, so offsetX = cos60*30 = 15 and offsetY = sin60*30 ≈ 26.
			if (rotation < 90)
				prero = 90 - rotation;
			else if (rotation < 180)
				prero = rotation - 90;
			else if (rotation < 270)
				prero = 270 - rotation;
			else
				prero = rotation - 270;
			float offsetX = (float) (Math.abs(Math.cos(prero / 180 * Math.PI)) * fD);
			float offsetY = (float) (Math.abs(Math.sin(prero / 180 * Math.PI)) * fD);

			float ax = mainSprite.getX();
			float ay = mainSprite.getY();
			// The rotation range picks the sign of each offset; rotation 30 moves the start point
			// right by 15 and up by 26. A rotation of exactly 0 takes the else branches.
			if (rotation > 0 && rotation < 180)
				ax += offsetX;
			else
				ax -= offsetX;
			if ((rotation > 0 && rotation <= 90) || (rotation > 270))
				ay -= offsetY;
			else
				ay += offsetY;

			float bx = maincharacter.getMainSprite().getX()
					+ maincharacter.getMainSprite().getWidth() / 2;
			float by = maincharacter.getMainSprite().getY()
					+ maincharacter.getMainSprite().getHeight() / 2;

			float distance = PipoUtils.getDistance(ax, ay, bx, by);
			// Duration uses only the distance to the player while the flight covers three times
			// that, so speed is always 240 per second; at distance 160 the throw lasts 2 s and
			// travels 480.
			float duration = distance / 80;

			vksprite.registerEntityModifier(new MoveModifier(duration, ax, (bx
					- ax) * 3 + ax, ay, (by - ay) * 3 + ay,
					new IEntityModifier.IEntityModifierListener() {

						@Override
						public void onModifierStarted(
								IModifier<IEntity> pModifier, IEntity pItem) {
							attacking = true;
						}

						@Override
						public void onModifierFinished(
								IModifier<IEntity> pModifier, IEntity pItem) {
							// Hiding the sprite on finish lets the next MOVE tick throw again.
							vksprite.setVisible(false);
						}
					}));
		}

	}

	private final class GiunCollideHandler implements IUpdateHandler {

		float distance;

		@Override
		public void onUpdate(float pSecondsElapsed) {
			// Only visible segments count, so a hidden or partly grown worm cannot kill through
			// segments not yet shown.
			for (Sprite sprite : bodysprite) {
				if (sprite.isVisible() && sprite.collidesWith(maincharacter.getMainSprite())) {
					distance = PipoUtils.getDistance(sprite.getX()
							+ sprite.getWidth() / 2, sprite.getY()
							+ sprite.getHeight() / 2,
							maincharacter.getMainSprite().getX()
									+ maincharacter.getMainSprite().getWidth()
									/ 2, maincharacter.getMainSprite().getY()
									+ maincharacter.getMainSprite().getHeight()
									/ 2);
					// Needs both bounding-box overlap and centers within 20.
					if (distance <= 20) {
						// kill Kage
						maincharacter.die();
					}
				}
			}
		}

		@Override
		public void reset() {

		}

	}

	/**
	 * Each MOVE tick rebuilds the whole curve with drifting control points and lays out the full
	 * body on it, so the worm keeps writhing in place.
	 */
	private final class GiunMoveCallBack implements ITimerCallback {

		int offsetY = 150;
		int offsetX = 0;
		boolean flag = true;
		boolean flag2 = true;

		@Override
		public void onTimePassed(TimerHandler pTimerHandler) {
			if (state == MOVE) {
				generatePath();
				arrange(MAXPOINT);
				// offsetY swings between 100 and 300 in steps of 5, and offsetX between -50 and
				// 100 in steps of 2, each reversing at its limits.
				offsetY += flag ? 5 : -5;
				if (offsetY >= 300)
					flag = false;
				if (offsetY <= 100)
					flag = true;

				offsetX += flag2 ? 2 : -2;
				if (offsetX >= 100)
					flag2 = false;
				if (offsetX <= -50)
					flag2 = true;

				// Throws whenever no throw is in flight, so throws follow each other while MOVE
				// lasts.
				if (!weapon.vksprite.isVisible()) {
					weapon.attack();
				}

			} else {
				// Leaving MOVE sets the offsets back so the next MOVE phase starts from the same
				// shape.
				offsetY = 150;
				offsetX = 0;
			}

		}

		/**
		 * The path starts at the anchor and its control points reach 250 units right (direction 1)
		 * or left, with offsetX shifting the three control points together.
		 */
		public void generatePath() {
			if (direction == 1) {
				refreshDyPosCubic(x1, y1, x1 + 100 + offsetX, y1 + offsetY, x1
						+ 150 + offsetX, y1 - offsetY, x1 + 250 + offsetX, y1
						- offsetY);
			} else {
				refreshDyPosCubic(x2, y2, x2 - 100 + offsetX, y2 + offsetY, x2
						- 150 + offsetX, y2 - offsetY, x2 - 250 + offsetX, y2
						- offsetY);
			}
		}

	}

	/**
	 * Shrinks the body by drawing it on fewer path samples each tick, then hides it and restarts
	 * the hide delay.
	 */
	private final class GiunDisappearCallBack implements ITimerCallback {

		int point = MAXPOINT;

		@Override
		public void onTimePassed(TimerHandler pTimerHandler) {
			if (state == DISAPPEAR) {
				arrange(point);
				// point goes 200, 192, … 0, then -8, which ends the phase; arrange(0) still shows
				// segment 0.
				point -= 8;
				if (point < 0) {
					setVisible(false);
					state = HIDE;
					// Restarts the kept DelayModifier so GiunHideListener fires again two seconds
					// later.
					giunHideModifier.reset();
					point = MAXPOINT;
				}
			}

		}

	}

	private final class GiunAppearCallBack implements ITimerCallback {

		/**
		 * While this stays false the path is recomputed each tick, with offsetY swinging between
		 * 130 and 170.
		 */
		boolean generatePath = false;
		float offsetY = 150;
		int point = 0;
		int count = 0;
		boolean flag = true;

		@Override
		public void onTimePassed(TimerHandler pTimerHandler) {
			if (state == APPEAR) {
				if (!generatePath) {
					generatePath();
					if (count == 50)
						generatePath = true;
					else {
						offsetY += flag ? 5 : -5;
						if (offsetY >= 170)
							flag = false;
						if (offsetY <= 130)
							flag = true;
						count++;
					}
				}
				// Grows the body over more samples each tick.
				arrange(point);
				point += 8;

				// After calls with point 0, 8, … 200, point reaches 208 and the state becomes
				// MOVE, about 1.3 s after appearing.
				if (point > MAXPOINT) {
					generatePath = false;
					count = 0;
					state = MOVE;
					point = 0;
				}
			}
		}

		public void generatePath() {
			if (direction == 1) {
				refreshDyPosCubic(x1, y1, x1 + 100, y1 + offsetY, x1 + 150, y1
						- offsetY, x1 + 250, y1 - offsetY);
			} else {
				refreshDyPosCubic(x2, y2, x2 - 100, y2 + offsetY, x2 - 150, y2
						- offsetY, x2 - 250, y2 - offsetY);
			}
		}

	}

	/**
	 * The lost amount is ignored; every hit is handled the same way.
	 */
	@Override
	public void die(int lost) {
		die();
	}

	@Override
	public void die() {
		// Hits count only during MOVE; in every other state the worm cannot be damaged.
		if (state == MOVE) {
			attackedDuration += 0.2f;
			lostHealth();
			health--;
			if (health > 0)
				state = DISAPPEAR;
			else {
				state = DIE;

				// make explosion
				for (int i = 0; i < bodysprite.length; i++) {
					// Segment i explodes after 0.1*(i+1) s, so segment 0 goes at 0.1 s and the
					// head at 2.0 s.
					bodysprite[i].registerEntityModifier(new DelayModifier(
							0.1f * (i + 1), new BodyNoSpriteDelay(i)));
				}

			}
		}
	}

	private final class BodyNoSprite implements
			AnimatedSprite.IAnimationListener {

		int index;

		public BodyNoSprite(int index) {
			this.index = index;
		}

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
			bodynosprite[index].setVisible(false);
			bodysprite[index].setVisible(false);
			// last segment exploded: open the battle bounds
			if (index == bodysprite.length - 1) {
				clearUpdateHandler();
				for (GiunBattleBound giunBattleBound : giunBattleBounds)
					giunBattleBound.disappear();
			}
		}

	}

	private final class BodyNoSpriteDelay implements
			IEntityModifier.IEntityModifierListener {

		int index;

		public BodyNoSpriteDelay(int index) {
			this.index = index;
		}

		@Override
		public void onModifierStarted(IModifier<IEntity> pModifier,
				IEntity pItem) {

		}

		@Override
		public void onModifierFinished(IModifier<IEntity> pModifier,
				IEntity pItem) {
			bodynosprite[index].setVisible(true);
			// Centers the explosion on the segment, whatever the two sprites' sizes.
			bodynosprite[index].setPosition(bodysprite[index].getX()
					+ bodysprite[index].getWidth() / 2 - bodynosprite[index].getWidth()
					/ 2, bodysprite[index].getY() + bodysprite[index].getHeight()
					/ 2 - bodynosprite[index].getHeight() / 2);
			// Plays once at 70 ms per frame, with the per-index listener hiding both sprites at
			// the end.
			bodynosprite[index].animate(70, false, bodyNoSpritesAnimation[index]);
			activity.getMusic().turnSound("explosion.ogg");
		}

	}

	/**
	 * Lays segments along path samples 1..point-1. A segment j is moved to a sample lying within
	 * 20 of segment j-1, so the body forms a chain with links about 20 apart, and each placed
	 * segment is rotated to face away from its predecessor.
	 */
	public void arrange(int point) {
		bodysprite[0].setPosition(dyX[0], dyY[0]);
		bodysprite[0].setVisible(true);

		// Caps at the sample count, since APPEAR can pass values past MAXPOINT.
		if (point > MAXPOINT)
			point = MAXPOINT;
		float c1, c2;
		int type;
		float degree, cosine;
		for (int i = 1; i < point; i++) {
			for (int j = 1; j < bodysprite.length; j++) {
				// For each sample the check runs on every link, so a segment that has just moved
				// can pull the next one on later samples.
				if (PipoUtils.getDistance(dyX[i], dyY[i], bodysprite[j - 1]
						.getX(), bodysprite[j - 1].getY()) <= 20) {
					bodysprite[j].setVisible(true);
					bodysprite[j].setPosition(dyX[i], dyY[i]);

					// c1 is the horizontal gap alone and c2 the full distance, so c1/c2 is the
					// cosine of the link's angle from horizontal, e.g. gap (3, 4) gives 3/5 and
					// about 53.13 degrees.
					c1 = PipoUtils.getDistance(bodysprite[j - 1].getX(),
							bodysprite[j - 1].getY(), bodysprite[j].getX(),
							bodysprite[j - 1].getY());
					c2 = PipoUtils.getDistance(bodysprite[j - 1].getX(),
							bodysprite[j - 1].getY(), bodysprite[j].getX(),
							bodysprite[j].getY());
					// Skipped when the link is vertical or has zero length, so the division cannot
					// be by zero; the segment then keeps its previous rotation.
					if (c1 > 0 && c2 > 0) {
						cosine = c1 / c2;

						degree = (float) Math.acos(cosine);
						degree = (float) (degree / Math.PI * 180);

						type = PipoUtils.checkPos(bodysprite[j - 1].getX(),
								bodysprite[j - 1].getY(), bodysprite[j].getX(),
								bodysprite[j].getY());
						// The quadrant code from checkPos maps the 0..90 angle onto the full
						// circle.
						if (type == 1) {
							degree += 90;
						} else if (type == 2) {
							degree = 270 - degree;
						} else if (type == 3) {
							degree += 270;
						} else if (type == 4) {
							degree = 90 - degree;
						}
						bodysprite[j].setRotation(degree);
						// The head copies every link's rotation, so in the end it faces like the
						// last link rotated.
						bodysprite[bodysprite.length - 1].setRotation(degree);
					}

					if (j == bodysprite.length - 1) {
						// The head is shifted from the sample point by (-25, -20).
						bodysprite[j].setPosition(dyX[i] - 25, dyY[i] - 20);
					}
				}
			}
		}
	}

	/**
	 * Fills the path with a fifth-degree Bezier curve through six control points, using binomial
	 * weights 1, 5, 10, 10, 5, 1.
	 */
	public void refreshDyPosFifthOrder(float X1, float Y1, float X2, float Y2,
			float X3, float Y3, float X4, float Y4, float X5, float Y5,
			float X6, float Y6) {
		float t = 0;
		float offset = 0.005f;
		// t runs 0, 0.005, … 0.995, so the last sample sits just short of the end control point.
		for (int i = 0; i < 200; i++) {
			float u = 1 - t;
			float u5 = u * u * u * u * u;
			float tu4 = 5 * t * u * u * u * u;
			float t2u3 = 10 * t * t * u * u * u;
			float t3u2 = 10 * t * t * t * u * u;
			float t4u = 5 * t * t * t * t * u;
			float t5 = t * t * t * t * t;
			dyX[i] = u5 * X1 + tu4 * X2 + t2u3 * X3 + t3u2 * X4 + t4u * X5
					+ t5 * X6;
			dyY[i] = u5 * Y1 + tu4 * Y2 + t2u3 * Y3 + t3u2 * Y4 + t4u * Y5
					+ t5 * Y6;
			t += offset;
		}
	}

	/**
	 * Fills the path with a cubic Bezier curve; at t = 0.5 the weights are 0.125, 0.375, 0.375 and
	 * 0.125.
	 */
	public void refreshDyPosCubic(float X1, float Y1, float X2, float Y2,
			float X3, float Y3, float X4, float Y4) {
		float t = 0;
		float offset = 0.005f;
		for (int i = 0; i < 200; i++) {
			float u = 1 - t;
			float tt = t * t;
			float uu = u * u;
			float uuu = uu * u;
			float ttt = tt * t;
			float ut3 = 3 * uu * t;
			float utt3 = 3 * u * tt;
			dyX[i] = uuu * X1 + ut3 * X2 + utt3 * X3 + ttt * X4;
			dyY[i] = uuu * Y1 + ut3 * Y2 + utt3 * Y3 + ttt * Y4;
			t += offset;
		}
	}

	/**
	 * Pairs a wall's tiles with its collider so both can be shown or hidden together.
	 */
	private final class GiunBattleBound {

		private SpriteBatch spriteBatch;
		private Body boundBody;

		public GiunBattleBound(SpriteBatch spriteBatch, Body boundBody) {
			this.spriteBatch = spriteBatch;
			this.boundBody = boundBody;
			// New walls start hidden and do not collide until the fight begins.
			disappear();
		}

		public void appear() {
			spriteBatch.setVisible(true);
			boundBody.setActive(true);
		}

		public void disappear() {
			spriteBatch.setVisible(false);
			boundBody.setActive(false);
		}
	}

	private final class GiunStartHandler implements IUpdateHandler {

		boolean start = false;

		@Override
		public void onUpdate(float pSecondsElapsed) {
			// Fires once, when the player's left edge passes 100 units beyond the boss's.
			if (!start
					&& maincharacter.getMainSprite().getX() > mainSprite.getX() + 100) {
				start = true;
				
				registerHandler();
				for (GiunBattleBound giunBattleBound : giunBattleBounds)
					giunBattleBound.appear();
				
				// Each Quai5 enemy has its health brought to zero and then die() called on it when
				// the fight begins.
				for (ArrayList<Enemy> enemyarr : enemies.values())
					for (Enemy enemy : enemyarr) {
						if (enemy instanceof Quai5) {
							enemy.addHealth(-enemy.getHealth());
							enemy.die();
						}
					}
			}
		}

		@Override
		public void reset() {

		}
	}

}
