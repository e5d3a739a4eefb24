/*
 * Runs a group of fireball-throwing demons placed from a TMX object group, drawing all of them
 * through three sprite batches and checking hits both ways against the assigned Kage character. A
 * repeating 0.01 s timer on the demon batch advances each Demon's state machine: STANDING, where
 * three orbiting big fireballs appear one per second, then ATTACKING, then FIRING, where each big
 * ball splits into three straight-flying small balls. A per-frame update handler separately
 * redraws every demon and ball from the fields that timer mutates. Weapon hits arrive through
 * collide, which damages the first demon the sprite reaches and shows a blood sprite; getPosition
 * reports the centre of a living on-screen demon.
 */
package com.seltavex.neiht.kageobject;

import com.badlogic.gdx.math.Vector2;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.character.twodirectioncharacter.TwoDirectionCharacter;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.IWeapon;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.constants.GameConstants;

import java.util.ArrayList;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.extension.physics.box2d.util.Vector2Pool;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;

public class QuaiDemon extends KageObject implements IWeapon, GameConstants {
	/**
	 * Blood splash sprites given by attachBloodSprite; Demon.collide iterates this array on every
	 * hit, so it must be attached before any weapon can reach a demon.
	 */
	private AnimatedSprite[] bloodSprite;

	private ITiledTextureRegion demonregion;
	private ITextureRegion bigfireballregion;
	private ITextureRegion smallfireballregion;
	/**
	 * Holds one demon frame per TMX object and also carries both update handlers, so this batch's
	 * updates drive the whole group.
	 */
	private SpriteBatch demonbatch;
	private SpriteBatch bigfireballbatch;
	private SpriteBatch smallfireballbatch;

	private ArrayList<Demon> demons;

	/**
	 * One straight-line projectile, stepped from start to end by linear interpolation, one step
	 * per timer callback.
	 */
	private final class SmallFireBall {
		float offset;
		int currentpoint, maxpoint;
		float t;
		float startX, startY, endX, endY;
		float posX, posY;
		float alpha;

		boolean haspoint;

		void setPath(float centerX, float centerY, float R, float degree) {
			startX = centerX;
			startY = centerY;
			endX = (float) (centerX + Math.cos(degree / 180f * Math.PI) * R);
			endY = (float) (centerY + Math.sin(degree / 180f * Math.PI) * R);
			// Step count scales with path length: the fixed 800-unit path gives 800 / 100 * 17 =
			// 136 steps, so offset is 1/136 and t reaches about 1 on the last step.
			maxpoint = (int) (PipoUtils.getDistance(startX, startY, endX, endY)
					/ 100 * 17);
			offset = 1 / (float) (maxpoint);
			t = 0f;

			haspoint = true;
			currentpoint = 0;

			posX = startX;
			posY = startY;
			alpha = 1f;
		}

		void checkcollide() {
			// Only fully opaque balls can hit; a finished ball or one belonging to a dead demon
			// has alpha 0 and is harmless.
			if (alpha == 1f) {
				if (PipoUtils.rectangle_collision(posX, posY,
						smallfireballregion.getWidth(),
						smallfireballregion.getHeight(),
						assignCharacter.getMainSprite().getX(), assignCharacter
								.getMainSprite().getY(), assignCharacter
								.getMainSprite().getWidth(), assignCharacter
								.getMainSprite().getHeight())) {
					// The rectangle test is a cheap filter; the kill needs the two centres within
					// 30 units.
					if (PipoUtils.getDistance(posX
							+ smallfireballregion.getWidth() / 2,
							posY + smallfireballregion.getHeight() / 2,
							assignCharacter.getMainSprite().getX()
									+ assignCharacter.getMainSprite()
											.getWidth() / 2, assignCharacter
									.getMainSprite().getY()
									+ assignCharacter.getMainSprite()
											.getHeight() / 2) <= 30f) {

						assignCharacter.die();
					}
				}
			}
		}

		void move() {
			if (haspoint) {
				if (currentpoint < maxpoint) {
					// Linear interpolation from start to end
					posX = (1 - t) * startX + t * endX;
					posY = (1 - t) * startY + t * endY;
					currentpoint++;
					t += offset;
				} else {
					// Path finished: snap exactly to the end point, hide the ball and clear
					// haspoint, which the FIRING state reads to know the volley is over.
					currentpoint = 0;
					haspoint = false;
					posX = endX;
					posY = endY;
					alpha = 0;
				}
			}
		}
	}

