/*
 * Runs a boss fight as a four-phase state machine (HUMAN, HUMANTODEVIL, DEVIL, DIE) that
 * AttackCallBack steps every 0.01 s. In the human phase, BossHumanAttack draws the boss as a batch
 * of ten trailing copies that jump or dash at maincharacter. When its health reaches 17 it stops,
 * and DaiBang, a separate flying sprite, flies into it to start the transform animation. In the
 * devil phase, BossDevilAttack cycles the flying sprite through flying up, firing three
 * BossDevilLaser volleys and diving, until a fresh 20 health runs out. Each helper registers its
 * own timer for logic and an update handler for drawing or collision, and all of them gate on the
 * shared state field.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.badlogic.gdx.math.Vector2;
import com.gnoud.playstate.PlayState;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.character.UserData;
import com.seltavex.neiht.constants.GameConstants;

import java.util.ArrayList;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.ui.activity.BaseGameActivity;

/**
 * putWeapon registers the boss itself with the weapon collector, so collide is the hit test for
 * whatever sprite the collector passes in, and it delegates to whichever form is active.
 */
public class Boss4 extends Boss implements IWeapon,GameConstants {

	/**
	 * Phase values for state; AttackCallBack only ever moves state forward through them in this
	 * order.
	 */
	private static final int HUMAN = 0;
	private static final int HUMANTODEVIL = 1;
	private static final int DEVIL = 2;
	private static final int DIE = 3;
	
	private BossHumanAttack bossHumanAttack;
	
	private AnimatedSprite bossbienhinh;
	
	private AnimatedSprite bossfly;
	
	private Sprite bossmove;
	
	/**
	 * Three lasers, one per shot of a devil volley; BossDevilAttack.checkstate launches them in
	 * index order with angles 60, 75 and 90.
	 */
	private BossDevilLaser[] bossDevilLaser;
	
	private BossDevilAttack bossDevilAttack;
	
	private DaiBang daiBang;
	
	
	private AnimatedSprite bosshuman;
	
	/**
	 * Hit counter shared by both forms and never reset, so its parity at the transform decides
	 * whether the first devil hit already costs health.
	 */
	private int hit = 0;

	public Boss4(TMXTiledMap tmxtilemap, float posX, float posY,
			PhysicsWorld world, BaseGameActivity activity, Scene scene,
			boolean isCameraUpdated, short categorybit, short maskbit,
			short groupindex) {
		super(tmxtilemap, posX, posY, world, activity, scene, isCameraUpdated,
				categorybit, maskbit, groupindex);
	}

	
	@Override
	public void initProperties() {
		body.setUserData(new UserData(SIGNALTYPE1, this));
		// The physics body is left inactive; movement in every phase is done by setting sprite
		// positions directly.
		body.setActive(false);
		
		isPositionUpdated = false;
		state = HUMAN;
		bosshuman = (AnimatedSprite) sprites.get("boss4human");
		bossfly = (AnimatedSprite) sprites.get("boss4fly");
		bossmove = sprites.get("boss4move");
		bossbienhinh = (AnimatedSprite) sprites.get("boss4bienhinh");
				
		// setMainSprites repoints mainSprite at each form change. All four sprites start hidden
		// because BossHumanAttack's batch draws the human form, and the devil sprite is shown only
		// at the transform.
		setMainSprites("boss4human");
		bosshuman.setVisible(false);
		bossfly.setVisible(false);
		bossmove.setVisible(false);
		bossbienhinh.setVisible(false);
		// Puts the sprite's bottom edge at initY, the same ground line that the human batch's head
		// starts on.
		bosshuman.setPosition(initX, initY - bosshuman.getHeight());
		
		direction = -1;
		
		health = 20;
		bossDevilLaser = new BossDevilLaser[3];
		for (int i = 0; i < bossDevilLaser.length; i++) {
			bossDevilLaser[i] = new BossDevilLaser();
		}
		
		// The helpers must be built after the sprite lookups above, because their field
		// initializers and constructors read bosshuman, bossmove, bossfly and mainSprite. DaiBang
		// also places itself relative to mainSprite's current position.
		bossHumanAttack = new BossHumanAttack();
		daiBang = new DaiBang();
		bossDevilAttack = new BossDevilAttack();
		// Repeating 0.01 s timer, so every getTimerSeconds() accumulation in AttackCallBack adds
		// 0.01 per call; for example, 2.5 s of attack delay is 250 calls.
		mainSprite.registerUpdateHandler(new TimerHandler(0.01f, true,
				new AttackCallBack()));
	}

	@Override
	public void putWeapon(IGetWeapon iGetWeapon) {
		iGetWeapon.addWeapon(this);
	}

	@Override
	public boolean collide(Sprite sprite) {
		// Only HUMAN and DEVIL can take damage; during the transform and after death every hit
		// test returns false.
		return state == HUMAN ? bossHumanAttack.checkattacked(sprite) : state == DEVIL ? bossDevilAttack.checkattacked(sprite) : false;
	}

	@Override
	public void attachBloodSprite(AnimatedSprite[] bloodSprite) {

	}

	@Override
	public Vector2 getPosition(float pivotX, float pivotY) {
		return null;
	}

	@Override
	public void die() {

	}

	/**
	 * Only repoints mainSprite; callers handle visibility and positioning themselves.
	 */
	void setMainSprites(String spriteName){
		mainSprite =  sprites.get(spriteName);
	}
	
	
	@Override
	public void receiveSignal(int signal) {

	}
	
	/**
	 * Phase driver. The boolean fields are one-shot latches: startflag launches DaiBang once,
	 * startbienhinh summons it once, bienhinh stays true until the transform animation ends, buff
	 * grants the death heal once and noto fires the final explosion once.
	 */
	private final class AttackCallBack implements ITimerCallback{
		float attacktime;
		boolean startflag = true;
		boolean startbienhinh = true;
		boolean bienhinh = true;
		float bienhinhtime = 0;
		boolean bienhinhlast = false;
		int bienhinhlastcount = 0;
		boolean noto = false;
		
		float dietime = 0;
		/**
		 * Copies the inherited failed flag when the callback is created; if it is already true
		 * then, the heal in the DIE branch is skipped.
		 */
		boolean buff = failed;
		
		@Override
		public void onTimePassed(TimerHandler timerhandler) {
			// The whole phase machine pauses while PlayState.PLAY is not active, and every
			// accumulated timer pauses with it.
			if(PlayState.PLAY.isActive()){
				if(state == HUMAN){
					if(startflag){
						daiBang.flyleft();
						startflag = false;
					}
					// DaiBang reaching DAIBANGBIENHINH is the trigger for the transform. The
					// transform sprite is centred horizontally on the current main sprite with
					// their bottoms aligned, and the human batch is hidden because it was the only
					// thing drawing the human form.
					if(daiBang.daibangstate == DaiBang.DAIBANGBIENHINH){
						state = HUMANTODEVIL;
						bossHumanAttack.attackbatch.setVisible(false);
						bossbienhinh.setPosition(mainSprite.getX() + mainSprite.getWidth() / 2 - bossbienhinh.getWidth() / 2, mainSprite.getY() + mainSprite.getHeight() - bossbienhinh.getHeight());
						setMainSprites("boss4bienhinh");
						bossbienhinh.setVisible(true);
						noEffect.explose(bossbienhinh, bossbienhinh.getWidth(), bossbienhinh.getHeight(), 2.7f);
						bossbienhinh.setFlippedHorizontal(direction != -1);
					}
					else if(startbienhinh && bossHumanAttack.batchstate == BossHumanAttack.BOSSHUMANBIENHINH){
						daiBang.flytoboss();
						startbienhinh = false;
					}
					else if(bossHumanAttack.batchstate != BossHumanAttack.BOSSHUMANBIENHINH){
						bosshumanattack(timerhandler);
					}
				}else if(state == HUMANTODEVIL){
					if(bienhinh){
						bienhinh(timerhandler);
					}
					else{
						state = DEVIL;
						// mainSprite is still the transform sprite here, so the fly sprite takes
						// its horizontal centre and bottom edge, and the next line hides the
						// transform sprite before the repoint.
						bossfly.setPosition(mainSprite.getX() + mainSprite.getWidth() / 2 - bossfly.getWidth() / 2, mainSprite.getY() + mainSprite.getHeight() - bossfly.getHeight());
						mainSprite.setVisible(false);
						setMainSprites("boss4fly");
						bossfly.setVisible(true);
						bossfly.setFlippedHorizontal(direction != -1);
						// Starts the devil form with a flight above maincharacter. Health is
						// refilled to 20 for the second form.
						bossDevilAttack.flyup();
						health = 20;
						updateHealth = true;
					}
				}else if(state == DEVIL){
					// BossDevilAttack.checkattacked sets BOSSDEVILDIE when health reaches zero, so
					// this is where the boss phase notices the death.
					if(bossDevilAttack.bossdevilstate == BossDevilAttack.BOSSDEVILDIE){
						state = DIE;
						noEffect.explose(bossfly, bossfly.getWidth(), bossfly.getHeight(), 2);
					}
				}else if(state == DIE){
					// DIE branch: the first call heals maincharacter by 10. For 2 s (200 calls)
					// the fly sprite sinks 0.2 px per call, about 40 px in total. It is then
					// hidden with a large explosion and failed is set. Later 2 s cycles do nothing
					// because noto stays true.
					if(!buff){
						buff = true;
						maincharacter.addHealth(10);
					}
					dietime += timerhandler.getTimerSeconds();
					if(dietime >= 2){
						dietime = 0;
						if(!noto){
							bossfly.setVisible(false);
							noEffect.explosebig(bossfly, bossfly.getWidth(), bossfly.getHeight(), 10f);
							noto = true;
							failed = true;
							
						}
					}else if(!noto){
						bossfly.setPosition(bossfly.getX(), bossfly.getY() + 0.2f);
					}
				}
			}
		}
		
