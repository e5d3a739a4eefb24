package com.seltavex.neiht.constants;

/**
 * Constants shared by the game's classes.
 */
public interface GameConstants {
	/**
	 * The stage maps in play order; a new game starts on the first, and winning the last one ends
	 * the game.
	 */
	public static final String[] stages = { "stage1.tmx", "stage2.tmx",
			"stage3.tmx", "stage4.tmx", "boss2.tmx", "stage5.tmx", "boss4.tmx",
			"stage6.tmx", "boss6.tmx", "boss5.tmx" };
}