	/**
	 * A ball orbiting its demon's centre at radius R, which later launches three SmallFireBalls
	 * along its current angle.
	 */
	private final class BigFireBall {
		private static final int INVI = 0;
		private static final int VISI = 1;
		private static final int NUMBERSMALLBALL = 3;

		float posX, posY;
		float phi;
		/**
		 * Starts invisible and harmless; checkattack makes it visible one ball at a time.
		 */
		int bfbstate = INVI;
		float alpha = 0;

		float centerX, centerY;
		float R;

		SmallFireBall smallFireBalls[];

		private BigFireBall(float centerX, float centerY, float R) {
			this.centerX = centerX;
			this.centerY = centerY;
			this.R = R;

			smallFireBalls = new SmallFireBall[NUMBERSMALLBALL];

			for (int i = 0; i < NUMBERSMALLBALL; i++) {
				smallFireBalls[i] = new SmallFireBall();
			}
		}

		void checkcollide() {
			if (alpha == 1f) {
				if (PipoUtils.rectangle_collision(posX, posY,
						bigfireballregion.getWidth(),
						bigfireballregion.getHeight(),
						assignCharacter.getMainSprite().getX(), assignCharacter
								.getMainSprite().getY(), assignCharacter
								.getMainSprite().getWidth(), assignCharacter
								.getMainSprite().getHeight())) {
					if (PipoUtils.getDistance(posX + bigfireballregion.getWidth() / 2,
							posY + bigfireballregion.getHeight() / 2,
							assignCharacter.getMainSprite().getX()
									+ assignCharacter.getMainSprite()
											.getWidth() / 2, assignCharacter
									.getMainSprite().getY()
									+ assignCharacter.getMainSprite()
											.getHeight() / 2) <= 40f) {

						assignCharacter.die();
					}
				}
			}
		}

		void fire() {
			bfbstate = INVI;
			alpha = 0;

			for (int i = 0; i < NUMBERSMALLBALL; i++) {
				// All three small balls start at the demon centre, offset by half the small-ball
				// size so their sprites are centred, and fan out 800 units at phi - 40, phi and
				// phi + 40 degrees.
				smallFireBalls[i].setPath(
						centerX - smallfireballregion.getWidth() / 2, centerY
								- smallfireballregion.getHeight() / 2, 800,
						phi + (i - 1) * 40);
			}
		}

		// Rotates the ball around the demon's centre
		void xoay() {
			phi += 3.5f;
			// Wraps the angle back to 0 once it reaches 360, keeping phi within [0, 360).
			phi = phi >= 360 ? 0 : phi;

			// The orbit point is where the ball's centre goes, so half the region size is
			// subtracted to get the sprite's top-left corner.
			posX = (float) (centerX + Math.cos(phi / 180f * Math.PI) * R - bigfireballregion
					.getWidth() / 2);
			posY = (float) (centerY + Math.sin(phi / 180f * Math.PI) * R - bigfireballregion
					.getHeight() / 2);
		}
	}

	/**
	 * One demon, with its animation frame, health, facing, and three orbiting big fireballs.
	 */
	private final class Demon {
		private static final int STANDING = 0;
		private static final int ATTACKING = 1;
		private static final int FIRING = 2;

		private static final int NUMBEROFFIRE = 3;

		int tile;
		/**
		 * These timers grow by the TimerHandler interval (0.01) on each callback, so a 0.2
		 * threshold means about 20 callbacks.
		 */
		float tiletime, firetiletime, attacktime;
		float posX, posY;
		int health;
		float alpha;
		int state = STANDING;
		int activefire;
		boolean right;
		boolean attackflag;

		BigFireBall[] bigFireBall;

		private Demon(float posX, float posY) {
			this.posX = posX;
			this.posY = posY;
			// Five weapon hits kill the demon.
			this.health = 5;
			alpha = 1;
			tile = 0;
			right = false;

			bigFireBall = new BigFireBall[NUMBEROFFIRE];

			for (int i = 0; i < bigFireBall.length; i++) {
				// Every big fireball orbits the demon's centre at radius 55.
				bigFireBall[i] = new BigFireBall(posX
						+ demonregion.getWidth() / 2, posY
						+ demonregion.getHeight() / 2, 55);
			}
		}

