/*
 * Sizes the featured grid cells from the adapter's row types: header (0) and progress (2) rows
 * span the full width, and all other rows take one cell.
 */
package com.calmedor.android.app.ui;

import android.support.v7.widget.GridLayoutManager;

class DrawerMenuFragment$3 extends GridLayoutManager.SpanSizeLookup {
    final DrawerMenuFragment fragment;
    final int val$spanCount;

    DrawerMenuFragment$3(DrawerMenuFragment fragment1, int i) {
        fragment = fragment1;
        val$spanCount = i;
    }

    @Override
    public int getSpanSize(int position) {
        return fragment.mFeaturedAdapter != null && (fragment.mFeaturedAdapter.getItemViewType(position) == 2 || fragment.mFeaturedAdapter.getItemViewType(position) == 0) ? val$spanCount : 1;
    }

    @Override
    public int getSpanIndex(int position, int spanCount) {
        if (fragment.mFeaturedAdapter != null)
            switch (fragment.mFeaturedAdapter.getItemViewType(position)) {
                case 0:
                case 1:
                case 2:
                    return 0;

                // User cells count columns from position 1, e.g. with 4 spans a non-guest user at
                // position 2 lands in column 1, beside the action row in column 0.
                case 3:
                    return (position - 1) % spanCount;
            }
        return super.getSpanIndex(position, spanCount);
    }
}
