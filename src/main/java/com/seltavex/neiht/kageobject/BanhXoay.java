/*
 * Builds spinning disk hazards from a Tiled object layer: each map object becomes a Banh with a
 * static physics box, a rotating disk drawn in one sprite batch, and a small bit orbiting the disk
 * drawn in a second batch. A timer calls refresh every 0.05 s to draw all entries and advance
 * their angles, while an update handler checks every frame whether the inherited assignCharacter
 * touches a visible bit and kills it if so. Objects with a null type are visible; any typed object
 * keeps its bit transparent and harmless.
 */
package com.seltavex.neiht.kageobject;

import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.gnoud.util.PipoUtils;
import com.seltavex.neiht.MainActivity;
import com.seltavex.neiht.character.twodirectioncharacter.ICharacterSignal;
import com.seltavex.neiht.constants.GameConstants;

import java.util.ArrayList;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXObject;
import org.andengine.extension.tmx.TMXObjectGroup;
import org.andengine.opengl.texture.region.ITextureRegion;

public class BanhXoay extends KageObject implements GameConstants
{
	private SpriteBatch banhxoaybatch;
	private SpriteBatch cucxoaybatch;
	ITextureRegion nenregion;
	ITextureRegion banhregion;
	ITextureRegion cucxoayregion;
	private ArrayList<Banh> banhs;

	public BanhXoay(TMXObjectGroup layer, ITextureRegion nen, ITextureRegion	banh, ITextureRegion cucxoay, Scene scene, MainActivity activity, PhysicsWorld physicsWorld) 
	{
		super(activity);
		nenregion = nen;
		banhregion = banh;
		cucxoayregion = cucxoay;
		
		int centerAndBox = layer.getTMXObjects().size();
		
		// Capacity is twice the object count because refresh draws two regions per entry into this
		// batch, the base and the disk; both are drawn with this batch's single texture, so the
		// base region is expected to live on the disk's texture.
		banhxoaybatch = new SpriteBatch(banhregion.getTexture(), centerAndBox * 2, activity.getVertexBufferObjectManager());
		scene.attachChild(banhxoaybatch);
		
		cucxoaybatch = new SpriteBatch(cucxoayregion.getTexture(), centerAndBox, activity.getVertexBufferObjectManager());
		scene.attachChild(cucxoaybatch);
		
		banhs = new ArrayList<BanhXoay.Banh>();
		// Zero density, elasticity and friction, not a sensor, category bit 8, and a mask of -1 so
		// it collides with every category.
		FixtureDef FIXTURE_DEF = PhysicsFactory.createFixtureDef(0, 0, 0, false, (short) 8, (short) -1, (short) 0);
		for(int i = 0; i < centerAndBox; ++ i)
		{
			// The disk sits above the object point (y minus disk height). Even-indexed objects
			// start their bit at orbit angle 0 and odd ones at 180, so neighbouring hazards orbit
			// half a turn apart; the start position set here is replaced by calXoayPos after the
			// first refresh.
			banhs.add(new Banh(layer.getTMXObjects().get(i).getX() , layer.getTMXObjects().get(i).getY() - banhregion.getHeight(), layer.getTMXObjects().get(i).getX(), 
					layer.getTMXObjects().get(i).getY() + ((i % 2 == 0) ? -(banhregion.getHeight() / 2 + cucxoayregion.getHeight()): 0), (i % 2 == 0) ? 0: 180,
							layer.getTMXObjects().get(i).getType() == null));
			
			// The static box is centered at x + w/2 and y - h/2 + 10 with height h + 20, so it
			// spans from y - h to y + 20: the disk's rectangle plus 20 extra pixels past the
			// object point.
			float x = layer.getTMXObjects().get(i).getX();
			//set body
	        PhysicsFactory.createBoxBody(physicsWorld, x + banhregion.getWidth() / 2, layer.getTMXObjects().get(i).getY() - banhregion.getHeight() / 2 + 10,
	        		banhregion.getWidth(), banhregion.getHeight() + 20, BodyDef.BodyType.StaticBody, FIXTURE_DEF).setUserData(ICharacterSignal.DEFINEDUSERDATATYPE2) ;
		}
		
		// Drawing and angle updates run on a repeating 0.05 s timer, so the spin speed does not
		// depend on frame rate.
		banhxoaybatch.registerUpdateHandler(new TimerHandler(0.05f, true, new XoayCallBack()));
		// Collision is checked every engine update, independent of the timer, against bit
		// positions from the last refresh.
		cucxoaybatch.registerUpdateHandler(new XoayHandler()); 
	}
	
	public void checkCollide()
	{
		for(Banh b: banhs)
		{
			// die is called once per overlapping entry, so two bits touching in the same update
			// call it twice.
			if(b.collideWith(assignCharacter.getMainSprite()))
				assignCharacter.die();
		}
	}
	
