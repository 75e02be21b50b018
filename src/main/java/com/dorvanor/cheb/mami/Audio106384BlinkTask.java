/*
 * Toggles the player's blink view between visible and invisible on each run, using the shared
 * blinkVisible flag. A null blinkView makes the run do nothing and leaves the flag unchanged.
 */
package com.dorvanor.cheb.mami;

import android.view.View;

final class Audio106384BlinkTask implements Runnable {

	final Audio106384 player;

	Audio106384BlinkTask(Audio106384 player) {
		this.player = player;
	}

	/**
	 * Each run applies the flag, then flips it, so repeated runs alternate visibility.
	 */
	@Override
	public final void run() {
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
