/*
 * Scrolls the given scroll view to the player's stored vertical offset, with the horizontal
 * position fixed at zero.
 */
package com.dorvanor.cheb.mami;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {

	final Audio106383 player;
	final ScrollView scrollView;

	ScrollToPositionTask(Audio106383 player, ScrollView scrollView) {
		this.player = player;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, player.scrollPosition);
	}
}
