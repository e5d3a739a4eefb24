/*
 * Runs a three-form boss fight: a human form rises and morphs into an angel, the angel fights
 * until health reaches 10, then morphs into a demon whose health restarts at 20 and whose defeat
 * sets the DIE phase. The shared field state holds the phase; a timer on the human sprite advances
 * it, while Angel and Demon each run their own timer and frame handlers that act only when state
 * names their phase. Laser, FireBall and InviLine sweep a point across map line segments built by
 * createLaser and spawn pooled Explosion frames where they hit. initProperties must run first,
 * then createLaser and setBgSprite before the demon phase.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import android.util.Pair;

import com.badlogic.gdx.math.Vector2;
import com.gnoud.playstate.PlayState;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.character.UserData;

import java.util.ArrayList;
import java.util.LinkedList;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.ui.activity.BaseGameActivity;
import org.andengine.util.modifier.IModifier;

/**
 * Registers itself as a weapon through putWeapon, and collide sends each player attack to
 * whichever of Angel or Demon is the active phase; every other phase ignores hits.
 */
public class Boss5 extends Boss implements IWeapon {
	/**
	 * explosion serves the laser and the fireball's first ground sweep, explosion2 the second
	 * sweep, so the two sweeps keep separate spacing memories.
	 */
	Explosion explosion, explosion2;
	/**
	 * laser and fireBall stay null until createLaser runs; the angel's fire steps and every demon
	 * tick dereference them.
	 */
	Laser laser;
	FireBall fireBall;
	/**
	 * Tinted darker on each tick of the angel-to-demon morph, so setBgSprite has to be called
	 * before that phase.
	 */
	SpriteBackground backgroundSprite;
	Demon demon;
	Angel angel;

	public Boss5(TMXTiledMap aTMXTiledMap, float aStartX, float aStartY,
			PhysicsWorld aPhysicsWorld, BaseGameActivity aActivity,
			Scene aScene, boolean aIsCameraUpdated, short aCategoryBits, short aMaskBits, short aGroupIndex) {
		super(aTMXTiledMap, aStartX, aStartY, aPhysicsWorld, aActivity, aScene,
				aIsCameraUpdated, aCategoryBits, aMaskBits, aGroupIndex);
	}

	/**
	 * Phase values for the inherited state field; the code only moves forward through them, from
	 * HUMAN to DIE.
	 */
	private final static int HUMAN = 0;
	private final static int HUMANTOANGEL = 1;
	private final static int ANGEL = 2;
	private final static int ANGELTODEMON = 3;
	private final static int DEMON = 4;
	private final static int DIE = 5;
	private AnimatedSprite bossangelfly, bossdemonfly, bosshuman,
			bosshumantoangel, bossangeltodemon;
	/**
	 * Counts player hits landed on the angel or demon; health drops only on even counts, so each
	 * health point costs two hits. Reset to zero when the demon form begins.
	 */
	int hit = 0;

	@Override
	public void initProperties() {
		// The body is tagged with the boss signal type and kept inactive, and isPositionUpdated is
		// cleared; the sprite positions in this class are all set by hand.
		this.body.setUserData(new UserData(Boss.SIGNALTYPE1, this));
		this.body.setActive(false);
		this.isPositionUpdated = false;
		// The angel phase ends when health falls to 10; with two hits per point and hit starting
		// at 0, that happens on the twentieth landed hit.
		this.health = 20;
		state = HUMAN;
		// Each form has its own sprite looked up by name in the inherited sprites map; the casts
		// assume every entry is an AnimatedSprite.
		bosshuman = (AnimatedSprite) sprites.get("finalbossman");
		bosshumantoangel = (AnimatedSprite) sprites.get("boss5bienhinh1");
		bossangelfly = (AnimatedSprite) sprites.get("boss5angelfly");
		bossangeltodemon = (AnimatedSprite) sprites.get("boss5demonbienhinh");
		bossdemonfly = (AnimatedSprite) sprites.get("boss5demonfly");
		// setMainSprites only swaps the mainSprite reference, so visibility is handled separately
		// by hideAll and the setVisible call.
		setMainSprites("finalbossman");
		hideAll();
		// Puts the human's bottom edge on initY, the floor line that the other forms also measure
		// against.
		bosshuman.setPosition(initX, initY - bosshuman.getHeight());
		mainSprite.setVisible(true);
		// Frames 0 to 3 loop at 100 ms while idle; the first active tick of the phase timer
		// switches to frames 4 to 7.
		bosshuman.animate(new long[] { 100, 100, 100, 100 }, 0, 3, true);
		// Angel, Explosion and Demon attach batches and copies to the parents of the form sprites,
		// so they must be built after the lookups above; the explosions must also exist before
		// createLaser builds the laser and fireball.
		angel = new Angel();
		explosion = new Explosion();
		explosion2 = new Explosion();
		demon = new Demon();
		// The phase timer is registered on bosshuman, the sprite mainSprite refers to at this
		// point, and repeats every 0.01 s.
		mainSprite.registerUpdateHandler(new TimerHandler(0.01f, true,
				new Boss5BienHinhCallBack()));
	}

	/**
	 * Death is shown by the DIE branch of the phase timer, which plays the explosion effect once.
	 */
	@Override
	public void die() {
	}

	/**
	 * Must be set before the angel-to-demon morph, which reads and rewrites this background's
	 * colour on every tick.
	 */
	public void setBgSprite(SpriteBackground aSpriteBackground) {
		this.backgroundSprite = aSpriteBackground;
	}

	// Drives the transformations: human -> angel -> demon -> death.
	private final class Boss5BienHinhCallBack implements ITimerCallback {
		/**
		 * Seconds gathered since the last frame step of a morph; reset to zero at each step, so
		 * any surplus past the threshold is dropped.
		 */
		float bienhinhtime;
		/**
		 * bienhinh stays true while a morph animation runs and is cleared by the morph methods;
		 * bienhinhlast marks the closing flicker stage.
		 */
		boolean bienhinh = false, bienhinhlast = false;
		/**
		 * Steps counted inside a morph; the closing flicker ends after 16, and the demon morph
		 * also uses it to count its opening loops.
		 */
		int bienhinhlastcount;

		@Override
		public void onTimePassed(TimerHandler pTimerHandler) {
			// Nothing advances while the play state is inactive, so pausing freezes the rise and
			// the morphs.
			if (PlayState.PLAY.isActive()) {
				if (state == HUMAN) {
					// fly makes the switch to the rising frames 4 to 7 happen only once.
					if (!fly) {
						bosshuman.animate(new long[] { 100, 100, 100,
								100 }, 4, 7, true);
						fly = true;
					}
					// Rises 1.5 px per tick; the morph starts 330 px above initY, that is after
					// 220 ticks of the 0.01 s timer.
					mainSprite.setPosition(mainSprite.getX(),
							mainSprite.getY() - 1.5f);
					if (initY - mainSprite.getY() >= 330) {
						bienhinh = true;
						state = HUMANTOANGEL;
						// Swap to the morph sprite, nudged 5 px left and with its bottom 5 px
						// below the human's bottom so the figure does not jump.
						setMainSprites("boss5bienhinh1");
						hideAll();
						mainSprite.setVisible(true);
						mainSprite.setPosition(bosshuman.getX() - 5,
								bosshuman.getY() + 5 + bosshuman.getHeight()
								- bosshumantoangel.getHeight());
					}
				} else if (state == HUMANTOANGEL) {
					// bienhinh() plays the frames and clears bienhinh when its flicker ends; the
					// next tick then takes the else branch.
					if (bienhinh) {
						bienhinh(pTimerHandler);
					} else {
						// The angel sprite is centred on the morph sprite horizontally and shares
						// its bottom edge, then becomes the main sprite that Angel moves.
						state = ANGEL;
						mainSprite.setVisible(false);
						bossangelfly.setPosition(mainSprite.getX()
								+ mainSprite.getWidth() / 2 - bossangelfly.getWidth() / 2,
								mainSprite.getY() + mainSprite.getHeight()
								- bossangelfly.getHeight());
						setMainSprites("boss5angelfly");
						bossangelfly.setVisible(true);
					}
				} else if (state == ANGEL) {
					// Health falls in the angel form only through Angel.checkcollide, so landing
					// hits is the only way out of the ANGEL phase.
					if (health <= 10) {
						state = ANGELTODEMON;
						bienhinh = true;
						setMainSprites("boss5demonbienhinh");
						hideAll();
						mainSprite.setVisible(true);
						// The demon morph starts at the angel's x, with its bottom 5 px below
						// initY.
						mainSprite.setPosition(bossangelfly.getX(), initY - bossangeltodemon.getHeight() + 5);
						// Faces the way direction was last set by the angel's checkflip.
						mainSprite.setFlippedHorizontal(direction == 1);
						// The first morph left bienhinhlast true and the counter at 16, so both
						// are reset or the demon morph would jump straight to its end.
						bienhinhlast = false;
						bienhinhlastcount = 0;
						noEffect.explose(bossangeltodemon, bossangeltodemon.getWidth(), bossangeltodemon.getHeight(), 3);
					}
				} else if (state == ANGELTODEMON) {
					if (bienhinh) {
						bienhinhdemon(pTimerHandler);
						
						// Darken the background while turning into the demon
						float color = backgroundSprite.getSprite().getGreen() - 0.005f;
						// Green stands for all three channels, since they are always set equal
						// here; the value falls 0.005 per tick and is clamped at 0, so a channel
						// at 1 reaches black after 200 ticks.
						color = color <= 0 ? 0 : color;
						backgroundSprite.getSprite().setColor(color, color, color);
					} else {
						// The demon starts with full health again and hit is cleared, so it takes
						// 40 landed hits to bring 20 points to zero.
						health = 20;
						hit = 0;
						// updateHealth is raised whenever health changes, here and in both hit
						// handlers.
						updateHealth = true;
						state = DEMON;
						mainSprite.setVisible(false);
						// Centre and bottom alignment as for the angel, then the demon sprite
						// becomes the main sprite that Demon moves.
						bossdemonfly.setPosition(mainSprite.getX()
								+ mainSprite.getWidth() / 2.0f - bossdemonfly.getWidth()/2,
								mainSprite.getY() + mainSprite.getHeight()
								- bossdemonfly.getHeight());
						setMainSprites("boss5demonfly");
						bossdemonfly.setVisible(true);
					}
				} else if (state == DIE) {
					// The timer keeps ticking in DIE, so failed limits the death burst to a single
					// call.
					if (!failed) {
						failed = true;
						noEffect.explose(mainSprite, mainSprite.getWidth(), mainSprite.getHeight(), 10);
					}
				}
			}
		}

