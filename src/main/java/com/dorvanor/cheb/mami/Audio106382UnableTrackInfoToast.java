/*
 * Runnable for a failed track info lookup: it first removes the player's request dialog 3, then
 * shows a long toast saying the track info could not be obtained.
 */
package com.dorvanor.cheb.mami;

import android.widget.Toast;

final class Audio106382UnableTrackInfoToast implements Runnable {

	final Audio106382 player;

	Audio106382UnableTrackInfoToast(Audio106382 player) {
		this.player = player;
	}

	/**
	 * Closes the request dialog before telling the user the info failed.
	 */
	@Override
	public final void run() {
		// 3: track info request dialog
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