		/**
		 * Two-stage transform animation. First the tile index advances once every 0.2 s; from tile
		 * 0 that reaches tile 8 after 1.6 s. The next step would be 9, so the tile stays at 8 and
		 * flicker mode starts. Then every 0.05 s the tile alternates between 7 and 8, and after 16
		 * swaps (about 0.8 s) bienhinh becomes false.
		 */
		public void bienhinh(TimerHandler timerhandler){
			bienhinhtime += timerhandler.getTimerSeconds();
			if(!bienhinhlast){
				if(bienhinhtime >= 0.2f * 1){			
					int tile = bossbienhinh.getCurrentTileIndex();
					if(++tile >=9)
						bienhinhlast = true;
					else 
						bossbienhinh.setCurrentTileIndex(tile);
					bienhinhtime = 0;
				}
			}else{
				if(bienhinhtime >= 0.05f * 1){			
					bienhinhlastcount++;
					// The sixteenth swap still happens on this call; the phase switch to DEVIL
					// happens on the next AttackCallBack call.
					if(bienhinhlastcount >= 16){
						bienhinh = false;
					}
					int tile = bossbienhinh.getCurrentTileIndex();
					if(tile == 8)
						tile = 7;
					else
						tile = 8;
					bossbienhinh.setCurrentTileIndex(tile);
					bienhinhtime = 0;
				}				
			}
		}
		
		/**
		 * Every 2.5 s picks a move from the distance between the two sprite centres. At 350 px or
		 * more the boss jumps, from 20 to 350 px it dashes, and below 20 px it does nothing. The
		 * timer resets either way, so a slot that arrives while the batch is not standing is lost.
		 */
		public void bosshumanattack(TimerHandler timerhandler){
			attacktime += timerhandler.getTimerSeconds();
			if(bossHumanAttack.batchstate == BossHumanAttack.BOSSHUMANSTAND){ 
				bossHumanAttack.checkFlip();
			}
			if(attacktime >= 2.5f * 1){
				float distance = PipoUtils.getDistance(
						mainSprite.getX() + mainSprite.getWidth() / 2,
						mainSprite.getY() + mainSprite.getHeight() / 2,
						maincharacter.getMainSprite().getX() + maincharacter.getMainSprite().getWidth() / 2,
						maincharacter.getMainSprite().getY() + maincharacter.getMainSprite().getHeight() / 2
						);
				if(distance >= 350){
					float endx = maincharacter.getMainSprite().getX();
					// Horizontal offset from the boss to a landing point 80 px past
					// maincharacter's x on the far side. For example, boss x 100 and maincharacter
					// x 600 give x = 580.
					float x = (mainSprite.getX() < maincharacter.getMainSprite().getX() ? 80 : -80) + endx - mainSprite.getX();
					
					// The jump is a cubic curve with control points at one third and two thirds of
					// x, 150 px higher, ending at the same height. Steps are whole hundreds of |x|
					// times 25, so x = 580 gives 5 × 25 = 125 calls.
					if(bossHumanAttack.batchstate == BossHumanAttack.BOSSHUMANSTAND)
						bossHumanAttack.setJump(
								mainSprite.getX(), mainSprite.getY(), mainSprite.getX() + x / 3, mainSprite.getY() - 150, 
								mainSprite.getX() + 2 * x / 3, mainSprite.getY() - 150,
								(mainSprite.getX() < maincharacter.getMainSprite().getX() ? 80 : -80) + maincharacter.getMainSprite().getX(), mainSprite.getY(),
								(int)(Math.abs(x) / 100) * 25);
				}
				else if(distance >= 20){
					// The dash covers the horizontal gap but at least 350 px, passing through
					// maincharacter. Its steps are whole hundreds times 24; for example, 350 px
					// gives 3 × 24 = 72 calls.
					float length = Math.abs(maincharacter.getMainSprite().getX() - mainSprite.getX());
					if(length < 350)
						length = 350;
					if(bossHumanAttack.batchstate == BossHumanAttack.BOSSHUMANSTAND)
						bossHumanAttack.setAttack(
								mainSprite.getX(),
								mainSprite.getY(),
								(mainSprite.getX() < maincharacter.getMainSprite().getX() ? length : -length) + mainSprite.getX(),
								mainSprite.getY(), 
								(int)(Math.abs(length) / 100) * 24);
				}
				attacktime = 0;
			}
		}	
	}
	
	/**
	 * Devil cycle. STANDING waits 2 s, then goes to FLYTOFIRE, FIRE and HASFIRED, or goes to
	 * FLYUP; both routes end in FLYING. FLYING waits 2 s and then dives (ATTACK), which returns to
	 * STANDING. STANDING is the only state in which checkattacked does damage.
	 */
	private final class BossDevilAttack{
		private static final int BOSSDEVILSTANDING = 0;
		private static final int BOSSDEVILFLYUP = 1;
		private static final int BOSSDEVILFLYING = 2;
		private static final int BOSSDEVILATTACK = 3;
		private static final int BOSSDEVILFLYTOFIRE = 4;
		private static final int BOSSDEVILFIRE = 5;
		private static final int BOSSDEVILHASFIRED = 6;
		private static final int BOSSDEVILDIE = 7;
		
		private int bossdevilstate = BOSSDEVILSTANDING;
		
		float tiletime = 0;
		int tile = 0;
		
		boolean hasPoint = false;
		
		/**
		 * One set of path fields serves whichever move is active. t is the interpolation
		 * parameter, offset is 1 / MAXP, and MAXP is the step count.
		 */
		private float flyX1, flyY1, flyX2, flyY2;
		float t,offset;
		int MAXP;
		int currentflypoint;
		
		/**
		 * Ten trail parts for the dive; the last index is the head, which the other parts follow.
		 */
		private int size = 10;
		private float attackdelay = 0f;
		
		private float upPos = -2f;
		
		private boolean fireright;

		private ITextureRegion moveregion = bossmove.getTextureRegion();
		private SpriteBatch movebatch = new SpriteBatch(moveregion.getTexture(), size, activity.getVertexBufferObjectManager());
		private BossPart bossParts[];
		
