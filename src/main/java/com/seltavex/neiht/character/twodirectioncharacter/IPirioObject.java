/*
 * Declares the stop, die and move actions that PirioObject implements.
 */
package com.seltavex.neiht.character.twodirectioncharacter;

public interface IPirioObject {
	void stop();

	void die();

	void move();
}
