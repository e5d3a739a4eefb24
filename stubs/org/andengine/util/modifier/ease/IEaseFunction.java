/* Stand-in for AndEngine's IEaseFunction, written from the game's calls: maps elapsed/duration to progress 0..1. */
package org.andengine.util.modifier.ease;

public interface IEaseFunction {
	float getPercentage(float elapsed, float duration);
}
