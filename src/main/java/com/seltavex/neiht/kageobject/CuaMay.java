/*
 * Builds saw enemies from a TMX object group and drives them with two handlers on the saw batch.
 * Each object's type string becomes a back-and-forth path. A 0.01 s timer moves each live saw,
 * opens and closes it, and fires a pair of bullets. A per-frame handler kills the assigned
 * character on contact and redraws all saws and bullets. As a weapon target, collide() lets the
 * character's hits damage a saw, and getPosition() picks an on-screen saw to aim at. assign(),
 * attachBloodSprite() and setNoEffect() must all be called before the handlers or collide() run,
 * since those paths use the values they set without null checks.
 */
package com.seltavex.neiht.kageobject;

import android.util.Pair;

import com.badlogic.gdx.math.Vector2;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.character.twodirectioncharacter.TwoDirectionCharacter;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.IWeapon;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.NoEffect;
import com.seltavex.neiht.constants.GameConstants;

import java.util.ArrayList;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.extension.physics.box2d.util.Vector2Pool;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;

public class CuaMay extends KageObject implements GameConstants, IWeapon
{
	/**
	 * One bullet of a saw's pair, holding its top-left position and whether it is drawn and can
	 * hurt.
	 */
	private final class CuaMayDan
	{
		private float posX;
		private float posY;
		private boolean right;
		private boolean visible = false;

		private CuaMayDan(float posX, float posY, boolean right)
		{
			this.posX = posX;
			this.posY = posY;
			this.right = right;
		}
	}

	/**
	 * One saw: its path, its open/close animation state, its health and its two bullets.
	 */
	private final class CuaMayEntity
	{

		/**
		 * Waypoints, each 68 px from the last; entry 0 is the spawn point.
		 */
		private Pair<Float, Float>[] path;
		private float posX;
		private float posY;
		
		/**
		 * Cycle is HANG (3 s) to OPEN (frames count down to 0, hold 2 s) to CLOSE (frames count
		 * back up) to HANG.
		 */
		private int state;
		private static final int HANG = 0;
		private static final int CLOSE = 1;
		private static final int OPEN = 2;
		/**
		 * Interpolation factor along the current segment from path[first] to path[second], stepped
		 * by offset once per move() call.
		 */
		private float t;
		private float time;
		/**
		 * first and second both start at 0, which makes the first move() call start the forward
		 * run at segment 0 to 1.
		 */
		private int first;
		private int second;
		private boolean forward;
		private boolean hasPoint;
		/**
		 * Steps taken on the current segment; after MAXPOINT steps the next segment is chosen.
		 */
		private int point;
		private static final int MAXPOINT = 100;
		private float offset;
		/**
		 * Current frame of the tiled region; it starts at the last frame and reaches 0 when fully
		 * open.
		 */
		private int tileindex;
		/**
		 * Seconds this saw is frozen after being hit; animate() and move() are skipped until it is
		 * back to exactly 0.
		 */
		private float timedelay;
		private boolean visible;
		private int health;
		/**
		 * Seconds since health reached 0; after 1 s the saw and its bullets are hidden.
		 */
		private float deadtime;
		private CuaMayDan cuaMayDan1;
		private CuaMayDan cuaMayDan2;
		/**
		 * True while a volley is in flight; it blocks a new volley and enables bullet movement and
		 * bullet hit checks.
		 */
		private boolean canattack;

		private CuaMayEntity(float posX, float posY, String path1)
		{
			state = HANG;
			time = 0;
			forward = false;
			hasPoint = false;
			point = 0;
			offset = 0.01f;
			timedelay = 0;
			visible = true;
			health = 10;
			deadtime = 0;
			canattack = false;
			this.posX = posX;
			this.posY = posY;
			tileindex = cuamayregion.getTileCount()-1;
			
			// CHUAN HOA PATH
			String[] parts = path1.split("-");
			// One more entry than tokens, for the start point. For example, "r-d" gives (x,y),
			// (x+68,y), (x+68,y+68).
			path = new Pair[parts.length + 1];
			float xpath = posX;
			float ypath = posY;
			path[0] = new Pair<Float, Float>(xpath, ypath);
			for (int i = 0; i < parts.length; i++)
			{
				if (parts[i].equalsIgnoreCase("d"))
				{
					ypath += 68;
				}
				else if (parts[i].equalsIgnoreCase("u"))
				{
					ypath -= 68;
				}
				else if (parts[i].equalsIgnoreCase("r"))
				{
					xpath += 68;
				}
				else
				{
					// Any token other than d, u or r moves left.
					xpath -= 68;
				}
				path[i + 1] = new Pair<Float, Float>(xpath, ypath);
			}

			// CAI DAN
			cuaMayDan1 = new CuaMayDan(posX, posY, false);
			cuaMayDan2 = new CuaMayDan(posX, posY, true);
		}

