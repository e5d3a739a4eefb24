/*
 * Builds and shows a modal alert with the rebirth policy message; its single button calls
 * gameScene.showDialogRebirth. Because it creates a dialog, it must run on the Android UI thread.
 */
package com.seltavex.neiht.scene;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.seltavex.neiht.R;

class RebirthDialogRunnable implements Runnable
{
	final GameScene gameScene;
	RebirthDialogRunnable(GameScene gs)
	{
		gameScene = gs;
	}
	
	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(gameScene.activity);
		// Not cancelable, so the back key and taps outside can't dismiss it.
		builder.setMessage(R.string.rebirth_message_policy)
		       .setCancelable(false)
		       .setNeutralButton("\u0110\u1ed3ng \u00fd", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	    gameScene.showDialogRebirth();
		           }
		       });
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	
}
