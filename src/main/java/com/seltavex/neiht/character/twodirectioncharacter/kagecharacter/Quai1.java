/*
 * An enemy that stays idle until the hero comes within 400 pixels horizontally, then chases, jumps
 * when blocked and strikes at close range. initProperties registers four handlers on the sprite:
 * one runs act each frame while the body is active, two keep the state in step with vertical
 * velocity, and a 0.05-second timer flashes the sprite red while attackedDuration is positive. The
 * state moves among STANDING, MOVING, JUMPING and ATTACKING; each movement method acts only in
 * certain states, and an attack returns to STANDING when its animation ends. Damage arrives
 * through die(int), which lowers health, pauses the body briefly and starts the flash.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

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
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.ui.activity.BaseGameActivity;
import org.andengine.util.modifier.IModifier;

public class Quai1 extends Enemy {

	public static final int STANDING = 0;
	public static final int MOVING = 1;
	public static final int JUMPING = 2;
	public static final int ATTACKING = 3;
	/**
	 * Eight 100 ms frames, played over frames 0 to 7 as the run loop.
	 */
	private static final long[] RUNDURATION = { 100, 100, 100, 100, 100, 100,
			100, 100 };
	/**
	 * Three 100 ms frames, played once over frames 10 to 12 for a strike.
	 */
	private static final long[] ATTACKDURATION = { 100, 100, 100 };
	private static final float VELOCITY = 5.0f;
	private static final float JUMPHIGH = 3.0f;
	/**
	 * Flash time, lowered by 0.1 on each 0.05-second tick; the 0.2 set by die gives roughly two
	 * ticks, red and then white.
	 */
	private float attackedDuration = 0;
	private float veloc = VELOCITY;
	/**
	 * Grows by 0.05 on each act call spent in striking range without attacking, so about ten such
	 * calls pass before a strike.
	 */
	private float attackdelay = 0;

	@Override
	public void initProperties() {

		// Tags the physics body with SIGNALTYPE1 and this enemy.
		this.body.setUserData(new UserData(SIGNALTYPE1, this));
		this.mainSprite.setVisible(true);
		this.health = 2;
		this.mainSprite.registerUpdateHandler(new IUpdateHandler() {

			@Override
			public void reset() {

			}

			@Override
			public void onUpdate(float pSecondsElapsed) {
				// AI runs only while the body is active, so it stops during the pause that die
				// starts.
				if (body.isActive()) {
					act();
				}
			}

		});
		this.mainSprite.registerUpdateHandler(new IUpdateHandler() {

			@Override
			public void reset() {

			}

			@Override
			public void onUpdate(float pSecondsElapsed) {
				if (body.isActive()) {
					// Positive y velocity means falling, since jump launches with a negative y;
					// walking off a ledge therefore switches to JUMPING and shows frame 9.
					if ((state == MOVING || state == STANDING)
							&& body.getLinearVelocity().y > 0) {
						state = JUMPING;
						((AnimatedSprite) mainSprite).stopAnimation(9);
					}
				}
			}
		});
		this.mainSprite.registerUpdateHandler(new IUpdateHandler() {

			@Override
			public void reset() {

			}

			@Override
			public void onUpdate(float pSecondsElapsed) {
				// While airborne, frame 9 shows during the fall; a vertical speed of exactly zero
				// counts as landing and returns to standing.
				if (body.isActive() && state == JUMPING) {
					float velocity = body.getLinearVelocity().y;
					if (velocity > 0) {
						((AnimatedSprite) mainSprite).stopAnimation(9);
					} else {
						if (velocity == 0) {
							state = STANDING;
							stand();
						}
					}
				}
			}
		});
		this.mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true,
				new ITimerCallback() {
					boolean flag = true;

					@Override
					public void onTimePassed(TimerHandler timerHandler) {
						if (attackedDuration > 0) {

							if (flag) {
								mainSprite.setColor(1, 0, 0);
							} else {
								mainSprite.setColor(1, 1, 1);
							}

							flag = !flag;
							attackedDuration -= 0.1f;
						} else {
							flag = true;
							mainSprite.setColor(1, 1, 1);
						}
					}

				}));

	}

	public Quai1(TMXTiledMap tmx, float pX, float pY, PhysicsWorld pPhysicsWorld,
			BaseGameActivity pActivity, Scene pScene, boolean isCameraUpdated,
			short categoryBits, short maskBits, short groupIndex) {
		super(tmx, pX, pY, pPhysicsWorld, pActivity, pScene, isCameraUpdated,
				categoryBits, maskBits, groupIndex);

	}

	@Override
	public void stand() {
		// Only a standing or moving enemy can stop; horizontal speed is zeroed and vertical speed
		// kept, so gravity still applies.
		if (this.health > 0) {
			if (state == MOVING || state == STANDING) {
				state = STANDING;
				float velocY = body.getLinearVelocity().y;
				body.setLinearVelocity(0, velocY);
				((AnimatedSprite) mainSprite).stopAnimation(10);
			}
		}
	}

	@Override
	public void moveleft() {
		if (health > 0) {
			// Steering is also allowed in the air, but the run animation starts only on the step
			// out of STANDING and only if nothing is animating.
			if (state == MOVING || state == STANDING || state == JUMPING) {
				float velocY = body.getLinearVelocity().y;
				body.setLinearVelocity(-veloc, velocY);
				AnimatedSprite animation = ((AnimatedSprite) mainSprite);
				animation.setFlippedHorizontal(true);
				this.direction = -1;
				if (state == STANDING) {
					state = MOVING;
					if (!animation.isAnimationRunning()) {
						animation.animate(RUNDURATION, 0, 7, true);
					}
				}
			}
		}
	}

	@Override
	public void moveright() {
		if (health > 0) {
			if (state == STANDING || state == MOVING || state == JUMPING) {

				float velocY = body.getLinearVelocity().y;
				body.setLinearVelocity(veloc, velocY);
				AnimatedSprite animation = ((AnimatedSprite) mainSprite);
				animation.setFlippedHorizontal(false);
				this.direction = +1;
				if (state == STANDING) {
					state = MOVING;
					if (!animation.isAnimationRunning()) {
						animation.animate(RUNDURATION, 0, 7, true);
					}
				}
			}
		}
	}

	@Override
	public void jump() {
		if (health > 0) {
			if (state == STANDING || state == MOVING) {
				state = JUMPING;

				float velocX = body.getLinearVelocity().x;

				// The launch speed sqrt(2 * g * h) reaches height JUMPHIGH under gravity g; with g
				// = 10, h = 3 it is about 7.75, negated because up is negative y.
				body.setLinearVelocity(velocX, -(float) Math.sqrt(2
						* this.world.getGravity().y * JUMPHIGH));

				((AnimatedSprite) mainSprite).stopAnimation(8);
			}
		}
	}

	@Override
	public void die() {

		// The body is switched off for 0.3 seconds as hit stun and switched back on afterward.
		mainSprite.registerEntityModifier(new DelayModifier(0.3f,
				new IEntityModifier.IEntityModifierListener() {

					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier,
							IEntity pItem) {
						body.setActive(false);
						((AnimatedSprite) mainSprite).stopAnimation();
					}

					@Override
					public void onModifierFinished(
							IModifier<IEntity> pModifier, IEntity pItem) {
						body.setActive(true);
					}
				}));

		this.attackedDuration = 0.2f;
		super.die();
		// The explosion sound plays only on a hit that leaves health at zero or below.
		if (health <= 0) {
			activity.getMusic().turnSound("explosion.ogg");
		}

	}

	@Override
	public void die(int lost) {
		this.health -= lost;
		this.die();
	}

	@Override
	public void receiveSignal(int signalLevel) {
		// Signal 0 halts the enemy unless it is currently moving; other levels are ignored.
		switch (signalLevel) {
		case 0:
			if (state != MOVING) {
				state = STANDING;
				stand();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void attack() {
		// Only a standing or moving enemy can strike; it stops, then lunges with an impulse of 2
		// toward its facing direction.
		if (state == STANDING || state == MOVING) {
			state = ATTACKING;
			body.setLinearVelocity(0, 0);
			final AnimatedSprite animation = ((AnimatedSprite) mainSprite);
			float hitVelocity = (direction==-1)?-2:2;
			body.applyLinearImpulse(hitVelocity, 0,
					body.getPosition().x, body.getPosition().y, true);
			animation.animate(ATTACKDURATION, 10, 12, false,
					new AnimatedSprite.IAnimationListener() {

						@Override
						public void onAnimationStarted(
								AnimatedSprite pAnimatedSprite,
								int pInitialLoopCount) {

						}

						@Override
						public void onAnimationLoopFinished(
								AnimatedSprite pAnimatedSprite,
								int pRemainingLoopCount, int pInitialLoopCount) {

						}

						@Override
						public void onAnimationFrameChanged(
								AnimatedSprite pAnimatedSprite,
								int pOldFrameIndex, int pNewFrameIndex) {
							// The hit test runs on every frame change, so a hero who overlaps
							// through several frames has die called once for each.
							Sprite hero = maincharacter.getMainSprite();
							if (mainSprite.collidesWith(hero)) {
								maincharacter.die();
							}
						}

						@Override
						public void onAnimationFinished(
								AnimatedSprite pAnimatedSprite) {
							state = STANDING;
							stand();
						}
					});
		}
	}

	/**
	 * Activation first turns the enemy left, whichever side the hero is on. Within 60 pixels
	 * horizontally it faces the hero and strikes or waits; if the vertical gap there exceeds half
	 * its height it does nothing and keeps its current velocity. Otherwise it chases, jumping when
	 * moving yet stopped horizontally, which means something blocks it.
	 */
	private void act() {
		if (!isActive) {
			if (Math.abs(maincharacter.getMainSprite().getX()
					- mainSprite.getX()) <= 400) {
				isActive = true;
				moveleft();
			}
		} else {
			float distanceX = Math.abs(mainSprite.getX()
					- maincharacter.getMainSprite().getX());
			float distanceY = Math.abs(mainSprite.getY()
					- maincharacter.getMainSprite().getY());
			if (distanceX <= 400) {
				if (distanceX <= 60) {
					if (distanceY <= mainSprite.getHeight() / 2) {
						if (mainSprite.getX() < maincharacter.getMainSprite()
								.getX()) {
							this.direction = +1;
							this.mainSprite.setFlippedHorizontal(false);
						} else {
							this.direction = -1;
							this.mainSprite.setFlippedHorizontal(true);
						}
						// The hero must be a Kage here; its protected state holds off strikes, and
						// attackdelay does not grow while it holds.
						Kage kage = (Kage) maincharacter;
						if (!kage.isProtected()) {
							if (attackdelay >= 0.5f) {
								attack();
								attackdelay = 0;
							} else {
								attackdelay += 0.05f;
								stand();
							}
						} else {
							stand();
						}
					}

				} else if (mainSprite.getX() < maincharacter.getMainSprite()
						.getX()) {
					if (body.getLinearVelocity().x == 0 && state == MOVING) {
						jump();
					}
					moveright();
				} else {
					if (body.getLinearVelocity().x == 0 && state == MOVING) {
						jump();
					}
					moveleft();
				}
			}
		}
	}
}
