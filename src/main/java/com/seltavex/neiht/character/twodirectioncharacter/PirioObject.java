/*
 * Base for physics objects that are not characters. Each constructor passes its physics settings
 * to BaseObject and then calls the subclass's initProperties. That call runs before the subclass's
 * own field initializers, so values those initializers set will overwrite work done there. The
 * object keeps a reference to the main character, has no-op actions, reads outgoing signals from
 * the signals array by direction, and handles only STANDABLE when a signal comes in.
 */
package com.seltavex.neiht.character.twodirectioncharacter;

import com.seltavex.neiht.character.BaseObject;

import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.ui.activity.BaseGameActivity;

public abstract class PirioObject extends BaseObject implements ICharacterSignal,IPirioObject{

	protected TwoDirectionCharacter maincharacter;
	protected boolean isActive=false;
	public PirioObject(ITextureRegion iTextureRegion, float centerX, float centerY,
			PhysicsWorld physicsWorld, BaseGameActivity activity,
			short categorybit, short maskbit, short groupindex) {
		super(iTextureRegion, centerX, centerY, physicsWorld, activity, categorybit, maskbit, groupindex);
		this.initProperties();
	}
	public PirioObject(ITextureRegion iTextureRegion, float centerX, float centerY,
			PhysicsWorld physicsWorld, BaseGameActivity activity,
			short categorybit, short maskbit, short groupindex, float density, float elasticity,
			float friction) {
		super(iTextureRegion, centerX, centerY, physicsWorld, activity, categorybit, maskbit, groupindex, 
				density, elasticity, friction);
		this.initProperties();
	}
	public PirioObject(ITextureRegion iTextureRegion, float cX, float cY,
			PhysicsWorld physicsWorld, BaseGameActivity activity,
			short categorybit, short maskbit, short groupindex, boolean ispolygon) {
		super(iTextureRegion, cX, cY, physicsWorld, activity, categorybit, maskbit, groupindex, ispolygon);
		this.initProperties();
	}
	public void putMainCharacter(TwoDirectionCharacter character){
		maincharacter=character;
	}
	/**
	 * The three actions are empty defaults, so a STANDABLE signal does nothing unless a subclass
	 * overrides stop.
	 */
	@Override
	public void stop() {
		
	}
	@Override
	public void die() {
		
	}
	@Override
	public void move() {
		
	}
	@Override
	public int sendSignal(int direction) {
		// The direction is used directly as an array index, so a value outside the bounds of
		// signals throws ArrayIndexOutOfBoundsException.
		return signals[direction];
	}
	@Override
	public void receiveSignal(int signal) {
		// Only STANDABLE, which equals UPSIGNAL, leads to an action; every other code is ignored.
		switch (signal) {
		case STANDABLE:this.stop();break;
			
		default:
			break;
		}
	}
	public abstract void initProperties();

}
