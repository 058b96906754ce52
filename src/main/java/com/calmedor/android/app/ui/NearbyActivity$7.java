/*
 * Runnable that hides the activity's butter bar and trims the list's bottom padding, checking for
 * null views first.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class NearbyActivity$7 implements Runnable {
    final NearbyActivity activity;

    NearbyActivity$7(NearbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (this.activity.mButterBar != null) {
            this.activity.mButterBar.setVisibility(View.GONE);
        }
        if (this.activity.mRecyclerView != null) {
            // Bottom padding is set to match the top padding; for example, top 8 with bottom 56
            // becomes 8 and 8.
            this.activity.mRecyclerView.setPadding(this.activity.mRecyclerView.getPaddingLeft(), this.activity.mRecyclerView.getPaddingTop(), this.activity.mRecyclerView.getPaddingRight(), this.activity.mRecyclerView.getPaddingTop());
        }
    }
}
