/*
 * Names the views the game can be in: splash, menu, game, loading and finish.
 */
package com.seltavex.neiht.gamestate;

public enum GameState {
   SPLASHVIEW,
   MENUVIEW,
   GAMEVIEW,
   LOADINGVIEW,
   FINISHVIEW
}
