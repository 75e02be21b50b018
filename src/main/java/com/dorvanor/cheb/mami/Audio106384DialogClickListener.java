/*
 * Clears detailsDialogShown from the details dialog's button handler, keeping the flag in step
 * with the dialog for any code that reads it.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106384DialogClickListener implements DialogInterface.OnClickListener {

	final Audio106384 player;

	Audio106384DialogClickListener(Audio106384 player) {
		this.player = player;
	}

	/**
	 * Any button clears the shown flag, the same as cancelling.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		player.detailsDialogShown = false;
	}
}