	public void refresh()
	{
		for(Banh b: banhs)
		{
			// Draws the current state first and advances it afterwards, so each tick shows the
			// angles computed on the previous tick; the base is drawn unrotated and the disk on
			// top at b.degree.
			banhxoaybatch.drawWithoutChecks(nenregion, b.posX, b.posY, nenregion.getWidth(), nenregion.getHeight(), 1f, 1, 1, 1f);
			banhxoaybatch.drawWithoutChecks(banhregion, b.posX, b.posY, banhregion.getWidth(), banhregion.getHeight(), b.degree, 1, 1, 1, 1);
			cucxoaybatch.drawWithoutChecks(cucxoayregion, b.cucxoayX, b.cucxoayY, cucxoayregion.getWidth(), cucxoayregion.getHeight(),
					b.cucXoayDegree, 1, 1, 1, (b.banhvisible) ? 1f: 0f);
			
			//calculate angle and move bit
			b.degree += 15f;
			// At 15 degrees per tick the disk turns once every 24 ticks (1.2 s); the value reaches
			// exactly 360 and wraps to 0.
			b.degree = (b.degree >= 360f)? 0f: b.degree;
			
			// The bit spins the other way, 22.5 degrees per tick, a full turn in 16 ticks,
			// wrapping at -360.
			b.cucXoayDegree -= 22.5f; 
			b.cucXoayDegree = (b.cucXoayDegree <= -360f)? 0f: b.cucXoayDegree;
			
			// Orbit angle grows 3 degrees per tick, so a bit circles its disk once every 120
			// ticks, about 6 s.
			b.cucXoayPhi += 3f;
			b.cucXoayPhi = (b.cucXoayPhi >= 360f)? 0f: b.cucXoayPhi;
			
			// Recomputes the bit position from the new orbit angle before the next draw.
			b.calXoayPos();
		}
		
		// Batches only show what was drawn once submit is called, so both are submitted after
		// every entry is drawn.
		banhxoaybatch.submit();
		cucxoaybatch.submit();
	}
	
	
	/**
	 * Per-object state: fixed disk position, orbit center and radius, plus the three angles
	 * refresh advances.
	 */
	private final class Banh
	{
		//posX,Y: sprite location; cucxoayX,Y: bit location; corX,Y: center of the spin
		//	R: radius of the spin circle; cucXoayPhi: angle of the bit around that center
		private float degree, cucXoayDegree;//cucXoayDegree may be negative
		private boolean banhvisible = true;

		private float posX, posY, cucxoayX, cucxoayY, cucXoayPhi, R, corX, corY;
		
		/**
		 * R puts the bit's center on the base edge plus half the bit width: a 64-wide base and
		 * 16-wide bit give R = 32 + 8 = 40.
		 */
		public Banh(float x, float y, float cx, float cy, float cxp, boolean isvisible)
		{
			posX = x;
			posY = y;
			cucxoayX = cx;
			cucxoayY = cy;
			cucXoayPhi = cxp;
			banhvisible = isvisible;
			
			//bit just consider bounding that ignore angle of rotate
			R = nenregion.getWidth() / 2 + cucxoayregion.getWidth() / 2;
			
			//center origin big circle
			corX = nenregion.getWidth() / 2 + posX;
			corY = nenregion.getWidth() / 2 + posY;
		}
		
		public void calXoayPos()
		{
			//calculate small sprite location to spin, different with posX, Y is that posX,Y calculate standard location that does not rotate sprite
			float tempX, tempY;
			// Phi 0 gives offset (0, -R) and phi 90 gives (R, 0); with R = 40 and phi 90, tempX is
			// 40 and tempY about 0.
			tempX = (float) (Math.sin(cucXoayPhi * Math.PI / 180f) * R);
			tempY = (float) (-Math.cos(cucXoayPhi * Math.PI / 180f) * R);

			//location need get fact location of sprite
			cucxoayX = corX + tempX - cucxoayregion.getWidth() / 2;
			// Subtracting half the bit size turns the orbit point, which is the bit's center, into
			// its top-left draw position.
			cucxoayY = corY + tempY - cucxoayregion.getHeight() / 2;
		}
		
		public boolean collideWith(Sprite other)
		{
			// A hit needs all three: the entry is visible, the sprite's rectangle (using its base
			// height) overlaps the bit's, and the two centers are at most 40 px apart, which
			// rejects corner-only overlaps.
			return banhvisible && PipoUtils.rectangle_collision(other.getX(), other.getY(), other.getWidth(), other.getBaseHeight(), cucxoayX, cucxoayY, 
					cucxoayregion.getWidth(), cucxoayregion.getHeight()) && 
					PipoUtils.getDistance(other.getX() + other.getWidth() / 2, other.getY() + other.getHeight() / 2, 
							cucxoayX + cucxoayregion.getWidth() / 2, cucxoayY + cucxoayregion.getHeight() / 2) <= 40;
		}
		
	}
	
	private final class XoayCallBack implements ITimerCallback
	{
		@Override
		public void onTimePassed(TimerHandler pTimerHandler) 
		{
			refresh();
		}
	}
	
	private final class XoayHandler implements IUpdateHandler
	{
		@Override
		public void onUpdate(float pSecondsElapsed) 
		{
			checkCollide();
		}

		@Override
		public void reset() 
		{
		}
		
	}
}
