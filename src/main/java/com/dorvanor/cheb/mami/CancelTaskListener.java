/*
 * When the dialog is cancelled while a track-info task exists, cancels that task with
 * interruption, clears the pending item and metadata task, and removes dialog 3.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
	final Audio106394 activity;
	
	CancelTaskListener(Audio106394 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.infoTask != null) {
			activity.infoTask.cancel(true);
			Audio106394.clearTrackInfoItem(activity);
			Audio106394.clearMetadataTask(activity);
			activity.removeDialog(3);
		}
	}
};