		void checktile(float time) {
			if (state == STANDING) {
				tiletime += time;
				// While standing, the frame toggles between tiles 0 and 1 every 0.2 s.
				if (tiletime >= 0.2f) {
					tile += 1;
					tile = tile >= 2 ? 0 : tile;
					tiletime = 0;
				}
			}
		}

		boolean collide(Sprite sprite) {
			if (health > 0) {
				if (PipoUtils.rectangle_collision(posX, posY,
						demonregion.getWidth(), demonregion.getHeight(),
						sprite.getX(), sprite.getY(), sprite.getWidth(),
						sprite.getHeight())) {

					if (PipoUtils.getDistance(posX + demonregion.getWidth()
							/ 2, posY + demonregion.getHeight() / 2,
							sprite.getX() + sprite.getWidth() / 2,
							sprite.getY() + sprite.getHeight() / 2) <= 50f) {

						// Shows the first hidden blood sprite, centred on the demon; if all are
						// visible, no splash is shown but the hit still counts.
						for (AnimatedSprite mSprite : bloodSprite) {
							if (!mSprite.isVisible()) {
								mSprite.setVisible(true);
								mSprite.setFlippedHorizontal(!right);
								mSprite.setPosition(posX
										+ demonregion.getWidth()
										/ 2
										- mSprite.getWidth() / 2, posY
										+ demonregion.getHeight()
										/ 2
										- mSprite.getHeight() / 2);
								mSprite.animate(50, false, hideAnimation);

								break;
							}
						}

						health--;
						if (health <= 0) {
							explore(
									posX + demonregion.getWidth() / 2,
									posY + demonregion.getHeight() / 2
											);
							// Zeroing the demon's and every ball's alpha hides them in refresh and
							// disables all their alpha == 1 hit checks.
							alpha = 0;
							for (int i = 0; i < NUMBEROFFIRE; i++) {
								bigFireBall[i].alpha = 0f;
								for (int j = 0; j < BigFireBall.NUMBERSMALLBALL; j++) {
									bigFireBall[i].smallFireBalls[j].alpha = 0f;
								}
							}
						}

						// A hit that does not kill still returns true, so QuaiDemon.collide stops
						// at the first demon struck.
						return true;
					}
				}
			}
			return false;
		}
		
		void checkcollide(){
			// Body contact kills the character only when the centres are within 20 units.
			if (alpha == 1f) {
				if (PipoUtils.rectangle_collision(posX, posY,
						demonregion.getWidth(),
						demonregion.getHeight(),
						assignCharacter.getMainSprite().getX(), assignCharacter
								.getMainSprite().getY(), assignCharacter
								.getMainSprite().getWidth(), assignCharacter
								.getMainSprite().getHeight())) {
					if (PipoUtils.getDistance(posX + demonregion.getWidth() / 2,
							posY + demonregion.getHeight() / 2,
							assignCharacter.getMainSprite().getX()
									+ assignCharacter.getMainSprite()
											.getWidth() / 2, assignCharacter
									.getMainSprite().getY()
									+ assignCharacter.getMainSprite()
											.getHeight() / 2) <= 20f) {

						assignCharacter.die();
					}
				}
			}
		}

