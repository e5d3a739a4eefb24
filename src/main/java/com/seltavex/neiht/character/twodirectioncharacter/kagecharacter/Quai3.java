/*
 * A chasing enemy that moves its physics body by setting velocity and runs a
 * running/jumping/falling state machine. initProperties sets 20 health, the falling state, left
 * facing and a matching speed, then registerListener attaches handlers to mainSprite. These handle
 * hit blinking, waking up once the player is within about 307.7 px and then landing, falling and
 * jumping when stuck, capping fall speed, accelerating toward the facing side, and timing out
 * off-screen. The remaining handlers respawn the enemy at its start whenever health reaches 0 with
 * an active body, and turn it toward the player with a 0.2 s cooldown. die() also plays a one-shot
 * effect from the quainoSprites pool.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.gnoud.playstate.PlayState;
import com.seltavex.neiht.character.UserData;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.ui.activity.BaseGameActivity;
import org.andengine.util.modifier.IModifier;

public class Quai3 extends Enemy {

	private static final float MAXVELOC = 20;

	private static final int RUNNING = 0;
	private static final int JUMPING = RUNNING + 1;
	private static final int FALLING = JUMPING + 1;

	private float attackedDuration = 0;
	
	/**
	 * Horizontal velocity passed to the body by moveleft and moveright, kept in [-MAXVELOC,
	 * MAXVELOC] by the acceleration handler.
	 */
	private float veloc = 0;
	
	public Quai3(TMXTiledMap tmxMap, float x, float y, PhysicsWorld pw,
			BaseGameActivity ac, Scene scene, boolean updatePosition,
			short cat, short mas, short gro) {
		super(tmxMap, x, y, pw, ac, scene, updatePosition, cat, mas, gro);
	}

	@Override
	public void receiveSignal(int type) {
		switch (type) {
		case 0:
			state = RUNNING;
			break;
		default:
			break;
		}
	}

	@Override
	public void initProperties() {
		body.setUserData(new UserData(SIGNALTYPE1, this));
		mainSprite.setVisible(true);
		health = 20;
		state = FALLING;
		direction = -1;
		veloc = -2;
		registerListener();
	}

	@Override
	public void die(int damage) {
		health -= damage;
		die();
	}

	@Override
	public void die() {
		attackedDuration += 0.2f;
		lostHealth();
		health -= 1;
		if (health <= 0) {
			if (health <= 0) activity.getMusic().turnSound("explosion.ogg");
			
			hideAll();
			// Uses the first hidden pool sprite, centres it on the enemy and plays it once at 50
			// ms per frame. It hides again when finished so it can be reused. The break limits
			// each kill to one effect, and if every pool sprite is visible no effect plays.
			for (int i = 0; i < quainoSprites.length; i++) {
				if (!quainoSprites[i].isVisible()) {
					quainoSprites[i].setVisible(true);
					quainoSprites[i].setPosition(
							mainSprite.getX() + (mainSprite.getWidth() - quainoSprites[i].getWidth()) / 2, 
							mainSprite.getY() + (mainSprite.getHeight() - quainoSprites[i].getHeight())/ 2);
					final int index = i;
					quainoSprites[i].animate(50, false, new AnimatedSprite.IAnimationListener() {
						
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
						}
						
						@Override
						public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
							quainoSprites[index].setVisible(false);
						}
					});
					break;
				}
			}
		}
	}
	
	@Override
	public void moveright() {
		direction = 1;
		mainSprite.setFlippedHorizontal(true);
		if (state == RUNNING) {
			AnimatedSprite asprite = (AnimatedSprite) mainSprite;
			if (!asprite.isAnimationRunning()) asprite.animate(100);
		}
		// The x velocity is veloc, not a fixed positive speed, so the enemy can face right while
		// still sliding left until the acceleration handler swings veloc over. The current y
		// velocity is kept.
		body.setLinearVelocity(veloc, body.getLinearVelocity().y);
	}

	@Override
	public void moveleft() {
		direction = -1;
		mainSprite.setFlippedHorizontal(false);
		if (state == RUNNING) {
			AnimatedSprite asprite = (AnimatedSprite) mainSprite;
			if (!asprite.isAnimationRunning()) asprite.animate(100);
		}
		body.setLinearVelocity(veloc, body.getLinearVelocity().y);
	}
	
	@Override
	public void jump() {
		if (state == RUNNING) {
			state = JUMPING;
			((AnimatedSprite) mainSprite).stopAnimation(0);
			// From v² = 2gh, this is the starting speed needed to rise 3 physics units against the
			// world's y gravity; with g = 9.8 it is about -7.67.
			body.setLinearVelocity(veloc, (float) -Math.sqrt(2 * world.getGravity().y * 3));
		}
	}
	
	private void registerListener() {
		mainSprite.registerUpdateHandler(new TimerHandler(0.05f, true, new ITimerCallback() {
			
			boolean flag = true;
			
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if (attackedDuration > 0) {
					if (flag) mainSprite.setColor(1.0f, 0.0f, 0.0f);
					else mainSprite.setColor(1.0f, 1.0f, 1.0f);
					flag = flag ? false : true;
					attackedDuration -= 0.1f;
				} else {
					flag = true;
					mainSprite.setColor(1.0f, 1.0f, 1.0f);
				}
			}
		}));
		
		mainSprite.registerUpdateHandler(new IUpdateHandler() {
			float preX = 0;
			float delay = 0;
			@Override
			public void reset() {}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				if (PlayState.PLAY.isActive()) {
					if (!isActive) {
						// Stays dormant until the player's x is within about 307.7 px; after that
						// this branch never runs again.
						if (Math.abs(maincharacter.getMainSprite().getX() - mainSprite.getX()) <= 307.69232f) {
							isActive = true;
							moveleft();
						}
					} else {
						if (state == JUMPING || state == FALLING) {
							// Only an exactly zero vertical velocity counts as landed, which
							// returns the enemy to RUNNING.
							if (body.getLinearVelocity().y == 0) state = RUNNING;
							if (direction == -1) moveleft();
							else moveright();
						} else {
							if (body.getLinearVelocity().y > 0) state = FALLING;
							// stuck against an obstacle while the player is lower: jump after a short delay
							if (mainSprite.getX() == preX) {
								if (mainSprite.getY() < maincharacter.getMainSprite().getY()) {
									// The delay grows by 0.05 per stuck frame, not by elapsed
									// time, so the jump fires after a few stuck frames. It uses a
									// speed of 3 toward the facing side.
									if (delay >= 0.1f) {
										veloc = (direction == 1) ? 3 : -3;
										jump();
									}
									else delay += 0.05f;
								}
							} else {
								preX = mainSprite.getX();
								delay = 0;
							}
						}
					}
				}
			}
		});
		
		mainSprite.registerUpdateHandler(new IUpdateHandler() {
			
			@Override
			public void reset() {
			}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				// Caps downward (positive y) speed at 15 so long falls do not speed up without
				// limit.
				if (body.getLinearVelocity().y > 15) {
					body.setLinearVelocity(body.getLinearVelocity().x, 15);
				}
			}
		});
		
		mainSprite.registerUpdateHandler(new IUpdateHandler() {
			
			@Override
			public void reset() {}
			@Override
			public void onUpdate(float pSecondsElapsed) {
				if (PlayState.PLAY.isActive()) {
					if (state == RUNNING) {
						if (direction == 1) {
							// Each running frame moves veloc 1 toward the facing side, up to ±20.
							// When reversing from at least 10 the other way, it first snaps to
							// ±20/3. For example, at -15 turning right it goes -15 → -6.67 →
							// -5.67.
							if (veloc <= - MAXVELOC / 2) veloc = -MAXVELOC / 3;
							veloc ++;
							veloc = (veloc >= MAXVELOC) ? MAXVELOC : veloc;
							moveright();
						} else {
							if (veloc >= MAXVELOC / 2) veloc = MAXVELOC / 3;
							veloc --;
							veloc = (veloc <= -MAXVELOC) ? -MAXVELOC : veloc;
							moveleft();
						}
					} else if (state == FALLING) {
						if (direction == 1) moveright();
						else moveleft();
					}
				}
			}
		});
		
		mainSprite.registerUpdateHandler(new IUpdateHandler() {
			boolean flag = false;
			@Override
			public void reset() {}
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				if (PlayState.PLAY.isActive()) {
					float cY = activity.getEngine().getCamera().getCenterY();
					// If the sprite centre is more than 240 px below the camera centre, health is
					// forced to 0 after 2 s, which triggers the respawn below. The flag stops a
					// second delay from being queued meanwhile.
					if ((mainSprite.getY() + mainSprite.getHeight() / 2 - cY) > 240 && !flag
						&& health > 0) {
						flag = true;
						mainSprite.registerEntityModifier(new DelayModifier(2, new IEntityModifier.IEntityModifierListener() {
							
							@Override
							public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
							
							@Override
							public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
								flag = false;
								health = 0;
							}
						}));
					}
					// Also runs after a kill by die(), so while the body is active the enemy
					// respawns: its body centre goes back to where it started (pixels / 32 in
					// physics units), full health, facing the player, shown again after 0.1 s.
					if (health <= 0 && body.isActive()) {
						body.setTransform((initX + bodyWidth / 2) / 32.0f, (initY - bodyHeight / 2) / 32.0f, 0);
						health = 20;
						if (mainSprite.getX() < maincharacter.getMainSprite().getX()) direction = 1;
						else direction = -1;
						veloc = (direction == -1) ? -2 : 2;
						state = FALLING;
						mainSprite.registerEntityModifier(new DelayModifier(0.1f, new IEntityModifier.IEntityModifierListener() {
							
							@Override
							public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
							
							@Override
							public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
								mainSprite.setVisible(true);
							}
						}));
					}
				}
			}
		});
		
		// Every 0.01 s, when the centres are within 100 px, this turns the enemy toward a player
		// who is at least 45 px past it on the other side. It then stops turning until count,
		// which adds 0.01 per tick, reaches 0.2 s.
		mainSprite.registerUpdateHandler(new TimerHandler(0.01f, true, new ITimerCallback() {
			boolean flag = true;
			float count = 0;
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if (PlayState.PLAY.isActive()) {
					if (flag) {
						float x = Math.abs(mainSprite.getX() + mainSprite.getWidth() / 2 
								- maincharacter.getMainSprite().getX() - maincharacter.getMainSprite().getWidth() / 2);
						if (x <= 100) {
							if (maincharacter.getMainSprite().getX() - mainSprite.getX() >= 45 && direction == -1) {
								flag = false;
								direction = 1;
							}
							else if (mainSprite.getX() - maincharacter.getMainSprite().getX() >= 45 && direction == 1) {
								flag = false;
								direction = -1;
							}
							// The flip is reapplied on every tick in range, even when direction
							// did not change.
							mainSprite.setFlippedHorizontal(direction == -1 ? false : true);
						}
					}
					if (!flag) {
						count += pTimerHandler.getTimerSeconds();
						if (count >= 0.2f) {
							flag = true;
							count = 0;
						}
					}
				}
			}
		}));
	}
}
