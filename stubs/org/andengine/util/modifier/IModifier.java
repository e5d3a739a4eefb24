/* Stand-in for AndEngine's IModifier, written from the game's calls: a timed change applied to an item step by step. */
package org.andengine.util.modifier;

public interface IModifier<T> {
	interface IModifierListener<T> {
		void onModifierStarted(IModifier<T> pModifier, T pItem);
		void onModifierFinished(IModifier<T> pModifier, T pItem);
	}
	/** Advances by up to seconds; returns the seconds used (less than given once it finishes). */
	float onUpdate(float seconds, T item);
	boolean isFinished();
	boolean isAutoUnregisterWhenFinished();
	void setAutoUnregisterWhenFinished(boolean b);
	void reset();
	float getDuration();
}
