/*
 * An enemy that stays idle until the main character comes within 400 px, then repeatedly faces the
 * player and throws a spinning weapon along an out-and-back curve. Quai6UpdateHandler counts
 * update calls in the WAITING state and calls attack(), whose animation listener launches the
 * weapon when the sprite leaves frame 1. The inner Quai6Vk steps the weapon through 100
 * precomputed Bézier points on its own timer, damages the player at most once per throw, and
 * returns the enemy to WAITING when the path ends or when a third hit makes it drop. The shared
 * attacked flag pauses the weapon after a hit and is cleared every 0.4 s.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.badlogic.gdx.math.Vector2;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.character.UserData;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.ui.activity.BaseGameActivity;
import org.andengine.util.modifier.IModifier;

public class Quai6 extends Enemy {

	private AttackAnimation attackAnimation;
	private Quai6UpdateHandler quai6UpdateHandler;
	private AttackCheckCallBack attackCheckCallBack;
	private AnimatedSprite animatedSprite;

	/**
	 * The update handler counts toward a throw only in WAITING; ATTACKING lasts until the weapon's
	 * path ends or its drop finishes.
	 */
	private static final int WAITING = 0;
	private static final int ATTACKING = 1;

	/**
	 * Set by a hit on the weapon, which freezes its movement until AttackCheckCallBack clears it,
	 * at most 0.4 s later.
	 */
	private boolean attacked = false;
	/**
	 * Blink budget: each die() call adds 0.2 and the 0.05 s blink timer spends 0.1 per tick.
	 */
	private float attackedDuration = .0f;
	private Quai6Vk weapon;

	public Quai6(TMXTiledMap characterMap, float initX, float initY,
			PhysicsWorld physicWorld, BaseGameActivity activity, Scene scene,
			boolean isCameraUpdated, final short categorybit,
			final short maskbit, final short groupindex) {
		super(characterMap, initX, initY, physicWorld, activity, scene,
				isCameraUpdated, categorybit, maskbit, groupindex);
	}

	/**
	 * Must be called before attack() or a fatal die(), since both use weapon.
	 */
	public void createWeapon(Scene scene) {
		ITextureRegion vkregion = PipoUtils.getTextureRegion(characterMap,
				"vkbumerang");
		weapon = new Quai6Vk(vkregion, scene);
	}

	@Override
	public void initProperties() {
		body.setUserData(new UserData(SIGNALTYPE1, this));
		mainSprite.setVisible(true);
		// Subtracting the height puts the sprite's bottom edge at initY.
		mainSprite.setPosition(initX, initY - mainSprite.getHeight());

		// mainSprite must be an AnimatedSprite, or this cast throws.
		this.animatedSprite = (AnimatedSprite) mainSprite;
		health = 5;
		state = WAITING;
		this.isPositionUpdated = false;
		quai6UpdateHandler = new Quai6UpdateHandler();
		this.attackCheckCallBack = new AttackCheckCallBack();
		mainSprite.registerUpdateHandler(new TimerHandler(0.4f, true,
				attackCheckCallBack));
		mainSprite.registerUpdateHandler(quai6UpdateHandler);
		attackAnimation = new AttackAnimation();

		// blink red while recently hit
		this.mainSprite.registerUpdateHandler(new TimerHandler(.05f, true,
				new ITimerCallback() {
					boolean flag = true;

					@Override
					public void onTimePassed(TimerHandler pTimerHandler) {
						// While budget remains, each tick toggles between red and white and spends
						// 0.1, so one hit's 0.2 gives about two ticks of flashing; once spent,
						// flag resets so the next hit starts on red.
						if (attackedDuration > .0f) {
							if (flag) {
								mainSprite.setColor(1.0f, .0f, .0f);
							} else {
								mainSprite.setColor(1.0f, 1.0f, 1.0f);
							}
							flag = !flag;
							attackedDuration -= .1f;
						} else {
							flag = true;
							mainSprite.setColor(1.0f, 1.0f, 1.0f);
						}
					}
				}));
	}

	@Override
	public void receiveSignal(int index) {

	}

	@Override
	public void die() {
		// base class functionality
		super.die();
		// Every call, fatal or not, extends the blink.
		attackedDuration += 0.2f;
		// On death the weapon is hidden at once; VkAttackCallBack also stops moving it once health
		// is not positive.
		if (health <= 0) {
			this.weapon.vksprite.setVisible(false);
			activity.getMusic().turnSound("explosion.ogg");
		}

	}

	@Override
	public void die(final int lost) {
		// Health is lowered first so the check in die() sees the new value.
		this.health -= lost;
		this.die();
	}

	@Override
	public void attack() {
		// 150 ms per frame, played once; AttackAnimation throws the weapon partway through.
		this.animatedSprite.animate(150, false, attackAnimation);
	}

	@Override
	public IWeapon getWeapon() {
		return weapon;
	}

	private final class Quai6UpdateHandler implements IUpdateHandler {
		int count = 0;

		@Override
		public void onUpdate(float arg0) {
			// No attack counting happens until the two centers are within 400 px.
			if (!isActive) {
				float distance = PipoUtils.getDistance(
						mainSprite.getX() + mainSprite.getWidth() / 2,
						mainSprite.getY() + mainSprite.getHeight() / 2,
						maincharacter.getMainSprite().getX()
								+ maincharacter.getMainSprite().getWidth() / 2,
						maincharacter.getMainSprite().getY()
								+ maincharacter.getMainSprite().getHeight() / 2);

				if (distance <= 400) {

					isActive = true;
				}

			} else {
				// Contact kills the player only when the sprites overlap and their centers are
				// within 40 px.
				if (mainSprite.collidesWith(maincharacter.getMainSprite())) {
					float distance = PipoUtils.getDistance(
							mainSprite.getX() + mainSprite.getWidth() / 2,
							mainSprite.getY() + mainSprite.getHeight() / 2,
							maincharacter.getMainSprite().getX()
									+ maincharacter.getMainSprite().getWidth() / 2,
							maincharacter.getMainSprite().getY()
									+ maincharacter.getMainSprite().getHeight() / 2);
					if (distance <= 40)
						maincharacter.die();
				}

				if (state == WAITING) {
					// count is in update calls, not seconds, so the delay between throws depends
					// on frame rate.
					count++;
					if (count >= 75) {
						// Face the player: direction 1 when the player's center is to the right,
						// otherwise -1; the sprite is flipped for direction 1.
						if (mainSprite.getX() + mainSprite.getWidth() / 2 < maincharacter
								.getMainSprite().getX()
								+ maincharacter.getMainSprite().getWidth() / 2)
							direction = 1;
						else
							direction = -1;
						mainSprite.setFlippedHorizontal(direction != -1);
						attack();
						state = ATTACKING;
						count = 0;
					}
				}
			}

		}

		@Override
		public void reset() {

		}
	}

	private final class AttackCheckCallBack implements ITimerCallback {

		@Override
		public void onTimePassed(TimerHandler pTimerHandler) {

			attacked = false;
		}

	}

	private final class AttackAnimation implements
			AnimatedSprite.IAnimationListener {

		@Override
		public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
		}

		@Override
		public void onAnimationLoopFinished(final AnimatedSprite pAnimatedSprite,
				final int pRemainingLoopCount, final int pInitialLoopCount) {

		}

		@Override
		public void onAnimationStarted(final AnimatedSprite pAnimatedSprite,
				final int pInitialLoopCount) {

		}

		@Override
		public void onAnimationFrameChanged(final AnimatedSprite pAnimatedSprite,
				final int pOldFrameIndex, final int pNewFrameIndex) {
			// Fires as the animation moves off frame 1, launching the weapon once per play.
			if (pOldFrameIndex == 1) {
				weapon.vkattack();
			}
		}
	}

	private final class Quai6Vk implements IWeapon {
		/**
		 * MAXPOINT is the number of path samples; MAXHIT is how many hits on the weapon make it
		 * drop.
		 */
		private static final int MAXPOINT = 100;
		private static final int MAXHIT = 3;

		private Sprite vksprite;
		/**
		 * Filled by refreshDyPosCubic and read one point per timer tick through index.
		 */
		private float[] moveX = new float[MAXPOINT];
		private float[] moveY = new float[MAXPOINT];
		private int index = 0;
		private float rotation = 0f;
		private boolean isAttacking = false;
		/**
		 * Limits the weapon to one 2-point hit on the player per throw.
		 */
		private boolean canHit = true;
		private int hit = 0;
		private AnimatedSprite[] vkhiteffect;

		private VkAttackCallBack vkAttackCallBack;
		private VkHitListener vkHitListener;

		public Quai6Vk(ITextureRegion vkregion, Scene scene) {
			vksprite = new Sprite(0.0f, 0.0f, vkregion, activity
					.getVertexBufferObjectManager());
			scene.attachChild(vksprite);
			vksprite.setVisible(false);
			this.vkAttackCallBack = new VkAttackCallBack();
			this.vkHitListener = new VkHitListener();
			// One path step every 0.012 s, so 100 points take about 1.2 s.
			vksprite.registerUpdateHandler(new TimerHandler(0.012f, true,
					vkAttackCallBack));
		}

		@Override
		public void attachBloodSprite(AnimatedSprite[] bloodSprite) {
			this.vkhiteffect = bloodSprite;
		}

		@Override
		public boolean collide(Sprite sprite) {
			// Returns true only when the weapon is visible, overlapping and within 60 px center to
			// center; each such hit pauses the flight through attacked and shows a hit effect.
			if (vksprite.isVisible()) {
				if (vksprite.collidesWith(sprite)) {
					float distance = PipoUtils.getDistance(vksprite.getX()
							+ vksprite.getWidth() / 2,
							vksprite.getY() + vksprite.getHeight() / 2,
							sprite.getX() + sprite.getWidth() / 2,
							sprite.getY() + sprite.getHeight() / 2);
					if (distance <= 60) {
						attacked = true;
						hit++;
						hiteffect();

						// The third hit stops the flight and resets the enemy's animation to frame
						// 0; state stays ATTACKING until VkHitListener runs after the drop.
						if (hit == MAXHIT) {
							hit = 0;
							isAttacking = false;
							animatedSprite.stopAnimation(0);

							// drop the weapon out of the bottom of the screen
							float dropDistance = activity.getEngine().getCamera()
									.getCenterY()
									+ 240.0f - vksprite.getY();
							// The drop falls at 500 px/s. For example, dropDistance = 200 gives 0.4 × 200 /
							// 200 = 0.4 s.
							float dropTime = (0.4f * dropDistance) / 200.0f;
							vksprite.registerEntityModifier(new MoveYModifier(
									dropTime, vksprite.getY(), vksprite.getY()
											+ dropDistance, vkHitListener));
						}
						return true;
					}

				}

			}
			return false;
		}

		public void hiteffect() {
			// The first effect sprite that is hidden at this moment is started.
			// attachBloodSprite must have been called before the first hit.
			for (int i = 0; i < vkhiteffect.length; i++) {
				if (!vkhiteffect[i].isVisible()) {
					// The effect is centered vertically on the weapon and shifted left by a
					// quarter of its own width.
					vkhiteffect[i].setPosition(
							vksprite.getX() + vksprite.getWidth() / 2
									- vkhiteffect[i].getWidth() / 4,
							vksprite.getY() + vksprite.getHeight() / 2
									- vkhiteffect[i].getHeight() / 2);
					vkhiteffect[i].setVisible(true);
					vkhiteffect[i].animate(50, false, hideAnimation);
					break;
				}
			}
		}

		@Override
		public Vector2 getPosition(float centerX, float centerY) {
			return null;
		}

		/**
		 * Resets path index, hit count and canHit, then builds a path from the enemy's position 10
		 * px below its top.
		 */
		public void vkattack() {
			index = 0;
			isAttacking = true;
			vksprite.setVisible(true);
			canHit = true;
			hit = 0;
			vksprite.setFlippedHorizontal(direction != -1);
			// Both middle control points sit 400 px toward the player and the end equals the
			// start, so the weapon goes out and back on a flat line; with direction 1, x(t) = x +
			// 1200·t·(1−t), peaking 300 px out at t = 0.5.
			refreshDyPosCubic(
					mainSprite.getX(),
					mainSprite.getY() + 10,
					mainSprite.getX()
							- ((direction == -1) ? 1 : -1)
							* 400,
					mainSprite.getY() + 10,
					mainSprite.getX()
							- ((direction != -1) ? -1 : 1)
							* 400,
					mainSprite.getY() + 10, mainSprite.getX(),
					mainSprite.getY() + 10);
		}

		public void refreshDyPosCubic(final float mX1, final float mY1,
				final float mX2, final float mY2, final float mX3,
				final float mY3, final float mX4, final float mY4) {
			// t runs about 0, 0.01, …, 0.99, so the last sample lies just short of the end point.
			float t = .0f;
			float offset = 0.01f;
			for (int i = 0; i < MAXPOINT; i++) {
				// point.x=(1-t)^3*p[0].x+3*t*(1-t)^2*p[1].x+3*t^2*(1-t)*p[2].x+t^3*p[3].x
				float u = 1.0f - t;
				float tt = t * t;
				float uu = u * u;
				float uuu = uu * u;
				float ttt = tt * t;
				float ut3 = 3.0f * uu * t;
				float utt3 = 3.0f * u * tt;

				moveX[i] = uuu * mX1 + ut3 * mX2 + utt3 * mX3 + ttt * mX4;
				moveY[i] = uuu * mY1 + ut3 * mY2 + utt3 * mY3 + ttt * mY4;
				t += offset;
			}
		}

		private final class VkHitListener implements
				IEntityModifier.IEntityModifierListener {

			@Override
			public void onModifierFinished(
					IModifier<IEntity> pIEntityModifier, IEntity pItem) {
				// After the drop the weapon is hidden and the update handler may count toward the
				// next throw.
				vksprite.setVisible(false);
				state = WAITING;
			}

			@Override
			public void onModifierStarted(IModifier<IEntity> arg0,
					IEntity arg1) {
				
			}
		}

		private final class VkAttackCallBack implements ITimerCallback {

			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {

				// Moves only during a throw, not while paused by a hit, and not after death.
				if (isAttacking && !attacked && health > 0) {
					vksprite.setPosition(moveX[index], moveY[index]);
					vksprite.setRotation(rotation);
					// Spins 10 degrees per tick, wrapping to 0 at 360.
					rotation = rotation + 10.f;
					rotation = (rotation >= 360) ? 0 : rotation;
					index++;
					// index is advanced before this check, so reaching 100 ends the throw before
					// moveX[100] is read.
					if (index >= MAXPOINT) {

						isAttacking = false;
						state = WAITING;
						animatedSprite.stopAnimation(0);

						vksprite.setVisible(false);
					}
					if (canHit) {
						// maincharacter must be a Kage here, or the cast throws.
						Kage kage = (Kage) maincharacter;
						if (kage.collide(vksprite)) {
							maincharacter.die(2);
							canHit = false;
						}
					}
				}
				// Checked on every tick whether or not a throw is running, so the weapon stays
				// hidden after death.
				if (health <= 0) {
					vksprite.setVisible(false);
				}
			}

		}
	}

}
