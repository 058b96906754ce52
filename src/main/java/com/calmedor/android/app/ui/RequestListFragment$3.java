/*
 * Tells the grid how many columns each row spans and in which column it starts, keyed by the
 * adapter's view type. Types 0 and 2, and type 3 in portrait, fill the whole width; type 1, and
 * type 3 in landscape, take one column. Without an adapter every row spans the full width.
 */
package com.calmedor.android.app.ui;

import android.support.v7.widget.GridLayoutManager;

class RequestListFragment$3 extends GridLayoutManager.SpanSizeLookup {
    final RequestListFragment fragment;
    final boolean isLandscape;
    final int spanCount;

    RequestListFragment$3(RequestListFragment requestListFragment, boolean z, int i) {
        super();
        this.fragment = requestListFragment;
        this.isLandscape = z;
        this.spanCount = i;
    }

    @Override
    public int getSpanSize(int position) {
        if (this.fragment.mAdapter == null) {
            return this.spanCount;
        }
        switch (this.fragment.mAdapter.getItemViewType(position)) {
            case 0:
            case 2:
                return this.spanCount;
            case 1:
                return 1;
            case 3:
                return !this.isLandscape ? this.spanCount : 1;
            default:
                return this.spanCount;
        }
    }

    @Override
    public int getSpanIndex(int position, int spanCount) {
        if (this.fragment.mAdapter == null) {
            return super.getSpanIndex(position, spanCount);
        }
        switch (this.fragment.mAdapter.getItemViewType(position)) {
            case 0:
            case 2:
                return 0;
            case 1:
                // Columns count from the first type-1 row, which comes after mOpenedCount rows and
                // one more; with mOpenedCount 3 and spanCount 3, position 5 gives (5 - 3 - 1) % 3
                // = 1.
                return (position - this.fragment.mOpenedCount - 1) % spanCount;
            case 3:
                return this.isLandscape ? position % spanCount : 0;
            default:
                return super.getSpanIndex(position, spanCount);
        }
    }
}