		public void checkdeadtime(float dt)
		{
			// Only called while health is 0 or less and the saw is still visible, so it stops once
			// everything is hidden.
			deadtime += dt;
			if (deadtime >= 1)
			{
				visible = false;
				cuaMayDan1.visible = false;
				cuaMayDan2.visible = false;
			}
		}

		public void subtimedelay(float timesub)
		{
			timedelay -= timesub;
			// Clamped to exactly 0 because the timer callback tests timedelay == 0 to resume
			// movement, and float subtraction would rarely land on 0.
			timedelay = timedelay <= 0.0f ? 0 : timedelay;
		}

		public void move(float bonus)
		{
			if (!hasPoint)
			{
				// Ping-pong walk: reaching either end of path flips direction and rebuilds the
				// segment from that end. A 2-point path alternates 0 to 1 and then 1 to 0.
				if (second == 0)
				{
					forward = true;
					first = 0;
					second = first + 1;
				}
				else if (second == path.length - 1)
				{
					forward = false;
					first = path.length - 1;
					second = first - 1;
				}
				else if (forward)
				{
					first++;
					second++;
				}
				else
				{
					first--;
					second--;
				}

				hasPoint = true;
				t = 0;
				point = 0;
			}
			else
			{
				// Each step moves 1% along the segment. For example, from x=100 to x=168 at t=0.5,
				// posX = 168*0.5 + 0.5*100 = 134. The last step uses t=0.99, so the saw never
				// quite lands on the waypoint before the next segment starts from it.
				if (point < MAXPOINT)
				{
					// linear interpolation between the two path points
					posX = path[second].first * t + (1 - t) * path[first].first;
					posY = path[second].second * t + (1 - t) * path[first].second;

					t += offset;
					point++;
				}
				else
				{
					hasPoint = false;
				}
			}
		}

		/**
		 * The body is checked only while alive. Bullets are checked while a volley is in flight,
		 * and stop hurting once the saw is dead, as they stop moving.
		 */
		public void checkattack()
		{
			if (health > 0)
				checkthis();
			if (canattack && health > 0)
			{
				checkattack(cuaMayDan1);
				checkattack(cuaMayDan2);
			}
		}

		private void checkthis()
		{
			// Kills only if the bounding boxes overlap and the centers are within 40 px, which
			// tightens the rectangular hit area.
			if (PipoUtils.rectangle_collision(posX, posY, cuamayregion.getWidth(), cuamayregion.getHeight(), assignCharacter.getMainSprite().getX(), assignCharacter.getMainSprite().getY(), assignCharacter.getMainSprite().getWidth(), assignCharacter.getMainSprite().getHeight()))
			{
				if (PipoUtils.getDistance(posX + cuamayregion.getWidth() / 2, posY + cuamayregion.getHeight() / 2, assignCharacter.getMainSprite().getX() + assignCharacter.getMainSprite().getWidth() / 2, assignCharacter.getMainSprite().getY() + assignCharacter.getMainSprite().getHeight() / 2) <= 40)
					assignCharacter.die();
			}
		}

		private void checkattack(CuaMayDan cuaMayDan)
		{
			// Same two-stage test as the body, but with a 20 px center distance, and it is skipped
			// for hidden bullets.
			if (cuaMayDan.visible && PipoUtils.rectangle_collision(cuaMayDan.posX, cuaMayDan.posY, danregion.getWidth(), danregion.getHeight(), assignCharacter.getMainSprite().getX(), assignCharacter.getMainSprite().getY(), assignCharacter.getMainSprite().getWidth(), assignCharacter.getMainSprite().getHeight()))
			{
				if (PipoUtils.getDistance(cuaMayDan.posX + danregion.getWidth() / 2, cuaMayDan.posY + danregion.getHeight() / 2, assignCharacter.getMainSprite().getX() + assignCharacter.getMainSprite().getWidth() / 2, assignCharacter.getMainSprite().getY() + assignCharacter.getMainSprite().getHeight() / 2) <= 20)
					assignCharacter.die();
			}
		}

		public void attack()
		{
			if (canattack)
			{
				// Bullet 1 moves left and bullet 2 moves right, 2 px per timer tick.
				cuaMayDan1.posX -= 2;
				cuaMayDan2.posX += 2;
				float xcam = activity.getEngine().getCamera().getCenterX();
				// The volley ends only when both bullets are 400 px past the camera center on
				// their own sides. Until then, no new volley can start.
				if (cuaMayDan1.posX <= xcam - 400 && cuaMayDan2.posX >= xcam + 400)
				{
					canattack = false;
					cuaMayDan1.visible = false;
					cuaMayDan2.visible = false;
				}
			}
		}

