/*
 * Adds horizontal gaps between featured grid cells from position % spanCount, with no gap added
 * for position 0.
 */
package com.calmedor.android.app.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

class DrawerMenuFragment$5 extends RecyclerView.ItemDecoration {
    final DrawerMenuFragment fragment;
    final int offset;
    final int val$spanCount;

    DrawerMenuFragment$5(DrawerMenuFragment fragment1, int i) {
        super();
        fragment = fragment1;
        val$spanCount = i;
        // 6dp rounded down to an even number of pixels
        offset = ((int) (TypedValue.applyDimension(1, 6F, fragment.getResources().getDisplayMetrics()) / 2.0F)) * 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The adapter position is -1 while adapter changes are pending or the row is being
        // removed, so the layout position is tried; if both are -1 the offsets are zeroed.
        if (position == -1)
            if ((position = parent.getChildLayoutPosition(view)) == -1) {
                outRect.set(0, 0, 0, 0);
                return;
            }
        // E.g. 3 spans and an 8px offset: position 3 (index 0) gets 8px on the right, position 4
        // (index 1) 8px on the left, position 5 (index 2) 4px on each side.
        int index = position % val$spanCount;
        if (position > 0) {
            switch (index) {
                case 0:
                    outRect.set(0, 0, offset, 0);
                    return;

                case 1:
                    outRect.set(offset, 0, 0, 0);
                    return;
            }
            outRect.set(offset / 2, 0, offset / 2, 0);
            return;
        } else {
            return;
        }
    }
}
