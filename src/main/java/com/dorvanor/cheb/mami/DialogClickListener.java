/*
 * Clears the player's detailsDialogShown flag on any button press in the attached dialog,
 * whichever button was pressed.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {

	final Audio106383 player;

	DialogClickListener(Audio106383 player) {
		this.player = player;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		player.detailsDialogShown = false;
	}
}
