/*
 * Runs a boss that starts in human form, plays a transformation, then cycles through demon
 * attacks: two rounds of jump, curved flight and a skill that fires three projectiles, then a
 * chase ending in a close attack. One repeating 0.01 s timer (Boss6BienHinhCallBack) moves the
 * top-level state from HUMAN to HUMANTODEMON to DEMON. In DEMON it drives the DemonState machine,
 * the Bezier flight and the body-contact check. The DuongChem and CucLua pools and the Explosion
 * batch each run their own 0.01 s timers and test the player themselves. createLineSegment must
 * fill lineSegments before any CucLua is fired, because every CucLua step iterates that array.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import android.util.Pair;

import com.badlogic.gdx.math.Vector2;
import com.gnoud.playstate.PlayState;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.character.UserData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.physics.box2d.util.Vector2Pool;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.ui.activity.BaseGameActivity;

public class Boss6 extends Boss {

	/**
	 * Pooled projectile: a hidden sprite that, once placed by move, slides 10 px per 0.01 s tick
	 * toward the side it faces and hides again after leaving the 0..800 x range.
	 */
	private final class DuongChem {
		private Sprite duongchemsprite;

		public DuongChem(ITextureRegion duongchemregion) {
			duongchemsprite=new Sprite(0, 0, duongchemregion,
					activity.getVertexBufferObjectManager());
			duongchemsprite.setVisible(false);
			// Attached to the boss sprite's parent rather than the boss, so the boss's own
			// position and flipping don't carry it.
			mainSprite.getParent().attachChild(duongchemsprite);
			// The timer is bound to whichever sprite is mainSprite at construction; in
			// initProperties that is the "finalbossman" sprite.
			mainSprite.registerUpdateHandler(new TimerHandler(0.01f, true,
					new DuongChemCallBack()));
		}

		/**
		 * Cheap bounding-box test first, then a distance test between this sprite's centre and a
		 * point below the player's sprite centre. That point is shifted down by half the gap
		 * between getTopY() and the sprite's y. Example: sprite y 100, height 60, topY 120 gives y
		 * 100+30+10 = 140.
		 */
		public void checkCollide() {
			if (duongchemsprite.collidesWith(maincharacter.getMainSprite())) {
				float midy = maincharacter.getTopY();
				if (PipoUtils.getDistance(
						duongchemsprite.getX() + duongchemsprite.getWidth()
								/ 2, duongchemsprite.getY()
								+ duongchemsprite.getHeight() / 2,
						maincharacter.getMainSprite().getX()
								+ maincharacter.getMainSprite().getWidth() / 2,
						maincharacter.getMainSprite().getY()
								+ maincharacter.getMainSprite().getHeight()
								/ 2+(midy-maincharacter.getMainSprite().getY())/2) <= 36) {
					maincharacter.die(2);
				}
			}
		}

		/**
		 * posX/posY is where the sprite's centre is placed; flipped means it travels right (+10
		 * per tick), unflipped left.
		 */
		public void move(float posX, float posY, boolean isFlip) {
			duongchemsprite.setVisible(true);
			duongchemsprite.setFlippedHorizontal(isFlip);
			duongchemsprite.setPosition(
					posX - duongchemsprite.getWidth() / 2, posY
							- duongchemsprite.getHeight() / 2) ;
		}

		private final class DuongChemCallBack implements ITimerCallback {
			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				if (duongchemsprite.isVisible()) {
					duongchemsprite.setPosition(
							duongchemsprite.getX()
									+ (duongchemsprite.isFlippedHorizontal() ? 10
											: -10), duongchemsprite.getY());
					checkCollide();
					// A sprite is freed for reuse once it is fully off either side; 800 is the
					// hard-coded right edge.
					if (duongchemsprite.getX() > 800
							|| duongchemsprite.getX()
									+ duongchemsprite.getWidth() < 0) {
						duongchemsprite.setVisible(false);
					}
				}
			}
		}
	}

	/**
	 * Pool of 30 explosion animations drawn through one SpriteBatch. setExplose starts the first
	 * idle entry, ExplosionCallBack advances active entries, and ExplosionHandler redraws every
	 * entry each frame.
	 */
	private final class Explosion {

		int size = 30;
		float preX, preY;
		ArrayList<ExplosionEntity> explosionEntities = new ArrayList<Explosion.ExplosionEntity>();
		ITiledTextureRegion explosionregion;
		SpriteBatch explosionbatch;

		public Explosion() {
			explosionregion = (ITiledTextureRegion) PipoUtils.getTextureRegion(
					characterMap, "quaino");
			explosionbatch = new SpriteBatch(explosionregion.getTexture(),
					this.size, activity.getVertexBufferObjectManager());
			mainSprite.getParent().attachChild(explosionbatch);
			for (int i = 0; i < size; i++) {
				ExplosionEntity explosionEntity = new ExplosionEntity(0, 0);
				explosionEntities.add(explosionEntity);
			}
			explosionbatch.registerUpdateHandler(new TimerHandler(0.01f, true,
					new ExplosionCallBack()));
			explosionbatch.registerUpdateHandler(new ExplosionHandler());
		}

		/**
		 * A new explosion starts only if it is at least 26 px from the last one started, so
		 * repeated calls at one spot collapse into one. If all 30 entries are active, the request
		 * is dropped.
		 */
		void setExplose(float x, float y) {
			for (ExplosionEntity ee : explosionEntities) {
				if (ee.exstate == ExplosionEntity.HIDING
						&& (PipoUtils.getDistance(x, y, preX, preY) >= 26)) {
					ee.explose(x, y);
					preX = x;
					preY = y;
					break;
				}
			}
		}

		private final class ExplosionCallBack implements ITimerCallback {
			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				for (ExplosionEntity ee : explosionEntities) {
					// getTimerSeconds is the fixed 0.01 s interval, so each entry advances by that
					// step rather than by measured frame time.
					ee.move(timerHandler.getTimerSeconds());
				}
			}
		}

		private final class ExplosionEntity {
			int tile;
			float tiletime;
			static final int HIDING = 0;
			static final int EXPLOSED = 1;
			int exstate = HIDING;
			float posX, posY;
			float alpha;

			private ExplosionEntity(float posX, float posY) {
				this.posX = posX;
				this.posY = posY;
				alpha = 0;
			}

			void explose(float x, float y) {
				exstate = EXPLOSED;
				alpha = 1;
				tile = 0;
				// Anchors the frame so (x, y) is its bottom-centre.
				posX = x - explosionregion.getWidth() / 2;
				posY = y - explosionregion.getHeight();
				activity.getMusic().turnSound("explosion.ogg");
			}

			void move(float time) {
				if (exstate == EXPLOSED) {
					tiletime += time;
					// A tile lasts five 0.01 s ticks and the frame rises 1 px per tile. A region
					// of n tiles therefore shows for about n × 0.05 s before the entry returns to
					// HIDING.
					if (tiletime >= 0.05f) {
						posY -= 1;
						tiletime=0;
						tile++;
						if (tile >= explosionregion.getTileCount()) {
							exstate = HIDING;
							alpha = 0;
							tile = 0;
						}
					}
				}
			}
		}

		private final class ExplosionHandler implements IUpdateHandler {
			@Override
			public void onUpdate(float v) {
				for (ExplosionEntity ee : explosionEntities) {
					// Idle entries are drawn too, with alpha 0, so all 30 quads go into the batch
					// before submit every frame.
					explosionbatch.drawWithoutChecks(
							explosionregion.getTextureRegion(ee.tile), ee.posX,
							ee.posY, explosionregion.getWidth(),
							explosionregion.getHeight(), 1, 1, 1, ee.alpha);
				}
				explosionbatch.submit();
			}

			@Override
			public void reset() {

			}
		}
	}

	/**
	 * One straight piece of the map polyline, in scene pixels, that CucLua paths are tested
	 * against.
	 */
	private final class LineSegment {
		float x1, y1, x2, y2;

		private LineSegment(float x1, float y1, float x2, float y2) {
			super();
			this.x1 = x1;
			this.x2 = x2;
			this.y1 = y1;
			this.y2 = y2;
		}
	}

	/**
	 * Projectile that moves in a straight line from (x1,y1) to (x2,y2) in maxpoint equal steps,
	 * one per 0.01 s tick. Touching the player kills them. Crossing any lineSegment hides it and
	 * sets explosed, which starts a column of explosions.
	 */
	private final class CucLua {
		private AnimatedSprite cucluasprite;
		boolean haspoint;
		boolean explosed = false;
		int maxpoint, currentpoint;
		float t, offset;
		float x1, x2, y1, y2;

		public CucLua(ITiledTextureRegion region) {
			cucluasprite = new AnimatedSprite(0, 0, region,
					activity.getVertexBufferObjectManager());
			mainSprite.getParent().attachChild(cucluasprite);
			cucluasprite.setVisible(false);
			cucluasprite.animate(100);
			cucluasprite.registerUpdateHandler(new TimerHandler(0.01f, true,
					new CucLuaCallback()));
		}

		public void fire(float x1, float y1, float x2, float y2) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			// One step per 10 px of distance. Example: a 300 px path gives 30 steps, offset 1/30,
			// about 0.3 s of travel.
			maxpoint = (int) (PipoUtils.getDistance(x1, y1, x2, y2) / 100 * 10);
			t = 0;
			offset = 1f / maxpoint;
			haspoint = true;
			currentpoint = 0;
			cucluasprite.setVisible(true);
			cucluasprite.setPosition(x1, y1);
		}

		public void checkmove() {
			if (haspoint) {
				if (currentpoint < maxpoint) {
					// The interpolated point becomes the sprite's top-left corner, not its centre.
					cucluasprite.setPosition((1 - t) * x1 + t * x2, (1 - t)
							* y1 + t * y2);
					checkCollide();
					// The tested segment runs from the launch point to the current position, so
					// any crossing since launch counts.
					for (LineSegment l : lineSegments) {
						if (PipoUtils.line_collision(l.x1, l.y1, l.x2, l.y2,
								x1, y1, cucluasprite.getX(), cucluasprite.getY())) {
							haspoint = false;
							cucluasprite.setVisible(false);
							explosed = true;
							break;
						}
					}
					currentpoint++;
					t += offset;
				} else {
					haspoint = false;
					cucluasprite.setVisible(false);
				}
			}
		}

		public void checkCollide() {
			if (cucluasprite.collidesWith(maincharacter.getMainSprite())) {
				// Centre-to-centre threshold is 30 px here, with no getTopY adjustment, unlike
				// DuongChem.
				if (PipoUtils.getDistance(cucluasprite.getX()
						+ cucluasprite.getWidth() / 2, cucluasprite.getY()
						+ cucluasprite.getHeight() / 2, maincharacter
						.getMainSprite().getX()
						+ maincharacter.getMainSprite().getWidth() / 2,
						maincharacter.getMainSprite().getY()
								+ maincharacter.getMainSprite().getHeight() / 2) <= 30) {
					maincharacter.die(2);
				}
			}
		}
		/**
		 * After a wall hit, while the sprite is hidden and explosed is set, requests explosions
		 * for no = 0..5, one every 0.07 s, at the last centre. Each is 35 px higher than the
		 * previous (y, y-35, … y-175), a spacing wide enough to pass setExplose's 26 px rule.
		 * Afterwards the counters reset for the next hit.
		 */
		private final class CucLuaCallback implements ITimerCallback {
			float notime=0;
			int no=0;
			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				if (cucluasprite.isVisible()) {
					checkmove();
				} else if (explosed) {
					if(no<=5){
						notime+=timerHandler.getTimerSeconds();
						if (notime>=0.07f) {
							notime=0;
							explosion.setExplose(cucluasprite.getX()
									+ cucluasprite.getWidth() / 2,
									cucluasprite.getY()
											+ cucluasprite.getHeight() / 2-no*35
											);
							no++;
						}
					}else{
						explosed=false;
						notime=0;
						no=0;
					}
				}
			}

		}
	}

	/**
	 * Sub-states of the DEMON phase. Typical flow: STANDTOSKILL (jump) → PRESKILL → SKILL →
	 * STANDTOATTACKLONG → ATTACKLONG → back to STANDTOSKILL. After two skill rounds it goes
	 * STANDTOSKILL → MOVE → ATTACK → STANDTOSKILL.
	 */
	enum DemonState {
		STANDTOSKILL, PRESKILL, SKILL, STANDTOATTACKLONG, ATTACKLONG, MOVE, ATTACK
	}

	/**
	 * Top-level phases, stored in the inherited state field.
	 */
	private static final int HUMAN = 0, HUMANTODEMON = 1, DEMON = 2, DIE = 3;
	DemonState demonState=DemonState.STANDTOSKILL;
	private AnimatedSprite bossdemonduongtho, bosshumantodemon, bosshuman,
			bossdemonchay, bossdemonchem, bossdemonskill, bossdemonnhay;
	LineSegment[] lineSegments;
	/**
	 * Per sprite, the pixel offset from the body's position to the sprite's starting top-left;
	 * used to turn a body position into a sprite position.
	 */
	Hashtable<Sprite, Vector2> sbdistance;
	Explosion explosion;
	DuongChem[] duongChems;
	CucLua[] cucluas;
	boolean faster = false;
	/**
	 * hit counts every hit taken and hit2 counts hits from the 15th onward; health only falls on
	 * even hit2.
	 */
	int hit = 0, hit2 = 0;

	public Boss6(TMXTiledMap tmxtilemap, float posX, float posY,
			PhysicsWorld world, BaseGameActivity activity, Scene scene,
			boolean isCameraUpdated, short categorybit, short maskbit,
			short groupindex) {
		super(tmxtilemap, posX, posY, world, activity, scene, isCameraUpdated,
				categorybit, maskbit, groupindex);
	}

	public void createLineSegment(TMXObjectGroup linegroup) {
		TMXObject line = linegroup.getTMXObjects().get(0);
		LinkedList<Pair<Integer, Integer>> pointslist = line
				.getTMXObjectPolyline();
		// n polyline points give n-1 segments, each offset by the object's own position. Only the
		// group's first object is read, and a single-point polyline yields no segments.
		lineSegments = new LineSegment[pointslist.size() - 1];
		for (int i = 0; i < lineSegments.length; i++) {
			lineSegments[i] = new LineSegment(line.getX() + pointslist.get(i).first, line.getY()
					+ pointslist.get(i).second, line.getX() + pointslist.get(i + 1).first, line.getY()
					+ pointslist.get(i + 1).second);
		}
	}

	@Override
	public void initProperties() {
		// Order matters here. addSbd compares the body position with each sprite's starting
		// position. mainSprite must be set before the pools are built, because DuongChem and
		// Explosion attach to its parent and register timers on it.
		body.setUserData(new UserData(SIGNALTYPE1, this));
		health = 20;
		state = HUMAN;
		bosshuman = (AnimatedSprite) sprites.get("finalbossman");
		bosshumantodemon = (AnimatedSprite) sprites.get("boss6bienhinh");
		bossdemonchay = (AnimatedSprite) sprites.get("boss6chay");
		bossdemonchem = (AnimatedSprite) sprites.get("boss6chem");
		bossdemonduongtho = (AnimatedSprite) sprites.get("boss6dungtho");
		bossdemonnhay = (AnimatedSprite) sprites.get("boss6nhay");
		bossdemonskill = (AnimatedSprite) sprites.get("boss6skill");
		sbdistance = new Hashtable<Sprite, Vector2>();
		addSbd(bosshuman);
		addSbd(bosshumantodemon);
		addSbd(bossdemonchay);
		addSbd(bossdemonchem);
		addSbd(bossdemonduongtho);
		addSbd(bossdemonnhay);
		addSbd(bossdemonskill);
		setMainSprites("finalbossman");
		hideAll();
		duongChems = new DuongChem[5];
		ITextureRegion duongchemregion = PipoUtils.getTextureRegion(
				characterMap, "boss6duongkiem");
		for (int i = 0; i < duongChems.length; i++) {
			duongChems[i] = new DuongChem(duongchemregion);
		}
		cucluas = new CucLua[3];
		ITiledTextureRegion cucluaregion = (ITiledTextureRegion) PipoUtils
				.getTextureRegion(characterMap, "pinkball");
		for (int i = 0; i < cucluas.length; i++) {
			cucluas[i] = new CucLua(cucluaregion);
		}
		explosion = new Explosion();
		mainSprite.setVisible(true);
		// Loops frames 0–3 at 100 ms each while in human form.
		bosshuman.animate(new long[] { 100, 100, 100, 100 }, 0, 3, true);
		// Central timer. On its first tick with PlayState.PLAY active it switches HUMAN to
		// HUMANTODEMON.
		mainSprite.registerUpdateHandler(new TimerHandler(0.01f, true,
				new Boss6BienHinhCallBack()));
	}

	@Override
	public void die(int lost) {
		die();
	}

	@Override
	public void die() {
		// Every hit plays the hit reaction at the boss centre. Health falls only from the 15th hit
		// on, and then every second hit: hits 16, 18, 20, … each take one point. Starting at 20,
		// health reaches 0 on hit 54.
		beAttacked(mainSprite.getX() + mainSprite.getWidth() / 2,
				mainSprite.getY() + mainSprite.getHeight() / 2,
				direction == -1);
		hit++;
		if (hit >= 15) {
			hit2++;
			if (hit2 % 2 == 0) {
				health--;
				updateHealth = true;
			}
		}
		// At half health or below, the faster timings switch on and every sprite is tinted red;
		// this repeats on each later hit.
		if (health <= 10) {
			faster = true;
			for (Sprite s : sprites.values()) {
				s.setColor(1, 0.5f, 0.5f);
			}
		}
		// On death the boss stops following its body, drops all update handlers and plays the
		// death effect on the current sprite.
		if (health <= 0) {
			isPositionUpdated = false;
			clearUpdateHandler();
			isActive = false;
			failed = true;
			((AnimatedSprite) mainSprite).stopAnimation();
			noEffect.explose(mainSprite, mainSprite.getWidth(),
					mainSprite.getHeight(), 10);
		}
	}

	/**
	 * Holds the per-tick boss logic plus the transformation and flight state shared by the methods
	 * below.
	 */
	private final class Boss6BienHinhCallBack implements ITimerCallback {
		int bienhinhlastcount;
		float bienhinhtime;
		boolean bienhinh = false;
		boolean bienhinhlast = false;

		@Override
		public void onTimePassed(TimerHandler timerHandler) {
			// Only this callback checks PlayState.PLAY; the projectile and explosion timers keep
			// running regardless.
			if (PlayState.PLAY.isActive()) {
				if (state == HUMAN) {
					bienhinh = true;
					state = HUMANTODEMON;
					setMainSprites("boss6bienhinh");
					hideAll();
					mainSprite.setVisible(true);
				} else if (state == HUMANTODEMON) {
					// bienhinh stays true until bienhinh() finishes its flicker, then the boss
					// settles into the standing demon sprite.
					if (bienhinh) {
						bienhinh(timerHandler);
					} else {
						state = DEMON;
						mainSprite.setVisible(false);
						setMainSprites("boss6dungtho");
						bossdemonduongtho.animate(200);
						hideAll();
						mainSprite.setVisible(true);
					}
				} else if (state == DEMON) {
					checkstate(timerHandler.getTimerSeconds());
					checkpoint();
					checkcollide();
				}
			}
		}

		/**
		 * Body contact uses a 35 px centre-to-centre radius with die(). During ATTACK and
		 * ATTACKLONG the radius widens to 90 px and die(2) is called.
		 */
		private void checkcollide() {
			float distance = PipoUtils.getDistance(mainSprite.getX()
					+ mainSprite.getWidth() / 2, mainSprite.getY()
					+ mainSprite.getHeight() / 2, maincharacter
					.getMainSprite().getX()
					+ maincharacter.getMainSprite().getWidth() / 2,
					maincharacter.getMainSprite().getY()
							+ maincharacter.getMainSprite().getHeight() / 2);
			if (demonState == DemonState.ATTACK
					|| demonState == DemonState.ATTACKLONG) {
				if (distance <= 35 + 55) {
					maincharacter.die(2);
				}
			} else {
				if (distance <= 35) {
					maincharacter.die();
				}
			}
		}

		int maxpoint, currentpoint;
		float t, offset;
		boolean haspoint = false;
		float flyX1, flyY1, flyX2, flyY2, flyX3, flyY3;

		// Moves the boss along a quadratic Bezier curve through the fly points
		private void checkpoint() {
			// t advances by 1/maxpoint per tick, so the flight lasts 120 ticks (90 when faster),
			// about 1.2 s or 0.9 s.
			if (haspoint) {
				if (currentpoint < maxpoint) {
					mainSprite.setPosition(
							(1 - t) * (1 - t) * flyX1 + (1 - t) * 2 * t
									* flyX2 + t * t * flyX3, (1 - t) * (1 - t)
									* flyY1 + (1 - t) * 2 * t * flyY2 + t * t
									* flyY3);
					currentpoint++;
					t += offset;
				} else {
					haspoint = false;
					demonState = DemonState.STANDTOATTACKLONG;
					hideAll();
					// Turning position updates back on and forcing each PhysicsConnector to update
					// once re-syncs the sprites with the body before standing.
					isPositionUpdated = true;
					for (PhysicsConnector c : connectors.values()) {
						c.onUpdate(2);
					}
					setMainSprites("boss6dungtho");
					bossdemonduongtho.setVisible(true);
					checkFlip();
				}
			}
		}

		public void checkstate(float time) {
			// PRESKILL, ATTACKLONG and ATTACK need no per-tick work, because animation listeners
			// end them.
			switch (demonState) {
			case STANDTOSKILL:
				checkstandtoskill(time);
				break;
			case SKILL:
				checkskill(time);
				break;
			case PRESKILL:
				break;
			case STANDTOATTACKLONG:
				checkstandtoattacklong(time);
				break;
			case ATTACKLONG:
				break;
			case MOVE:
				checkmove(time);
				break;
			case ATTACK:
				break;
			}
		}

		public void checkmove(float time) {
			// Faces and runs toward the player at 13 (16 when faster). It switches to ATTACK after
			// 1.5 s or once centres are within 100 px.
			delaytime += time;
			checkFlip();
			float distance = PipoUtils.getDistance(mainSprite.getX()
					+ mainSprite.getWidth() / 2, mainSprite.getY()
					+ mainSprite.getHeight() / 2, maincharacter
					.getMainSprite().getX()
					+ maincharacter.getMainSprite().getWidth() / 2,
					maincharacter.getMainSprite().getY()
							+ maincharacter.getMainSprite().getHeight() / 2);
			if (delaytime >= 1.5f || distance <= 100) {
				delaytime = 0;
				demonState = DemonState.ATTACK;
				body.setLinearVelocity(0, body.getLinearVelocity().y);
				attack();
			} else {
				body.setLinearVelocity(
						(faster ? 16 : 13)
								* (direction == 1 ? 1 : -1),
						body.getLinearVelocity().y);
				if (!bossdemonchay.isAnimationRunning()) {
					bossdemonchay.animate(80);
				}
			}
		}

		/**
		 * Close attack: plays the strike once without spawning projectiles, then returns to
		 * STANDTOSKILL.
		 */
		private void attack() {
			setMainSprites("boss6chem");
			hideAll();
			bossdemonchem.setVisible(true);
			checkFlip();
			bossdemonchem.animate(100, false, new AnimatedSprite.IAnimationListener() {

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
					setMainSprites("boss6dungtho");
					hideAll();
					bossdemonduongtho.setVisible(true);
					demonState = DemonState.STANDTOSKILL;
					checkFlip();
				}
			});
		}

		private void attacklong() {
			setMainSprites("boss6chem");
			hideAll();
			bossdemonchem.setVisible(true);
			checkFlip();
			bossdemonchem.animate(100, false, new AnimatedSprite.IAnimationListener() {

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
					// When the animation leaves frame 1, launches the first hidden DuongChem from
					// the boss's front edge, 100 px below its top. If all five are in flight, none
					// is launched.
					if (pOldFrameIndex == 1) {
						for (DuongChem d : duongChems) {
							if (!d.duongchemsprite.isVisible()) {
								d.move(
										mainSprite.getX()
												+ (direction == 1 ? mainSprite
														.getWidth()
														: 0),
										mainSprite.getY() + 100,
										direction == 1);
								break;
							}
						}
					}
				}

				@Override
				public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
					setMainSprites("boss6dungtho");
					hideAll();
					bossdemonduongtho.setVisible(true);
					demonState = DemonState.STANDTOSKILL;
					checkFlip();
				}
			});
		}

		private void checkstandtoattacklong(float time) {
			delaytime += time;
			// Waits 0.5 s (0.25 s when faster) after landing before the long attack.
			if (delaytime >= (faster ? 0.25f : 0.5f)) {
				delaytime = 0;
				demonState = DemonState.ATTACKLONG;
				attacklong();
			}
		}

		boolean skill = false;

		private void checkskill(float time) {
			// t is the Bezier flight parameter, so the skill starts partway through the flight. At
			// 0.38 of 120 steps that is tick 46; at 0.3 of 90 it is tick 27. skill stops it from
			// restarting before the next round resets it.
			if (t >= (faster ? 0.3 : 0.38f) && !skill) {
				skill = true;
				setMainSprites("boss6skill");
				hideAll();
				bossdemonskill.setVisible(true);
				bossdemonskill.animate(70, false, new AnimatedSprite.IAnimationListener() {

					@Override
					public void onAnimationStarted(
							AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
					}

					@Override
					public void onAnimationLoopFinished(
							AnimatedSprite pAnimatedSprite,
							int pRemainingLoopCount, int pInitialLoopCount) {
					}

					@Override
					public void onAnimationFrameChanged(
							AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
							int pNewFrameIndex) {
						if (pOldFrameIndex == 2) {
							// Three shots go from the boss centre down to y = 480, aimed at 200 px
							// left of, at, and 200 px right of the sprite's left edge.
							cucluas[0].fire(mainSprite.getX()
									+ mainSprite.getWidth() / 2, mainSprite
									.getY() + mainSprite.getHeight() / 2,
									mainSprite.getX() - 200, 480);
							cucluas[1].fire(mainSprite.getX()
									+ mainSprite.getWidth() / 2, mainSprite
									.getY() + mainSprite.getHeight() / 2,
									mainSprite.getX(), 480);
							cucluas[2].fire(mainSprite.getX()
									+ mainSprite.getWidth() / 2, mainSprite
									.getY() + mainSprite.getHeight() / 2,
									mainSprite.getX() + 200, 480);
						}
					}

					@Override
					public void onAnimationFinished(
							AnimatedSprite pAnimatedSprite) {
						setMainSprites("boss6nhay");
						hideAll();
						bossdemonnhay.setVisible(true);
						bossdemonnhay.stopAnimation(1);
						// Snaps the sprite to the current curve point so the jump sprite continues
						// the flight where the skill sprite was.
						mainSprite.setPosition((1 - t) * (1 - t) * flyX1
								+ (1 - t) * 2 * t * flyX2 + t * t * flyX3,
								(1 - t) * (1 - t) * flyY1 + (1 - t) * 2 * t
										* flyY2 + t * t * flyY3);
					}
				});
			}
		}

		final float standtoskilltime = 0.5f;
		float delaytime = 0;
		boolean tryjump = false;
		int skilltime = 0;

		private void checkstandtoskill(float time) {
			// While fewer than two skill rounds have run, this state handles a jump followed by
			// the skill.
			if (skilltime < 2) {
				delaytime += time;
				if (delaytime <= standtoskilltime) {
					checkFlip();
				} else {
					// A single jump per round. Vertical speed sqrt(2·g·8) is enough to rise 8
					// physics units against world gravity; horizontal speed is 15 toward the
					// player.
					if (!tryjump) {
						tryjump = true;
						isPositionUpdated = false;
						body.setLinearVelocity(direction == 1 ? 15 : -15,
								-(float) Math.sqrt(2 * world.getGravity().y * 8));
					}
				}
				// The next phase waits for 1 s (0.75 s when faster) and for both velocity
				// components to be exactly 0. receiveSignal(0) zeroes them while in this state.
				if (delaytime >= (faster ? 0.75f : 1)
						&& body.getLinearVelocity().y == 0
						&& body.getLinearVelocity().x == 0) {
					tryjump = false;
					skill = false;
					delaytime = 0;
					demonState = DemonState.PRESKILL;
					skilltime++;
					setMainSprites("boss6nhay");
					hideAll();
					bossdemonnhay.setVisible(true);
					bossdemonnhay.stopAnimation(0);
					// Shows frame 0 for 200 ms, then frame 1, once; the listener then loops frames
					// 1–6 and starts the flight.
					bossdemonnhay.animate(new long[] { 200, 0 }, 0, 1, false,
							new AnimatedSprite.IAnimationListener() {

								@Override
								public void onAnimationStarted(
										AnimatedSprite pAnimatedSprite,
										int pInitialLoopCount) {
								}

								@Override
								public void onAnimationLoopFinished(
										AnimatedSprite pAnimatedSprite,
										int pRemainingLoopCount,
										int pInitialLoopCount) {
								}

								@Override
								public void onAnimationFrameChanged(
										AnimatedSprite pAnimatedSprite,
										int pOldFrameIndex, int pNewFrameIndex) {
								}

								@Override
								public void onAnimationFinished(
										AnimatedSprite pAnimatedSprite) {
									bossdemonnhay.stopAnimation();
									bossdemonnhay.animate(new long[] { 70, 70,
											70, 70, 70, 70 }, 1, 6, true);
									demonState = DemonState.SKILL;
									flyX1 = mainSprite.getX();
									flyY1 = mainSprite.getY();
									// The flight ends where the body's position maps to the jump
									// sprite. The control point is midway horizontally and 500 px
									// above the start.
									flyX3 = body.getPosition().x * 32
											- sbdistance.get(bossdemonnhay).x;
									flyY3 = body.getPosition().y * 32
											- sbdistance.get(bossdemonnhay).y;
									flyX2 = flyX1 + (flyX3 - flyX1) / 2;
									flyY2 = flyY1 - 500;
									maxpoint = faster ? 90 : 120;
									t = 0;
									offset = 1f / maxpoint;
									currentpoint = 0;
									haspoint = true;
								}
							});
				}
			} else {
				// After two skill rounds, waits 1 s (0.5 s when faster), resets the round count
				// and starts chasing.
				delaytime += time;
				if (delaytime >= (faster ? 0.5f : 1)) {
					delaytime = 0;
					skilltime = 0;
					setMainSprites("boss6chay");
					hideAll();
					bossdemonchay.setVisible(true);
					demonState = DemonState.MOVE;
				}
			}
		}

		private void checkFlip() {
			// direction is 1 when the player's centre is right of the boss centre. All sprites are
			// flipped together, and flipped means facing right.
			if (mainSprite.getX() + mainSprite.getWidth() / 2 < maincharacter
					.getMainSprite().getX()
					+ maincharacter.getMainSprite().getWidth() / 2) {
				direction = 1;
				for (Sprite s : sprites.values()) {
					s.setFlippedHorizontal(true);
				}
			} else {
				direction = -1;
				for (Sprite s : sprites.values()) {
					s.setFlippedHorizontal(false);
				}
			}
		}

		public void bienhinh(TimerHandler timerHandler) {
			// Advances the transformation one frame every 0.2 s until the next index would be 8.
			// It then toggles frames 6 and 7 every 0.05 s for 16 toggles (about 0.8 s) before
			// clearing bienhinh.
			bienhinhtime += timerHandler.getTimerSeconds();
			if (!bienhinhlast) {
				if (bienhinhtime >= 0.2f) {
					int currentTile = bosshumantodemon.getCurrentTileIndex();
					currentTile++;
					if (currentTile >= 8) {
						bienhinhlast = true;
					} else {
						bosshumantodemon.setCurrentTileIndex(currentTile);
					}
					bienhinhtime = 0;
				}
			} else {
				if (bienhinhtime >= 0.05f) {
					bienhinhlastcount++;
					if (bienhinhlastcount >= 16) {
						bienhinh = false;
					}
					int currentTile = bosshumantodemon.getCurrentTileIndex();
					currentTile = currentTile == 7 ? 6 : 7;
					bosshumantodemon.setCurrentTileIndex(currentTile);
					bienhinhtime = 0;
				}
			}
		}
	}

	private void addSbd(Sprite sprite) {
		// The body position is in physics units, and ×32 converts it to pixels before taking the
		// offset.
		Vector2 v2 = Vector2Pool.obtain(body.getPosition().x * 32
				- sprite.getX(), body.getPosition().y * 32 - sprite.getY());
		sbdistance.put(sprite, v2);
	}

	void setMainSprites(String spriteName) {
		// Only swaps the reference; callers hide and show sprites themselves with hideAll and
		// setVisible.
		mainSprite = sprites.get(spriteName);
	}

	@Override
	public void receiveSignal(int signal) {
		// Signal 0 stops the body only during STANDTOSKILL; every other signal is ignored.
		switch (signal) {
		case 0:
			if (demonState == DemonState.STANDTOSKILL) {
				body.setLinearVelocity(0, 0);
			}
			break;
		default:
			break;
		}
	}
}
