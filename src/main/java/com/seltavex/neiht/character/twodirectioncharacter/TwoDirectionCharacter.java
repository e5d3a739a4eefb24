/*
 * Base for characters on a tiled map. The constructor builds the BaseCharacter and then calls
 * initProperties, after this class's own fields are set. A subclass can therefore overwrite health
 * there, while its own field initializers run later. The class tracks an active flag, a health
 * counter and the main character, and gives no-op defaults for every action. Outgoing signals are
 * read from the signals array by direction, and receiveSignal is left to subclasses.
 */
package com.seltavex.neiht.character.twodirectioncharacter;

import com.seltavex.neiht.character.BaseCharacter;

import org.andengine.entity.scene.Scene;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.ui.activity.BaseGameActivity;

public abstract class TwoDirectionCharacter extends BaseCharacter implements ITwoDirectionCharacter,ICharacterSignal{
	protected TwoDirectionCharacter maincharacter;
	protected boolean isActive=false;
	/**
	 * Starts at 1, and a subclass may replace it in initProperties; Boss1, for example, sets 20.
	 */
	protected int health=1;
	public TwoDirectionCharacter(TMXTiledMap tmxtile, float centerX, float centerY,
			PhysicsWorld physicsWorld, BaseGameActivity activity, Scene scene, boolean cameraUpdated,
			short categorybit, short maskbit, short groupindex) {
		super(tmxtile, centerX, centerY, physicsWorld, activity, scene, cameraUpdated, categorybit, maskbit, groupindex);
		this.initProperties();
	}
	public float getTopY() {
		return mainSprite.getY();
	}
	public void setActive(boolean isactive) {
		isActive=isactive;
	}
	public boolean isActive() {
		return isActive;
	}
	public int getHealth() {
		return health;
	}
	/**
	 * For example, health 20 with addHealth(-25) gives -5.
	 */
	public void addHealth(int amount) {
		// No bounds are applied: amount may be negative, and health can drop below zero.
		health+=amount;
	}
	public void putMainCharacter(TwoDirectionCharacter character){
		maincharacter=character;
	}
	@Override
	public void moveleft() {
		
	}
	@Override
	public void moveright() {
		
	}
	@Override
	public void jump() {
		
	}
	@Override
	public void stop() {
		
	}
	@Override
	public void stand() {
		
	}
	@Override
	public void attack() {
		
	}
	@Override
	public void die() {
		
	}
	@Override
	public void die(int lost) {
		
	}
	@Override
	public void sit() {
		
	}
	@Override
	public int sendSignal(int direction) {
		// The direction must be a valid index into signals, or this throws
		// ArrayIndexOutOfBoundsException.
		return signals[direction];
	}
	/**
	 * Called once from the constructor, after BaseCharacter is built and before any subclass field
	 * initializers run.
	 */
	public abstract void initProperties();

}
