/*
 * Runs a stationary turret enemy with two barrels, two bullets and an invisible hazard rectangle,
 * all laid out from a TMX config. A 0.1 s timer counts time spent within 400 px of the main
 * character. Every 2 s of that, it has one barrel, alternating between them, recoil twice and fire
 * both bullets 0.4 s apart. Bullets move left on their own fast timer and hide on hitting the main
 * character, a bound rectangle or the left edge of view. On hiding, a bullet plays a pooled
 * explosion sprite. createNongSung, createDanSung and setSungbounds must all run before the attack
 * timer can fire.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.badlogic.gdx.physics.box2d.BodyDef;
import com.gnoud.playstate.PlayState;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.character.UserData;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.PathModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.ui.activity.BaseGameActivity;
import org.andengine.util.modifier.IModifier;

public class Sung extends Enemy {
	/**
	 * Exactly two bullets; each volley uses both, danSungs[0] then danSungs[1].
	 */
	private DanSung[] danSungs;
	private NongSung[] nongSungs;
	/**
	 * Invisible rectangle attached to the turret sprite; any overlap with the main character calls
	 * die() on every frame it lasts.
	 */
	private Rectangle gai;
	/**
	 * Rectangles that stop bullets; must be set before a bullet becomes visible, since the bullet
	 * handler loops over them.
	 */
	private Rectangle[] sungbounds;
	public void setSungbounds(Rectangle[] sungbounds) {
		this.sungbounds = sungbounds;
	}


	private final class SungAttackCallBack implements ITimerCallback {
		float count = 0;
		boolean canFire = true;
		boolean alternate = false;
		@Override
		public void onTimePassed(TimerHandler pTimerHandler) {
			if (PlayState.PLAY.isActive() && PipoUtils.getDistance(mainSprite.getX() + mainSprite.getWidth()/2, 
					mainSprite.getY()+ mainSprite.getHeight()/2, maincharacter.getMainSprite().getX() + maincharacter.getMainSprite().getWidth()/2, 
					maincharacter.getMainSprite().getY() + maincharacter.getMainSprite().getHeight()/2) <= 400) {
				// Adds 0.1 s per tick only while PLAY is active and centres are within 400 px;
				// leaving range keeps count rather than resetting it.
				count+=pTimerHandler.getTimerSeconds();
			} else {
				return;
			}
			// Once count reaches 2, firing also needs no visible bullet and both barrels waiting;
			// while blocked, count keeps growing and the next free tick fires.
			if(count >= 2) {
				canFire = true;
				for (int i = 0; i < danSungs.length; i++) {
					if (danSungs[i].dansungsprite.isVisible())
						canFire = false;
				}
				// the two barrels take turns firing
				if (canFire && nongSungs[0].nongsungstate == NongSung.NONGSUNGWAITING && 
						nongSungs[1].nongsungstate == NongSung.NONGSUNGWAITING) {
					// alternate starts false, so the first volley uses nongSungs[1].
					if(alternate) {
						nongSungs[0].attack();
					} else {
						nongSungs[1].attack();
					}
					alternate = (alternate)? false : true; 
					count = 0;
				}
			}
		}
		
	}
	private final class DanSung {
		private Sprite dansungsprite;
		/**
		 * Explosion pool shared by both bullets, since createDanSung passes the same array to
		 * each.
		 */
		private AnimatedSprite[] dansungnosprite;
		public void setDansungnosprite(AnimatedSprite[] dansungnosprite) {
			this.dansungnosprite = dansungnosprite;
		}
		
		private final class DanSungHandler implements IUpdateHandler {

			@Override
			public void onUpdate(float pSecondsElapsed) {

				if (dansungsprite.isVisible()) {
					if (dansungsprite.collidesWith(maincharacter.getMainSprite())) {
						final Kage kage = (Kage) maincharacter;
						if(kage.collide(dansungsprite)) {
							// A hit deals die(2) to the main character and ends the bullet.
							maincharacter.die(2);
							hide();
						}
							
					}
					// Rechecked because hide above may already have hidden the bullet.
					if(dansungsprite.isVisible()) {
						for (int i = 0; i < sungbounds.length; i++) {
							if (sungbounds[i].collidesWith(dansungsprite)) {
								hide();
								break;
							}
						}
					}
					
				}
			}

			@Override
			public void reset() {
				
			}
			
		}
		public DanSung(ITextureRegion dsregion) {
			dansungsprite = new Sprite(0, 0, dsregion, activity.getVertexBufferObjectManager());
			// Attached to the turret's parent so bullet coordinates match mainSprite's own
			// position space; mainSprite must already have a parent.
			mainSprite.getParent().attachChild(dansungsprite);
			dansungsprite.setVisible(false);
			dansungsprite.setScale(0.5f);
			dansungsprite.registerUpdateHandler(new TimerHandler(0.005f,true, new DanSungCallBack()));
			dansungsprite.registerUpdateHandler(new DanSungHandler());
		}
		private final class DanSungCallBack implements ITimerCallback {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(dansungsprite.isVisible()) {
					// Bullets always travel left, 1.2 px per 0.005 s tick, which is 240 px per
					// second when every tick runs.
					dansungsprite.setPosition(dansungsprite.getX() - 1.2f, dansungsprite.getY());
					if (dansungsprite.getX() < activity.getEngine().getCamera().getCenterX() - 400) {
						hide();
					}
				}
			}
			
		}
		public void fire(float ax, float ay) {
			dansungsprite.setVisible(true);
			// Offsets by three quarters of the scaled size; a bullet scaled to 8 x 8 is placed 6
			// px left of and above the muzzle point.
			dansungsprite.setPosition(ax - dansungsprite.getWidthScaled()*3/4, ay - dansungsprite.getHeightScaled()*3/4);
		}
		public void hide() {
			dansungsprite.setVisible(false);
			// play the first free explosion sprite at the bullet's position
			for (int i = 0 ; i < dansungnosprite.length; i++) {
				// If every explosion sprite is already visible, the bullet hides with no
				// explosion.
				if (!dansungnosprite[i].isVisible()) {
					dansungnosprite[i].setVisible(true);
					dansungnosprite[i].setPosition(dansungsprite.getX(), dansungsprite.getY());
					dansungnosprite[i].animate(50,false, hideAnimation);
					break;
				}
			}
		}
	}
	public void createDanSung(ITextureRegion dsregion, AnimatedSprite[] dansungnosprite) {
		danSungs = new DanSung[2];
		for (int i = 0; i < danSungs.length; i++) {
			danSungs[i] = new DanSung(dsregion);
			danSungs[i].setDansungnosprite(dansungnosprite);
		}
	}
	private final class NongSung {
		private static final int NONGSUNGWAITING = 0;
		private static final int NONGSUNGATTACKING = 1;
		private Sprite nongsungsprite;
		private int nongsungstate;
		/**
		 * x and y are local to mainSprite because the barrel is attached as its child.
		 */
		public NongSung(float x, float y, ITextureRegion nongsungregion) {
			nongsungstate = NONGSUNGWAITING;
			nongsungsprite = new Sprite(x, y, nongsungregion, activity.getVertexBufferObjectManager());
			mainSprite.attachChild(nongsungsprite);
		}
		public void attack() {
			nongsungstate = NongSung.NONGSUNGATTACKING;
			// Sequence: 0.2 s recoil of 15 px right and back, firing bullet 0 at its start; a 0.2
			// s pause; then a second recoil firing bullet 1.
			nongsungsprite.registerEntityModifier(new SequenceEntityModifier(new PathModifier(0.2f, 
					new PathModifier.Path(new float[]{nongsungsprite.getX(), nongsungsprite.getX() + 15, nongsungsprite.getX()}, 
							new float[]{nongsungsprite.getY(), nongsungsprite.getY(), nongsungsprite.getY()}),
					new IEntityModifier.IEntityModifierListener() {

						@Override
						public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
							// Turret position plus the barrel's local position gives the muzzle
							// point in the bullets' coordinate space.
							danSungs[0].fire(mainSprite.getX() + nongsungsprite.getX(), mainSprite.getY() + nongsungsprite.getY());

						}

						@Override
						public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {

						}
					})
			,new DelayModifier(0.2f), new PathModifier(0.2f, 
					new PathModifier.Path(new float[]{nongsungsprite.getX(), nongsungsprite.getX() + 15, nongsungsprite.getX()}, 
							new float[]{nongsungsprite.getY(), nongsungsprite.getY(), nongsungsprite.getY()}),
					new IEntityModifier.IEntityModifierListener() {

						@Override
						public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
							danSungs[1].fire(mainSprite.getX() + nongsungsprite.getX(), mainSprite.getY() + nongsungsprite.getY());
						}

						@Override
						public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
							// The only place a barrel returns to waiting, 0.6 s after attack
							// began, which lets the turret timer fire again.
							nongsungstate = NongSung.NONGSUNGWAITING;
						}
					})
			));

		}
	}
	public void createNongSung(ITextureRegion nongsungregion, TMXTiledMap sungconfig) {
		nongSungs = new NongSung[2];
		// The config needs groups "than", "nongsung" and "gai" holding at least one, two and one
		// objects respectively.
		TMXObjectGroup thangroup = PipoUtils.getObjectGroup(sungconfig, "than");
		TMXObject thanobject = thangroup.getTMXObjects().get(0);
		float thanX = thanobject.getX();
		// thanY is lifted by the turret height so local offsets are measured from the sprite's
		// top; with than at Y 100 and height 60, a barrel object at Y 70 with region height 12
		// lands at local Y 18.
		float thanY = thanobject.getY() - mainSprite.getHeight() ;
		TMXObjectGroup sunggroup = PipoUtils.getObjectGroup(sungconfig, "nongsung");
		TMXObject nongsung1 = sunggroup.getTMXObjects().get(0);
		TMXObject nongsung2 = sunggroup.getTMXObjects().get(1);
		nongSungs[0] = new NongSung(nongsung1.getX() - thanX, nongsung1.getY() - nongsungregion.getHeight() - thanY, nongsungregion);
		nongSungs[1] = new NongSung(nongsung2.getX() - thanX, nongsung2.getY() - nongsungregion.getHeight() - thanY, nongsungregion);
		TMXObjectGroup gaigroup = PipoUtils.getObjectGroup(sungconfig,"gai");
		TMXObject gaiobject = gaigroup.getTMXObjects().get(0);
		gai = new Rectangle(gaiobject.getX() - thanX, gaiobject.getY() - thanY, gaiobject.getWidth(), gaiobject.getHeight(), activity.getVertexBufferObjectManager());
		gai.setVisible(false);
		mainSprite.attachChild(gai);
	}
	@Override
	public void receiveSignal(int signal) {
		
	}
	@Override
	public void initProperties() {
		body.setUserData(new UserData(SIGNALTYPE2, this));
		// Static, so the body stays where setTransform puts it.
		body.setType(BodyDef.BodyType.StaticBody);
		hideAll();
		mainSprite = sprites.get("sunglive");
		mainSprite.setVisible(true);
		
		// Offset between the body's pixel position and the sprite, measured before the sprites
		// move so the same offset can be kept afterward.
		float dX = body.getPosition().x*32 - mainSprite.getX(), dY = body.getPosition().y*32 - mainSprite.getY();
		
		health = 5;
		for (String s: sprites.keySet()) {
			// Every sprite state is placed with its bottom edge on initY.
			sprites.get(s).setPosition(initX, initY - sprites.get(s).getHeight());
		}

		body.setTransform((initX + dX)/32,
				(initY - mainSprite.getHeight() + dY)/32, 0);
		
		mainSprite.registerUpdateHandler(new TimerHandler(0.1f, true, new SungAttackCallBack()));
		mainSprite.registerUpdateHandler(new GaiHandler());
	}
	@Override
	public void die(int hp) {
		// health drops by hp and then die() removes one more, so die(2) from 5 leaves 2.
		health-=hp;
		die();
	}
	@Override
	public void die() {
		lostHealth();
		health--;
		// Plain die() calls reach 0 on the fifth call; then handlers are cleared, the live sprite
		// hides and the dead sprite shows.
		if (health <= 0) {
			hideAll();
			clearUpdateHandler();
			isActive = false;
			noEffect.explose(mainSprite, mainSprite.getWidth(), mainSprite.getHeight(), 0.5f);
			sprites.get("sungdead").setVisible(true);
		}
	}

	public Sung(TMXTiledMap maptmx, float initX, float initY,
			PhysicsWorld world, BaseGameActivity activity, Scene scene,
			boolean isCameraUpdated, short categoryBitsSmall,
			short maskBitsSmall, short groupIndexSmall) {
		super(maptmx, initX, initY, world, activity, scene, isCameraUpdated,
				categoryBitsSmall, maskBitsSmall, groupIndexSmall);
	}
	private final class GaiHandler implements  IUpdateHandler {

		@Override
		public void onUpdate(float pSecondsElapsed) {
			if (gai.collidesWith(maincharacter.getMainSprite())) {
				maincharacter.die();
			}
		}

		@Override
		public void reset() {}
		
	}

}
