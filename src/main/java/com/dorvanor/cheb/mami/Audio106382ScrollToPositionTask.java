/*
 * Runnable that scrolls the given ScrollView to the player's scrollPosition, read when run
 * executes rather than when the task is built.
 */
package com.dorvanor.cheb.mami;

import android.widget.ScrollView;

final class Audio106382ScrollToPositionTask implements Runnable {

	final Audio106382 player;
	final ScrollView scrollView;

	Audio106382ScrollToPositionTask(Audio106382 player, ScrollView scrollView) {
		this.player = player;
		this.scrollView = scrollView;
	}

	/**
	 * Restores the saved vertical offset; horizontal scroll is always set to 0.
	 */
	@Override
	public final void run() {
		scrollView.scrollTo(0, player.scrollPosition);
	}
}
