package com.seltavex.neiht.scene;

import android.content.DialogInterface;

class ContinueClickListener implements DialogInterface.OnClickListener
{
	final GameSceneIdleRunnable owner;
	ContinueClickListener(GameSceneIdleRunnable owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// Posts an empty task to the update thread, so continuing changes no state here.
		owner.gameScene.activity.runOnUpdateThread(new Runnable()
		{
			@Override
			public void run()
			{
			}
			
		});
	}
	
}