		public BossDevilAttack() {
			// The dive batch is attached to bossmove's parent and stays hidden until setattack
			// shows it.
			bossmove.getParent().attachChild(movebatch);
			movebatch.setVisible(false);
			bossParts = new BossPart[size];
			for (int i = 0; i < size; i++) {
				bossParts[i] = new BossPart(); 
				// Per-call fade amounts run from 0.03 for part 0 down to 0.014 for part 8, so
				// parts nearer the head linger longer. checkalpha never fades the head.
				bossParts[i].alphatime = 0.03f - 0.002f * i;
			}
			bossParts[size - 1].alpha = 1;
			bossParts[size - 1].posX = initX;
			bossParts[size - 1].posY = initY - bossmove.getHeight();
			// The update handler does per-frame collision and drawing; the timer drives state and
			// motion.
			bossfly.registerUpdateHandler(new BossDevilHandler());
			bossfly.registerUpdateHandler(new TimerHandler(0.01f,true,new BossDevilCallBack()));
		}
		
		/**
		 * Contact kill for maincharacter, requiring box overlap and a centre distance of 30 px or
		 * less. During a dive the head part is tested with bosshuman's width and height. While
		 * standing, flying up or flying to fire, the fly sprite is tested. FLYING, FIRE, HASFIRED
		 * and DIE never kill on contact.
		 */
		public void checkCollide(){
			if(bossdevilstate == BOSSDEVILATTACK){
				if (PipoUtils.rectangle_collision(bossParts[size - 1].posX,
						bossParts[size - 1].posY, bosshuman.getWidth(),
						bosshuman.getHeight(),
						maincharacter.getMainSprite().getX(),
						maincharacter.getMainSprite().getY(),
						maincharacter.getMainSprite().getWidth(),
						maincharacter.getMainSprite().getHeight())) {
					float distance = PipoUtils.getDistance(
							bossParts[size - 1].posX + bosshuman.getWidth() / 2,
							bossParts[size - 1].posY + bosshuman.getHeight() / 2,
							maincharacter.getMainSprite().getX()
									+ maincharacter.getMainSprite().getWidth()
									/ 2,
							maincharacter.getMainSprite().getY()
									+ maincharacter.getMainSprite().getHeight()
									/ 2);
					if (distance <= 30) {
						maincharacter.die();
					}
				}	
			}else if(bossdevilstate == BOSSDEVILSTANDING || bossdevilstate == BOSSDEVILFLYUP || bossdevilstate == BOSSDEVILFLYTOFIRE){
				if(bossfly.collidesWith(maincharacter.getMainSprite())){
					float distance = PipoUtils.getDistance(
							bossfly.getX() + bossfly.getWidth() / 2,
							bossfly.getY() + bossfly.getHeight() / 2,
							maincharacter.getMainSprite().getX()
									+ maincharacter.getMainSprite().getWidth()
									/ 2,
							maincharacter.getMainSprite().getY()
									+ maincharacter.getMainSprite().getHeight()
									/ 2);
					if (distance <= 30) {
						maincharacter.die();
					}
				}
				
			}
			
		}
		
		/**
		 * Draws all ten parts each frame, even while the batch is hidden. A negative x scale
		 * mirrors the parts that face right.
		 */
		public void refresh() {
			for(int i = 0; i < size; i++)
				movebatch.drawWithoutChecks(moveregion, bossParts[i].posX, bossParts[i].posY, moveregion.getWidth(), moveregion.getHeight(), bossParts[i].rotation, bossParts[i].right ? -1 : 1, 1, 1, 1, 1, bossParts[i].alpha);
			movebatch.submit();
		}
		
