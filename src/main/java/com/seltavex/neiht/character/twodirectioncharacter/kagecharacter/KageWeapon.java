/*
 * Weapon kinds whose levels live in a mutable field on each enum constant, so the levels are state
 * shared by the whole process. load() copies every level from SavedGame. refresh() resets all
 * levels to 1 in memory only, while refresh(Context) also saves those levels and the default throw
 * count and weapon choices.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

import android.content.Context;

import com.seltavex.neiht.SavedGame.SavedGame;

public enum KageWeapon {
	KIEM(1), PHITIEU(1), XICH(1), BOM(1);
	private static final int MAXLEVEL = 3;
		
	int level = 1;
	public int getLevel() {
		return level;
	}
	/**
	 * Clamps the level into 1..MAXLEVEL: 0 or any negative value becomes 1, and 5 becomes 3.
	 */
	public void setLevel(int level) {
		this.level = level;
		this.level = this.level <= 0 ? 1 : this.level;
		this.level = this.level > MAXLEVEL ? MAXLEVEL : this.level;
	}
	
	private KageWeapon(int level)
	{
		this.level = level;
	}
	public static final void load(Context activity)
	{
		for(KageWeapon each : values())
		{
			each.level = SavedGame.getInstance(activity).getWeaponLevel(each.name());
		}
	}
	
	public static final void refresh()
	{
		for(KageWeapon each : values())
		{
			each.level = 1;
		}
	}
	
	public static final void refresh(Context activity)
	{
		for(KageWeapon each : values())
		{
			SavedGame.getInstance(activity).saveWeaponLevel(each.name(), 1);
			each.level = 1;
		}
		
		SavedGame.getInstance(activity).saveThrowNb(0);
		SavedGame.getInstance(activity).saveWeapon(KIEM.name());
		SavedGame.getInstance(activity).savePreWeapon(KIEM.name());
	}
	
}
