/*
 * Makes the activity's countdown glyph blink by flipping its visibility once per run, using the
 * activity's glyphHidden flag as shared state. It never posts itself again, so whoever schedules
 * it sets the blink rate.
 */
package com.dorvanor.cheb.mami;

import android.view.View;

final class Audio106394BlinkRunnable implements Runnable {
	final Audio106394 activity;
	
	Audio106394BlinkRunnable(Audio106394 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Each run flips the glyph between visible and invisible; glyphHidden records whether it
		// is hidden now. Does nothing while the glyph is null.
		if(activity.countdownGlyph != null) {
			boolean newVis;
			if(activity.glyphHidden) {
				activity.countdownGlyph.setVisibility(View.VISIBLE);
				newVis = false;
			} else {
				activity.countdownGlyph.setVisibility(View.INVISIBLE);
				newVis = true;
			}
			activity.glyphHidden = newVis;
		}
	}
};