		/**
		 * Only a STANDING boss can be hurt, and only by a sprite whose centre is within 70 px.
		 * Health drops when the shared counter is even, so from an even start every second hit
		 * counts. Health decreases one at a time from 20, so the exact zero check is reached.
		 */
		public boolean checkattacked(Sprite sprite){
			if(bossdevilstate == BOSSDEVILSTANDING && bossfly.collidesWith(sprite)){
				float distance = PipoUtils.getDistance(
						bossfly.getX() + bossfly.getWidth() / 2, 
						bossfly.getY() + bossfly.getHeight() / 2, 
						sprite.getX() + sprite.getWidth() / 2,
						sprite.getY() + sprite.getHeight() / 2);
				if(distance <= 70){
					hit++;
					if(hit % 2 == 0){
						health--;
						updateHealth = true;
						if(health == 0){
							bossdevilstate = BOSSDEVILDIE;
						}
					}
					beAttacked(
							bossfly.getX() + bossfly.getWidth() / 2 - bloodSprites[0].getWidth() / 2,
							bossfly.getY() + bossfly.getHeight() / 2 - bloodSprites[0].getHeight() / 2,
							direction == -1);
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Fades every part except the head each call, clamping at 0.
		 */
		public void checkalpha(){
			for (int i = 0; i < size - 1; i++) {
				bossParts[i].alpha -= bossParts[i].alphatime;
				bossParts[i].alpha = bossParts[i].alpha <= 0 ? 0 : bossParts[i].alpha;
			}
		}
		
		/**
		 * Moves to a firing post near one edge at height upPos: x = 800 − width − 20 when right is
		 * true, otherwise x = 20. The sprite is turned to face back across the area. The step
		 * count is 8 per 100 px; for example, 500 px gives 40 calls.
		 */
		public void setflytofirepath(boolean right){
			flyX1 = bossfly.getX();
			flyY1 = bossfly.getY();
			flyX2 = right ? 800 - bossfly.getWidth() - 20 : 20;
			flyY2 = upPos;
			direction = right ? -1 : 1;
			bossfly.setFlippedHorizontal(direction != -1);
			
			MAXP = (int) (PipoUtils.getDistance(flyX1, flyY1, flyX2, flyY2) / 100 * 8);
			hasPoint = true;
			t = 0;
			offset = 1.f / MAXP;
			
			currentflypoint = 0;
			bossdevilstate = BOSSDEVILFLYTOFIRE;
		}
		
		/**
		 * Straight-line move over MAXP calls; the last call snaps to the exact target so the
		 * sprite lands precisely. checkstate then sees hasPoint false.
		 */
		public void bossflytofire(){
			if(hasPoint){
				if(currentflypoint < MAXP){
					bossfly.setPosition((1 - t) * flyX1 + t * flyX2, (1 - t) * flyY1 + t * flyY2);
					currentflypoint++;
					t += offset;
				}else{
					hasPoint = false;
					bossfly.setPosition(flyX2, flyY2);
				}
			}
		}
		
		/**
		 * Dives to maincharacter's x at ground height (initY − bossmove height), using 12 steps
		 * per 100 px. Parts get staggered step limits and all read the same t, so each part
		 * freezes part-way and a trail forms along the line. For example, MAXP 60 gives a spacing
		 * of 60 / 9 = 6 and limits 1, 7, 13 … 49 and 60.
		 */
		public void setattack(){
			flyX1 = bossfly.getX();
			flyY1 = bossfly.getY();
			flyX2 = maincharacter.getMainSprite().getX();
			flyY2 = initY - bossmove.getHeight();
			MAXP = (int) (PipoUtils.getDistance(flyX1, flyY1, flyX2, flyY2) / 100 * 12);
			
			bossParts[0].maxpoint = 1;
			bossParts[size - 1].maxpoint = MAXP;
			for (int i = 1; i < size - 1; i++) {
				bossParts[i].maxpoint = bossParts[i-1].maxpoint + MAXP / (size - 1);
			}
			hasPoint = true;
			t = 0;
			offset = 1.f / MAXP;
			
			float l = PipoUtils.getDistance(flyX1, flyY1, flyX2, flyY2);
			float l1 = PipoUtils.getDistance(flyX1, flyY1, flyX2, flyY1);
			float rotatec = 90f;
			// Tilt is the angle of the dive from horizontal, taken from acos(horizontal / total).
			// For example, dx 300 and dy 400 give acos(0.6) ≈ 53.1°. A purely vertical dive keeps
			// the default 90°.
			if(l1 > 0){
				float cosv = l1 / l;
				rotatec = (float) ((float) Math.acos(cosv) / Math.PI * 180);
			}
			
			for (int i = 0; i < size; i++) {
				bossParts[i].currentpoint = 0;
				bossParts[i].alpha = 1;
				bossParts[i].right = flyX2 > flyX1;
				bossParts[i].posX = flyX1;
				bossParts[i].posY = flyY1;
				bossParts[i].rotation = flyX2 > flyX1 ? rotatec : -rotatec;
			}
			
			bossdevilstate = BOSSDEVILATTACK;
			bossfly.setVisible(false);
			movebatch.setVisible(true);
		}
		
		/**
		 * Each call advances every part still under its limit. When none move, the head snaps to
		 * the exact target and hasPoint clears, which lets checkstate end the dive.
		 */
		public void bossattack(){
			if(hasPoint){
				boolean move = false;
				for (int i = 0; i < size; i++) {
					if(bossParts[i].currentpoint < bossParts[i].maxpoint){
						bossParts[i].posX=(1 - t) * flyX1 + t * flyX2;
						bossParts[i].posY=(1 - t) * flyY1 + t * flyY2;
						bossParts[i].currentpoint++;
						move = true;
					}
				}
				t += offset;
				if(!move){
					hasPoint = false;
					bossParts[size - 1].posX = flyX2;
					bossParts[size - 1].posY = flyY2;
				}
			}
		}
		
		/**
		 * mainSprite is the fly sprite in this phase, so this compares its centre with
		 * maincharacter's centre and sets both the shared direction and the head's facing.
		 */
		public void checkflip(){
			if(mainSprite.getX() + mainSprite.getWidth() / 2 < maincharacter.getMainSprite().getX() + maincharacter.getMainSprite().getWidth() / 2){
				bossParts[size-1].right = true;
				direction = 1;
				bossfly.setFlippedHorizontal(true);
			}else{
				bossParts[size-1].right = false;
				direction = -1;
				bossfly.setFlippedHorizontal(false);
			}
		}
		
		/**
		 * The checks are separate ifs rather than an else chain, so one call can finish a move and
		 * act on the new state at once. attackdelay is shared by STANDING, FIRE and HASFIRED; each
		 * of them resets it on leaving.
		 */
		public void checkstate(TimerHandler timerhandler){
			if(bossdevilstate == BOSSDEVILSTANDING){
				attackdelay += timerhandler.getTimerSeconds();
				if(attackdelay >= 2){
					attackdelay = 0;
					float x = maincharacter.getMainSprite().getX() + maincharacter.getMainSprite().getWidth() / 2;
					// If maincharacter's centre x is 320 or less, the boss fires from the right
					// post; at 490 or more it fires from the left post. In between, it flies up
					// over maincharacter instead.
					if(x <= 320){
						fireright = true;
						setflytofirepath(true);
					}else if(x >= 490){
						fireright = false;
						setflytofirepath(false);
					}else{
						flyup();
					}
				}
			}
			if(bossdevilstate == BOSSDEVILFLYUP && !hasPoint){
				bossdevilstate = BOSSDEVILFLYING;
			}
			if(bossdevilstate == BOSSDEVILFLYTOFIRE && !hasPoint){
				bossdevilstate = BOSSDEVILFIRE;
			}
			if(bossdevilstate == BOSSDEVILFIRE){
				attackdelay += timerhandler.getTimerSeconds();
				// Every 0.3 s the next unfired laser is launched with phi 60, 75 or 90. The fourth
				// tick finds all three fired, moves to HASFIRED and clears the flags for the next
				// volley.
				if(attackdelay >= 0.3f){
					attackdelay = 0;
					boolean fired = false;
					for (int i = 0; i < bossDevilLaser.length; i++) {
						if(!bossDevilLaser[i].fired){
							bossDevilLaser[i].fired = true;
							fire(i, i * 15 + 60);
							fired = true;
							break;
						}
					}
					if(!fired){
						bossdevilstate = BOSSDEVILHASFIRED;
						for (int i = 0; i < bossDevilLaser.length; i++)
							bossDevilLaser[i].fired = false;
					}
				}
			}
			if(bossdevilstate == BOSSDEVILHASFIRED){
				attackdelay += timerhandler.getTimerSeconds();
				if(attackdelay >= 1){
					attackdelay = 0;
					bossdevilstate = BOSSDEVILFLYING;
				}
			}
			
			// When the dive ends, the fly sprite reappears at the head, with the bottoms of the
			// dive image and the fly sprite aligned.
			if(bossdevilstate == BOSSDEVILATTACK && !hasPoint){
				bossdevilstate = BOSSDEVILSTANDING;
				bossfly.setPosition(bossParts[size - 1].posX, bossParts[size - 1].posY + bossmove.getHeight() - bossfly.getHeight());
				bossfly.setVisible(true);
				movebatch.setVisible(false);
			}
		}
		
		public void fire(int num, float phi){
			bossDevilLaser[num].setPath(fireright, phi);
		}
		
		/**
		 * Rises to height upPos above maincharacter's x at 20 steps per 100 px, which is slower
		 * than the other moves; for example, 300 px takes 60 calls.
		 */
		public void flyup(){
			flyX1 = bossfly.getX();
			flyY1 = bossfly.getY();
			flyX2 = maincharacter.getMainSprite().getX();
			flyY2 = upPos;
			MAXP = (int) (PipoUtils.getDistance(flyX1, flyY1, flyX2, flyY2) / 100 * 20);
			hasPoint = true;
			t = 0;
			offset = 1.f / MAXP;
			
			currentflypoint = 0;
			bossdevilstate = BOSSDEVILFLYUP;
		}
		
		public void bossflyup(){
			if(hasPoint){
				if(currentflypoint < MAXP){
					bossfly.setPosition((1 - t) * flyX1 + t * flyX2, (1 - t) * flyY1 + t * flyY2);
					currentflypoint++;
					t += offset;
				}else{
					hasPoint = false;
					bossfly.setPosition(flyX2, flyY2);
				}
			}
		}
		
		/**
		 * Every 0.07 s sets the fly tile: 4 while firing, 0 when dead, otherwise cycling 0–3.
		 * While flying or standing, tiles 2–3 lift the sprite 4 px and tiles 0–1 lower it 4 px, so
		 * each cycle bobs with no net drift. Time only accumulates on calls that do not change the
		 * tile.
		 */
		public void checktile(TimerHandler timerhandler){
			if(tiletime >= 0.07f * 1){	
				tiletime = 0;
				if(bossdevilstate == BOSSDEVILFIRE || bossdevilstate == BOSSDEVILHASFIRED) 
					tile = 4;
				else if(bossdevilstate == BOSSDEVILDIE)
					tile = 0;
				else{
					tile++;
					tile = tile < 4 ? tile : 0;
				}
				bossfly.setCurrentTileIndex(tile);
				if(bossdevilstate == BOSSDEVILFLYING || bossdevilstate == BOSSDEVILSTANDING)
					if(tile >= 2)
						bossfly.setPosition(bossfly.getX(), bossfly.getY() - 4f);
					else if(tile < 2) 
						bossfly.setPosition(bossfly.getX(), bossfly.getY() + 4f);
			}else{
				tiletime += timerhandler.getTimerSeconds();
			}
		}
		
		/**
		 * Works only in DEVIL, in a fixed order: facing, fade, tile, state transitions, then the
		 * motion for the current state. timecount holds FLYING for 2 s before setattack.
		 */
		private final class BossDevilCallBack implements ITimerCallback {
			float timecount = 0;
			
			@Override
			public void onTimePassed(TimerHandler timerhandler) {
				if(state == DEVIL){
					if(bossdevilstate == BOSSDEVILSTANDING || bossdevilstate == BOSSDEVILFLYING){
						checkflip();
					}
					checkalpha();
					checktile(timerhandler);
					checkstate(timerhandler);
					
					if(bossdevilstate == BOSSDEVILFLYING){
						timecount += timerhandler.getTimerSeconds();
						if(timecount >= 2){
							timecount = 0;
							setattack();
						}
					}
					if(bossdevilstate == BOSSDEVILFLYUP){
						bossflyup();
					}
					if(bossdevilstate == BOSSDEVILFLYTOFIRE){
						bossflytofire();
					}
					if(bossdevilstate == BOSSDEVILATTACK){
						bossattack();
					}
				}
			}
		}

		/**
		 * Per-frame contact check and drawing of the dive batch, only while in DEVIL.
		 */
		private final class BossDevilHandler implements IUpdateHandler {
			
			@Override
			public void onUpdate(float arg0) {
				if(state == DEVIL){
					checkCollide();
					refresh();
				}

			}

			@Override
			public void reset() {
				
			}
			
		}
	}
	
	/**
	 * One volley shot made of four beams, each a 25-segment trail; the batch holds all 4 × 25
	 * segments.
	 */
	private final class BossDevilLaser{
		private static final int BOSSDEVILLASERHIDE = 0;
		private static final int BOSSDEVILLASERFIRE = 1;
		
		private int bossdevillaserstate = BOSSDEVILLASERHIDE;
		
		boolean haspoint = false;
		float t,offset;
		int MAXP;
		
		private int size = 25;
		private int lasernum = 4;
		private boolean fired = false;

		ITextureRegion laserregion = PipoUtils.getTextureRegion(characterMap, "boss4laser");
		private SpriteBatch laserbatch = new SpriteBatch(laserregion.getTexture(), lasernum * size, activity.getVertexBufferObjectManager());
		private ArrayList<BossPart[]> laser;
		private ArrayList<float[]> laserpath;
		
		
		public BossDevilLaser() {
			// Shares the fly sprite's parent. Segments start at alpha 0, so the per-frame drawing
			// shows nothing until setPath runs.
			bossfly.getParent().attachChild(laserbatch);
			laser = new ArrayList<BossPart[]>();
			laserpath = new ArrayList<float[]>();
			for (int i = 0; i < lasernum; i++) {
				BossPart[] p = new BossPart[size];
				float[] lp = new float[4];
				for(int j = 0; j < size; j++){
					p[j] = new BossPart();
					// Fade per call runs from 0.025 for segment 0 down to about 0.0086 for segment
					// 23; the head segment (24) is never faded.
					p[j].alphatime = 0.025f - j * (0.025f / (size + 10));
				}
				laser.add(p);
				laserpath.add(lp);
			}
			laserbatch.registerUpdateHandler(new LaserHandler());
			laserbatch.registerUpdateHandler(new TimerHandler(0.01f, true, new LaserCallBack()));
		}

		public void checkalpha(){
			for(int i = 0; i < lasernum; i++){
				BossPart[] p = laser.get(i);
				for (int j = 0; j < size - 1; j++) {
					p[j].alpha -= p[j].alphatime;
					p[j].alpha = p[j].alpha <= 0 ? 0 : p[j].alpha;
				}
			}
			
		}
		
		/**
		 * Each beam runs 1500 px over 105 calls. Beam j uses angle p = phi / 4 × (j + 1), so phi
		 * 60 gives 15°, 30°, 45° and 60°, measured from straight down. The start sits beside the
		 * fly sprite, 20 px below its top, and is shifted by half the segment width along the
		 * tilt. The end lies sin(p) × 1500 to the side and cos(p) × 1500 below; for p = 45 that is
		 * about 1061 px each way. A boss at the right post fires leftward.
		 */
		public void setPath(boolean right, float phi){
			float l = 1500;
			MAXP = (int) (l / 100 * 7);
			haspoint = true;
			t = 0;
			offset = 1.f / MAXP;
			
			for(int j = 0; j < lasernum; j++){
				float[] lp = laserpath.get(j);
				float k = 0;
				lp[0] = (right ? 20 - laserregion.getWidth() : bossfly.getWidth() - 20) + bossfly.getX();
				lp[1] = bossfly.getY() + 20;
				float p = phi / lasernum * (j + 1);
				float rotatea = 90 - p;
				lp[1] += Math.sin(rotatea / 180 * Math.PI) * laserregion.getWidth() / 2;
				k = (float) (Math.cos(rotatea / 180 * Math.PI) * laserregion.getWidth() / 2);
				if(right)
					lp[0] += laserregion.getWidth() / 2 - k;
				else 
					lp[0] -= laserregion.getWidth() / 2 - k;
	
				k = (float) (Math.cos(p / 180 * Math.PI) * l);
				float m = (float) (Math.sin(p / 180 * Math.PI) * l);
				if(right)
					lp[2] = lp[0] - m;
				else
					lp[2] = lp[0] + m;
				lp[3] = lp[1] + k;
				
				BossPart[] part = laser.get(j);
				part[0].maxpoint = 1;
				part[size - 1].maxpoint = MAXP;
				for (int i = 1; i < size - 1; i++) {
					part[i].maxpoint = part[i-1].maxpoint + MAXP / (size - 1);
				}
				for (int i = 0; i < size; i++) {
					part[i].currentpoint = 0;
					part[i].alpha = 1;
					part[i].right = !right;
					part[i].posX = lp[0];
					part[i].posY = lp[1];
					part[i].rotation = right ? -rotatea : rotatea;
				}
			}
			
			bossdevillaserstate = BOSSDEVILLASERFIRE;
		}	
		
		/**
		 * Same staggered trail as the dive. All four beams share one t, so they advance together
		 * and stop together.
		 */
		public void movePath(){
			if(haspoint){
				boolean move = false;
				for(int i = 0; i < lasernum; i++){
					BossPart[] p = laser.get(i);
					float[] lp = laserpath.get(i);
					for(int j = 0; j < size; j++){
						if(p[j].currentpoint < p[j].maxpoint){
							p[j].posX = (1 - t) * lp[0] + t * lp[2];
							p[j].posY = (1 - t) * lp[1] + t * lp[3];
							p[j].currentpoint++;
							move = true;
						}
					}
				}
				t += offset;
				if(!move){
					haspoint = false;
				}
			}
		}

		/**
		 * Only each beam's head segment is tested: box overlap plus a centre distance of 50 px or
		 * less kills maincharacter.
		 */
		public void checkattack(){
			for (int i = 0; i < lasernum; i++) {
				BossPart[] p = laser.get(i);
				if (PipoUtils.rectangle_collision(p[size - 1].posX,
						p[size - 1].posY, laserregion.getWidth(),
						laserregion.getHeight(),
						maincharacter.getMainSprite().getX(),
						maincharacter.getMainSprite().getY(),
						maincharacter.getMainSprite().getWidth(),
						maincharacter.getMainSprite().getHeight())) {
					float distance = PipoUtils.getDistance(
							p[size - 1].posX + laserregion.getWidth() / 2,
							p[size - 1].posY + laserregion.getHeight() / 2,
							maincharacter.getMainSprite().getX()
									+ maincharacter.getMainSprite().getWidth()
									/ 2,
							maincharacter.getMainSprite().getY()
									+ maincharacter.getMainSprite().getHeight()
									/ 2);
					if (distance <= 50) {
						maincharacter.die(4);
					}
				}
			}
		}
		
		public void refresh(){
			for(int i = 0; i < lasernum; i++){
				BossPart[] p = laser.get(i);
				for (int j = 0; j < size; j++) {
					laserbatch.drawWithoutChecks(laserregion, p[j].posX, p[j].posY, laserregion.getWidth(), laserregion.getHeight(), p[j].rotation, p[j].right ? -1 : 1, 1, 1, 1, 1, p[j].alpha);
				}
			}
			laserbatch.submit();
		}
		
		/**
		 * While firing, each call fades and moves the segments, and the laser returns to hidden
		 * once movePath reports no motion.
		 */
		private final class LaserCallBack implements ITimerCallback {

			@Override
			public void onTimePassed(TimerHandler timerhandler) {
				if(bossdevillaserstate == BOSSDEVILLASERFIRE){
					checkalpha();
					movePath();
					if(!haspoint)
						bossdevillaserstate = BOSSDEVILLASERHIDE;
				}
			}

		}
		
		/**
		 * Collision runs only while firing, but drawing runs every frame, so faded or finished
		 * segments are still submitted.
		 */
		private final class LaserHandler implements IUpdateHandler{

			@Override
			public void onUpdate(float arg0) {
				if(bossdevillaserstate == BOSSDEVILLASERFIRE){
					checkattack();
				}
				refresh();
			}

			@Override
			public void reset() {
				
			}
			
		}
	}
	
	/**
	 * Human form. The ten-part batch is the visible boss, and the head part (index 9) is its
	 * logical position. The hidden bosshuman, which is mainSprite, is moved to the head each time
	 * a move ends.
	 */
	private final class BossHumanAttack{
		private static final int BOSSHUMANSTAND = 0;
		private static final int BOSSHUMANATTAKING = 1;
		private static final int BOSSHUMANJUMPING = 2;
		private static final int BOSSHUMANATTACKED = 3;
		private static final int BOSSHUMANBIENHINH = 4;
		
		private float attackfirstX,attackfirstY,attacksecondX,attacksecondY;
		private int batchstate = BOSSHUMANSTAND;
		
		float tiletime = 0;
		
		/**
		 * Four control points each for the cubic jump curve and the knockback curve.
		 */
		private float jumpX1, jumpX2, jumpX3, jumpX4, jumpY1, jumpY2, jumpY3, jumpY4;
		private float attX1, attX2, attX3, attX4, attY1, attY2, attY3, attY4;
		
		float t,offset;
		
		int MAXP;
		
		boolean hasPoint = false;

		int size = 10;
		private ITiledTextureRegion region = bosshuman.getTiledTextureRegion();
		private SpriteBatch attackbatch = new SpriteBatch(bosshuman.getTextureRegion().getTexture(), size, activity.getVertexBufferObjectManager());
		private BossPart bossParts[];
		
		/**
		 * The head starts visible at initX on the ground line; the other parts start invisible at
		 * alpha 0.
		 */
		public BossHumanAttack() {
			bosshuman.getParent().attachChild(attackbatch);
			bossParts = new BossPart[size];
			for (int i = 0; i < size; i++) {
				bossParts[i] = new BossPart(); 
				bossParts[i].alphatime = 0.03f - 0.002f * i;
			}
			bossParts[size - 1].alpha = 1;
			bossParts[size - 1].posX = initX;
			bossParts[size - 1].posY = initY - bosshuman.getHeight();
			attackbatch.registerUpdateHandler(new BossHumanAttackHandler());
			attackbatch.registerUpdateHandler(new TimerHandler(0.01f,true,new BossHumanAttackCallBack()));
		}
		
		/**
		 * Only a standing or jumping boss can be hurt, by box overlap plus a centre distance of 70
		 * px or less. When the shared counter is a multiple of 3, health drops and a knockback
		 * starts, and the knockback's state blocks further hits until it ends.
		 */
		public boolean checkattacked(Sprite sprite) {
			if (batchstate == BOSSHUMANSTAND || batchstate == BOSSHUMANJUMPING) {
				if (PipoUtils.rectangle_collision(bossParts[size - 1].posX,
						bossParts[size - 1].posY, bosshuman.getWidth(),
						bosshuman.getHeight(), sprite.getX(), sprite.getY(),
						sprite.getWidth(), sprite.getHeight())) {
					float distance = PipoUtils.getDistance(
							bossParts[size - 1].posX + bosshuman.getWidth() / 2,
							bossParts[size - 1].posY + bosshuman.getHeight() / 2,
							sprite.getX() + sprite.getWidth() / 2,
							sprite.getY() + sprite.getHeight() / 2);
					if (distance <= 70) {
						hit++;
						if(hit % 3 == 0){
							health--;
							updateHealth = true;
							setAttackedState();
						}
						beAttacked(
								bossParts[size - 1].posX + bosshuman.getWidth()
										/ 2 - bloodSprites[0].getWidth() / 2,
								bossParts[size - 1].posY + bosshuman.getHeight()
										/ 2 - bloodSprites[0].getHeight() / 2,
								!bossParts[size - 1].right);
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Contact kill at a head-centre distance of 20 px or less, tested on every call in any
		 * batch state.
		 */
		public void checkCollide() {
			if (PipoUtils.rectangle_collision(bossParts[size - 1].posX,
					bossParts[size - 1].posY, bosshuman.getWidth(),
					bosshuman.getHeight(),
					maincharacter.getMainSprite().getX(),
					maincharacter.getMainSprite().getY(),
					maincharacter.getMainSprite().getWidth(),
					maincharacter.getMainSprite().getHeight())) {
				float distance = PipoUtils.getDistance(
						bossParts[size - 1].posX + bosshuman.getWidth() / 2,
						bossParts[size - 1].posY + bosshuman.getHeight() / 2,
						maincharacter.getMainSprite().getX()
								+ maincharacter.getMainSprite().getWidth() / 2,
						maincharacter.getMainSprite().getY()
								+ maincharacter.getMainSprite().getHeight() / 2);
				if (distance <= 20) {
					maincharacter.die();
				}
			}
		}
		
		/**
		 * When any move finishes, the head is put back on the ground line, mainSprite is moved to
		 * it and the boss faces maincharacter. Health is checked only here, so the knockback that
		 * takes health from 18 to 17 ends in BOSSHUMANBIENHINH, which also ends damage, since
		 * checkattacked ignores that state.
		 */
		public void checkstate(){
			if(batchstate == BOSSHUMANATTAKING || batchstate == BOSSHUMANJUMPING || batchstate == BOSSHUMANATTACKED){ 
				if(!hasPoint){
					batchstate = BOSSHUMANSTAND;
					bossParts[size - 1].posY = initY - mainSprite.getHeight();
					mainSprite.setPosition(bossParts[size - 1].posX, bossParts[size - 1].posY);
					checkFlip();
					if(health == 17)
						batchstate = BOSSHUMANBIENHINH;
				}
			}
		}

		/**
		 * Sets only the head's facing and direction; refresh applies the mirroring when it draws.
		 */
		public void checkFlip(){
			if(mainSprite.getX() + mainSprite.getWidth() / 2 < maincharacter.getMainSprite().getX() + maincharacter.getMainSprite().getWidth() / 2){
				bossParts[size-1].right = true;
				direction = 1;
			}else{
				bossParts[size-1].right = false;
				direction = -1;
			}
		}
		
		/**
		 * Every 0.1 s all parts advance a tile. Trail parts cycle 4–7. The head cycles 4–7 while
		 * moving, 0–3 while standing and 8–11 while hit or transforming; for example, head tile 11
		 * becomes 12 and is reset to 8.
		 */
		public void checktile(float time){
			if(tiletime >= 0.1f * 1){				
				tiletime = 0;
				for (int i = 0; i < size - 1; i++) {
					bossParts[i].currenttile++;
					bossParts[i].currenttile = bossParts[i].currenttile < 8 && bossParts[i].currenttile >= 4 ? bossParts[i].currenttile : 4;
				}
				bossParts[size - 1].currenttile++;
				if(batchstate == BOSSHUMANATTAKING || batchstate == BOSSHUMANJUMPING){
					bossParts[size - 1].currenttile = bossParts[size - 1].currenttile < 8 && bossParts[size - 1].currenttile >= 4 ? bossParts[size - 1].currenttile : 4;
					return;
				}
				if(batchstate == BOSSHUMANSTAND){
					if(bossParts[size - 1].currenttile >= 4)
						bossParts[size - 1].currenttile = 0;
					return;
				}
				if(batchstate == BOSSHUMANATTACKED || batchstate == BOSSHUMANBIENHINH){
					if(bossParts[size - 1].currenttile == 12 || bossParts[size - 1].currenttile < 8)
						bossParts[size - 1].currenttile = 8;
					return;
				}
			}else{
				tiletime += time;
			}
		}
		
		public void checkalpha(float time){
			for (int i = 0; i < size - 1; i++) {
				bossParts[i].alpha -= bossParts[i].alphatime;
				bossParts[i].alpha = bossParts[i].alpha <= 0 ? 0 : bossParts[i].alpha;
			}
		}
		
		/**
		 * Knockback of 90 px away from the facing side over 40 calls, with control points at 30
		 * and 60 px, ending on the ground line. Only the head is left visible, so no trail shows;
		 * the step limits are still staggered at 40 / 9 = 4 (1, 5 … 29, then 40).
		 */
		public void setAttackedState(){
			attX1 = bossParts[size - 1].posX;
			attY1 = bossParts[size - 1].posY;
			attX2 = bossParts[size - 1].posX + (bossParts[size - 1].right ? -30 : 30);
			attY2 = bossParts[size - 1].posY;
			attX3 = bossParts[size - 1].posX + (bossParts[size - 1].right ? -60 : 60);
			attY3 = bossParts[size - 1].posY;
			attX4 = bossParts[size - 1].posX + (bossParts[size - 1].right ? -90 : 90);
			attY4 = initY - bosshuman.getHeight();
			
			MAXP = 40;
			bossParts[0].maxpoint = 1;
			bossParts[size - 1].maxpoint = MAXP;
			for (int i = 1; i < size - 1; i++) {
				bossParts[i].maxpoint = bossParts[i-1].maxpoint + MAXP / (size - 1);
			}
			offset = 1.f / MAXP;
			hasPoint = true;
			t = 0;
			
			for (int i = 0; i < size; i++) {
				bossParts[i].currentpoint = 0;
				bossParts[i].alpha = 0;
			}
			bossParts[size - 1].alpha = 1;
			batchstate = BOSSHUMANATTACKED;
		}
		
		public void humanattacked(){
			if(hasPoint){
				// These are the cubic Bernstein weights: x4 = (1 − t)³, x6 = 3(1 − t)²t, x7 = 3(1
				// − t)t² and x5 = t³.
				float x1 = 1 - t,x2 = t * t, x3 = x1 * x1, x4 = x3 * x1, x5 = x2 * t, x6 = 3 * x3 * t, x7 = 3 * x1 * x2;
				boolean move = false;
				for (int i = 0; i < size; i++) {
					if(bossParts[i].currentpoint < bossParts[i].maxpoint){
						bossParts[i].posX = attX1 * x4 + attX2 * x6 + attX3 * x7 + attX4 * x5;
						bossParts[i].posY = attY1 * x4 + attY2 * x6 + attY3 * x7 + attY4 * x5;
						bossParts[i].currentpoint++;
						move = true;
					}
				}
				t += offset;
				if(!move){
					hasPoint = false;
				}
			}
		}
		
		/**
		 * Every part becomes visible at the start, and facing follows whether the end point lies
		 * right of the start.
		 */
		public void setJump(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, int maxp){
			jumpX1 = x1;
			jumpY1 = y1;
			jumpX2 = x2;
			jumpY2 = y2;
			jumpX3 = x3;
			jumpY3 = y3;
			jumpX4 = x4;
			jumpY4 = y4;
			MAXP = maxp;
			
			bossParts[0].maxpoint = 1;
			bossParts[size - 1].maxpoint = MAXP;
			for (int i = 1; i < size - 1; i++) {
				bossParts[i].maxpoint = bossParts[i-1].maxpoint + MAXP / (size - 1);
			}
			offset = 1.f / MAXP;
			hasPoint = true;
			t = 0;
			
			for (int i = 0; i < size; i++) {
				bossParts[i].currentpoint = 0;
				bossParts[i].alpha = 1;
				bossParts[i].right = x4 > x1;
			}
			batchstate = BOSSHUMANJUMPING;
		}
		
		
		/**
		 * Parts read t before it advances, so the head's last point is at t = (MAXP − 1) / MAXP;
		 * checkstate then corrects only its y to the ground line.
		 */
		public void humanjump(){
			if(hasPoint){
				float x1 = 1 - t,x2 = t * t, x3 = x1 * x1, x4 = x3 * x1, x5 = x2 * t, x6 = 3 * x3 * t, x7 = 3 * x1 * x2;
				boolean move = false;
				for (int i = 0; i < size; i++) {
					if(bossParts[i].currentpoint < bossParts[i].maxpoint){
						bossParts[i].posX = jumpX1 * x4 + jumpX2 * x6 + jumpX3 * x7 + jumpX4 * x5;
						bossParts[i].posY = jumpY1 * x4 + jumpY2 * x6 + jumpY3 * x7 + jumpY4 * x5;
						bossParts[i].currentpoint++;
						move = true;
					}
				}
				t += offset;
				if(!move){
					hasPoint = false;
				}
			}
		}
		
		/**
		 * Straight-line dash; the staggered part limits leave copies spread along the line behind
		 * the head.
		 */
		public void setAttack(float x1, float y1, float x2, float y2, int maxp){
			attackfirstX = x1;
			attackfirstY = y1;
			attacksecondX = x2;
			attacksecondY = y2;
			MAXP = maxp;
			bossParts[0].maxpoint = 1;
			bossParts[size - 1].maxpoint = MAXP;
			for (int i = 1; i < size - 1; i++) {
				bossParts[i].maxpoint = bossParts[i-1].maxpoint + MAXP / (size - 1);
			}
			offset = 1.f / MAXP;
			hasPoint = true;
			t = 0;
			
			for (int i = 0; i < size; i++) {
				bossParts[i].currentpoint = 0;
				bossParts[i].alpha = 1;
				bossParts[i].right = x2 > x1;
			}
			batchstate = BOSSHUMANATTAKING;
		}
		
		public void humanattack(){
			if(hasPoint){
				boolean move = false;
				for (int i = 0; i < size; i++) {
					if(bossParts[i].currentpoint < bossParts[i].maxpoint){
						bossParts[i].posX=(1 - t) * attackfirstX + t * attacksecondX;
						bossParts[i].posY=(1 - t) * attackfirstY + t * attacksecondY;
						bossParts[i].currentpoint++;
						move = true;
					}
				}
				t += offset;
				if(!move){
					hasPoint = false;
				}
			}
		}
		
		/**
		 * Each part is drawn with its own tile from bosshuman's tiled region and mirrored when
		 * facing right.
		 */
		public void refresh() {
			for (int i = 0; i < size; i++) {
				attackbatch.drawWithoutChecks(region.getTextureRegion(bossParts[i].currenttile),
						bossParts[i].posX, bossParts[i].posY, 
						region.getWidth(), region.getHeight(), 
						bossParts[i].right ? -1 : 1, 1, 
						1, 1, 1, bossParts[i].alpha);
			}
			attackbatch.submit();
		}
		
		private final class BossHumanAttackCallBack implements ITimerCallback {

			@Override
			public void onTimePassed(TimerHandler timerhandler) {
				// The state check runs before motion, so a move that ended on the previous call
				// becomes STAND before this call's fade, tile and contact checks.
				if(state == HUMAN){
					checkstate();
					if(batchstate == BOSSHUMANATTAKING){
						humanattack();
					}
					if(batchstate == BOSSHUMANJUMPING){
						humanjump();
					}
					if(batchstate == BOSSHUMANATTACKED){
						humanattacked();
					}
					checkalpha(timerhandler.getTimerSeconds());
					checktile(timerhandler.getTimerSeconds());
					checkCollide();
				}
			}

		}
		
		private final class BossHumanAttackHandler implements IUpdateHandler{

			@Override
			public void onUpdate(float arg0) {
				if(state == HUMAN){
					refresh();
				}
			}

			@Override
			public void reset() {
				
			}
			
		}
	}
	
	/**
	 * Helper sprite loop: FLYLEFT (130 calls) goes to FLYRIGHT (180 calls), then to ATTACK, a
	 * 90-call dive at maincharacter, and back to FLYLEFT. flytoboss overwrites the current path at
	 * any point and leads to DAIBANGBIENHINH, where the sprite is hidden.
	 */
	private final class DaiBang{
		private static final int DAIBANGSTANDING = 0;
		private static final int DAIBANGFLYLEFT = 1;
		private static final int DAIBANGFLYRIGHT = 2;
		private static final int DAIBANGATTACK = 3;
		private static final int DAIBANGFLYTOBOSS = 4;
		private static final int DAIBANGBIENHINH = 5;
		
		private int daibangstate = DAIBANGSTANDING;
		private AnimatedSprite daibangsprite = new AnimatedSprite(0, 0, (ITiledTextureRegion) PipoUtils.getTextureRegion(characterMap, "daibang"), activity.getVertexBufferObjectManager());
		
		private float flyX1, flyX2, flyX3, flyX4, flyY1, flyY2, flyY3, flyY4;
		private boolean haspoint;
		private float offset;
		private float t;
		private int maxpoint;
		private int currentPoint;
		
		public DaiBang() {
			mainSprite.getParent().attachChild(daibangsprite);
			// Starts offset from the boss: its centre sits 18 px right of mainSprite's x and its
			// top 17 px below mainSprite's y.
			daibangsprite.setPosition(mainSprite.getX() + 18 - daibangsprite.getWidth() / 2, mainSprite.getY() + 49 - 32);
			daibangsprite.registerUpdateHandler(new TimerHandler(0.01f, true,
					new DaiBangCallBack()));
		}
		
		/**
		 * Each finished path starts the next; during the dive the contact test also runs on every
		 * call.
		 */
		public void checkstate(){
			if(daibangstate == DAIBANGFLYLEFT){
				if(!haspoint){
					flyright();
				}
			}
			else if(daibangstate == DAIBANGFLYRIGHT){
				if(!haspoint){
					flyattack();
				}
			}
			else if(daibangstate == DAIBANGATTACK){
				checkattack();
				if(!haspoint){
					flyleft();
				}
			}
			else if(daibangstate == DAIBANGFLYTOBOSS){
				if(!haspoint){
					daibangsprite.setVisible(false);
					daibangstate = DAIBANGBIENHINH;
				}
			}
		}
		
		public void checkattack(){
			if(daibangsprite.collidesWith(maincharacter.getMainSprite())){
				float distance = PipoUtils.getDistance(
						daibangsprite.getX() + daibangsprite.getWidth() / 2, 
						daibangsprite.getY() + daibangsprite.getHeight() / 2, 
						maincharacter.getMainSprite().getX() + maincharacter.getMainSprite().getWidth() / 2, 
						maincharacter.getMainSprite().getY() + maincharacter.getMainSprite().getHeight() / 2);
				if(distance <= 20){
					maincharacter.die();
				}
			}
		}
		
		/**
		 * Cubic curve over maxpoint calls, after which the sprite snaps to the end point so the
		 * next path starts from the exact target.
		 */
		public void fly(){
			if(haspoint){
				if(currentPoint < maxpoint){
					float x1 = 1 - t,x2 = t * t,x3 = x1 * x1,x4 = x3 * x1, x5 = x2 * t, x6 = 3 * x3 * t, x7 = 3 * x1 * x2;
					daibangsprite.setPosition(
							flyX1 * x4 + flyX2 * x6 + flyX3 * x7 + flyX4 * x5, 
							flyY1 * x4 + flyY2 * x6 + flyY3 * x7 + flyY4 * x5);
					t += offset;
					currentPoint++;
				}else{
					haspoint = false;
					daibangsprite.setPosition(flyX4, flyY4);
				}
			}
		}
		
		/**
		 * With the first three control points all equal to the start, the curve reduces to start +
		 * t³ × (end − start), an ease-in that accelerates into the boss centre. It uses 30 steps
		 * per 100 px of centre distance.
		 */
		public void flytoboss(){
			daibangsprite.setFlippedHorizontal(daibangsprite.getX() + daibangsprite.getWidth() / 2 > mainSprite.getX() + mainSprite.getWidth() / 2);
			daibangsprite.setRotation(daibangsprite.isFlippedHorizontal() ? -40 : 40);
			
			float x = mainSprite.getX() + mainSprite.getWidth() / 2 - daibangsprite.getWidth() / 2 - daibangsprite.getX();
			float y = mainSprite.getY() + mainSprite.getHeight() / 2 - daibangsprite.getHeight() / 2 - daibangsprite.getY();
			flyX1 = daibangsprite.getX();
			flyY1 = daibangsprite.getY();
			flyX2 = daibangsprite.getX();
			flyY2 = daibangsprite.getY();
			flyX3 = daibangsprite.getX();
			flyY3 = daibangsprite.getY();
			flyX4 = daibangsprite.getX() + x;
			flyY4 = daibangsprite.getY() + y;
			maxpoint = (int) (PipoUtils.getDistance(
					mainSprite.getX() + mainSprite.getWidth() / 2, 
					mainSprite.getY() + mainSprite.getHeight() / 2, 
					daibangsprite.getX() + daibangsprite.getWidth() / 2, 
					daibangsprite.getY() + daibangsprite.getHeight() / 2
						) / 100 * 30);
			haspoint = true;
			t = 0;
			offset = 1.0f / maxpoint;
			currentPoint = 0;
			
			daibangstate = DAIBANGFLYTOBOSS;
		}
		
		/**
		 * Control points evenly spaced on a horizontal line make the curve linear, so the sprite
		 * crosses 800 − width px at constant speed in 180 calls.
		 */
		public void flyright(){
			daibangsprite.setFlippedHorizontal(false);
			float x = 800 - daibangsprite.getWidth();  
			daibangsprite.setRotation(0);
			flyX1 = daibangsprite.getX();
			flyY1 = daibangsprite.getY();
			flyX2 = daibangsprite.getX() + x / 3;
			flyY2 = daibangsprite.getY();
			flyX3 = daibangsprite.getX() + 2 * x / 3;
			flyY3 = daibangsprite.getY();
			flyX4 = daibangsprite.getX() + x;
			flyY4 = daibangsprite.getY();
			maxpoint = 180;
			haspoint = true;
			t = 0;
			offset = 1.0f / maxpoint;
			currentPoint = 0;
			
			daibangstate = DAIBANGFLYRIGHT;
		}
		
		/**
		 * Same ease-in shape as flytoboss, aimed at maincharacter's x and mid-height. The sprite
		 * is tilted ±40° toward that side.
		 */
		public void flyattack(){
			daibangsprite.setFlippedHorizontal(daibangsprite.getX() + daibangsprite.getWidth() / 2 > maincharacter.getMainSprite().getX() + maincharacter.getMainSprite().getWidth() / 2);
			daibangsprite.setRotation(daibangsprite.isFlippedHorizontal() ? -40 : 40);
			
			float x = maincharacter.getMainSprite().getX() - daibangsprite.getX();
			float y = maincharacter.getMainSprite().getY() + maincharacter.getMainSprite().getHeight() / 2 - daibangsprite.getY();
			flyX1 = daibangsprite.getX();
			flyY1 = daibangsprite.getY();
			flyX2 = daibangsprite.getX();
			flyY2 = daibangsprite.getY();
			flyX3 = daibangsprite.getX();
			flyY3 = daibangsprite.getY();
			flyX4 = daibangsprite.getX() + x;
			flyY4 = daibangsprite.getY() + y;
			maxpoint = 90;
			haspoint = true;
			t = 0;
			offset = 1.0f / maxpoint;
			currentPoint = 0;
			
			daibangstate = DAIBANGATTACK;
		}
		
		public void flyleft(){
			// Loops frames 2–5 at 110 ms each; the later flights keep this animation running.
			daibangsprite.animate(new long[]{110, 110, 110, 110}, 2, 5, true);
			daibangsprite.setFlippedHorizontal(true);
			daibangsprite.setRotation(0);
			// The end point is the absolute x −100, 300 px higher, reached through control points
			// at one third and two thirds of the way, with the second one 100 px up.
			float x = -100 - daibangsprite.getX();
			flyX1 = daibangsprite.getX();
			flyY1 = daibangsprite.getY();
			flyX2 = daibangsprite.getX() + x / 3;
			flyY2 = daibangsprite.getY();
			flyX3 = daibangsprite.getX() + 2 * x / 3;
			flyY3 = daibangsprite.getY() - 100;
			flyX4 = daibangsprite.getX() + x;
			flyY4 = daibangsprite.getY() - 300;
			maxpoint = 130;
			haspoint = true;
			t = 0;
			offset = 1.0f / maxpoint;
			currentPoint = 0;
			
			daibangstate = DAIBANGFLYLEFT;
		}

		/**
		 * Unlike the boss helpers, this timer does not check the boss phase or PlayState.PLAY; it
		 * advances state and then moves the sprite on every call.
		 */
		private final class DaiBangCallBack implements ITimerCallback {

			@Override
			public void onTimePassed(TimerHandler timerhandler) {
				checkstate();
				if(daibangstate == DAIBANGFLYLEFT || daibangstate == DAIBANGFLYRIGHT 
						|| daibangstate == DAIBANGATTACK || daibangstate == DAIBANGFLYTOBOSS)
					fly();
			}

		}
	}
	
	/**
	 * Per-copy data for the trails: currentpoint and maxpoint count steps against the staggered
	 * limit, alphatime is the fade per call, right mirrors the drawing, and currenttile is read
	 * only by the human batch.
	 */
	private final class BossPart{
		private int currentpoint;
		private int maxpoint;	
		private float alphatime;
		private float alpha;
		boolean right;
		private float rotation;
		private float posX, posY;
		private int currenttile;
	}
}
