/*
 * Hides the butter bar and sets the list's bottom padding equal to its top padding, undoing the
 * bottom space that RequestListFragment$7 sets; either view may be null, so each is checked.
 */
package com.calmedor.android.app.ui;

class RequestListFragment$5 implements Runnable {
    final RequestListFragment fragment;

    RequestListFragment$5(RequestListFragment requestListFragment) {
        this.fragment = requestListFragment;
    }

    @Override
    public void run() {
        if (this.fragment.mButterBar != null) {
            this.fragment.mButterBar.setVisibility(8);
        }
        if (this.fragment.mRecyclerView != null) {
            this.fragment.mRecyclerView.setPadding(this.fragment.mRecyclerView.getPaddingLeft(), this.fragment.mRecyclerView.getPaddingTop(), this.fragment.mRecyclerView.getPaddingRight(), this.fragment.mRecyclerView.getPaddingTop());
        }
    }
}
