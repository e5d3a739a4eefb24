/*
 * Contract for objects that take an IWeapon and answer with a boolean.
 */
package com.seltavex.neiht.character.twodirectioncharacter.kagecharacter;

public interface IGetWeapon {

	boolean addWeapon(IWeapon weapon);
}
