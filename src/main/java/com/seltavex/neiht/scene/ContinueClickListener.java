/*
 * Dialog button handler that resets the saved life and health to Kage's maxima, reloads weapons,
 * disposes the current game scene and starts play again through a new MenuGame.
 */
package com.seltavex.neiht.scene;

import android.content.DialogInterface;

import com.seltavex.neiht.SavedGame.SavedGame;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.KageWeapon;

class ContinueClickListener implements DialogInterface.OnClickListener
{
	final GameSceneIdleRunnable owner;
	ContinueClickListener(GameSceneIdleRunnable owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// Plays the stage again from its start as saved, with full lives and health.
		owner.gameScene.activity.runOnUpdateThread(new Runnable()
		{
			@Override
			public void run()
			{
				// This runs on the engine's update thread rather than the UI thread that delivered
				// the click, so the scene is torn down and rebuilt in step with engine updates.
				SavedGame savedGame = SavedGame.getInstance(owner.gameScene.activity);
				savedGame.saveLife(Kage.MAXLIFE);
				savedGame.saveHealth(Kage.MAXHEALTH);
				KageWeapon.load(owner.gameScene.activity);
				owner.gameScene.dispose();
				new MenuGame(owner.gameScene.activity).postplay();
			}
			
		});
	}
	
}
