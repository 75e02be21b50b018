/*
 * Reacts to cancelling the track-info request dialog by cancelling the running lookup. It clears
 * trackInfoTask and pendingTrack, then removes dialog 3.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class Audio106384TrackInfoCancelListener implements DialogInterface.OnCancelListener {

	final Audio106384 player;

	Audio106384TrackInfoCancelListener(Audio106384 player) {
		this.player = player;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Without a pending task nothing happens, and the request dialog stays open.
		if (player.trackInfoTask != null) {
			player.trackInfoTask.cancel(true);

			player.trackInfoTask = null;
			player.pendingTrack = null;
			// 3: track info request dialog
			player.removeDialog(3);
		}
	}
}
