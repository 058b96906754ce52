package com.calmedor.android.app.ui.widget;

import android.view.View;
import android.widget.Adapter;

/**
 * Deferred item click. mClickPosition is -1 when there is nothing to click.
 */
class SwipeStackView$PerformClick extends SwipeStackView$WindowRunnnable implements Runnable {
	int mClickPosition;
	
	final SwipeStackView swipeStackView;
	
	SwipeStackView$PerformClick(SwipeStackView swipeStackView) {
		super(swipeStackView);
		this.swipeStackView = swipeStackView;
	}

	@Override
    public void run() {
        if (!swipeStackView.mDataChanged) {
            final Adapter adapter = swipeStackView.mAdapter;
            final int position = mClickPosition;
            // Bounds are checked against the adapter's live count, in case it shrank after
            // posting.
            if (adapter != null && swipeStackView.mItemCount > 0 && position != -1 &&
                    position < adapter.getCount() && sameWindow()) {
                // The child is found by mOffsetPosition minus position, as in the tap and
                // long-press checks.
                final View view = swipeStackView.getChildAt(swipeStackView.mOffsetPosition - position);
                if (view != null) {
                	swipeStackView.performItemClick(view, position, adapter.getItemId(position));
                }
            }
        }
    }
	
}
