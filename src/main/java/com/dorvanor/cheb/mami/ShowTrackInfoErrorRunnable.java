/*
 * Removes dialog 3, then shows a long toast saying the track info could not be obtained.
 */
package com.dorvanor.cheb.mami;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audio106394 activity;
	
	ShowTrackInfoErrorRunnable(Audio106394 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
};
