/*
 * Scrolls the given ScrollView to the player's scrollPosition. The value is read when the task
 * runs, so a change made after construction is still used.
 */
package com.dorvanor.cheb.mami;

import android.widget.ScrollView;

final class Audio106384ScrollToPositionTask implements Runnable {

	final Audio106384 player;
	final ScrollView scrollView;

	Audio106384ScrollToPositionTask(Audio106384 player, ScrollView scrollView) {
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
