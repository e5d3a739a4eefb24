/*
 * Contract for a weapon: a sprite collision test, a position derived from a pivot point, and
 * accepting a pool of blood sprites.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import com.badlogic.gdx.math.Vector2;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;

public interface IWeapon {
	public boolean collide(Sprite sprite);
	public Vector2 getPosition(float pivotX, float pivotY);
	public void attachBloodSprite(AnimatedSprite[] bloodSprites);
	
}
