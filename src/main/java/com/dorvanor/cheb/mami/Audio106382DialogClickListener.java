/*
 * Button listener for the details dialog that resets the player's detailsDialogShown flag; which
 * button was pressed is ignored.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106382DialogClickListener implements DialogInterface.OnClickListener {

	final Audio106382 player;

	Audio106382DialogClickListener(Audio106382 player) {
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