		public void animate(float bonus)
		{
			time += bonus;
			if (state == HANG)
			{
				// time grows by the timer interval per call, so HANG lasts 3 s of unfrozen time.
				if (time >= 3)
				{
					state = OPEN;
					time = 0;
				}
			}
			else if (state == OPEN)
			{
				if (tileindex == 0)
				{
					// Fires only on the fully open frame, when no volley is in flight and the
					// character's top-left is within 400 px of the saw's top-left. The bullets
					// spawn 5 px and 55 px right of the saw, 20 px down.
					if (!canattack && PipoUtils.getDistance(posX, posY, assignCharacter.getMainSprite().getX(), assignCharacter.getMainSprite().getY()) <= 400)
					{
						canattack = true;
						cuaMayDan1.visible = true;
						cuaMayDan2.visible = true;
						cuaMayDan1.posX = posX + 5;
						cuaMayDan1.posY = posY + 20;
						cuaMayDan2.posX = posX + 55;
						cuaMayDan2.posY = posY + 20;
					}
					// time was reset on the last frame change, so the 2 s hold counts from
					// reaching frame 0.
					if (time >= 2)
					{
						state = CLOSE;
						time = 0;
					}
				}
				else
				{
					if (time >= 0.1f)
					{
						// Opens one frame every 0.1 s.
						tileindex--;
						time = 0;
					}
				}
			}
			else if (state == CLOSE)
			{
				// Once back on the last frame the cycle restarts; CLOSE has no hold.
				if (tileindex == cuamayregion.getTileCount() - 1)
				{
					state = HANG;
					time = 0;
				}
				else
				{
					if (time >= 0.1f)
					{
						tileindex++;
						time = 0;
					}
				}
			}
		}
	}

	private ArrayList<CuaMayEntity> cuaMayEntities;
	private ITiledTextureRegion cuamayregion;
	private ITextureRegion danregion;
	private SpriteBatch cuamaybatch;
	private SpriteBatch danbatch;
	/**
	 * Pool of hit effects; collide() takes the first one that is not visible.
	 */
	private AnimatedSprite[] bloodSprite;
	private Rectangle rectangle;
	private NoEffect noEffect;

	public CuaMay(TMXObjectGroup objectGroup, ITiledTextureRegion region, ITextureRegion danregion, Scene scene, MainActivity activity)
	{
		super(activity);
		this.cuamayregion = region;
		this.danregion = danregion;
		// Capacities match what refresh() draws: one saw and two bullets per object.
		cuamaybatch = new SpriteBatch(cuamayregion.getTexture(), objectGroup.getTMXObjects().size(), activity.getVertexBufferObjectManager());
		scene.attachChild(cuamaybatch);
		danbatch = new SpriteBatch(danregion.getTexture(), objectGroup.getTMXObjects().size() * 2, activity.getVertexBufferObjectManager());
		scene.attachChild(danbatch);
		cuaMayEntities = new ArrayList<CuaMayEntity>();
		// The y is shifted up by the saw height, so the object's y becomes the saw's bottom edge.
		for (TMXObject tmxObject : objectGroup.getTMXObjects())
			cuaMayEntities.add(new CuaMayEntity(tmxObject.getX(), tmxObject.getY() - region.getHeight(), tmxObject.getType()));

		// RECTANGLE
		rectangle = new Rectangle(0, 0, 0, 0, activity.getVertexBufferObjectManager());
		rectangle.setVisible(false);

		cuamaybatch.registerUpdateHandler(new TimerHandler(0.01f, true, new CuaMayCallBack()));
		cuamaybatch.registerUpdateHandler(new CuaMayHandler());
	}

	private final class CuaMayCallBack implements ITimerCallback
	{

		@Override
		public void onTimePassed(TimerHandler timerHandler)
		{
			// DI CHUYEN CUA MAY && TAN CONG
			for (CuaMayEntity cuaMayEntity : cuaMayEntities)
			{
				// attack() runs even while the saw is frozen by timedelay, so bullets keep flying.
				// Dead saws skip it, so their bullets stop in place.
				if (cuaMayEntity.health > 0)
					cuaMayEntity.attack();
				// Exactly one branch runs per saw: move and animate, count down the freeze, or
				// count down to hiding after death.
				if (cuaMayEntity.health > 0 && cuaMayEntity.timedelay == 0)
				{
					cuaMayEntity.animate(timerHandler.getTimerSeconds());
					cuaMayEntity.move(timerHandler.getTimerSeconds());
					continue;
				}
				if (cuaMayEntity.health > 0 && cuaMayEntity.timedelay > 0)
				{
					cuaMayEntity.subtimedelay(timerHandler.getTimerSeconds());
					continue;
				}
				if (cuaMayEntity.health <= 0 && cuaMayEntity.visible)
				{
					cuaMayEntity.checkdeadtime(timerHandler.getTimerSeconds());
					continue;
				}
			}
		}

	}

