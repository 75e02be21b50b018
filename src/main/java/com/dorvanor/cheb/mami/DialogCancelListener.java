/*
 * Clears the player's detailsDialogShown flag when the dialog it is attached to is cancelled, for
 * example with Back.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

	final Audio106383 player;

	DialogCancelListener(Audio106383 player) {
		this.player = player;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		player.detailsDialogShown = false;
	}
}
