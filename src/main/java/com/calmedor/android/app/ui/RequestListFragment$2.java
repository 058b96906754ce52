/*
 * Item spacing for the request grid: only view type 1, and view type 3 in landscape, get the
 * spacing of SpaceItemDecoration, which matches the rows that the span lookup in
 * RequestListFragment$3 lays out one column wide.
 */
package com.calmedor.android.app.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmedor.android.app.ui.widget.SpaceItemDecoration;

class RequestListFragment$2 extends SpaceItemDecoration {
    final RequestListFragment fragment;
    final boolean isLandscape;

    RequestListFragment$2(RequestListFragment requestListFragment, int space, boolean z) {
        super(space);
        this.fragment = requestListFragment;
        this.isLandscape = z;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemViewType = parent.getChildViewHolder(view).getItemViewType();
        if (itemViewType != 1 && (!this.isLandscape || itemViewType != 3)) {
            // Full-width rows get zero offsets, so they sit flush.
            outRect.set(0, 0, 0, 0);
        } else {
            super.getItemOffsets(outRect, view, parent, state);
        }
    }
}
