/*
 * Declares the movement, combat and death actions of a character that faces one of two ways, with
 * facing constants -1 for left and 1 for right.
 */
package com.seltavex.neiht.character.twodirectioncharacter;

public interface ITwoDirectionCharacter {
	public static final int LEFT_DIRECTION=-1,RIGHT_DIRECTION=1;
	public void moveleft();
	public void moveright();
	public void jump();
	public void stop();
	public void stand();
	public void attack();
	public void die();
	public void die(int lost);
	public void sit();
}