		/**
		 * Advances the demon morph each time 0.2 s gather: while fewer than ten steps have run the
		 * tile wraps at 2, so frames 0 and 1 alternate; after that it climbs to 7. From tile 0 the
		 * steps give 1,0,1,0,1,0,1,0,1, then 2 to 7, and the sixteenth step reaches 8, which
		 * starts the flicker. The flicker toggles frames 6 and 7 every 0.05 s and ends bienhinh on
		 * the sixteenth toggle, about 0.8 s later.
		 */
		public void bienhinhdemon(TimerHandler pTimerHandler) {
			bienhinhtime += pTimerHandler.getTimerSeconds();
			if (!bienhinhlast) {
				if (bienhinhtime >= 0.2f) {
					int tile = bossangeltodemon.getCurrentTileIndex();
					++tile;
					++bienhinhlastcount;
					if (bienhinhlastcount < 10) {
						if (tile >= 2) {
							tile = 0;
						}
					}
					// Tile 8 is never shown; reaching it switches to the flicker stage and
					// restarts the counter for it.
					if (tile >= 8) {
						bienhinhlast = true;
						bienhinhlastcount = 0;
					} else {
						bossangeltodemon.setCurrentTileIndex(tile);
					}
					bienhinhtime = 0;
				}
			} else {
				if (bienhinhtime >= 0.05f) {
					++bienhinhlastcount;
					// The check runs before the toggle, so the sixteenth toggle is still drawn
					// before the morph ends.
					if (bienhinhlastcount >= 16) {
						bienhinh = false;
					}
					int tile = bossangeltodemon.getCurrentTileIndex();
					if (tile == 7) {
						tile = 6;
					} else {
						tile = 7;
					}
					bossangeltodemon.setCurrentTileIndex(tile);
					bienhinhtime = 0;
				}
			}
		}

		/**
		 * Same scheme for the human-to-angel morph without the opening loop: frames advance every
		 * 0.2 s until the step past 7, then frames 6 and 7 alternate every 0.05 s for sixteen
		 * toggles. From tile 0 that is seven frame steps plus the closing one, about 1.6 s, then
		 * about 0.8 s of flicker.
		 */
		public void bienhinh(TimerHandler pTimerHandler) {
			bienhinhtime += pTimerHandler.getTimerSeconds();
			if (!bienhinhlast) {
				if (bienhinhtime >= 0.2f) {
					int tile = bosshumantoangel.getCurrentTileIndex();
					++tile;
					if (tile >= 8) {
						bienhinhlast = true;
					} else {
						bosshumantoangel.setCurrentTileIndex(tile);
					}
					bienhinhtime = 0;
				}
			} else {
				if (bienhinhtime >= 0.05f) {
					++bienhinhlastcount;
					if (bienhinhlastcount >= 16) {
						bienhinh = false;
					}
					int tile = bosshumantoangel.getCurrentTileIndex();
					if (tile == 7) {
						tile = 6;
					} else {
						tile = 7;
					}
					bosshumantoangel.setCurrentTileIndex(tile);
					bienhinhtime = 0;
				}
			}
		}

		boolean fly = false;
	}

	/**
	 * Only rebinds mainSprite; callers hide, show and place the sprites themselves.
	 */
	void setMainSprites(String spriteName) {
		mainSprite = sprites.get(spriteName);
	}

	/**
	 * A fixed pool of 30 explosion animations drawn through one SpriteBatch; setExplose reuses
	 * whichever entity is idle, and idle entities are drawn with alpha 0.
	 */
	private class Explosion {
		ArrayList<ExplosionEntity> explosionEntities = new ArrayList<ExplosionEntity>();
		private int size = 30;
		/**
		 * All entities share the tiled region quaino, so every explosion plays the same frames.
		 */
		ITiledTextureRegion explosionregion = (ITiledTextureRegion) PipoUtils
				.getTextureRegion(characterMap, "quaino");
		/**
		 * Batch capacity equals the pool size, so all 30 entities fit in one submit per frame.
		 */
		SpriteBatch explosionbatch = new SpriteBatch(
				explosionregion.getTexture(), size,
				activity.getVertexBufferObjectManager());

		public Explosion() {
			// Attached beside the main sprite at construction, which is why Explosion has to be
			// built in initProperties after the sprites are looked up.
			mainSprite.getParent().attachChild(explosionbatch);
			ExplosionEntity explosionentity;
			for (int i = 0; i < size; ++i) {
				explosionentity = new ExplosionEntity(0, 0);
				explosionEntities.add(explosionentity);
			}
			// Frame timing runs on a 0.01 s timer while drawing runs every engine frame in
			// ExplosionHandler.
			explosionbatch.registerUpdateHandler(new TimerHandler(0.01f, true,
					new ExplosionCallBack()));
			explosionbatch.registerUpdateHandler(new ExplosionHandler());
		}

		private final class ExplosionCallBack implements ITimerCallback {
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				// Idle entities return at once from move, so only playing explosions advance.
				for (ExplosionEntity eentity : explosionEntities) {
					eentity.move(pTimerHandler.getTimerSeconds());
				}
			}
		}

		private final class ExplosionHandler implements IUpdateHandler {
			@Override
			public void onUpdate(final float pSecondsElapsed) {
				for (ExplosionEntity eentity : explosionEntities) {
					// Every entity is drawn each frame, hidden ones with alpha 0, so the batch
					// content is rebuilt in full before submit.
					explosionbatch.drawWithoutChecks(
							explosionregion.getTextureRegion(eentity.tile),
							eentity.posX, eentity.posY,
							explosionregion.getWidth(),
							explosionregion.getHeight(), 1, 1, 1, eentity.alpha);
				}
				explosionbatch.submit();
			}

			@Override
			public void reset() {
			}
		}

		private class ExplosionEntity {
			/**
			 * HIDING entities are free for setExplose; EXPLOSED ones are playing.
			 */
			final static int HIDING = 0, EXPLOSED = 1;
			int exstate = HIDING, tile;
			float posX, posY, alpha, tiletime;

			private ExplosionEntity(float aPosX, float aPosY) {
				posX = aPosX;
				posY = aPosY;
				alpha = 0;
			}

			/**
			 * Centres the explosion on aPosX and puts its bottom edge at aPosY, restarts at frame
			 * 0 and plays the explosion sound.
			 */
			void explose(float aPosX, float aPosY) {
				exstate = EXPLOSED;
				alpha = 1;
				tile = 0;
				posX = aPosX - explosionregion.getWidth() / 2;
				posY = aPosY - explosionregion.getHeight();
				activity.getMusic().turnSound("explosion.ogg");
			}

			/**
			 * Every 0.07 s the frame advances and the explosion drifts 1 px up; after the last
			 * tile it goes back to HIDING and transparent, so a region of n tiles plays for about
			 * n times 0.07 s.
			 */
			void move(float pSecond) {
				if (exstate == EXPLOSED) {
					tiletime += pSecond;
					if (tiletime >= 0.07f) {
						posY -= 1;
						tiletime = 0;
						++tile;
						if (tile >= explosionregion.getTileCount()) {
							exstate = HIDING;
							alpha = 0;
							tile = 0;
						}
					}
				}
			}
		}

		/**
		 * Where the last explosion was spawned; starts at 0,0.
		 */
		float preX, preY;

