/*
 * Turns RecyclerView scrolls into the activity's coarse scroll report. The first visible position
 * comes from the layout manager; it is compared with a threshold to decide whether the content
 * counts as scrolled away, and with the previous position to give a direction. Only position
 * changes drive the result, not pixel offsets.
 */
package com.calmedor.android.app.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

class RecyclerScrollListener extends RecyclerView.OnScrollListener {
    final BaseActivity activity;
    int lastFirstVisibleItem;
    /**
     * Read once from the activity at construction, so later changes there are not seen.
     */
    final int itemsThreshold;

    RecyclerScrollListener(BaseActivity activity) {
        this.activity = activity;
        lastFirstVisibleItem = 0;
        itemsThreshold = this.activity.getItemsThreshold();
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Stays NO_POSITION, which is -1, for other layout managers or when nothing is visible, so
        // it falls under any threshold of zero or more and is reported as not scrolled.
        int firstVisibleItem = RecyclerView.NO_POSITION;
        if (layoutManager instanceof LinearLayoutManager) {
            firstVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            // A staggered grid gives one position per span; the first span with a visible item is
            // used, which need not be the smallest position.
            int[] positions = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null);
            if (positions != null) {
                for (int position : positions) {
                    if (position != RecyclerView.NO_POSITION) {
                        firstVisibleItem = position;
                        break;
                    }
                }
            }
        }
        // Past the threshold the content counts as scrolled away
        int scrollY = (firstVisibleItem <= itemsThreshold) ? 0 : Integer.MAX_VALUE;
        // A smaller first visible item than before means scrolling up,
        // a larger one scrolling down, an unchanged one no direction.
        int scrollDirection = 0;
        // Example: going from 5 to 3 gives 2 > 0, so MIN_VALUE for up; going from 3 to 5 gives
        // MAX_VALUE for down.
        if (lastFirstVisibleItem - firstVisibleItem > 0) {
            scrollDirection = Integer.MIN_VALUE;
        } else if (lastFirstVisibleItem != firstVisibleItem) {
            scrollDirection = Integer.MAX_VALUE;
        }
        activity.onMainContentScrolled(scrollY, scrollDirection);
        lastFirstVisibleItem = firstVisibleItem;
    }
}
