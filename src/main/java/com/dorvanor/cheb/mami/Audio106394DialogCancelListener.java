/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106394DialogCancelListener implements DialogInterface.OnCancelListener {
	final Audio106394 activity;
	
	Audio106394DialogCancelListener(Audio106394 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cancelling the dialog clears the flag, just like pressing OK.
		activity.showingTrackInfo = false;
	}
};