	private final class CuaMayHandler implements IUpdateHandler
	{

		@Override
		public void reset()
		{

		}

		@Override
		public void onUpdate(float secondsElapsed)
		{
			for (CuaMayEntity cuaMayEntity : cuaMayEntities)
				cuaMayEntity.checkattack();
			// Redraws every frame after the hit checks so positions match what was tested.
			refresh();
		}

	}
	
	public void refresh()
	{
		for (CuaMayEntity cme : cuaMayEntities)
		{
			// Hidden saws and bullets are still drawn, with alpha 0, so every saw always adds the
			// same number of sprites to the batches.
			cuamaybatch.drawWithoutChecks(cuamayregion.getTextureRegion(cme.tileindex), cme.posX, cme.posY, cuamayregion.getWidth(), cuamayregion.getHeight(), 1, 1, 1, cme.visible ? 1 : 0);
			danbatch.draw(danregion, cme.cuaMayDan1.posX, cme.cuaMayDan1.posY, danregion.getWidth(), danregion.getHeight(), 1, 1, 1, cme.cuaMayDan1.visible ? 1 : 0);
			danbatch.draw(danregion, cme.cuaMayDan2.posX, cme.cuaMayDan2.posY, danregion.getWidth(), danregion.getHeight(), 1, 1, 1, cme.cuaMayDan2.visible ? 1 : 0);
		}
		cuamaybatch.submit();
		danbatch.submit();
	}
	
	public void setNoEffect(NoEffect effect) {this.noEffect = effect;}
	
	@Override
	public void assign(TwoDirectionCharacter assignCharacter)
	{
		super.assign(assignCharacter);
		// The cast requires the assigned character to be a Kage.
		Kage kage = (Kage) this.assignCharacter;
		kage.addWeapon(this);
	}

	@Override
	public boolean collide(Sprite mainSprite)
	{
		for (CuaMayEntity cme : cuaMayEntities)
		{
			// Dead saws can't be hit again while they fade out.
			if (cme.health <= 0)
				continue;
			if (PipoUtils.rectangle_collision(mainSprite.getX(), mainSprite.getY(), mainSprite.getWidth(), mainSprite.getHeight(), cme.posX, cme.posY, cuamayregion.getWidth(), cuamayregion.getHeight()))
			{
				// Each hit freezes the saw for 0.2 s more and removes 1 health, so a saw dies on
				// the tenth hit.
				cme.timedelay += 0.2f;
				cme.health -= 1;
				if (cme.health > 0)
				{
					// If every blood sprite is already visible, no effect is shown for this hit.
					for (AnimatedSprite animatedSprite : bloodSprite)
						if (!animatedSprite.isVisible())
						{
							animatedSprite.setVisible(true);
							animatedSprite.setPosition(cme.posX + cuamayregion.getWidth()/2, cme.posY + cuamayregion.getHeight()/2);
							animatedSprite.animate(50L, false, hideAnimation);
							break;
						}
				}
				else
				{
					// The hidden rectangle only carries the saw's position for the explosion
					// effect.
					rectangle.setPosition(cme.posX, cme.posY);
					noEffect.explose(rectangle, cuamayregion.getWidth(), cuamayregion.getHeight(), 1f);
				}
				// Returns on the first saw hit, so one swing damages at most one saw.
				return true;
			}
		}
		return false;
	}

	@Override
	public void attachBloodSprite(AnimatedSprite[] bloodSprite)
	{
		this.bloodSprite = bloodSprite;
	}

	@Override
	public Vector2 getPosition(float x, float y)
	{
		for (CuaMayEntity cme : cuaMayEntities)
		{
			// Targets the first live saw whose center lies in the 800x480 box around the camera
			// center and whose top-left is within 1000 px of (x, y).
			if (cme.health > 0 && PipoUtils.rectangle_inside(activity.getCamera().getCenterX() - 400, activity.getCamera().getCenterY() - 240, 800, 480, cme.posX + cuamayregion.getWidth()/2, cme.posY + cuamayregion.getHeight()/2))
			{
				if (PipoUtils.getDistance(x, y, cme.posX, cme.posY) <= 1000)
				{
					// The vector comes from Vector2Pool; null is returned when no saw qualifies.
					return Vector2Pool.obtain(cme.posX, cme.posY);
				}
			}
		}
		return null;
	}
}
