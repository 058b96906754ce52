/*
 * Smoothly scrolls a scroll view to bring the view with the stored id to the top.
 */
package com.calmedor.android.app.ui;

import android.view.View;
import android.widget.ScrollView;

class ScrollToViewRunnable implements Runnable {

	final EditProfileFragment fragment;

	final ScrollView scrollView;

	final int viewId;

	ScrollToViewRunnable(final EditProfileFragment fragment, final ScrollView scrollView, int viewId) {
		this.fragment = fragment;
		this.scrollView = scrollView;
		this.viewId = viewId;
	}

	@Override
	public void run() {
		try {
			final View view = scrollView.findViewById(viewId);
			if (view != null) {
				// getTop is relative to the parent, so the offset matches only for a direct child
				// of the scroll content.
				scrollView.smoothScrollTo(0, view.getTop());
			}
		} catch (Exception e) {
			// ignore
		}
	}

}
