package com.calmedor.android.app.ui.widget;

import android.database.DataSetObserver;
import android.os.Parcelable;

/**
 * Keeps item counts and the first position in step with the adapter, and saves state across an
 * invalidation when the adapter has stable IDs.
 */
class SwipeStackView$AdapterDataSetObserver extends DataSetObserver {
	final SwipeStackView swipeStackView;
	private Parcelable mInstanceState = null;
	
	SwipeStackView$AdapterDataSetObserver(SwipeStackView swipeStackView) {
		this.swipeStackView = swipeStackView;
	}

    @Override
    public void onChanged() {
    	// Set first so pending click and long-press runnables skip work on stale positions.
    	swipeStackView.mDataChanged = true;
    	// The old count must be read before mItemCount is overwritten.
    	swipeStackView.mOldItemCount = swipeStackView.mItemCount;
    	swipeStackView.mItemCount = swipeStackView.getAdapter().getCount();
        
        // Example: count drops from 10 to 3 while first is 5, so first becomes 0.
        if (swipeStackView.mFirstPosition >= swipeStackView.mItemCount) {
            swipeStackView.mFirstPosition = 0;
        }

        // Restore the saved state once data arrives again after an invalidation
        if (swipeStackView.getAdapter().hasStableIds() && mInstanceState != null
                    && swipeStackView.mOldItemCount == 0 && swipeStackView.mItemCount > 0) {
            // Only the 0 to non-zero change after onInvalidated restores; the saved state is used
            // once.
            swipeStackView.onRestoreInstanceState(mInstanceState);
            mInstanceState = null;
        } else {
        	swipeStackView.rememberSyncState();
        }
        swipeStackView.updateEmptyStatus((swipeStackView.mAdapter == null) || swipeStackView.mAdapter.isEmpty());
        swipeStackView.requestLayout();
    }

    @Override
    public void onInvalidated() {
    	swipeStackView.mDataChanged = true;

        if (swipeStackView.getAdapter().hasStableIds()) {
            // Remember the current state so it can be restored when data comes back
            mInstanceState = swipeStackView.onSaveInstanceState();
        }

        // Data is invalid so we should reset our state
        swipeStackView.mOldItemCount = swipeStackView.mItemCount;
        // Leaves the old count at 0 for the next onChanged, which makes the restore branch above
        // possible.
        swipeStackView.mItemCount = 0;
        swipeStackView.mFirstPosition = 0;

        swipeStackView.updateEmptyStatus((swipeStackView.mAdapter == null) || swipeStackView.mAdapter.isEmpty());
        swipeStackView.requestLayout();
    }

	/**
	 * Drops saved state, so the next onChanged syncs instead of restoring.
	 */
	public void clearSavedState() {
		mInstanceState = null;
	}
    
}
