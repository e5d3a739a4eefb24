/*
 * Dialog button handler that only sets the global PlayState to LOSE, directly on the thread that
 * delivers the click.
 */
package com.seltavex.neiht.scene;

import android.content.DialogInterface;

import com.gnoud.playstate.PlayState;

class LoseClickListener implements DialogInterface.OnClickListener
{
	final GameSceneIdleRunnable owner;
	 LoseClickListener(GameSceneIdleRunnable owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		PlayState.set(PlayState.LOSE);
	}
	
}