		void checkattack(float time) {
			float dtoKage = PipoUtils.getDistance(posX + demonregion.getWidth()
					/ 2, posY + demonregion.getHeight() / 2, assignCharacter
					.getMainSprite().getX()
					+ assignCharacter.getMainSprite().getWidth() / 2,
					assignCharacter.getMainSprite().getY()
							+ assignCharacter.getMainSprite().getHeight() / 2);

			// right is true when the character's centre is level with or right of the demon's
			// centre, and it sets the draw mirroring in refresh.
			if (posX + demonregion.getWidth() / 2 > assignCharacter
					.getMainSprite().getX()
					+ assignCharacter.getMainSprite().getWidth() / 2) {
				right = false;
			} else {
				right = true;
			}

			if (state == STANDING) {
				if (health > 0) {
					// The summoning only progresses while the character's centre is within 500
					// units; otherwise attacktime holds its value.
					if (dtoKage <= 500f) {
						attacktime += time;

						if (activefire < NUMBEROFFIRE) {
							if (attacktime >= 1.0f) {

								bigFireBall[activefire].bfbstate = BigFireBall.VISI;
								bigFireBall[activefire].alpha = 1;
								attacktime = 0f;

								if (activefire == 0) {
									bigFireBall[activefire].phi = 0;
								} else {
									float phi = bigFireBall[activefire - 1].phi;

									// Each new ball is placed 120 degrees (360 / 3 in integer
									// division) past the previous one, for example 350 gives 470,
									// which wraps to 110. All balls then turn by the same 3.5 per
									// tick, so the spacing stays even.
									phi += 360 / NUMBEROFFIRE;
									phi = phi > 360 ? phi - 360 : phi;

									bigFireBall[activefire].phi = phi;
								}

								activefire++;
							}

						} else {
							// This runs on the call after the third ball appears, resetting
							// activefire so the next cycle summons again from ball 0.
							state = ATTACKING;
							activefire = 0;
							attacktime = 0f;
						}
					}
				}
			} else if (state == ATTACKING && health > 0) {
				attacktime += time;

				// After a one-second wind-up spent toggling tiles 0 and 1, tiles advance every 0.1
				// s until the last frame of the region, which triggers the volley.
				if (attacktime >= 1.f) {

					firetiletime += time;
					if (firetiletime >= 0.1f) {
						firetiletime = 0f;
						tile++;

						if (tile == (demonregion.getTileCount() - 1)) {

							for (int i = 0; i < NUMBEROFFIRE; i++) {
								bigFireBall[i].alpha = 0;
								bigFireBall[i].bfbstate = BigFireBall.INVI;
								bigFireBall[i].fire();
							}

							state = FIRING;
							attacktime = 0f;
						}
					}

				} else {

					firetiletime += time;
					if (firetiletime >= 0.2f) {
						tile += 1;
						tile = tile >= 2 ? 0 : tile;
						firetiletime = 0;
					}
				}

			} else if (state == FIRING) {

				// The volley continues even if the demon dies meanwhile; the balls' zeroed alpha
				// keeps them harmless.
				firetiletime += time;
				if (firetiletime >= 0.2f) {
					firetiletime = 0f;
					tile--;
					if (tile < 0)
						tile = 1;
				}

				attackflag = false;

				for (int i = 0; i < NUMBEROFFIRE; i++) {
					for (int j = 0; j < BigFireBall.NUMBERSMALLBALL; j++) {
						bigFireBall[i].smallFireBalls[j].checkcollide();
						bigFireBall[i].smallFireBalls[j].move();
						if (bigFireBall[i].smallFireBalls[j].haspoint)
							attackflag = true;
					}
				}

				// Returns to STANDING once no small ball still has a path, so a new volley can't
				// start until all nine have finished.
				if (!attackflag)
					state = STANDING;
			}
			
			// Every big ball keeps rotating each tick, even invisible ones, which is why a newly
			// shown ball takes its angle from the previous one.
			for (int i = 0; i < NUMBEROFFIRE; i++) {
				bigFireBall[i].xoay();
				bigFireBall[i].checkcollide();
			}
		}

	}

	/**
	 * Feeds each demon the fixed timer interval rather than the real elapsed time, so all demon
	 * timings are counted in callbacks.
	 */
	private final class DemonCallBack implements ITimerCallback {
		@Override
		public void onTimePassed(TimerHandler pTimerHandler) {
			for (Demon demon : demons) {
				demon.checktile(pTimerHandler.getTimerSeconds());

				demon.checkattack(pTimerHandler.getTimerSeconds());
				
				demon.checkcollide();
			}
		}
	}

	/**
	 * Redraws the whole group once per frame; it holds no state of its own.
	 */
	private final class DemonHandler implements IUpdateHandler {
		@Override
		public void onUpdate(float seconds) {
			refresh();
		}

		@Override
		public void reset() {
		}
	}

	@Override
	public void assign(TwoDirectionCharacter assignCharacter) {
		super.assign(assignCharacter);
		// The assigned character must be a Kage, or this cast throws, and registering this object
		// with it as a weapon is what lets the Kage's attacks reach the demons.
		Kage kage = (Kage) this.assignCharacter;
		kage.addWeapon(this);
	}

