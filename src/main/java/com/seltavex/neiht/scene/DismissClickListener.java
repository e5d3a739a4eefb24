/*
 * Dialog click listener that closes the dialog it was clicked in, whichever button was pressed.
 */
package com.seltavex.neiht.scene;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
