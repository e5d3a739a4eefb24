/* Stand-in for AndEngine's IUpdateHandler, written from the game's calls: called every engine step with the seconds elapsed. */
package org.andengine.engine.handler;

public interface IUpdateHandler {
	void onUpdate(float pSecondsElapsed);
	void reset();
}
