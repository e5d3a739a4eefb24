/*
 * Runs a patrolling enemy that moves back and forth on a kinematic body between minLeoX and
 * maxLeoX, and drops a projectile toward the main character. A per-frame handler reverses the
 * patrol at the limits. A one-second timer calls attack when the two sprites' centres are within
 * 400 px horizontally. attack freezes the patrol, plays a one-shot animation, then launches the
 * inner weapon along a 1 s path to the main character's centre height. After that path the
 * weapon's physics body takes over and flies horizontally. The state field and the weapon's
 * visibility together allow only one attack at a time.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.seltavex.neiht.character.UserData;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.PathModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.shape.IShape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.ui.activity.BaseGameActivity;
import org.andengine.util.math.MathUtils;
import org.andengine.util.modifier.IModifier;

public class QuaiThanhLeo extends Enemy {

	/**
	 * attack only starts from MOVING, and moveleft/moveright do nothing while ATTACKING, so the
	 * velocity stays zero until the last delay listener sets MOVING again.
	 */
	private static final int MOVING = 0;
	private static final int ATTACKING = 1;
	private VKQuaiThanhLeo weapon;
	/**
	 * Patrol limits in sprite X pixels, compared each frame with the sprite's left edge; both stay
	 * 0 until the setters run.
	 */
	private float minLeoX, maxLeoX;
	private class VKQuaiThanhLeo {
		private AnimatedSprite vksprite;
		private Body vkBody;
		/**
		 * False while the launch path runs, so the connector below leaves the sprite where the
		 * PathModifier puts it; set back to true when the body takes over.
		 */
		private boolean vkUpdatePosition = true;	
		public boolean isVisible() {
			return vksprite.isVisible();
		}
		
		/**
		 * vkdirection is +1 when x is left of the main sprite's X, otherwise -1. It is fixed at
		 * launch and sets both the flip and the later horizontal speed.
		 */
		public void attack(float x, float y, float endX, final float endY) {
			int vkdirection;
			if (x < maincharacter.getMainSprite().getX()) {
				vkdirection = 1;
			} else {
				vkdirection = -1;
			}
			vksprite.setVisible(true);
			vksprite.setFlippedHorizontal(vkdirection != -1);
			vkUpdatePosition = false;
			final int fireDirection = vkdirection;
			vksprite.registerEntityModifier(new PathModifier(1f, 
					new PathModifier.Path(new float[] {x, endX}, new float[] {y, endY}), new IEntityModifier.IEntityModifierListener() {
						
						@Override
						public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
							
						}
						
						@Override
						public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
							// body takes over from the path at its end point and flies on horizontally
							vkUpdatePosition = true;
							// Adding half the sprite size turns the top-left end point into the
							// body centre, and dividing by 32 converts pixels to meters; a 16 x 16
							// sprite ending at (124, 300) puts the body at (4.125, 9.625).
							vkBody.setTransform((endX + vksprite.getWidth()/2)/32, 
									(endY + vksprite.getHeight()/2)/32, 0);
							vkBody.setLinearVelocity((fireDirection == -1)? -10 : 10, 0);
						}
					}));
		}
		public VKQuaiThanhLeo(ITiledTextureRegion vkregion, Scene scene) {
			vksprite = new AnimatedSprite(0, 0, vkregion, activity.getVertexBufferObjectManager());
			vksprite.animate(80);
			scene.attachChild(vksprite);
			vksprite.setVisible(false);
			// The body is kinematic, so it is moved only by setTransform and the velocity set
			// above, and it stays still until a path finishes.
			vkBody = PhysicsFactory.createBoxBody(world, vksprite, 
					BodyDef.BodyType.KinematicBody, fixtureDef);
			vkBody.setUserData(DEFINEDUSERDATATYPE2);
			world.registerPhysicsConnector(new PhysicsConnector(vksprite, vkBody, true, false) {
				@Override
				public void onUpdate(float pSecondsElapsed) {
					// position sync is suspended while the weapon follows its path
					final IShape shape = mShape;
					final Body body = mBody;
					// Both flags must be true; mUpdatePosition comes from the true passed to the
					// constructor.
					if (mUpdatePosition && vkUpdatePosition) {
						final Vector2 position = body.getPosition();
						
						final float pixelToMeterRatio = mPixelToMeterRatio;
						shape.setPosition(position.x * pixelToMeterRatio - mShapeHalfBaseWidth, position.y * pixelToMeterRatio - mShapeHalfBaseHeight);
					}
					
					if (mUpdateRotation) {
						final float angle = body.getAngle();
						shape.setRotation(MathUtils.radToDeg(angle));
					}
				}
			});
			vksprite.registerUpdateHandler(new IUpdateHandler() {
				
				@Override
				public void reset() {
				}
				
				@Override
				public void onUpdate(float pSecondsElapsed) {
					final float cX = activity.getEngine().getCamera().getCenterX();
					// At 800 px or more from the camera centre, the weapon is hidden and stopped,
					// which allows the next attack because attack requires it to be invisible.
					if (Math.abs(vksprite.getX() - cX) >= 800) {
						vksprite.setVisible(false);
						vkBody.setLinearVelocity(0, 0);
					}
				}
			});
			vksprite.registerUpdateHandler(new IUpdateHandler() {
				
				@Override
				public void reset() {
					
				}
				
				@Override
				public void onUpdate(float pSecondsElapsed) {
					// Hit test runs every frame while visible, during the launch path too; any hit
					// calls the main character's die().
					if (vksprite.isVisible()) {
						// maincharacter must be a Kage or this cast throws.
						final Kage kage = (Kage) maincharacter;
						if (kage.collide(vksprite)) {
							maincharacter.die();
						}
					}
				}
			});
			
		}
		
	}
	public QuaiThanhLeo(TMXTiledMap maptmx, float initX, float initY,
			PhysicsWorld world, BaseGameActivity activity, Scene scene,
			boolean isCameraUpdated, short categoryBitsSmall,
			short maskBitsSmall, short groupIndexSmall) {
		super(maptmx, initX, initY, world, activity, scene, isCameraUpdated,
				categoryBitsSmall, maskBitsSmall, groupIndexSmall);
	}
	public float getMinLeoX() {
		return minLeoX;
	}
	public void setMinLeoX(float minLeoX) {
		this.minLeoX = minLeoX;
	}
	public float getMaxLeoX() {
		return maxLeoX;
	}
	public void setMaxLeoX(float maxLeoX) {
		this.maxLeoX = maxLeoX;
	}
	/**
	 * Must run before the timer in registerListener first calls attack, since attack and its
	 * callbacks read weapon.
	 */
	public void createWeapon(ITiledTextureRegion vkregion, Scene scene) {
		weapon = new VKQuaiThanhLeo(vkregion, scene);
	}
	@Override
	public void receiveSignal(int signal) {
		
	}
	@Override
	public void initProperties() {
		body.setUserData(new UserData(SIGNALTYPE1, this));
		body.setType(BodyDef.BodyType.KinematicBody);
		mainSprite.setVisible(true);
		health = 0;
		state = 0;
		registerListener();
		// Starts the patrol heading left at 3 m/s.
		moveleft();
	}
	@Override
	public void die() {
		lostHealth();
	}
	@Override
	public void moveleft() {
		if (state == MOVING) {
			direction = -1;
			body.setLinearVelocity(-3, 0f);
		}
	}
	@Override
	public void moveright() {
		if (state == MOVING) {
			direction = 1;
			body.setLinearVelocity(3, 0f);
		}
	}
	@Override
	public void attack() {
		// Needs MOVING, no weapon in flight, and this sprite's Y smaller than the main character's
		// Y.
		if (state == MOVING && !weapon.isVisible() && mainSprite.getY() < 
				maincharacter.getMainSprite().getY()) {
			state = ATTACKING;
			body.setLinearVelocity(0, 0);
			// Cleared for the whole attack and restored only together with state in the final
			// delay listener.
			isPositionUpdated = false;
			final AnimatedSprite animatedSprite = (AnimatedSprite)mainSprite;
			// Shifts the sprite 10 px down in Y over 0.4 s, in place.
			animatedSprite.registerEntityModifier(new PathModifier(.4f, new PathModifier.Path(new float[]{animatedSprite.getX(), animatedSprite.getX()},
					new float[]{animatedSprite.getY(), animatedSprite.getY() + 10})));
			// Plays the frames once at 200 ms each; the rest of the attack runs from the finish
			// callback.
			animatedSprite.animate(200, false, new AnimatedSprite.IAnimationListener() {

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

				}

				@Override
				public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
					// Horizontally centres the weapon under this sprite; with X 100, width 64 and
					// weapon width 16, both x and endX are 124, so the path is purely vertical.
					weapon.attack(mainSprite.getX() + (mainSprite.getWidth() - weapon.vksprite.getWidth())/2, 
							mainSprite.getY() + mainSprite.getHeight()/2,
							mainSprite.getX() + (mainSprite.getWidth() - weapon.vksprite.getWidth())/2, 
							maincharacter.getMainSprite().getY() + maincharacter.getMainSprite().getHeight()/2);
					// Moves the sprite back up 10 px over 0.4 s while the delay sequence below
					// runs alongside it.
					animatedSprite.registerEntityModifier(new PathModifier(.4f, new PathModifier.Path(new float[]{animatedSprite.getX(), animatedSprite.getX()},
							new float[]{animatedSprite.getY(), animatedSprite.getY() - 10})));
					// Two 0.2 s delays: the first shows frame 1, the second shows frame 0 and ends
					// the attack 0.4 s after launch.
					animatedSprite.registerEntityModifier(new SequenceEntityModifier(
							new DelayModifier(.2f, new IEntityModifier.IEntityModifierListener() {
								
								@Override
								public void onModifierStarted(
										IModifier<IEntity> pModifier, IEntity pItem) {
									
								}
								
								@Override
								public void onModifierFinished(
										IModifier<IEntity> pModifier, IEntity pItem) {
									animatedSprite.stopAnimation(1);
								}
							}), new DelayModifier(.2f, new IEntityModifier.IEntityModifierListener() {

								@Override
								public void onModifierStarted(
										IModifier<IEntity> pModifier, IEntity pItem) {

								}

								@Override
								public void onModifierFinished(
										IModifier<IEntity> pModifier, IEntity pItem) {
									animatedSprite.stopAnimation(0);
									state = MOVING;
									isPositionUpdated = true;
									// Resumes the direction held before the attack, since the
									// attack never changes direction.
									if (direction == -1) {
										moveleft();
									}
									else {
										moveright();
									}
								}
							})));
				}
			});
		}
	}
	private void registerListener() {
		mainSprite.registerUpdateHandler(new IUpdateHandler() {

			@Override
			public void onUpdate(float pSecondsElapsed) {
				// Both checks run every frame; reaching either limit sets the velocity toward the
				// other one, unless an attack is in progress.
				if (mainSprite.getX() <= minLeoX) {
					moveright();
				}
				if (mainSprite.getX() >= maxLeoX) {
					moveleft();
				}
			}

			@Override
			public void reset() {

			}
		});
		mainSprite.registerUpdateHandler(new TimerHandler(1, true, new ITimerCallback() {

			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				
				// Compares horizontal centre distance only: centres 399 px apart trigger attack,
				// 400 px do not.
				if (Math.abs(mainSprite.getX() + mainSprite.getWidth()/2 - 
						maincharacter.getMainSprite().getX() - maincharacter.getMainSprite().getWidth()/2) < 400) {
					attack();
				}
			}
		}));
	}

}
