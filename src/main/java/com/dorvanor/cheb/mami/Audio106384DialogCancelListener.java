/*
 * Resets the player's detailsDialogShown flag when the details dialog is cancelled, matching the
 * click listener so both ways out leave the flag false.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106384DialogCancelListener implements DialogInterface.OnCancelListener {

	final Audio106384 player;

	Audio106384DialogCancelListener(Audio106384 player) {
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
