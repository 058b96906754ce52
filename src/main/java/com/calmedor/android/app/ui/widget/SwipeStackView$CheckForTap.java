package com.calmedor.android.app.ui.widget;

import android.view.View;
import android.view.ViewConfiguration;

/**
 * Delayed tap check. It acts only when mTouchState is still 0 and moves it to 1.
 */
final class SwipeStackView$CheckForTap implements Runnable {
	
	/**
	 * Hotspot coordinates handed to onHotspotChanged.
	 */
	float x;
	float y;
	
	final SwipeStackView swipeStackView;
	
    SwipeStackView$CheckForTap(SwipeStackView swipeStackView) {
		this.swipeStackView = swipeStackView;
	}

	@Override
    public void run() {
        if (swipeStackView.mTouchState == 0) {
        	swipeStackView.mTouchState = 1;

            final View child = swipeStackView.getChildAt(swipeStackView.mOffsetPosition - swipeStackView.mFirstPosition);

            // A child holding focusable views is never shown as pressed.
            if (child != null && !child.hasFocusable()) {
                if (!swipeStackView.mDataChanged) {
                	swipeStackView.onHotspotChanged(x, y, child);
                	child.setPressed(true);
                	swipeStackView.setPressed(true);
                	swipeStackView.layoutChildren();
                    swipeStackView.refreshDrawableState();

                    final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
                    final boolean longClickable = swipeStackView.isLongClickable();

                    if (longClickable) {
                        // One long-press runnable is created lazily and reused for every press.
                        if (swipeStackView.mPendingCheckForLongPress == null) {
                        	swipeStackView.mPendingCheckForLongPress = new SwipeStackView$CheckForLongPress(swipeStackView);
                        }
                        // Must run before posting so sameWindow() later compares against this
                        // attachment.
                        swipeStackView.mPendingCheckForLongPress.rememberWindowAttachCount();
                        swipeStackView.postDelayed(swipeStackView.mPendingCheckForLongPress, longPressTimeout);
                    } else {
                    	// With long click off, or with changed data, the state goes straight to 2
                    	// and no long-press check is posted.
                    	swipeStackView.mTouchState = 2;
                    }
                } else {
                	swipeStackView.mTouchState = 2;
                }
            }
        }
    }
    
}
