package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
	final Audio106394 activity;
	
	DialogCancelListener2(Audio106394 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cancelling the dialog clears the flag, just like pressing OK.
		activity.showingTrackInfo = false;
	}
};
