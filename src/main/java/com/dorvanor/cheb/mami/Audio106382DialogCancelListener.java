/*
 * Cancel listener for the details dialog that resets the player's detailsDialogShown flag when the
 * dialog is cancelled rather than closed by a button.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106382DialogCancelListener implements DialogInterface.OnCancelListener {

	final Audio106382 player;

	Audio106382DialogCancelListener(Audio106382 player) {
		this.player = player;
	}

	/**
	 * Clears the flag set when the details dialog was shown.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		player.detailsDialogShown = false;
	}
}
