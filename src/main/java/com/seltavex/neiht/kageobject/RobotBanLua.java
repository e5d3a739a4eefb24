/*
 * Places a set of stationary robots read from a TMX object group; each robot in turn fires a
 * volley of five spinning projectiles along a curved path on the side where the assigned character
 * stands. A sprite passed to collide can damage the robots. Two sprite batches are redrawn every
 * frame by an update handler. A separate 0.01-second repeating timer advances every projectile and
 * the state machine of each living robot. The timer writes the Robot and Dan fields, and refresh
 * only reads them to draw. As an IWeapon, this object also answers hit tests through collide and
 * target searches through getPosition.
 */
package com.seltavex.neiht.kageobject;

import com.badlogic.gdx.math.Vector2;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.character.twodirectioncharacter.TwoDirectionCharacter;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.IWeapon;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.constants.GameConstants;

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

public class RobotBanLua extends KageObject implements IWeapon, GameConstants {
	private ITiledTextureRegion robotRegion;
	private ITextureRegion danRegion;
	private SpriteBatch robotBatch, danBatch;
	/**
	 * One entry per TMX object, in the group's order; the length is fixed at construction.
	 */
	private Robot[] robots;
	/**
	 * Blood effects shared by all robots, set through attachBloodSprite; it must be set before any
	 * hit lands, because checkcollide iterates it.
	 */
	AnimatedSprite[] bloodSprite;

	public RobotBanLua(TMXObjectGroup objectGroup,
			ITiledTextureRegion robotRegion, ITextureRegion danRegion,
			Scene scene, MainActivity activity) {
		super(activity);
		this.robotRegion = robotRegion;
		this.danRegion = danRegion;
		int robotCount = objectGroup.getTMXObjects().size();
		robotBatch = new SpriteBatch(robotRegion.getTexture(), robotCount,
				activity.getVertexBufferObjectManager());
		scene.attachChild(robotBatch);
		// Capacity is five projectiles per robot, matching MAXDAN, since every dan is drawn each
		// frame even while hidden.
		danBatch = new SpriteBatch(danRegion.getTexture(), robotCount * 5,
				activity.getVertexBufferObjectManager());
		scene.attachChild(danBatch);
		robots = new Robot[robotCount];
		TMXObject object;
		for (int i = 0; i < robotCount; i++) {
			object = objectGroup.getTMXObjects().get(i);
			// The TMX object's y is treated as the robot's bottom edge, so the region height is
			// subtracted to get the top-left corner.
			robots[i] = new Robot(object.getX(), object.getY() - robotRegion.getHeight());
		}
		// Drawing runs every frame, while game logic runs on the fixed 0.01 s timer registered
		// next.
		robotBatch.registerUpdateHandler(new RobotHandler());
		robotBatch.registerUpdateHandler(new TimerHandler(0.01f, true, new RobotCallBack()));
	}

	@Override
	public void assign(TwoDirectionCharacter twoDirectionCharacter) {
		super.assign(twoDirectionCharacter);
		// The cast requires the assigned character to be a Kage, which then holds this object
		// among its weapons.
		Kage kage = ((Kage) assignCharacter);
		kage.addWeapon(this);
	}

	/**
	 * Rebuilds both batches each frame; dead robots and idle dans are still drawn, only with alpha
	 * 0.
	 */
	public void refresh() {
		for (Robot robot : robots) {
			// The 1 or -1 chosen from isLeft mirrors the frame horizontally so the robot faces the
			// character.
			robotBatch.drawWithoutChecks(robotRegion.getTextureRegion(robot.currentTile), robot.posX, robot.posY,
					robotRegion.getWidth(), robotRegion.getHeight(), robot.isLeft ? 1 : -1, 1, 1, 1, 1, robot.alpha);
			for (Dan dan : robot.dans) {
				danBatch.drawWithoutChecks(danRegion, dan.posX, dan.posY, danRegion.getWidth(), danRegion.getHeight(),
						dan.rotation, 1, 1, 1, dan.alpha);
			}
		}
		// submit pushes this frame's draws into each batch.
		robotBatch.submit();
		danBatch.submit();
	}

