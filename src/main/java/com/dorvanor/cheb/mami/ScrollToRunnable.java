/*
 * Scrolls the view vertically to the activity's scrollPosition, reading the value when it runs
 * rather than when it is created.
 */
package com.dorvanor.cheb.mami;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {
	final Audio106394 activity;
	final ScrollView view;

	ScrollToRunnable(Audio106394 activity, ScrollView view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void run() {
		view.scrollTo(0, activity.scrollPosition);
	}
};
