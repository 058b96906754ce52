package com.calmedor.android.app.ui.widget;

import android.view.View;

/**
 * The four states are reported through onScrollStateChanged. SCROLL_STATE_IDLE is also sent every
 * time FlingRunnable ends an animation.
 */
public interface SwipeStackView$OnScrollListener {
	
	/**
     * The user is not touching the SwipeStackView.
     */
	int SCROLL_STATE_IDLE = 0;

    /**
     * The user is dragging. 
     */
	int SCROLL_STATE_DRAGGING = 1;

    /**
     * The SwipeStackView is settling to out.
     */
	int SCROLL_STATE_SETTLING = 2;
	
    /**
     * The SwipeStackView is settling back.
     */
	int SCROLL_STATE_SETTLING_BACK = 3;

    /**
     * Callback method to be invoked when SwipeStackView's scroll state changes.
     * @param parent The SwipeStackView whose scroll state is being reported.
     * @param scrollState The current scroll state, one of the static values:
     * {@link #SCROLL_STATE_IDLE}, {@link #SCROLL_STATE_DRAGGING},
     * {@link #SCROLL_STATE_SETTLING} or {@link #SCROLL_STATE_SETTLING_BACK}.
     */
	void onScrollStateChanged(View parent, int scrollState);

    /**
     * Callback method to be invoked when the SwipeStackView has been scrolled.
     * @param parent The SwipeStackView whose scroll state is being reported.
     * @param offset The offset percent [0, 1.0] of the SwipeStackView scrolled. 
     * @param position The index of the top item scrolled.
     */
	void onScroll(View parent, float offset, int position);
}
