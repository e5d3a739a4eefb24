/*
 * Adds two flags to Enemy for boss fights. A subclass raises updateHealth when health changes, and
 * callers can reset it through setUpdateHealth. A subclass sets failed once the boss is beaten,
 * and this class only lets callers read it.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import org.andengine.entity.scene.Scene;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.ui.activity.BaseGameActivity;

public abstract class Boss extends Enemy{
	protected boolean updateHealth=false,failed=false;
	public Boss(TMXTiledMap tmxtile, float centerX, float centerY, PhysicsWorld physicsWorld, BaseGameActivity activity, Scene scene, 
			boolean cameraUpdated, short categorybit, short maskbit, short groupindex) {
		super(tmxtile, centerX, centerY, physicsWorld, activity, scene, cameraUpdated, categorybit, maskbit, groupindex);
	}
	public boolean isUpdateHealth() {
		return updateHealth;
	}
	public void setUpdateHealth(boolean updatehealth){
		updateHealth=updatehealth;
	}
	public boolean isFailed() {
		return failed;
	}
}