		/**
		 * Spawns at most one explosion, using the first idle entity, and only when the point lies
		 * at least 26 px from the previous spawn. With a spawn at x 100 and later hits at 110, 120
		 * and 130 on the same line, only 130 spawns again. When no entity is idle or the point is
		 * too close, nothing is spawned.
		 */
		void setExplose(float aPosX, float aPosY) {
			for (ExplosionEntity eentity : explosionEntities) {
				if (eentity.exstate == ExplosionEntity.HIDING) {
					if (PipoUtils.getDistance(aPosX, aPosY, preX, preY) >= 26) {
						eentity.explose(aPosX, aPosY);
						preX = aPosX;
						preY = aPosY;
						break;
					}
				}
			}
		}
	}

	/**
	 * A beam from a fixed origin whose far end sweeps from one point to another in steps; at each
	 * step the first map segment crossed by the ray clips the beam, which is rotated and stretched
	 * to that hit point. It first shows a charging ball at the origin and only fires when that
	 * animation finishes; laserstate returns to HIDE when the sweep ends, which Angel waits for.
	 */
	private class Laser {
		Sprite laser;
		/**
		 * x1,y1 is the origin, fromX,fromY to endX,endY the sweep of the aim point, and x2,y2 the
		 * current end of the beam.
		 */
		float x1, y1, fromX, endX, x2, fromY, endY, y2;
		LineSegment[] lineSegments;
		int currentpoint, maxpoint, laserstate = HIDE;
		boolean haspoint;
		float offset, t;
		/**
		 * Twenty lightning pieces laid end to end along the beam; only as many as fit in the
		 * beam's length are shown.
		 */
		AnimatedSprite[] lighting;
		private final static int START = 0, FIRING = 1, HIDE = 2;
		AnimatedSprite cucsang;

		public Laser(LineSegment[] aLineSegments) {
			laser = new Sprite(0, 0, PipoUtils.getTextureRegion(characterMap,
					"bosslaser"), activity.getVertexBufferObjectManager());
			laser.setVisible(false);
			mainSprite.getParent().attachChild(laser);
			// Scaling from the left edge and rotating about the left middle keep the beam's start
			// fixed at the origin.
			laser.setScaleCenter(0, 0);
			laser.setRotationCenter(0, laser.getHeight() / 2f);
			lighting = new AnimatedSprite[20];
			ITiledTextureRegion lightingregion = (ITiledTextureRegion) PipoUtils
					.getTextureRegion(characterMap, "lighting");
			lighting[0] = new AnimatedSprite(0, 0, lightingregion,
					activity.getVertexBufferObjectManager());
			laser.attachChild(lighting[0]);
			lighting[0].setScaleCenter(0, 0);
			lighting[0].animate(100);
			for (int i = 1; i < lighting.length; ++i) {
				lighting[i] = new AnimatedSprite(i * lightingregion.getWidth(),
						0, lightingregion,
						activity.getVertexBufferObjectManager());
				// The other pieces are children of the first, so scaling the first one scales the
				// whole chain together.
				lighting[0].attachChild(lighting[i]);
				lighting[i].setScaleCenter(0, 0);
				lighting[i].animate(100);
			}
			cucsang = new AnimatedSprite(0, 0,
					(ITiledTextureRegion) PipoUtils.getTextureRegion(
							characterMap, "blueball"),
					activity.getVertexBufferObjectManager());
			cucsang.setVisible(false);
			mainSprite.getParent().attachChild(cucsang);
			lineSegments = aLineSegments;
		}

		/**
		 * Takes one sweep step per call once FIRING; if no segment is crossed in a step the beam
		 * keeps its previous shape for that step.
		 */
		public void move() {
			if (laserstate == FIRING) {
				if (haspoint) {
					if (currentpoint < maxpoint) {
						laser.setVisible(true);
						laser.setPosition(x1, y1 - laser.getHeight() / 2);
						// The aim point is the linear blend of from and end at t, and t grows by
						// offset per step, so it reaches the end of the sweep after maxpoint
						// steps.
						x2 = (1 - t) * fromX + t * endX;
						y2 = (1 - t) * fromY + t * endY;
						// Only the first segment in array order that crosses the ray is used,
						// which follows the polyline order rather than picking the nearest hit.
						for (LineSegment segment : lineSegments) {
							if (PipoUtils.line_collision(x1, y1, x2, y2,
									segment.x1, segment.y1, segment.x2,
									segment.y2)) {
								Vector2 point = PipoUtils
										.line_collision_point(x1, y1, x2, y2,
												segment.x1, segment.y1,
												segment.x2, segment.y2);
								x2 = point.x;
								y2 = point.y;
								float distance = PipoUtils.getDistance(x1, y1,
										x2, y2);
								// ac is the vertical leg, so acos(ac/ab) is the angle between the
								// beam and straight down, turned into degrees on the next line.
								float ab = PipoUtils.getDistance(x1, y1, x2, y2);
								float ac = PipoUtils
										.getDistance(x1, y1, x1, y2);
								float rotation = (float) Math.acos(ac / ab);
								rotation = (float) (rotation / Math.PI * 180);
								// Converts that angle to the sprite rotation, where 0 points along
								// +x: straight down gives 0 and then 90; 45 degrees down and to
								// the left gives 45 + 90 = 135; 45 degrees down and to the right
								// gives 90 - 45 = 45.
								if (x1 > x2) {
									rotation += 90;
								} else {
									rotation = 90 - rotation;
								}
								laser.setRotation(rotation);
								// Stretches the beam to the hit distance; a base width of 100 and
								// a hit 250 px away give scale 2.5.
								laser.setScaleX(distance / laser.getBaseWidth());
								// Pieces that fit in the scaled beam length; with a 250 px beam
								// and 20 px pieces, 12 show, and never more than the 20 that
								// exist.
								int numbervisible = (int) (laser
										.getWidthScaled() / lighting[0]
										.getBaseWidth());
								// Cancels the beam's stretch for the chain so the pieces keep
								// their own width instead of stretching with the beam.
								lighting[0]
										.setScaleX(1 / laser.getScaleX());
								for (int i = 0; i < lighting.length; ++i) {
									lighting[i].setVisible(i < numbervisible);
								}
								// The explosion's base sits 15 px below the hit point.
								explosion.setExplose(x2, y2 + 15);
								// The player test only runs on steps where the beam hit a segment.
								checkcollide();
								break;
							}
						}
						++currentpoint;
						t += offset;
					} else {
						// The sweep is over: hide beam and charging ball and report HIDE.
						haspoint = false;
						laser.setVisible(false);
						cucsang.setVisible(false);
						laserstate = HIDE;
					}
				}
			}
		}

		/**
		 * Kills the player with die(4) when the beam crosses either diagonal of the middle half of
		 * the player's sprite box, from a quarter to three quarters of its width and height.
		 */
		void checkcollide() {
			if (PipoUtils.line_collision(x1, y1, x2, y2, maincharacter
					.getMainSprite().getX() + maincharacter.getMainSprite().getWidth() / 4,
					maincharacter.getMainSprite().getY() + maincharacter.getMainSprite().getHeight()
					/ 4, maincharacter.getMainSprite().getX() + maincharacter.getMainSprite().getWidth() * 3
					/ 4, maincharacter.getMainSprite().getY() + maincharacter.getMainSprite().getHeight()
					* 3 / 4)
					|| PipoUtils.line_collision(x1, y1, x2, y2, maincharacter
							.getMainSprite().getX() + maincharacter.getMainSprite().getWidth()
							* 3 / 4,
							maincharacter.getMainSprite().getY() + maincharacter.getMainSprite().getHeight() / 4,
							maincharacter.getMainSprite().getX() + maincharacter.getMainSprite().getWidth() / 4,
							maincharacter.getMainSprite().getY() + maincharacter.getMainSprite().getHeight() * 3 / 4)) {
				maincharacter.die(4);
			}
		}

		/**
		 * Arms a sweep and starts the charge: maxpoint is three steps per 100 px of sweep, so a
		 * sweep from x 950 to x -500 on one line gives 43 steps. The state stays START, where move
		 * does nothing, until the charging ball has played six loops at 70 ms a frame.
		 */
		void setFire(float aStartX, float aStartY, float aX1, float aY1,
				float aX2, float aY2) {
			x1 = aStartX;
			y1 = aStartY;
			fromX = aX1;
			fromY = aY1;
			endX = aX2;
			endY = aY2;
			maxpoint = (int) (PipoUtils.getDistance(fromX, fromY, endX, endY) / 100 * 3);
			t = 0;
			offset = 1.0f / maxpoint;
			haspoint = true;
			currentpoint = 0;
			laserstate = START;
			cucsang.setPosition(aStartX - cucsang.getWidth() / 2, aStartY
					- cucsang.getHeight() / 2);
			cucsang.animate(70, 6, new AnimatedSprite.IAnimationListener() {
				@Override
				public void onAnimationStarted(AnimatedSprite arg0, int arg1) {
					cucsang.setVisible(true);
				}

				@Override
				public void onAnimationLoopFinished(AnimatedSprite arg0,
						int arg1, int arg2) {
				}

				@Override
				public void onAnimationFrameChanged(AnimatedSprite arg0,
						int arg1, int arg2) {
				}

				@Override
				public void onAnimationFinished(AnimatedSprite arg0) {
					// Charge done: switch to FIRING and take the first sweep step at once; the
					// ball stays visible until the sweep ends.
					laserstate = FIRING;
					cucsang.setCurrentTileIndex(0);
					move();
				}
			});
		}
	}

	/**
	 * The demon's projectile: it travels in steps from a start point to a target, and on arrival
	 * two InviLine sweeps run along the line y = 480, one toward x -300 and one toward x 1100,
	 * each spawning ground explosions and able to kill the player.
	 */
	private class FireBall {
		AnimatedSprite fireballsprite = new AnimatedSprite(0, 0,
				(ITiledTextureRegion) PipoUtils.getTextureRegion(characterMap,
						"pinkball"), activity.getVertexBufferObjectManager());
		boolean haspoint;
		int maxpoint, currentpoint, fireballstate = FIREBALLIDLE;
		float x1, x2, y1, y2, offset, t;
		LineSegment[] lineSegments;
		InviLine inviLine1, inviLine2;
		private final static int FIREBALLIDLE = 0, FIREBALLMOVING = 1,
				FIREBALLEXPLOSION = 2;

		public FireBall(LineSegment[] aLineSegments) {
			// Attached beside the demon sprite, so it must be built after initProperties has
			// looked the sprites up.
			bossdemonfly.getParent().attachChild(fireballsprite);
			fireballsprite.setVisible(false);
			lineSegments = aLineSegments;
			// Each sweep gets its own Explosion pool so the 26 px spacing of one does not suppress
			// the other.
			inviLine1 = new InviLine(aLineSegments, explosion);
			inviLine2 = new InviLine(aLineSegments, explosion2);
		}

		/**
		 * Kills the player when the sprites overlap and their centres lie within 20 px.
		 */
		void checkcollide() {
			if (fireballsprite.collidesWith(maincharacter.getMainSprite())) {
				if (PipoUtils.getDistance(fireballsprite.getX()
						+ fireballsprite.getWidth() / 2, fireballsprite.getY()
						+ fireballsprite.getHeight() / 2, maincharacter
						.getMainSprite().getX()
						+ maincharacter.getMainSprite().getWidth() / 2,
						maincharacter.getMainSprite().getY()
								+ maincharacter.getMainSprite().getHeight() / 2) <= 20) {
					maincharacter.die();
				}
			}
		}

		/**
		 * Runs on each demon tick: while MOVING it steps and tests the player; on arrival it hides
		 * and finds where the flight line meets y = 480 between x 0 and 800, and both sweeps aim
		 * outward from that spot with rays cast from the launch point. It goes IDLE once both
		 * sweeps have ended.
		 */
		void checkstate(float pSecondsElapsed) {
			if (fireballstate == FIREBALLMOVING) {
				move();
				checkcollide();
				if (!haspoint) {
					fireballsprite.setVisible(false);
					fireballstate = FIREBALLEXPLOSION;
					Vector2 point = PipoUtils.line_collision_point(x1, y1, x2,
							y2, 0, 480, 800, 480);
					inviLine1.setPath(x1, y1, point.x, point.y, -300, point.y);
					inviLine2.setPath(x1, y1, point.x, point.y, 1100, point.y);
				}
			} else if (fireballstate == FIREBALLEXPLOSION) {
				inviLine1.move();
				inviLine2.move();
				if (!inviLine1.haspoint && !inviLine2.haspoint) {
					fireballstate = FIREBALLIDLE;
				}
			}
		}

		/**
		 * maxpoint is six steps per 100 px; a 300 px flight takes 18 steps, so 18 ticks of the
		 * demon's 0.01 s timer. The sprite appears centred on the start point.
		 */
		void setPath(float aX1, float aY1, float aX2, float aY2) {
			x1 = aX1;
			x2 = aX2;
			y1 = aY1;
			y2 = aY2;
			maxpoint = (int) (PipoUtils.getDistance(x1, y1, x2, y2) / 100 * 6);
			currentpoint = 0;
			t = 0;
			offset = 1.0f / maxpoint;
			haspoint = true;
			fireballsprite.setPosition(x1 - fireballsprite.getWidth() / 2, y1
					- fireballsprite.getHeight() / 2);
			fireballsprite.setVisible(true);
			fireballstate = FIREBALLMOVING;
		}

		/**
		 * Each step places the sprite's top-left corner at the blend of start and target; after
		 * the last step it snaps to the target and haspoint clears.
		 */
		void move() {
			if (haspoint) {
				if (currentpoint < maxpoint) {
					fireballsprite.setPosition(((1 - t) * x1 + t * x2),
							(1 - t) * y1 + t * y2);
					++currentpoint;
					t += offset;
				} else {
					haspoint = false;
					fireballsprite.setPosition(x2, y2);
				}
			}
		}
	}

	/**
	 * An unseen sweep like the laser's: a ray from a fixed origin to an aim point that moves in
	 * steps; where the ray first crosses a map segment an explosion is spawned, and the player
	 * dies with die(4) if their sprite contains the point 10 px above it.
	 */
	private class InviLine {
		float x1, y1, fromX, fromY, endX, endY, x2, y2;
		LineSegment[] lineSegments;
		boolean haspoint;
		int currentpoint, maxpoint;
		float offset, t;
		Explosion myexplosion;

		public InviLine(LineSegment[] aLineSegments, Explosion aExplosion) {
			lineSegments = aLineSegments;
			myexplosion = aExplosion;
		}

		void move() {
			if (haspoint) {
				if (currentpoint < maxpoint) {
					x2 = (1 - t) * fromX + t * endX;
					y2 = (1 - t) * fromY + t * endY;
					for (LineSegment segment : lineSegments) {
						if (PipoUtils.line_collision(x1, y1, x2, y2,
								segment.x1, segment.y1, segment.x2, segment.y2)) {
							Vector2 point = PipoUtils.line_collision_point(x1,
									y1, x2, y2, segment.x1, segment.y1,
									segment.x2, segment.y2);
							x2 = point.x;
							y2 = point.y;
							myexplosion.setExplose(x2, y2 + 15);
							if (maincharacter.getMainSprite().contains(x2,
									y2 - 10)) {
								maincharacter.die(4);
							}
							break;
						}
					}
					++currentpoint;
					t += offset;
				} else {
					haspoint = false;
				}
			}
		}

		/**
		 * Three steps per 100 px of aim travel, as for the laser; the sweep then runs through move
		 * calls until haspoint clears.
		 */
		void setPath(float aX1, float aY1, float aFromX, float aFromY,
				float aEndX, float aEndY) {
			x1 = aX1;
			y1 = aY1;
			fromX = aFromX;
			fromY = aFromY;
			endX = aEndX;
			endY = aEndY;
			maxpoint = (int) (PipoUtils.getDistance(fromX, fromY, endX, endY) / 100 * 3);
			t = 0;
			offset = 1.0f / maxpoint;
			haspoint = true;
			currentpoint = 0;
		}
	}

	/**
	 * One straight piece of the map polyline, in map coordinates.
	 */
	private class LineSegment {
		float x1, x2, y1, y2;

		private LineSegment(float aX1, float aY1, float aX2, float aY2) {
			x1 = aX1;
			x2 = aX2;
			y1 = aY1;
			y2 = aY2;
		}
	}

	/**
	 * States of the angel's attack cycle, kept in Angel.angelstate.
	 */
	private final static int ANGELSTANDING = 0, ANGELFLYUP = 1,
			ANGELFLYING = 2, ANGELATTACK1 = 3, ANGELATTACK2 = 4,
			ANGELFLYTOFIRE = 5, ANGELFIRE = 6, ANGELHASFIRE = 7,
			ANGELFLYDOWN = 8, ANGELAFTERFLYDOWN = 9;

	/**
	 * The angel form's cycle: stand, fly up above the player, then take turns between vanishing to
	 * reappear on the floor beside the player and a chain of a dive, a side dash and a flight to a
	 * top corner that ends in a laser sweep. Dashes are drawn as ten after-images in one
	 * SpriteBatch, the last of which leads and stands for the angel's body while the real sprite
	 * is hidden.
	 */
	private final class Angel {
		/**
		 * Starts in ANGELFLYING, and since hasfired starts true, the first move after 2 s in the
		 * air is the vanish.
		 */
		int angelstate = ANGELFLYING, tile;
		float attackdelay;
		int currentpoint, maxpoint, size = 10;
		float flyX1, flyY1, flyX2, flyY2, offset, t, tiletime;
		BossPart[] bossParts;
		/**
		 * Target height for flying up and for the laser position.
		 */
		float upPos = -10;
		AnimatedSprite leftfly, rightfly;
		boolean fireright;

		public Angel() {
			bossangelfly.getParent().attachChild(angelskillbatch);
			angelskillbatch.setVisible(false);
			bossParts = new BossPart[size];
			for (int i = 0; i < size; ++i) {
				bossParts[i] = new BossPart();
				// Earlier parts fade faster: part 0 loses 0.03 alpha per tick and lasts about 34
				// ticks, part 8 loses 0.014 and lasts about 72, so the trail thins from its tail.
				bossParts[i].alphatime = 0.03f - i * 0.002f;
			}
			// The last part is the lead; checkalpha never fades it, and the code sets its alpha to
			// 0 or 1 directly.
			bossParts[size - 1].alpha = 1;
			// Two copies of the angel texture used for the split-and-merge effect when it vanishes
			// and reappears.
			leftfly = new AnimatedSprite(0, 0,
					bossangelfly.getTiledTextureRegion(),
					activity.getVertexBufferObjectManager());
			rightfly = new AnimatedSprite(0, 0,
					bossangelfly.getTiledTextureRegion(),
					activity.getVertexBufferObjectManager());
			bossangelfly.getParent().attachChild(leftfly);
			bossangelfly.getParent().attachChild(rightfly);
			leftfly.setAlpha(0);
			rightfly.setAlpha(0);

			// The batch carries both handlers: drawing and player checks every frame, state logic
			// on a 0.01 s timer; both act only in the ANGEL phase.
			angelskillbatch.registerUpdateHandler(new AngelHandler());
			angelskillbatch.registerUpdateHandler(new TimerHandler(0.01f,
					true, new AngelCallBack()));
		}

		/**
		 * One after-image: its position on the dash path, the step at which it stops, its frame,
		 * rotation, mirroring and fading alpha.
		 */
		private class BossPart {
			private int currentpoint;
			private int currenttile;
			private int maxpoint;
			private float posX;
			private float posY;
			private float alpha;
			private float alphatime;
			private float rotation;
			private boolean right;
		}

		/**
		 * Field initialisers run in textual order before the constructor body, so size is already
		 * 10 when the batch is sized, and the batch exists when the constructor attaches it.
		 */
		ITiledTextureRegion angelskillregion = (ITiledTextureRegion) PipoUtils
				.getTextureRegion(characterMap, "boss5angelskill");
		SpriteBatch angelskillbatch = new SpriteBatch(
				angelskillregion.getTexture(), size,
				activity.getVertexBufferObjectManager());
		boolean haspoint = false;

		/**
		 * Draws all ten parts each frame; right mirrors a part with an x scale of -1.
		 */
		void refresh() {
			for (BossPart bossPart : bossParts) {
				angelskillbatch.drawWithoutChecks(
						angelskillregion.getTextureRegion(bossPart.currenttile),
						bossPart.posX, bossPart.posY,
						angelskillregion.getWidth(),
						angelskillregion.getHeight(), bossPart.rotation,
						bossPart.right ? -1 : 1, 1, 1, 1, 1, bossPart.alpha);
			}
			angelskillbatch.submit();
		}

		/**
		 * Toggles each time the angel has flown for 2 s, choosing between vanishing and the dash
		 * chain.
		 */
		boolean hasfired = true;

		/**
		 * Counts a player hit only while the angel stands, its sprite overlaps aSprite and their
		 * centres are within 60 px; every second hit costs one health point. Returns whether the
		 * hit counted.
		 */
		public boolean checkcollide(Sprite aSprite) {
			boolean result = false;
			if (angelstate == ANGELSTANDING) {
				if (aSprite.collidesWith(bossangelfly)) {
					if (PipoUtils.getDistance(
							aSprite.getX() + aSprite.getWidth() / 2,
							aSprite.getY() + aSprite.getHeight() / 2,
							bossangelfly.getX() + bossangelfly.getWidth() / 2,
							bossangelfly.getY() + bossangelfly.getHeight() / 2) <= 60) {
						++hit;
						beCenteredAttacked(bossangelfly.getX()
								+ bossangelfly.getWidth() / 2, bossangelfly
								.getY() + bossangelfly.getHeight() / 2,
								direction == -1);
						if (hit % 2 == 0) {
							--health;
							updateHealth = true;
						}
						result = true;
					}
				}
			}
			return result;
		}

		/**
		 * Hurts the player on contact: with the angel sprite when it is visible, otherwise with
		 * the lead after-image, each by a box overlap followed by a 50 px centre-distance test.
		 */
		void checkcollide() {
			if (bossangelfly.isVisible()) {
				if (bossangelfly.collidesWith(maincharacter.getMainSprite())) {
					float distance = PipoUtils.getDistance(bossangelfly.getX()
							+ bossangelfly.getWidth() / 2, bossangelfly.getY()
							+ bossangelfly.getHeight() / 2, maincharacter
							.getMainSprite().getX()
							+ maincharacter.getMainSprite().getWidth() / 2,
							maincharacter.getMainSprite().getY()
									+ maincharacter.getMainSprite().getHeight()
									/ 2);
					if (distance <= 50) {
						maincharacter.die();
					}
				}
			} else {
				if (PipoUtils.rectangle_collision(
						bossParts[size - 1].posX,
						bossParts[size - 1].posY,
						angelskillregion.getWidth(),
						angelskillregion.getHeight(),
						maincharacter.getMainSprite().getX(), maincharacter
								.getMainSprite().getY(), maincharacter
								.getMainSprite().getWidth(), maincharacter
								.getMainSprite().getHeight())) {
					float distance = PipoUtils.getDistance(bossParts[size - 1].posX
							+ angelskillregion.getWidth() / 2,
							bossParts[size - 1].posY
									+ angelskillregion.getHeight() / 2,
							maincharacter.getMainSprite().getX()
									+ maincharacter.getMainSprite().getWidth()
									/ 2, maincharacter.getMainSprite().getY()
									+ maincharacter.getMainSprite().getHeight()
									/ 2);
					if (distance <= 50) {
						maincharacter.die();
					}
				}
			}
		}

		/**
		 * Faces the player by comparing centre x values and writes the shared direction, which
		 * setattack2 and the demon morph read.
		 */
		public void checkflip() {
			if (mainSprite.getX() + mainSprite.getWidth() / 2 < maincharacter
					.getMainSprite().getX() + maincharacter.getMainSprite().getWidth() / 2) {
				bossParts[size - 1].right = true;
				direction = 1;
				bossangelfly.setFlippedHorizontal(true);
				leftfly.setFlippedHorizontal(true);
				rightfly.setFlippedHorizontal(true);
			} else {
				bossParts[size - 1].right = false;
				direction = -1;
				bossangelfly.setFlippedHorizontal(false);
				leftfly.setFlippedHorizontal(false);
				rightfly.setFlippedHorizontal(false);
			}
		}

		public void checkalpha() {
			for (int i = 0; i < size - 1; ++i) {
				bossParts[i].alpha -= bossParts[i].alphatime;
				bossParts[i].alpha = bossParts[i].alpha <= 0 ? 0 : bossParts[i].alpha;
			}
		}

		/**
		 * Loops the six wing frames every 0.07 s; while standing or flying the sprite moves 4 px
		 * up on frames 3 to 5 and 4 px down on frames 0 to 2, so each cycle bobs 12 px and returns
		 * to its height.
		 */
		void checktile(float pSecond) {
			if (tiletime >= 0.07f) {
				tiletime = 0;
				++tile;
				tile = tile >= 6 ? 0 : tile;
				bossangelfly.setCurrentTileIndex(tile);
				if (angelstate == ANGELFLYING || angelstate == ANGELSTANDING) {
					if (tile >= 3) {
						bossangelfly.setPosition(bossangelfly.getX(),
								bossangelfly.getY() - 4);
					} else if (tile < 3) {
						bossangelfly.setPosition(bossangelfly.getX(),
								bossangelfly.getY() + 4);
					}
				}
			} else {
				tiletime += pSecond;
			}
		}

		/**
		 * Advances the attack cycle; states that wait on haspoint leave once the current move or
		 * effect has finished.
		 */
		void checkstate(float pSecondsElapsed) {
			if (angelstate == ANGELSTANDING) {
				attackdelay += pSecondsElapsed;
				if (attackdelay >= 2) {
					attackdelay = 0;
					setflyup();
				}
			} else if (angelstate == ANGELFLYING) {
				attackdelay += pSecondsElapsed;
				if (attackdelay >= 2) {
					attackdelay = 0;
					// hasfired alternates the two branches, so vanishing and the dash chain take
					// turns.
					if (hasfired) {
						hasfired = false;
						setflydown();
					} else {
						hasfired = true;
						setattack1();
					}
				}
			} else if (angelstate == ANGELFLYDOWN) {
				if (!haspoint) {
					setafterflydown();
				}
			} else if (angelstate == ANGELFLYUP) {
				if (!haspoint) {
					angelstate = ANGELFLYING;
				}
			} else if (angelstate == ANGELATTACK1) {
				if (!haspoint) {
					// Dive done: hide the lead image, show the real sprite at the dive's end, then
					// after 0.5 s dash sideways.
					bossParts[size - 1].alpha = 0;
					bossangelfly.setVisible(true);
					bossangelfly.setPosition(flyX2, flyY2);
					attackdelay += pSecondsElapsed;
					if (attackdelay >= 0.5f) {
						attackdelay = 0;
						setattack2();
					}
				}
			} else if (angelstate == ANGELATTACK2) {
				if (!haspoint) {
					bossParts[size - 1].alpha = 0;
					bossangelfly.setVisible(true);
					bossangelfly.setPosition(flyX2, flyY2);
					attackdelay += pSecondsElapsed;
					if (attackdelay >= 0.5f) {
						attackdelay = 0;
						// A side dash that ended at x 0 sends the angel to the right-hand fire
						// position, any other end to the left one.
						setflytofirepath(flyX2 == 0);
					}
				}
			} else if (angelstate == ANGELFLYTOFIRE) {
				if (!haspoint) {
					attackdelay += pSecondsElapsed;
					if (attackdelay >= 0.5f) {
						attackdelay = 0;
						angelstate = ANGELFIRE;
						// On the right the beam starts 33 px in from the lead image's left side
						// and sweeps the line y = 480 from x 950 to -500; on the left it starts 33
						// px in from the right side and sweeps from -150 to 1300.
						if (flyX2 > 400) {
							laser.setFire(bossParts[size - 1].posX + 33,
									bossParts[size - 1].posY + 66, 950, 480,
									-500, 480);
						} else {
							laser.setFire(bossParts[size - 1].posX
									+ angelskillregion.getWidth() - 33,
									bossParts[size - 1].posY + 66, -150, 480,
									1300, 480);
						}
					}
				}
			} else if (angelstate == ANGELFIRE) {
				// When the laser has finished, the angel takes the lead image's place and goes
				// back to flying.
				if (laser.laserstate == Laser.HIDE) {
					angelstate = ANGELFLYING;
					bossParts[size - 1].alpha = 0;
					bossangelfly.setVisible(true);
					bossangelfly.setPosition(bossParts[size - 1].posX,
							bossParts[size - 1].posY);
				}
			}
		}

		/**
		 * Moves all parts with one shared t, but each stops at its own maxpoint, so they freeze at
		 * spaced points along the path and fade there. With maxpoint 90, part 0 stops after 1
		 * step, parts 1 to 8 after 11, 21 and so on up to 81, and the lead after 90, when it snaps
		 * to the exact end.
		 */
		void attack() {
			if (haspoint) {
				boolean hasleft = false;
				for (int i = 0; i < size; ++i) {
					if (bossParts[i].currentpoint < bossParts[i].maxpoint) {
						bossParts[i].posX = (1 - t) * flyX1 + t * flyX2;
						bossParts[i].posY = (1 - t) * flyY1 + t * flyY2;
						++bossParts[i].currentpoint;
						hasleft = true;
					}
				}
				t += offset;
				if (!hasleft) {
					haspoint = false;
					bossParts[size - 1].posX = flyX2;
					bossParts[size - 1].posY = flyY2;
				}
			}
		}

		/**
		 * Flies eight steps per 100 px to upPos, 20 px from the right end of an 800 px span when
		 * right is true, else to x 20; the images are mirrored when moving left.
		 */
		public void setflytofirepath(boolean right) {
			flyX1 = bossangelfly.getX();
			flyY1 = bossangelfly.getY();
			flyX2 = right ? 800 - bossangelfly.getWidth() - 20 : 20;
			flyY2 = upPos;
			maxpoint = (int) (PipoUtils.getDistance(flyX1, flyY1, flyX2, flyY2) / 100 * 8);
			// Stopping steps for the trail as described in attack; integer division of maxpoint
			// spreads them evenly.
			bossParts[0].maxpoint = 1;
			bossParts[size - 1].maxpoint = maxpoint;
			for (int i = 1; i < size - 1; ++i) {
				bossParts[i].maxpoint = bossParts[i - 1].maxpoint + maxpoint
						/ (size - 1);
			}
			haspoint = true;
			t = 0;
			offset = 1.0f / maxpoint;
			for (int i = 0; i < size; ++i) {
				bossParts[i].currentpoint = 0;
				bossParts[i].alpha = 1;
				bossParts[i].right = flyX2 < flyX1;
				bossParts[i].posX = flyX1;
				bossParts[i].posY = flyY1;
				bossParts[i].rotation = 0;
				bossParts[i].currenttile = 0;
			}
			angelstate = ANGELFLYTOFIRE;
			bossangelfly.setVisible(false);
			angelskillbatch.setVisible(true);
		}

		/**
		 * A dive to the player's current x, ending with the angel's bottom on initY, at twelve
		 * steps per 100 px, drawn with frame 2 and tilted along the path.
		 */
		void setattack1() {
			flyX1 = bossangelfly.getX();
			flyY1 = bossangelfly.getY();
			flyX2 = maincharacter.getMainSprite().getX();
			flyY2 = initY - bossangelfly.getHeight();
			maxpoint = (int) (PipoUtils.getDistance(flyX1, flyY1, flyX2, flyY2) / 100 * 12);
			bossParts[0].maxpoint = 1;
			bossParts[size - 1].maxpoint = maxpoint;
			for (int i = 1; i < size - 1; ++i) {
				bossParts[i].maxpoint = bossParts[i - 1].maxpoint + maxpoint
						/ (size - 1);
			}
			haspoint = true;
			t = 0;
			offset = 1.0f / maxpoint;
			// Tilt the skill sprite along the dive path
			float distance = PipoUtils.getDistance(flyX1, flyY1, flyX2, flyY2);
			float ac = PipoUtils.getDistance(flyX1, flyY1, flyX2, flyY1);
			float rotation;
			// ac is the horizontal leg, so the angle is measured from horizontal and 90 is taken
			// off: a vertical dive gets 0, a 45 degree dive gets -45, which is negated to 45 for
			// leftward dives.
			if (ac > 0) {
				rotation = (float) Math.acos(ac / distance);
				rotation = (float) (rotation / Math.PI * 180);
				rotation -= 90;
			} else {
				rotation = 0;
			}
			for (int i = 0; i < size; ++i) {
				bossParts[i].currentpoint = 0;
				bossParts[i].alpha = 1;
				bossParts[i].right = flyX2 > flyX1;
				bossParts[i].posX = flyX1;
				bossParts[i].posY = flyY1;
				bossParts[i].rotation = flyX2 > flyX1 ? rotation : -rotation;
				bossParts[i].currenttile = 2;
			}
			angelstate = ANGELATTACK1;
			bossangelfly.setVisible(false);
			angelskillbatch.setVisible(true);
		}

		/**
		 * A horizontal dash to x 0 or to the right end of an 800 px span, chosen by the side the
		 * player is on after checkflip, drawn with frame 1.
		 */
		void setattack2() {
			checkflip();
			flyX1 = bossangelfly.getX();
			flyY1 = bossangelfly.getY();
			flyX2 = direction == -1 ? 0 : 800 - angelskillregion.getWidth();
			flyY2 = bossangelfly.getY();
			maxpoint = (int) (PipoUtils.getDistance(flyX1, flyY1, flyX2, flyY2) / 100 * 12);
			bossParts[0].maxpoint = 1;
			bossParts[size - 1].maxpoint = maxpoint;
			for (int i = 1; i < size - 1; ++i) {
				bossParts[i].maxpoint = bossParts[i - 1].maxpoint + maxpoint
						/ (size - 1);
			}
			haspoint = true;
			t = 0;
			offset = 1.0f / maxpoint;
			for (int i = 0; i < size; ++i) {
				bossParts[i].currentpoint = 0;
				bossParts[i].alpha = 1;
				bossParts[i].right = flyX2 > flyX1;
				bossParts[i].posX = flyX1;
				bossParts[i].posY = flyY1;
				bossParts[i].rotation = 0;
				bossParts[i].currenttile = 1;
			}
			angelstate = ANGELATTACK2;
			bossangelfly.setVisible(false);
			angelskillbatch.setVisible(true);
		}

		/**
		 * Moves the real sprite, not the images, to the player's x at upPos at twenty steps per
		 * 100 px: a 400 px climb takes 80 ticks, about 0.8 s.
		 */
		void setflyup() {
			flyX1 = bossangelfly.getX();
			flyY1 = bossangelfly.getY();
			flyX2 = maincharacter.getMainSprite().getX();
			flyY2 = upPos;
			maxpoint = (int) (PipoUtils.getDistance(flyX1, flyY1, flyX2, flyY2) / 100 * 20);
			haspoint = true;
			t = 0;
			offset = 1.0f / maxpoint;
			currentpoint = 0;
			angelstate = ANGELFLYUP;
		}

		public void bossflyup() {
			if (haspoint) {
				if (currentpoint < maxpoint) {
					bossangelfly.setPosition((1 - t) * flyX1 + t * flyX2,
							(1 - t) * flyY1 + t * flyY2);
					++currentpoint;
					t += offset;
				} else {
					haspoint = false;
					bossangelfly.setPosition(flyX2, flyY2);
				}
			}
		}

		/**
		 * Vanish: the two copies start on the angel and fade out over 0.8 s while moving 50 px
		 * apart, and the left one's 1 s delay afterwards clears haspoint, about 1.8 s in all.
		 */
		void setflydown() {
			haspoint = true;
			bossangelfly.setVisible(false);
			leftfly.setPosition(bossangelfly);
			rightfly.setPosition(bossangelfly);
			leftfly.registerEntityModifier(new SequenceEntityModifier(
					new ParallelEntityModifier(new AlphaModifier(0.8f, 1, 0),
							new MoveXModifier(0.8f, leftfly.getX(),
									leftfly.getX() - 50)),
					new DelayModifier(1, new IEntityModifier.IEntityModifierListener() {

						@Override
						public void onModifierStarted(
								final IModifier<IEntity> pModifier,
								final IEntity pItem) {
						}

						@Override
						public void onModifierFinished(
								final IModifier<IEntity> pModifier,
								final IEntity pItem) {
							haspoint = false;
						}
					})));
			rightfly.registerEntityModifier(new ParallelEntityModifier(
					new AlphaModifier(0.8f, 1, 0), new MoveXModifier(0.8f,
							rightfly.getX(), rightfly.getX() + 50)));
			angelstate = ANGELFLYDOWN;
		}

		/**
		 * Reappear on the floor under the player's x: the copies start 50 px either side and fade
		 * in while closing to the centre over 0.8 s, and the left one's listener shows the angel
		 * and sets it standing.
		 */
		void setafterflydown() {
			haspoint = true;
			bossangelfly.setPosition(maincharacter.getMainSprite().getX(),
					initY - bossangelfly.getHeight());
			bossangelfly.setVisible(false);
			leftfly.setPosition(bossangelfly.getX() - 50, bossangelfly.getY());
			rightfly.setPosition(bossangelfly.getX() + 50, bossangelfly.getY());
			leftfly.registerEntityModifier(new ParallelEntityModifier(
					new IEntityModifier.IEntityModifierListener() {
						@Override
						public void onModifierStarted(
								final IModifier<IEntity> pModifier,
								final IEntity pItem) {
						}

						@Override
						public void onModifierFinished(
								final IModifier<IEntity> pModifier,
								final IEntity pItem) {
							haspoint = false;
							bossangelfly.setVisible(true);
							angelstate = ANGELSTANDING;
							leftfly.setAlpha(0);
						}
					}, new AlphaModifier(0.8f, 0, 1), new MoveXModifier(0.8f,
							leftfly.getX(), leftfly.getX() + 50)));
			rightfly.registerEntityModifier(new ParallelEntityModifier(
					new IEntityModifier.IEntityModifierListener() {
						@Override
						public void onModifierStarted(
								final IModifier<IEntity> pModifier,
								final IEntity pItem) {
						}

						@Override
						public void onModifierFinished(
								final IModifier<IEntity> pModifier,
								final IEntity pItem) {
							rightfly.setAlpha(0);
						}
					}, new AlphaModifier(0.8f, 0, 1), new MoveXModifier(0.8f,
							rightfly.getX(), rightfly.getX() - 50)));
			// Holds until the listener above switches to ANGELSTANDING; checkstate has no branch
			// for this state.
			angelstate = ANGELAFTERFLYDOWN;
		}

		/**
		 * Runs every 0.01 s in the ANGEL phase: face the player only while standing or flying,
		 * then state, wing frames, fades, and the move for the current state.
		 */
		private final class AngelCallBack implements ITimerCallback {
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				if (state == ANGEL) {
					if (angelstate == ANGELSTANDING
							|| angelstate == ANGELFLYING) {
						checkflip();
					}
					checkstate(pTimerHandler.getTimerSeconds());
					checktile(pTimerHandler.getTimerSeconds());
					checkalpha();
					if (angelstate == ANGELFLYUP) {
						bossflyup();
					}
					if (angelstate == ANGELATTACK1
							|| angelstate == ANGELATTACK2
							|| angelstate == ANGELFLYTOFIRE) {
						attack();
					}
					if (angelstate == ANGELFIRE) {
						laser.move();
					}
				}
			}
		}

		/**
		 * Per-frame drawing of the after-images and the check whether the angel hurts the player.
		 */
		private final class AngelHandler implements IUpdateHandler {
			@Override
			public void onUpdate(final float pSecondsElapsed) {
				if (state == ANGEL) {
					refresh();
					checkcollide();
				}
			}

			@Override
			public void reset() {
			}
		}
	}

	/**
	 * The demon form's cycle: stand 2 s, then three times fly up above the player and dive
	 * straight down, then fly to the right-hand side and fire four fireballs, then vanish and
	 * reappear beside the player. It follows Angel's layout with its own after-image batch, but
	 * its handlers sit on the demon sprite itself.
	 */
	private final class Demon {
		int demonstate = DEMONSTANDING, tile;
		float attackdelay;
		/**
		 * kick counts dives since the last fire run, fire counts the extra fireballs in the
		 * current run.
		 */
		int currentpoint, maxpoint, size = 10, kick = 0, fire = 0;
		float flyX1, flyY1, flyX2, flyY2, offset, t, tiletime;
		BossPart[] bossParts;
		AnimatedSprite leftfly, rightfly;
		boolean fireright;
		private final static int DEMONSTANDING = 0, DEMONFLYUP = 1,
				DEMONFLYING = 2, DEMONKICK = 3, DEMONWAITKICK = 4,
				DEMONFLYTOFIRE = 5, DEMONFIRE = 6, DEMONHASFIRE = 7,
				DEMONFLYDOWN = 8, DEMONAFTERFLYDOWN = 9;
		/**
		 * Height the demon flies up to before each dive.
		 */
		float upPos = -10;

		public Demon() {
			bossdemonfly.getParent().attachChild(demonskillbatch);
			demonskillbatch.setVisible(false);
			bossParts = new BossPart[size];
			for (int i = 0; i < size; ++i) {
				bossParts[i] = new BossPart();
				bossParts[i].alphatime = 0.03f - i * 0.002f;
			}
			bossParts[size - 1].alpha = 1;
			leftfly = new AnimatedSprite(0, 0,
					bossdemonfly.getTiledTextureRegion(),
					activity.getVertexBufferObjectManager());
			rightfly = new AnimatedSprite(0, 0,
					bossdemonfly.getTiledTextureRegion(),
					activity.getVertexBufferObjectManager());
			bossdemonfly.getParent().attachChild(leftfly);
			bossdemonfly.getParent().attachChild(rightfly);
			leftfly.setAlpha(0);
			rightfly.setAlpha(0);

			// Unlike the angel, both handlers are registered on the demon sprite, and they act
			// only in the DEMON phase.
			bossdemonfly.registerUpdateHandler(new DemonHandler());
			bossdemonfly.registerUpdateHandler(new TimerHandler(0.01f, true,
					new DemonCallBack()));
		}

		private class BossPart {
			private int currentpoint;
			private int currenttile;
			private int maxpoint;
			private float posX;
			private float posY;
			private float alpha;
			private float alphatime;
			private float rotation;
			private boolean right;
		}

		ITiledTextureRegion demonskillregion = (ITiledTextureRegion) PipoUtils
				.getTextureRegion(characterMap, "boss5demonskill");
		SpriteBatch demonskillbatch = new SpriteBatch(
				demonskillregion.getTexture(), size,
				activity.getVertexBufferObjectManager());
		boolean haspoint = false;

		void refresh() {
			for (BossPart bossPart : bossParts) {
				demonskillbatch.drawWithoutChecks(
						demonskillregion.getTextureRegion(bossPart.currenttile),
						bossPart.posX, bossPart.posY,
						demonskillregion.getWidth(),
						demonskillregion.getHeight(), bossPart.rotation,
						bossPart.right ? -1 : 1, 1, 1, 1, 1, bossPart.alpha);
			}
			demonskillbatch.submit();
		}

		public void checkflip() {
			if (mainSprite.getX() + mainSprite.getWidth() / 2 < maincharacter
					.getMainSprite().getX() + maincharacter.getMainSprite().getWidth() / 2) {
				bossParts[size - 1].right = true;
				direction = 1;
				bossdemonfly.setFlippedHorizontal(true);
				leftfly.setFlippedHorizontal(true);
				rightfly.setFlippedHorizontal(true);
			} else {
				bossParts[size - 1].right = false;
				direction = -1;
				bossdemonfly.setFlippedHorizontal(false);
				leftfly.setFlippedHorizontal(false);
				rightfly.setFlippedHorizontal(false);
			}
		}

		/**
		 * Same hit rule as the angel's, but when health reaches 0 it sets DIE, which ends the
		 * fight.
		 */
		public boolean checkcollide(Sprite aSprite) {
			boolean result = false;
			if (demonstate == DEMONSTANDING) {
				if (aSprite.collidesWith(bossdemonfly)) {
					if (PipoUtils.getDistance(
							aSprite.getX() + aSprite.getWidth() / 2,
							aSprite.getY() + aSprite.getHeight() / 2,
							bossdemonfly.getX() + bossdemonfly.getWidth() / 2,
							bossdemonfly.getY() + bossdemonfly.getHeight() / 2) <= 60) {
						++hit;
						beCenteredAttacked(bossdemonfly.getX()
								+ bossdemonfly.getWidth() / 2, bossdemonfly
								.getY() + bossdemonfly.getHeight() / 2,
								direction == -1);
						if (hit % 2 == 0) {
							--health;
							updateHealth = true;
							if (health <= 0) {
								state = DIE;
							}
						}
						result = true;
					}
				}
			}
			return result;
		}

		/**
		 * Same contact rule as the angel: the sprite when visible, else the lead image, with a 50
		 * px centre test.
		 */
		void checkcollide() {
			if (bossdemonfly.isVisible()) {
				if (bossdemonfly.collidesWith(maincharacter.getMainSprite())) {
					float distance = PipoUtils.getDistance(bossdemonfly.getX()
							+ bossdemonfly.getWidth() / 2, bossdemonfly.getY()
							+ bossdemonfly.getHeight() / 2, maincharacter
							.getMainSprite().getX()
							+ maincharacter.getMainSprite().getWidth() / 2,
							maincharacter.getMainSprite().getY()
									+ maincharacter.getMainSprite().getHeight()
									/ 2);
					if (distance <= 50) {
						maincharacter.die();
					}
				}
			} else {
				if (PipoUtils.rectangle_collision(
						bossParts[size - 1].posX,
						bossParts[size - 1].posY,
						demonskillregion.getWidth(),
						demonskillregion.getHeight(),
						maincharacter.getMainSprite().getX(), maincharacter
								.getMainSprite().getY(), maincharacter
								.getMainSprite().getWidth(), maincharacter
								.getMainSprite().getHeight())) {
					float distance = PipoUtils.getDistance(bossParts[size - 1].posX
							+ demonskillregion.getWidth() / 2,
							bossParts[size - 1].posY
									+ demonskillregion.getHeight() / 2,
							maincharacter.getMainSprite().getX()
									+ maincharacter.getMainSprite().getWidth()
									/ 2, maincharacter.getMainSprite().getY()
									+ maincharacter.getMainSprite().getHeight()
									/ 2);
					if (distance <= 50) {
						maincharacter.die();
					}
				}
			}
		}

		/**
		 * Wing loop and bob as for the angel, also bobbing while waiting between dives.
		 */
		void checktile(float pSecond) {
			if (tiletime >= 0.07f) {
				tiletime = 0;
				++tile;
				tile = tile >= 6 ? 0 : tile;
				bossdemonfly.setCurrentTileIndex(tile);
				if (demonstate == DEMONSTANDING || demonstate == DEMONWAITKICK
						|| demonstate == DEMONFLYING) {
					if (tile >= 3) {
						bossdemonfly.setPosition(bossdemonfly.getX(),
								bossdemonfly.getY() - 4);
					} else if (tile < 3) {
						bossdemonfly.setPosition(bossdemonfly.getX(),
								bossdemonfly.getY() + 4);
					}
				}
			} else {
				tiletime += pSecond;
			}
		}

		public void checkalpha() {
			for (int i = 0; i < size - 1; ++i) {
				bossParts[i].alpha -= bossParts[i].alphatime;
				bossParts[i].alpha = bossParts[i].alpha <= 0 ? 0 : bossParts[i].alpha;
			}
		}

		/**
		 * Steps the real sprite toward the fly-up target, then snaps to it and clears haspoint.
		 */
		void flyup() {
			if (haspoint) {
				if (currentpoint < maxpoint) {
					bossdemonfly.setPosition((1 - t) * flyX1 + t * flyX2,
							(1 - t) * flyY1 + t * flyY2);
					++currentpoint;
					t += offset;
				} else {
					haspoint = false;
					bossdemonfly.setPosition(flyX2, flyY2);
				}
			}
		}

		/**
		 * Eight steps per 100 px up to upPos above the player's current x.
		 */
		void setFlyUp() {
			flyX1 = bossdemonfly.getX();
			flyY1 = bossdemonfly.getY();
			flyX2 = maincharacter.getMainSprite().getX();
			flyY2 = upPos;
			maxpoint = (int) (PipoUtils.getDistance(flyX1, flyY1, flyX2, flyY2) / 100 * 8);
			haspoint = true;
			t = 0;
			offset = 1.0f / maxpoint;
			currentpoint = 0;
			demonstate = DEMONFLYUP;
		}

		/**
		 * A straight vertical dive from the current height to the floor, where the image's bottom
		 * ends 15 px below initY, at twelve steps per 100 px with frame 0.
		 */
		void setKick() {
			flyX1 = bossdemonfly.getX();
			flyY1 = bossdemonfly.getY();
			flyX2 = bossdemonfly.getX();
			flyY2 = initY - demonskillregion.getHeight() + 15;
			maxpoint = (int) (PipoUtils.getDistance(flyX1, flyY1, flyX2, flyY2) / 100 * 12);
			bossParts[0].maxpoint = 1;
			bossParts[size - 1].maxpoint = maxpoint;
			for (int i = 1; i < size - 1; ++i) {
				bossParts[i].maxpoint = bossParts[i - 1].maxpoint + maxpoint
						/ (size - 1);
			}
			haspoint = true;
			t = 0;
			offset = 1.0f / maxpoint;
			for (int i = 0; i < size; ++i) {
				bossParts[i].currentpoint = 0;
				bossParts[i].alpha = 1;
				bossParts[i].right = flyX2 > flyX1;
				bossParts[i].posX = flyX1;
				bossParts[i].posY = flyY1;
				bossParts[i].rotation = 0;
				bossParts[i].currenttile = 0;
			}
			demonstate = DEMONKICK;
			bossdemonfly.setVisible(false);
			demonskillbatch.setVisible(true);
		}

		/**
		 * Horizontal flight at the current height to x 20 or to 20 px from the right end of an 800
		 * px span, drawn with frame 2; checkstate always asks for the right.
		 */
		public void setflytofirepath(boolean right) {
			flyX1 = bossdemonfly.getX();
			flyY1 = bossdemonfly.getY();
			flyX2 = right ? 800 - bossdemonfly.getWidth() - 20 : 20;
			flyY2 = bossdemonfly.getY();
			maxpoint = (int) (PipoUtils.getDistance(flyX1, flyY1, flyX2, flyY2) / 100 * 8);
			bossParts[0].maxpoint = 1;
			bossParts[size - 1].maxpoint = maxpoint;
			for (int i = 1; i < size - 1; ++i) {
				bossParts[i].maxpoint = bossParts[i - 1].maxpoint + maxpoint
						/ (size - 1);
			}
			haspoint = true;
			t = 0;
			offset = 1.0f / maxpoint;
			for (int i = 0; i < size; ++i) {
				bossParts[i].currentpoint = 0;
				bossParts[i].alpha = 1;
				bossParts[i].right = flyX2 < flyX1;
				bossParts[i].posX = flyX1;
				bossParts[i].posY = flyY1;
				bossParts[i].rotation = 0;
				bossParts[i].currenttile = 2;
			}
			demonstate = DEMONFLYTOFIRE;
			bossdemonfly.setVisible(false);
			demonskillbatch.setVisible(true);
		}

		/**
		 * Same trail stepping as Angel.attack, used for the dives and for the flight to the fire
		 * position.
		 */
		void kick() {
			if (haspoint) {
				boolean hasleft = false;
				for (int i = 0; i < size; ++i) {
					if (bossParts[i].currentpoint < bossParts[i].maxpoint) {
						bossParts[i].posX = (1 - t) * flyX1 + t * flyX2;
						bossParts[i].posY = (1 - t) * flyY1 + t * flyY2;
						++bossParts[i].currentpoint;
						hasleft = true;
					}
				}
				t += offset;
				if (!hasleft) {
					haspoint = false;
					bossParts[size - 1].posX = flyX2;
					bossParts[size - 1].posY = flyY2;
				}
			}
		}

		/**
		 * Vanish from the lead image's centre: the copies fade out moving 50 px apart, and
		 * haspoint clears after a further 1 s.
		 */
		void setflydown() {
			haspoint = true;
			leftfly.setPosition(bossParts[size - 1].posX
					+ demonskillregion.getWidth() / 2 - leftfly.getWidth() / 2,
					bossParts[size - 1].posY + demonskillregion.getHeight() / 2
					- leftfly.getHeight() / 2);
			rightfly.setPosition(leftfly);
			leftfly.registerEntityModifier(new SequenceEntityModifier(
					new ParallelEntityModifier(new AlphaModifier(0.8f, 1, 0),
							new MoveXModifier(0.8f, leftfly.getX(),
									leftfly.getX() - 50)),
					new DelayModifier(1, new IEntityModifier.IEntityModifierListener() {

						@Override
						public void onModifierStarted(
								final IModifier<IEntity> pModifier,
								final IEntity pItem) {
						}

						@Override
						public void onModifierFinished(
								final IModifier<IEntity> pModifier,
								final IEntity pItem) {
							haspoint = false;
						}
					})));
			rightfly.registerEntityModifier(new ParallelEntityModifier(
					new AlphaModifier(0.8f, 1, 0), new MoveXModifier(0.8f,
							rightfly.getX(), rightfly.getX() + 50)));
			demonstate = DEMONFLYDOWN;
		}

		/**
		 * Advances the demon cycle; the counters kick and fire decide when dives give way to
		 * firing and firing to vanishing.
		 */
		void checkstate(float pSecondsElapsed) {
			if (demonstate == DEMONSTANDING) {
				attackdelay += pSecondsElapsed;
				if (attackdelay >= 2) {
					attackdelay = 0;
					setFlyUp();
				}
			} else if (demonstate == DEMONWAITKICK) {
				attackdelay += pSecondsElapsed;
				if (attackdelay >= 0.2f) {
					attackdelay = 0;
					setFlyUp();
				}
			} else if (demonstate == DEMONFLYUP) {
				if (!haspoint) {
					demonstate = DEMONFLYING;
				}
			} else if (demonstate == DEMONFLYING) {
				attackdelay += pSecondsElapsed;
				if (attackdelay >= 0.2f) {
					attackdelay = 0;
					// Three dives run, each followed by a short wait and a new climb; the fourth
					// time here the demon heads to the fire position instead.
					if (kick < 3) {
						++kick;
						setKick();
					} else {
						kick = 0;
						setflytofirepath(true);
					}
				}
			} else if (demonstate == DEMONKICK) {
				if (!haspoint) {
					// Dive done: the lead image hides and the real sprite is centred over it,
					// bottom edges aligned.
					demonstate = DEMONWAITKICK;
					bossParts[size - 1].alpha = 0;
					bossdemonfly.setPosition(bossParts[size - 1].posX
							+ demonskillregion.getWidth() / 2
							- bossdemonfly.getWidth() / 2, bossParts[size - 1].posY
							+ demonskillregion.getHeight()
							- bossdemonfly.getHeight());
					bossdemonfly.setVisible(true);
				}
			} else if (demonstate == DEMONFLYTOFIRE) {
				if (!haspoint) {
					// Charge: the fireball sprite shows 85 px in from the lead image's left edge
					// on the right half of the span, from its right edge on the left half, plays
					// six loops at 50 ms a frame, then hides.
					demonstate = DEMONFIRE;
					fireBall.fireballsprite.setVisible(true);
					if (bossParts[size - 1].posX > 400) {
						fireBall.fireballsprite.setPosition(
								bossParts[size - 1].posX + 85
										- fireBall.fireballsprite.getWidth()
										/ 2, bossParts[size - 1].posY - 10);
					} else {
						fireBall.fireballsprite.setPosition(
								bossParts[size - 1].posX
										+ demonskillregion.getWidth() - 85
										- fireBall.fireballsprite.getWidth()
										/ 2, bossParts[size - 1].posY - 10);
					}
					fireBall.fireballsprite.animate(50, 6, new AnimatedSprite.IAnimationListener() {
						@Override
						public void onAnimationStarted(AnimatedSprite arg0,
								int arg1) {
						}

						@Override
						public void onAnimationLoopFinished(AnimatedSprite arg0,
								int arg1, int arg2) {
						}

						@Override
						public void onAnimationFrameChanged(AnimatedSprite arg0,
								int arg1, int arg2) {
						}

						@Override
						public void onAnimationFinished(AnimatedSprite arg0) {
							fireBall.fireballsprite.setVisible(false);
						}
					});
				}
			} else if (demonstate == DEMONFIRE) {
				// After the charge hides, the lead image steps one frame every 0.07 s from frame
				// 2; past its last frame the fireball is launched from 10 px in from one side of
				// the image, 50 px below its top, toward the bottom centre of the player's sprite.
				if (!fireBall.fireballsprite.isVisible()) {
					attackdelay += pSecondsElapsed;
					if (attackdelay >= 0.07) {
						attackdelay = 0;
						int tile = bossParts[size - 1].currenttile;
						++tile;
						if (tile >= demonskillregion.getTileCount()) {
							fireBall.setPath(
									bossParts[size - 1].posX > 400 ? bossParts[size - 1].posX
											+ 10
											- fireBall.fireballsprite.getWidth()
											/ 2
											: bossParts[size - 1].posX
													+ demonskillregion
															.getWidth()
													- 10
													- fireBall.fireballsprite
															.getWidth() / 2,
									bossParts[size - 1].posY + 50,
									maincharacter.getMainSprite().getX()
											+ maincharacter.getMainSprite()
													.getWidth() / 2, maincharacter
											.getMainSprite().getY()
											+ maincharacter.getMainSprite()
													.getHeight());
							demonstate = DEMONHASFIRE;
						} else {
							bossParts[size - 1].currenttile = tile;
						}
					}
				}
			} else if (demonstate == DEMONHASFIRE) {
				attackdelay += pSecondsElapsed;
				// Waits until the fireball has landed and 0.1 s have passed. Three more shots
				// follow: with haspoint already false the next tick goes straight from
				// DEMONFLYTOFIRE to a new charge in place, so each run fires four fireballs.
				if (attackdelay >= 0.1f && !fireBall.fireballsprite.isVisible()) {
					attackdelay = 0;
					if (fire < 3) {
						++fire;
						bossParts[size - 1].currenttile = 2;
						demonstate = DEMONFLYTOFIRE;
					} else {
						fire = 0;
						// After the fourth shot the lead image hides and the demon vanishes.
						bossParts[size - 1].alpha = 0;
						setflydown();
					}
				}
			} else if (demonstate == DEMONFLYDOWN) {
				if (!haspoint) {
					// Waits 0.5 s after the vanish before reappearing.
					attackdelay += pSecondsElapsed;
					if (attackdelay >= 0.5f) {
						attackdelay = 0;
						setafterflydown();
					}
				}
			}
		}

		/**
		 * Reappear on the floor under the player's x, as for the angel; the left copy's listener
		 * ends in DEMONSTANDING, and checkstate has no branch for DEMONAFTERFLYDOWN.
		 */
		void setafterflydown() {
			haspoint = true;
			bossdemonfly.setPosition(maincharacter.getMainSprite().getX(),
					initY - bossdemonfly.getHeight());
			bossdemonfly.setVisible(false);
			leftfly.setPosition(bossdemonfly.getX() - 50, bossdemonfly.getY());
			rightfly.setPosition(bossdemonfly.getX() + 50, bossdemonfly.getY());
			leftfly.registerEntityModifier(new ParallelEntityModifier(
					new IEntityModifier.IEntityModifierListener() {
						@Override
						public void onModifierStarted(
								final IModifier<IEntity> pModifier,
								final IEntity pItem) {
						}

						@Override
						public void onModifierFinished(
								final IModifier<IEntity> pModifier,
								final IEntity pItem) {
							haspoint = false;
							bossdemonfly.setVisible(true);
							demonstate = DEMONSTANDING;
							leftfly.setAlpha(0);
						}
					}, new AlphaModifier(0.8f, 0, 1), new MoveXModifier(0.8f,
							leftfly.getX(), leftfly.getX() + 50)));
			rightfly.registerEntityModifier(new ParallelEntityModifier(
					new IEntityModifier.IEntityModifierListener() {
						@Override
						public void onModifierStarted(
								final IModifier<IEntity> pModifier,
								final IEntity pItem) {
						}

						@Override
						public void onModifierFinished(
								final IModifier<IEntity> pModifier,
								final IEntity pItem) {
							rightfly.setAlpha(0);
						}
					}, new AlphaModifier(0.8f, 0, 1), new MoveXModifier(0.8f,
							rightfly.getX(), rightfly.getX() - 50)));
			demonstate = DEMONAFTERFLYDOWN;
		}

		/**
		 * Every 0.01 s in the DEMON phase: face the player while standing, waiting or flying, then
		 * frames, fades, state, movement, and the fireball's own steps, which run whatever the
		 * demon is doing.
		 */
		private final class DemonCallBack implements ITimerCallback {
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				if (state == DEMON) {
					if (demonstate == DEMONSTANDING
							|| demonstate == DEMONWAITKICK
							|| demonstate == DEMONFLYING) {
						checkflip();
					}
					checktile(pTimerHandler.getTimerSeconds());
					checkalpha();
					checkstate(pTimerHandler.getTimerSeconds());
					if (demonstate == DEMONFLYUP) {
						flyup();
					}
					if (demonstate == DEMONKICK || demonstate == DEMONFLYTOFIRE) {
						kick();
					}
					fireBall.checkstate(pTimerHandler.getTimerSeconds());
				}
			}
		}

		/**
		 * Per-frame drawing of the demon's after-images and its contact check against the player.
		 */
		private final class DemonHandler implements IUpdateHandler {
			@Override
			public void onUpdate(final float pSecondsElapsed) {
				if (state == DEMON) {
					refresh();
					checkcollide();
				}
			}

			@Override
			public void reset() {
			}
		}
	}

	@Override
	public void receiveSignal(int aIndex) {
	}

	/**
	 * Builds the map segments that stop the laser and the fireball sweeps from the first object's
	 * polyline, whose points are offsets from the object's position: n points give n - 1 segments,
	 * shared by both attacks. Call after initProperties, since both attach sprites beside the form
	 * sprites and use the explosion pools.
	 */
	public void createLaser(TMXObjectGroup aTMXObjectGroup) {
		TMXObject tmxobject = aTMXObjectGroup.getTMXObjects().get(0);
		LinkedList<Pair<Integer, Integer>> pointlist = tmxobject
				.getTMXObjectPolyline();
		LineSegment[] lineSegments = new LineSegment[pointlist.size() - 1];
		for (int i = 0; i < lineSegments.length; ++i) {
			float x1 = tmxobject.getX() + pointlist.get(i).first;
			float y1 = tmxobject.getY() + pointlist.get(i).second;
			float x2 = tmxobject.getX() + pointlist.get(i + 1).first;
			float y2 = tmxobject.getY() + pointlist.get(i + 1).second;
			lineSegments[i] = new LineSegment(x1, y1, x2, y2);
		}
		laser = new Laser(lineSegments);
		fireBall = new FireBall(lineSegments);
	}

	@Override
	public Vector2 getPosition(float playerX, float playerY) {
		return null;
	}

	@Override
	public void attachBloodSprite(AnimatedSprite[] bloodSprite) {
	}

	/**
	 * Routes a player attack to the active form; the human, morph and death phases never count
	 * hits.
	 */
	@Override
	public boolean collide(Sprite aSprite) {
		if (state == ANGEL) {
			if (angel.checkcollide(aSprite)) {
				return true;
			}
		} else if (state == DEMON) {
			if (demon.checkcollide(aSprite)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void putWeapon(IGetWeapon aGetWeapon) {
		aGetWeapon.addWeapon(this);
	}
}
