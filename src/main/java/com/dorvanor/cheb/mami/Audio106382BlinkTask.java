/*
 * Runnable that alternates the player's blink view between visible and invisible on each run,
 * using the player's blinkVisible field as the shared state it reads and flips.
 */
package com.dorvanor.cheb.mami;

import android.view.View;

final class Audio106382BlinkTask implements Runnable {

	final Audio106382 player;

	Audio106382BlinkTask(Audio106382 player) {
		this.player = player;
	}

	/**
	 * Each run applies the flag, then flips it, so repeated runs alternate visibility.
	 */
	@Override
	public final void run() {
		// With no blink view the flag is not flipped either, so the phase resumes unchanged once a
		// view exists.
		if (player.blinkView != null) {
			// visibility status
			if (player.blinkVisible) {
				player.blinkView.setVisibility(View.VISIBLE);
			} else {
				player.blinkView.setVisibility(View.INVISIBLE);
			}

			// toggle status
			player.blinkVisible = !player.blinkVisible;
		}
	}
}