	public QuaiDemon(TMXObjectGroup tmxObjectGroup,
			ITiledTextureRegion demonregion,
			ITextureRegion bigfireballregion,
			ITextureRegion smallfireballregion, Scene scene,
			MainActivity activity) {
		super(activity);

		this.demonregion = demonregion;
		this.bigfireballregion = bigfireballregion;
		this.smallfireballregion = smallfireballregion;

		// One demon per TMX object; the ball batches are sized for 3 big and 9 small balls per
		// demon, matching the loops in refresh.
		int size = tmxObjectGroup.getTMXObjects().size();

		demonbatch = new SpriteBatch(demonregion.getTexture(), size, activity
				.getVertexBufferObjectManager());
		scene.attachChild(demonbatch);

		bigfireballbatch = new SpriteBatch(bigfireballregion.getTexture(),
				size * 3, activity.getVertexBufferObjectManager());
		scene.attachChild(bigfireballbatch);
		bigfireballbatch.setZIndex(3);

		smallfireballbatch = new SpriteBatch(smallfireballregion.getTexture(),
				size * 3 * 3, activity.getVertexBufferObjectManager());
		scene.attachChild(smallfireballbatch);

		demons = new ArrayList<Demon>();

		Demon demon;
		for (TMXObject tmxObject : tmxObjectGroup.getTMXObjects()) {
			// The TMX point is used as the demon's bottom-left, so its height is subtracted to get
			// the top-left.
			demon = new Demon(tmxObject.getX(), tmxObject.getY()
					- demonregion.getHeight());
			demons.add(demon);
		}

		demonbatch.registerUpdateHandler(new DemonHandler());
		demonbatch.registerUpdateHandler(new TimerHandler(0.01f, true,
				new DemonCallBack()));
	}

	public void refresh() {
		for (Demon demon : demons) {
			// Draws the current tile; when right is set, the -1 first factor after the size
			// mirrors the frame.
			demonbatch.drawWithoutChecks(demonregion.getTextureRegion(demon.tile),
					demon.posX, demon.posY, demonregion.getWidth(), demonregion.getHeight(),
					demon.right ? -1f : 1f, 1, 1, 1, 1, demon.alpha);
			for (int i = 0; i < 3; i++) {
				// Invisible balls are still drawn, but with alpha 0.
				bigfireballbatch.drawWithoutChecks(bigfireballregion,
						demon.bigFireBall[i].posX, demon.bigFireBall[i].posY,
						bigfireballregion.getWidth(),
						bigfireballregion.getHeight(), 1, 1, 1,
						demon.bigFireBall[i].alpha);

				for (int j = 0; j < 3; j++) {
					smallfireballbatch.drawWithoutChecks(smallfireballregion,
							demon.bigFireBall[i].smallFireBalls[j].posX,
							demon.bigFireBall[i].smallFireBalls[j].posY,
							smallfireballregion.getWidth(),
							smallfireballregion.getHeight(), 1, 1, 1,
							demon.bigFireBall[i].smallFireBalls[j].alpha);
				}
			}
		}

		// Submitting once, after all draws, pushes this frame's vertices for all three batches.
		demonbatch.submit();
		bigfireballbatch.submit();
		smallfireballbatch.submit();
	}

	@Override
	public boolean collide(Sprite sprite) {
		// Tries each demon in list order and reports only whether any of them took the hit.
		for (Demon demon : demons) {
			if (demon.collide(sprite))
				return true;
		}

		return false;
	}

	@Override
	public void attachBloodSprite(AnimatedSprite[] bloodSprite) {
		this.bloodSprite = bloodSprite;
	}

	@Override
	public Vector2 getPosition(float x, float y) {
		// Picks the first living demon whose centre lies inside an 800 by 480 area centred on the
		// camera and whose top-left corner is within 1000 units of (x, y).
		for (Demon demon : demons) {
			if (demon.health > 0)
				if (PipoUtils.rectangle_inside(activity.getCamera().getCenterX()
						- 400f, activity.getCamera()
						.getCenterY()
						- 240f, 800f, 480f, demon.posX
						+ demonregion.getWidth() / 2, demon.posY
						+ demonregion.getHeight() / 2))
					if (PipoUtils.getDistance(x, y, demon.posX, demon.posY) <= 1000f) {
						// The returned centre comes from Vector2Pool, so the caller receives a
						// pooled vector.
						return Vector2Pool.obtain(demon.posX
								+ demonregion.getWidth() / 2, demon.posY
								+ demonregion.getHeight() / 2);
					}
		}

		// null means no demon qualified.
		return null;
	}
}
