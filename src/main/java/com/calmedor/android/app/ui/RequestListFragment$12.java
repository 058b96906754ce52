/*
 * Layout listener that asks the fragment to recompute the list's padding after every global layout
 * pass, so the padding follows size changes.
 */
package com.calmedor.android.app.ui;

import android.view.ViewTreeObserver;

class RequestListFragment$12 implements ViewTreeObserver.OnGlobalLayoutListener {
    final RequestListFragment fragment;

    RequestListFragment$12(RequestListFragment requestListFragment) {
        this.fragment = requestListFragment;
    }

    @Override
    public void onGlobalLayout() {
        this.fragment.recomputeRecyclerViewPadding();
    }
}
