package com.calmedor.android.app.ui.widget;

import android.view.View;

/**
 * Posted after the long-press timeout; it decides whether a held press becomes a long click.
 */
class SwipeStackView$CheckForLongPress extends SwipeStackView$WindowRunnnable implements Runnable {
	final SwipeStackView swipeStackView;
	
    SwipeStackView$CheckForLongPress(SwipeStackView swipeStackView) {
    	super(swipeStackView);
		this.swipeStackView = swipeStackView;
	}

	@Override
    public void run() {
        final int position = swipeStackView.mFirstPosition;
        // Child index is mOffsetPosition minus the adapter position. The same mapping is used for
        // taps and clicks.
        final View child = swipeStackView.getChildAt(swipeStackView.mOffsetPosition - position);
        if (child != null) {
            final long longPressId = swipeStackView.mAdapter.getItemId(position);
            boolean handled = false;
            // No long press if the view was reattached since posting, or if the data changed.
            if (sameWindow() && !swipeStackView.mDataChanged) {
                handled = swipeStackView.performLongPress(child, position, longPressId);
            }
            // A handled long press also clears both pressed highlights.
            if (handled) {
                swipeStackView.mTouchState = -1;
                swipeStackView.setPressed(false);
                child.setPressed(false);
            } else {
                swipeStackView.mTouchState = 2;
            }
        }
    }
    
}
