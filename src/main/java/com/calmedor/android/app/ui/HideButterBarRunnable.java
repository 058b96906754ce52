/*
 * Hides the butter bar and sets the recycler view's bottom padding equal to its top padding; each
 * step is skipped if that view is still null.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class HideButterBarRunnable implements Runnable {
    final VisitorsActivity activity;

    HideButterBarRunnable(VisitorsActivity act) {
        activity = act;
    }

    @Override
    public void run() {
        if (activity.mButterBar != null) {
            activity.mButterBar.setVisibility(View.GONE);
        }

        if (activity.mRecyclerView != null) {
            // Left, top and right padding are kept as they are, so only the bottom padding
            // changes.
            activity.mRecyclerView.setPadding(activity.mRecyclerView.getPaddingLeft(),
                    activity.mRecyclerView.getPaddingTop(),
                    activity.mRecyclerView.getPaddingRight(),
                    activity.mRecyclerView.getPaddingTop());
        }
    }
}
