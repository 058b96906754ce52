/*
 * Shows the butter bar and sets the recycler view's bottom padding to the distance given when the
 * runnable was built.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class ShowButterBarRunnable implements Runnable {
    final VisitorsActivity activity;
    /**
     * Bottom padding in pixels, so the list's last rows can scroll clear of the visible bar.
     */
    final int distance;

    ShowButterBarRunnable(VisitorsActivity act, final int d) {
        activity = act;
        distance = d;
    }

    @Override
    public void run() {
        if (activity.mButterBar != null) {
            activity.mButterBar.setVisibility(View.VISIBLE);
        }

        // Null checks let the runnable run safely before the activity has bound its views.
        if (activity.mRecyclerView != null) {
            activity.mRecyclerView.setPadding(activity.mRecyclerView.getPaddingLeft(),
                    activity.mRecyclerView.getPaddingTop(),
                    activity.mRecyclerView.getPaddingRight(),
                    distance);
        }
    }
}