	@Override
	public boolean collide(Sprite character) {
		boolean result = false;
		// Stops at the first robot that registers a hit, so one call damages at most one robot
		// even if several overlap.
		for (Robot robot : robots) {
			if (robot.checkcollide(character)) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public void attachBloodSprite(AnimatedSprite[] bloodSprite) {
		this.bloodSprite = bloodSprite;
	}

	@Override
	public Vector2 getPosition(float x, float y) {
		// Returns null when no robot qualifies; otherwise it returns the first match in array
		// order, not the nearest.
		Vector2 result = null;
		for (Robot robot : robots) {
			// A robot counts only if it is alive, its top-left corner lies in the 800x480 view
			// centred on the camera, and it is within 1000 of (x, y).
			if (robot.health > 0)
				if (PipoUtils.rectangle_inside(
						activity.getCamera().getCenterX() - 400.0f,
						activity.getCamera().getCenterY() - 240.0f, 800.0f, 480.0f, robot.posX,
						robot.posY))
					if (PipoUtils.getDistance(x, y, robot.posX, robot.posY) <= 1000.0f) {
						// The vector comes from Vector2Pool rather than a new allocation.
						result = Vector2Pool.obtain(robot.posX, robot.posY);
						break;
					}

		}
		return result;
	}

	private final class Robot {
		private final static int STANDING = 0;
		private final static int ATTACKUP = 1;
		private final static int ATTACKDOWN = 2;
		private final static int DIE = 3;
		private final static int MAXDAN = 5;

		float posX, posY;
		float alpha;
		int health;
		int currentTile;
		Dan dans[];
		/**
		 * attackUp starts false, so the first attack is ATTACKDOWN and the two alternate after
		 * that.
		 */
		boolean isLeft, attackUp;
		int robotState = STANDING;
		/**
		 * actionTime counts seconds in the current state; tileTime counts seconds on the current
		 * animation frame.
		 */
		float actionTime, tileTime;
		/**
		 * Flashes of the attack frame left in the current attack.
		 */
		int shots;

		private Robot(float posX, float posY) {
			this.posX = posX;
			this.posY = posY;
			currentTile = 0;
			alpha = 1.0f;
			health = 5;
			isLeft = true;
			dans = new Dan[MAXDAN];
			for (int i = 0; i < MAXDAN; i++)
				dans[i] = new Dan();
		}

		/**
		 * Runs for every robot on each tick, dead or alive, so projectiles already in flight
		 * finish their paths after the robot dies.
		 */
		public void checkdan(float dt) {
			for (Dan dan : dans) {
				dan.checkfire(dt);
				dan.checkrotation(dt);
				dan.checkcollide();
			}
		}

		/**
		 * isLeft is true when the robot's centre is right of the character's centre; exactly equal
		 * centres make it face right.
		 */
		public void checkFlip() {
			if (this.posX + robotRegion.getWidth() / 2 > assignCharacter.getMainSprite().getX() + assignCharacter.getMainSprite().getWidth() / 2)
				isLeft = true;
			else
				isLeft = false;
		}

		/**
		 * Cycle: one second standing, then a four-second attack, then standing again.
		 */
		public void checkstate(float dt) {
			if (robotState == STANDING) {
				actionTime += dt;
				checkFlip();
				if (actionTime >= 1.0f) {
					robotState = attackUp ? ATTACKUP : ATTACKDOWN;
					attackUp = !attackUp;
					actionTime = 0;
					// Frame 1 is the upward attack pose and 3 the downward one; the attack
					// branches alternate them with frames 0 and 2.
					currentTile = robotState == ATTACKUP ? 1 : 3;
					shots = 5;
					Dan dan;
					// Upward volley: each dan starts 18 above the robot's top and swings 300 out
					// on the facing side through a control point above, then one below. It ends 50
					// below the top, and ATTACKDOWN runs the same path reversed. Delays of i*0.2
					// stagger the launches at 0, 0.2, 0.4, 0.6 and 0.8 s.
					if (robotState == ATTACKUP)
						for (int i = 0; i < MAXDAN; i++) {
							dan = dans[i];
							dan.fire(this.posX + robotRegion.getWidth() / 2 + (isLeft ? -30 : 30) - danRegion.getWidth()
									/ 2, this.posY - 18, this.posX + (isLeft ? -300 : 300), this.posY - 300, this.posX
									+ (isLeft ? -300 : 300), this.posY + 300, this.posX + robotRegion.getWidth() / 2
									+ (isLeft ? -34 : 34) - danRegion.getWidth() / 2, this.posY + 50, i * 0.2f);
						}
					else
						for (int i = 0; i < MAXDAN; i++) {
							dan = dans[i];
							dan.fire(this.posX + robotRegion.getWidth() / 2 + (isLeft ? -34 : 34) - danRegion.getWidth()
									/ 2, this.posY + 50, this.posX + (isLeft ? -300 : 300), this.posY + 300, this.posX
									+ (isLeft ? -300 : 300), this.posY - 300, this.posX + robotRegion.getWidth() / 2
									+ (isLeft ? -30 : 30) - danRegion.getWidth() / 2, this.posY - 18, i * 0.2f);

						}
				}
			} else if (robotState == ATTACKUP) {
				actionTime += dt;
				if (shots > 0) {
					// Frames 1 and 0 alternate every 0.1 s, and shots drops only on the change
					// from 1 to 0, so five flashes take about 1 s. Frame 0 then holds 0.5 s before
					// frame 2.
					if (currentTile == 1) {
						tileTime += dt;
						if (tileTime >= 0.1f) {
							currentTile = 0;
							tileTime = 0;
							shots--;
						}
					} else if (currentTile == 0) {
						tileTime += dt;
						if (tileTime >= 0.1f) {
							currentTile = 1;
							tileTime = 0;
						}
					}
				} else if (currentTile == 0) {
					tileTime += dt;
					if (tileTime >= 0.5f) {
						currentTile = 2;
						tileTime = 0;
					}
				}
				// The four seconds count from the attack's start; resetting actionTime makes the
				// next standing phase last one second.
				if (actionTime >= 4.0f) {
					actionTime = 0;
					robotState = STANDING;
					currentTile = 2;
					tileTime = 0;
				}
			} else if (robotState == ATTACKDOWN) {
				// Mirrors ATTACKUP: frames 3 and 2 flash, then frame 0 follows.
				actionTime += dt;
				if (shots > 0) {
					if (currentTile == 3) {
						tileTime += dt;
						if (tileTime >= 0.1f) {
							currentTile = 2;
							tileTime = 0;
							shots--;
						}
					} else if (currentTile == 2) {
						tileTime += dt;
						if (tileTime >= 0.1f) {
							currentTile = 3;
							tileTime = 0;
						}
					}
				} else if (currentTile == 2) {
					tileTime += dt;
					if (tileTime >= 0.5f) {
						currentTile = 0;
						tileTime = 0;
					}
				}
				if (actionTime >= 4.0f) {
					actionTime = 0;
					robotState = STANDING;
					currentTile = 0;
					tileTime = 0;
				}
			}
		}

		/**
		 * A hit needs a living robot, overlapping boxes and centres within 50; each hit costs one
		 * health point, so five hits destroy a robot.
		 */
		public boolean checkcollide(Sprite character) {
			if (health > 0)
				if (PipoUtils.rectangle_collision(character.getX(), character.getY(), character.getWidth(),
						character.getHeight(), posX, posY, robotRegion.getWidth(),
						robotRegion.getHeight()))
					if (PipoUtils
							.getDistance(character.getX() + character.getWidth() / 2,
									character.getY() + character.getHeight() / 2, posX + robotRegion.getWidth() / 2,
									posY + robotRegion.getHeight() / 2) <= 50.0f) {
						// Reuses the first hidden blood sprite; if all are showing, no blood
						// appears but the damage still counts.
						for (AnimatedSprite as : bloodSprite) {
							if (!as.isVisible()) {
								as.setVisible(true);
								as.setFlippedHorizontal(isLeft);
								as.setPosition(posX + robotRegion.getWidth() / 2 - as.getWidth() / 2, posY
										+ robotRegion.getHeight() / 2 - as.getHeight() / 2);
								as.animate(50, false, hideAnimation);
								break;
							}
						}
						health--;
						// The explosion is placed at the robot's centre and alpha 0 hides the
						// robot; with health at 0 or below, checkstate, collide and getPosition
						// skip it afterwards.
						if (health <= 0) {
							explore(posX + robotRegion.getWidth() / 2, posY + robotRegion.getHeight() / 2);
							alpha = 0;
						}
						return true;
					}
			return false;
		}
	}

	/**
	 * A projectile that waits maxDelay seconds, then moves one step per tick along a cubic Bezier
	 * curve through four points, spinning as it goes.
	 */
	private final class Dan {
		float posX, posY;
		float fireX1, fireY1;
		float fireX2, fireY2;
		float fireX3, fireY3;
		float fireX4, fireY4;
		/**
		 * A dan is deadly only while alpha is exactly 1, that is, while in flight.
		 */
		float alpha = 0;
		float delay;
		float progress;
		float offset;
		float maxDelay;

		int currentPoint;
		int maxPoint;

		/**
		 * Stays false until fire is first called, so checkfire leaves a never-fired dan hidden.
		 */
		boolean hasPoint;
		float rotation = 0.0f;

		public void fire(float fireX1, float fireY1, float fireX2, float fireY2, float fireX3, float fireY3,
				float fireX4, float fireY4, float maxDelay) {
			delay = 0.0f;
			this.fireX1 = fireX1;
			this.fireY1 = fireY1;
			this.fireX2 = fireX2;
			this.fireY2 = fireY2;
			this.fireX3 = fireX3;
			this.fireY3 = fireY3;
			this.fireX4 = fireX4;
			this.fireY4 = fireY4;
			this.maxDelay = maxDelay;
			// Takes 13 steps per 100 units of the control polygon's length: a polygon of 1000
			// gives 130 steps and an offset of 1/130. A zero-length polygon gives 0 steps, so the
			// dan hides on its first due tick.
			maxPoint = (int) ((PipoUtils.getDistance(fireX1, fireY1, fireX2, fireY2)
					+ PipoUtils.getDistance(fireX2, fireY2, fireX3, fireY3) + PipoUtils.getDistance(fireX3, fireY3,
					fireX4, fireY4)) / 100 * 13);
			currentPoint = 0;
			delay = 0;
			hasPoint = true;
			progress = 0.0f;
			offset = 1.0f / maxPoint;
			posX = fireX1;
			posY = fireY1;
		}

		public void checkcollide() {
			// Box overlap plus centres within 40 kills the assigned character at once.
			if (alpha == 1.0f)
				if (PipoUtils.rectangle_collision(posX, posY, danRegion.getWidth(),
						danRegion.getHeight(), assignCharacter.getMainSprite().getX(), assignCharacter.getMainSprite().getY(),
						assignCharacter.getMainSprite().getWidth(), assignCharacter.getMainSprite().getHeight()))
					if (PipoUtils.getDistance(posX + danRegion.getWidth() / 2, posY + danRegion.getHeight() / 2,
							assignCharacter.getMainSprite().getX() + assignCharacter.getMainSprite().getWidth() / 2, assignCharacter.getMainSprite()
									.getY()
									+ assignCharacter.getMainSprite().getHeight() / 2) <= 40)
						assignCharacter.die();
		}

		public void checkrotation(float dt) {
			// Adds 18 degrees per tick regardless of dt, one full turn every 20 ticks.
			rotation += 18;
			rotation = rotation >= 360 ? 0.0f : rotation;
		}

		public void checkfire(float dt) {
			if (hasPoint) {
				// Before launch the dan stays invisible while delay accumulates.
				if (delay >= maxDelay) {
					alpha = 1.0f;
					if (currentPoint < maxPoint) {
						// point on the cubic Bezier curve through the four fire points
						float u = 1 - progress;
						float tt = progress * progress, uu = u * u;
						float uuu = uu * u, ttt = tt * progress;
						float w1 = uuu;
						float w2 = 3 * uu * progress;
						float w3 = 3 * u * tt;
						float w4 = ttt;
						posX = w1 * fireX1 + w2 * fireX2 + w3 * fireX3 + w4 * fireX4;
						posY = w1 * fireY1 + w2 * fireY2 + w3 * fireY3 + w4 * fireY4;

						// The point for step k is drawn at progress k/maxPoint, so the last one is
						// at (maxPoint-1)/maxPoint and the curve's end point is never drawn.
						progress += offset;
						currentPoint++;
					} else {
						// Stops further updates until the next fire.
						hasPoint = false;
						alpha = 0.0f;
					}
				} else {
					delay += dt;
					alpha = 0;
				}
			}
		}
	}

	private final class RobotHandler implements IUpdateHandler {

		@Override
		public void onUpdate(float pSecondsElapsed) {
			refresh();
		}

		@Override
		public void reset() {
		}

	}

	private final class RobotCallBack implements ITimerCallback {

		@Override
		public void onTimePassed(TimerHandler pTimerHandler) {
			for (Robot robot : robots) {
				// The timer's configured interval of 0.01 s is passed as dt, not the measured
				// elapsed time.
				robot.checkdan(pTimerHandler.getTimerSeconds());
				if (robot.health > 0)
					robot.checkstate(pTimerHandler.getTimerSeconds());
			}
		}

	}

}
