/*
 * Shows the butter bar and sets the list's bottom padding to distance, reserving that space below
 * the last row while the bar shows; RequestListFragment$5 reverses both, and null views are
 * skipped.
 */
package com.calmedor.android.app.ui;

class RequestListFragment$7 implements Runnable {
    final RequestListFragment fragment;
    final int distance;

    RequestListFragment$7(RequestListFragment requestListFragment, int i) {
        this.fragment = requestListFragment;
        this.distance = i;
    }

    @Override
    public void run() {
        if (this.fragment.mButterBar != null) {
            this.fragment.mButterBar.setVisibility(0);
        }
        if (this.fragment.mRecyclerView != null) {
            this.fragment.mRecyclerView.setPadding(this.fragment.mRecyclerView.getPaddingLeft(), this.fragment.mRecyclerView.getPaddingTop(), this.fragment.mRecyclerView.getPaddingRight(), this.distance);
        }
    }
}
