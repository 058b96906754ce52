/*
 * Runnable that ends a press on a SwipeStackView child: it clears the view's mTouchModeReset and
 * touch state, unpresses the child and the stack view, then may run the stored click.
 */
package com.calmedor.android.app.ui.widget;

import android.support.v4.view.ViewCompat;
import android.view.View;

class SwipeStackViewTouchReset implements Runnable {
	
	final SwipeStackView swipeStackView;
	
	final SwipeStackView.PerformClick performClick;
	
	final View child;
	
	SwipeStackViewTouchReset(SwipeStackView swipeStackView, View child, SwipeStackView.PerformClick performClick) {
		this.swipeStackView = swipeStackView;
		this.child = child;
		this.performClick = performClick;
	}

    @Override
    public void run() {
        swipeStackView.mTouchModeReset = null;
        swipeStackView.mTouchState = -1;
        child.setPressed(false);
        swipeStackView.setPressed(false);
        // The click is skipped when mDataChanged or mIsDetaching is set or the view has left its
        // window, but the pressed state is cleared either way.
        if (!swipeStackView.mDataChanged && !swipeStackView.mIsDetaching && ViewCompat.isAttachedToWindow(swipeStackView)) {
            performClick.run();
        }
    }
    
}
