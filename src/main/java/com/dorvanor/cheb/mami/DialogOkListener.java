/*
 * Clears the activity's showingTrackInfo flag when the dialog button it is attached to is clicked,
 * whichever button that is.
 */
package com.dorvanor.cheb.mami;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {
	final Audio106394 activity;
	
	DialogOkListener(Audio106394 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog,
			int which) {
		activity.showingTrackInfo = false;
	}
};
