/*
 * Builds and runs a set of laser emitters placed by the objects of a TMX object group, drawing
 * every emitter's nhen, cucsang and beam sprites each frame through three SpriteBatches. Offsets
 * R1 and R2 are measured once from a separate config map and shared by all emitters. The objects
 * of a second group become LaserBound rectangles that collect overlapping emitters and switch them
 * active when the character's centre is within 480 of the rectangle's centre. A frame handler
 * redraws and tests beam hits, while a 0.01 s timer animates beam tiles and toggles each active
 * emitter on or off every 3 seconds.
 */
package com.seltavex.neiht.kageobject;

import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.constants.GameConstants;

import java.util.ArrayList;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;

public class Laser extends KageObject implements GameConstants{
	private ITiledTextureRegion laserregion;
	private ITextureRegion nhenregion;
	private ITextureRegion cucsangregion;
	
	private int size;
	
	private SpriteBatch laserbatch;
	private SpriteBatch nhenbatch;
	private SpriteBatch cucsangbatch;
	
	private ArrayList<NhenLaser> nhenLasers;
	private ArrayList<LaserBound> laserBounds;
	
	public Laser(final TMXObjectGroup group, final TMXObjectGroup laserboundgroup, final TMXTiledMap laserconfigmap, final ITiledTextureRegion laserregion, final ITextureRegion nhenregion, final ITextureRegion cucsangregion, final Scene scene, final MainActivity gameActivity){
		super(gameActivity);
		
		this.laserregion=laserregion;
		this.nhenregion=nhenregion;
		this.cucsangregion=cucsangregion;
		
		// Each batch holds one sprite per emitter, because refresh draws each emitter exactly once
		// into each batch.
		this.size=group.getTMXObjects().size();
		this.laserbatch=new SpriteBatch(laserregion.getTexture(), this.size, gameActivity.getVertexBufferObjectManager());
		scene.attachChild(this.laserbatch);
		
		this.nhenbatch=new SpriteBatch(nhenregion.getTexture(), this.size, gameActivity.getVertexBufferObjectManager());
		scene.attachChild(this.nhenbatch);
		
		this.cucsangbatch=new SpriteBatch(cucsangregion.getTexture(), this.size, gameActivity.getVertexBufferObjectManager());
		scene.attachChild(this.cucsangbatch);
		
		final TMXObjectGroup nhengroup=PipoUtils.getObjectGroup(laserconfigmap, "nhen");
		// The config map must contain "nhen", "cucsang" and "laser" groups; only the first object
		// of each is read, and an empty group makes get(0) throw.
		final TMXObject nhenobject=nhengroup.getTMXObjects().get(0);
		
		final TMXObjectGroup cucsanggroup=PipoUtils.getObjectGroup(laserconfigmap, "cucsang");
		final TMXObject cucsangobject=cucsanggroup.getTMXObjects().get(0);
		
		final TMXObjectGroup lasergroup=PipoUtils.getObjectGroup(laserconfigmap, "laser");
		final TMXObject laserobject=lasergroup.getTMXObjects().get(0);
		
		// R1 is the distance from the nhen centre to the cucsang centre in the config layout; R2
		// measures to the laser object's horizontal centre at y minus its full region height, not
		// half.
		float R1=PipoUtils.getDistance(nhenobject.getX()+nhenregion.getWidth()/2, nhenobject.getY()-nhenregion.getHeight()/2, cucsangobject.getX()+cucsangregion.getWidth()/2, cucsangobject.getY()-cucsangregion.getHeight()/2);
		float R2=PipoUtils.getDistance(nhenobject.getX()+nhenregion.getWidth()/2, nhenobject.getY()-nhenregion.getHeight()/2, laserobject.getX()+laserregion.getWidth()/2, laserobject.getY()-laserregion.getHeight());
		
		this.nhenLasers=new ArrayList<NhenLaser>();
		for (TMXObject to:group.getTMXObjects()){
			float rotation=0;
			// The object's type string is read as a rotation in degrees; without a type the
			// emitter points at rotation 0, and a non-numeric type throws NumberFormatException.
			if (to.getType()!=null){
				rotation=Float.parseFloat(to.getType());
			}
			NhenEntity nhenEntity=new NhenEntity(to.getX(), to.getY()-nhenregion.getHeight(), rotation);
			CucSangEntity cucSangEntity=new CucSangEntity(nhenEntity, R1);
			LaserEntity laserEntity=new LaserEntity(nhenEntity, R2);
			// Zero here means check skips the countdown and starts counting lifetime straight
			// away.
			float delaytime=0;
			NhenLaser nhenLaser=new NhenLaser(nhenEntity, cucSangEntity, laserEntity, delaytime);
			this.nhenLasers.add(nhenLaser);
		}
		this.laserBounds=new ArrayList<LaserBound>();
		for (TMXObject to:laserboundgroup.getTMXObjects()){
			LaserBound laserBound=new LaserBound(to.getX()+to.getWidth()/2, to.getY()+to.getHeight()/2);
			// An emitter overlapping several bounds is added to each, so in checklaser the last of
			// those bounds decides its active flag.
			for (NhenLaser nhenLaser:this.nhenLasers){
				if (PipoUtils.rectangle_collision(to.getX(), to.getY(), to.getWidth(), to.getHeight(), nhenLaser.nhenEntity.posX, nhenLaser.nhenEntity.posY, nhenregion.getWidth(), nhenregion.getHeight())){
					laserBound.nhenLasers.add(nhenLaser);
				}
			}
			this.laserBounds.add(laserBound);
		}
		// The frame handler redraws and tests hits every frame, while the timer fires every 0.01 s
		// for animation and on/off timing.
		this.laserbatch.registerUpdateHandler(new LaserHandler());
		this.laserbatch.registerUpdateHandler(new TimerHandler(0.01f, true, new LaserCallBack()));
	}
	private final class LaserBound{
		ArrayList<NhenLaser> nhenLasers;
		float posX, posY;
		private LaserBound(float posX, float posY){
			this.nhenLasers=new ArrayList<NhenLaser>();
			this.posX=posX;
			this.posY=posY;
		}
	}
	/**
	 * Beam and nhen are rotated by the nhen rotation, while cucsang is drawn unrotated at its
	 * precomputed position; alpha 0 hides beam and cucsang while they are switched off.
	 */
	public void refresh(){
		for (NhenLaser nhenLaser:this.nhenLasers){
			this.laserbatch.drawWithoutChecks(this.laserregion.getTextureRegion(nhenLaser.laserEntity.currenttile), nhenLaser.laserEntity.posX, nhenLaser.laserEntity.posY, this.laserregion.getWidth(), this.laserregion.getHeight(), nhenLaser.nhenEntity.rotation, nhenLaser.laserEntity.scaleX, nhenLaser.laserEntity.scaleY, 1, 1, 1, nhenLaser.laserEntity.alpha);
			this.nhenbatch.drawWithoutChecks(this.nhenregion, nhenLaser.nhenEntity.posX, nhenLaser.nhenEntity.posY, this.nhenregion.getWidth(), this.nhenregion.getHeight(), nhenLaser.nhenEntity.rotation, 1, 1, 1, 1);
			this.cucsangbatch.drawWithoutChecks(this.cucsangregion, nhenLaser.cucSangEntity.posX, nhenLaser.cucSangEntity.posY,this.cucsangregion.getWidth(), this.cucsangregion.getHeight(), 1, 1, 1, nhenLaser.cucSangEntity.alpha);
		}
		// Submit runs only after all emitters are drawn so each batch uploads one full frame.
		this.nhenbatch.submit();
		this.laserbatch.submit();
		this.cucsangbatch.submit();
	}
	private final class LaserHandler implements IUpdateHandler{
		@Override
		public void onUpdate(float pSecondsElapsed) {
			refresh();
			checklaser();
		}
		@Override
		public void reset() {
		}
	}
	public void checklaser(){
		for (LaserBound laserBound:laserBounds){
			// Example: with the character centre 300 from a bound's centre its emitters become
			// active; at 500 they turn inactive and check resets them to off.
			final float distance=PipoUtils.getDistance(laserBound.posX, laserBound.posY, assignCharacter.getMainSprite().getX()+assignCharacter.getMainSprite().getWidth()/2, assignCharacter.getMainSprite().getY()+assignCharacter.getMainSprite().getHeight()/2);
			for (NhenLaser nhenLaser:laserBound.nhenLasers){
				nhenLaser.active=distance<=480f;
				nhenLaser.laserEntity.checkcollide();
			}
		}
	}
	private final class LaserCallBack implements ITimerCallback{
		@Override
		public void onTimePassed(TimerHandler pTimerHandler) {
			for (NhenLaser nhenLaser:nhenLasers){
				// The fixed timer interval (0.01) is passed instead of real elapsed time, so all
				// timings count timer ticks.
				nhenLaser.laserEntity.move(pTimerHandler.getTimerSeconds());
				nhenLaser.check(pTimerHandler.getTimerSeconds());
			}
		}
	}
	private final class NhenEntity{
		float posX, posY, rotation;
		private NhenEntity(float posX, float posY, float rotation){
			this.posX=posX;
			this.posY=posY;
			this.rotation=rotation;
		}
	}
	private final class CucSangEntity{
		private NhenEntity nhenEntity;
		float R;
		float posX, posY;
		float alpha;
		private CucSangEntity(NhenEntity nhenEntity, float R){
			this.alpha=0;
			this.nhenEntity=nhenEntity;
			this.R=R;
			this.xoay();
		}
		/**
		 * Places cucsang R away from the nhen centre along the rotation: rotation 0 gives (cx,
		 * cy+R), rotation 90 gives (cx−R, cy); it runs only from the constructor.
		 */
		public void xoay(){
			float rotation=this.nhenEntity.rotation;
			float x2=this.nhenEntity.posX+nhenregion.getWidth()/2, y2=this.nhenEntity.posY+nhenregion.getHeight()/2;
			x2=(float) (x2-Math.sin(rotation/180*Math.PI)*R);
			y2=(float) (y2+Math.cos(rotation/180*Math.PI)*R);
			this.posX=x2-cucsangregion.getWidth()/2;
			this.posY=y2-cucsangregion.getHeight()/2;
		}
		
	}
	private final class LaserEntity{
		private NhenEntity nhenEntity;
		float x1, y1, x2, y2, R;
		float posX, posY;
		int currenttile;
		float tiletime;
		float alpha, scaleX, scaleY;
		private LaserEntity(NhenEntity nhenEntity, float R){
			this.nhenEntity=nhenEntity;
			this.R=R;
			this.currenttile=0;
			this.alpha=0;
			this.scaleX=1;
			// scaleY 30 stretches the beam to 30 times the region height.
			this.scaleY=30;
			this.xoay();
		}
		/**
		 * Advances one tile per 0.1 s, wrapping to 0; with 4 tiles the sequence is 0,1,2,3,0.
		 * Resetting tiletime to 0 drops any overshoot.
		 */
		public void move(float seconds){
			this.tiletime+=seconds;
			if (this.tiletime>=0.1f){
				this.tiletime=0;
				this.currenttile++;
				this.currenttile=this.currenttile>=laserregion.getTileCount()?0:this.currenttile;
			}
		}
		public void checkcollide(){
			// Hits count only while the beam is fully shown (alpha exactly 1).
			if (this.alpha==1){
				// The beam segment is tested against the sprite's top edge inset 20 px on each
				// side and its left edge from 30 px below the top to 20 px above the bottom;
				// either hit kills the character.
				if (PipoUtils.line_collision(x1, y1, x2, y2, assignCharacter.getMainSprite().getX()+20, assignCharacter.getMainSprite().getY(), assignCharacter.getMainSprite().getX()+assignCharacter.getMainSprite().getWidth()-20, assignCharacter.getMainSprite().getY()) || PipoUtils.line_collision(x1, y1, x2, y2, assignCharacter.getMainSprite().getX(), assignCharacter.getMainSprite().getY()+30, assignCharacter.getMainSprite().getX(), assignCharacter.getMainSprite().getY()+assignCharacter.getMainSprite().getHeight()-20)){
					assignCharacter.die();
				}
			}
		}
		/**
		 * Beam runs from R to R+height×scaleY along the rotation, and the sprite is centred
		 * halfway; e.g. R=10, height 4 gives a segment from 10 to 130 with centre at 70.
		 */
		public void xoay(){
			float rotation=this.nhenEntity.rotation;
			float x3=this.nhenEntity.posX+nhenregion.getWidth()/2, y3=this.nhenEntity.posY+nhenregion.getHeight()/2;
			this.x1=(float) (x3-Math.sin(rotation/180*Math.PI)*R);
			this.y1=(float) (y3+Math.cos(rotation/180*Math.PI)*R);
			this.x2=(float) (x3-Math.sin(rotation/180*Math.PI)*(R+laserregion.getHeight()*this.scaleY));
			this.y2=(float) (y3+Math.cos(rotation/180*Math.PI)*(R+laserregion.getHeight()*this.scaleY));
			float R=this.R+laserregion.getHeight()*this.scaleY/2;
			x3=(float) (x3-Math.sin(rotation/180*Math.PI)*R);
			y3=(float) (y3+Math.cos(rotation/180*Math.PI)*R);
			this.posX=x3-laserregion.getWidth()/2;
			this.posY=y3-laserregion.getHeight()/2;
		}
	}
	private final class NhenLaser{
		private NhenEntity nhenEntity;
		private CucSangEntity cucSangEntity;
		private LaserEntity laserEntity;
		private boolean active=true;
		private float lifetime=0;
		private float delaytime=0;
		private NhenLaser(NhenEntity nhenEntity, CucSangEntity cucSangEntity, LaserEntity laserEntity, float delaytime){
			this.nhenEntity=nhenEntity;
			this.cucSangEntity=cucSangEntity;
			this.laserEntity=laserEntity;
			this.delaytime=delaytime;
		}
		/**
		 * While active, delay counts down first, then every 3 s of lifetime flips cucsang between
		 * 0 and 1 and copies it to the beam, giving 3 s on, 3 s off. When inactive, both go to 0
		 * and lifetime restarts, so re-entering waits a full 3 s before the beam shows.
		 */
		public void check(float seconds){
			if (this.active){
				if (this.delaytime>0){
					this.delaytime-=seconds;
				}else{
					this.lifetime+=seconds;
					if (this.lifetime>=3){
						this.lifetime=0;
						this.cucSangEntity.alpha=this.cucSangEntity.alpha==0?1:0;
						this.laserEntity.alpha=this.cucSangEntity.alpha;
					}
				}
			}else{
				this.lifetime=0;
				this.cucSangEntity.alpha=0;
				this.laserEntity.alpha=0;
			}
		}
	}
}
