/*
 * Dialog click listener whose callback does nothing with the click or its dialog.
 */
package com.seltavex.neiht.scene;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
