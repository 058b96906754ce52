/*
 * Sets grid cell sizes for the visitors list: a header spans the whole row and each other item
 * takes one cell.
 */
package com.calmedor.android.app.ui;

import android.support.v7.widget.GridLayoutManager;

class VisitorsSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    final VisitorsActivity activity;
    final int spanCount;

    VisitorsSpanSizeLookup(VisitorsActivity act, int count) {
        activity = act;
        spanCount = count;
    }

    @Override
    public int getSpanSize(final int position) {
        // One span is the default when the adapter is null or the view type is neither 0 nor 1.
        int result = 1;

        if (activity.mAdapter != null) {
            switch (activity.mAdapter.getItemViewType(position)) {
                case 1:
                    result = 1;
                    break;
                // With a span count of 3, a header at position 0 takes all 3 spans, and the items
                // after it fill three to a row.
                case 0:
                    // Header spans the whole row
                    result = spanCount;
                    break;
            }
        }

        return result;
    }

    @Override
    public int getSpanIndex(final int position, final int spanCount_) {
        if (activity.mAdapter != null) {
            switch (activity.mAdapter.getItemViewType(position)) {
                case 1:
                    return super.getSpanIndex(position, spanCount_);
                case 0:
                    // A header always starts at column 0, so it never has to share a row with
                    // items before it.
                    return 0;
            }
        }

        return super.getSpanIndex(position, spanCount_);
    }
}
