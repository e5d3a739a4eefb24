/*
 * Holds the GameScene that the click listeners reach; run does nothing.
 */
package com.seltavex.neiht.scene;

class GameSceneIdleRunnable implements Runnable
{
	final GameScene gameScene;

	GameSceneIdleRunnable(GameScene gs)
	{
		gameScene = gs;
	}
	@Override
	public void run() {
	}

	
}
