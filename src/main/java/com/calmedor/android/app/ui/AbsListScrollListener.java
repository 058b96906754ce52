package com.calmedor.android.app.ui;

import android.widget.AbsListView;

/**
 * Reports list scroll position and direction to the activity.
 */
class AbsListScrollListener implements AbsListView.OnScrollListener {
    final BaseActivity activity;
    /**
     * Starts at 0, so a first callback at position 5 reports scrolling down.
     */
    int lastFirstVisibleItem;
    final int itemsThreshold;

    AbsListScrollListener(BaseActivity activity) {
        this.activity = activity;
        lastFirstVisibleItem = 0;
        // The threshold is read once, when the listener is built.
        itemsThreshold = this.activity.getItemsThreshold();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int i) {
        // NO OP
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Past the threshold the content counts as scrolled away
        int scrollY = (firstVisibleItem <= itemsThreshold) ? 0 : Integer.MAX_VALUE;
        // A smaller first visible item than before means scrolling up,
        // a larger one scrolling down, an unchanged one no direction.
        int scrollDirection = 0;
        if (lastFirstVisibleItem - firstVisibleItem > 0) {
            scrollDirection = Integer.MIN_VALUE;
        } else if (lastFirstVisibleItem != firstVisibleItem) {
            scrollDirection = Integer.MAX_VALUE;
        }
        activity.onMainContentScrolled(scrollY, scrollDirection);
        lastFirstVisibleItem = firstVisibleItem;
    }
}
