/*
 * One static current value is shared by every caller. It starts at READYSTART until set() changes
 * it.
 */
package com.gnoud.playstate;

/**
 * The play state of the running stage. One state is current at a time; set() makes a state
 * current and isActive() tells whether this state is the current one.
 */
public enum PlayState {
	PLAY, ANIMATION, WIN, READYSTART, LOSE;

	private static PlayState current = READYSTART;

	public boolean isActive() {
		return current == this;
	}

	public static void set(PlayState state) {
		current = state;
	}
}
