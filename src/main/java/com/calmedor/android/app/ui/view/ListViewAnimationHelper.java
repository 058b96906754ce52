package com.calmedor.android.app.ui.view;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.AbsListView;

/**
 * List scroll listener that animates rows as they scroll into view: they slide in from the edge
 * they enter at and fade in. The animate direction limits it to rows entering at the top (-1) or
 * the bottom (1); 0 animates both. Scroll events are passed on to the wrapped listener.
 */
public class ListViewAnimationHelper implements AbsListView.OnScrollListener {
    private AbsListView.OnScrollListener mOnScrollListener;
    private long mDuration = 300;
    private int mAnimateDirection;
    private int mFirstVisible = -1;
    private int mLastVisible = -1;
    private int mLastTotal = -1;

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setAnimateDirection(int direction) {
        mAnimateDirection = direction;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        final int lastVisible = firstVisibleItem + visibleItemCount - 1;
        // Only scrolling over unchanged data animates; new data just sets the baseline.
        if (mFirstVisible >= 0 && totalItemCount == mLastTotal && visibleItemCount > 0) {
            if (mAnimateDirection <= 0) {
                for (int position = firstVisibleItem; position < mFirstVisible && position <= lastVisible; position++) {
                    animate(view.getChildAt(position - firstVisibleItem), -1);
                }
            }
            if (mAnimateDirection >= 0) {
                for (int position = Math.max(mLastVisible + 1, firstVisibleItem); position <= lastVisible; position++) {
                    animate(view.getChildAt(position - firstVisibleItem), 1);
                }
            }
        }
        mFirstVisible = firstVisibleItem;
        mLastVisible = lastVisible;
        mLastTotal = totalItemCount;
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private void animate(View row, int edge) {
        if (row == null) {
            return;
        }
        ViewCompat.animate(row).cancel();
        ViewCompat.setTranslationY(row, edge * row.getHeight() / 2f);
        ViewCompat.setAlpha(row, 0);
        ViewCompat.animate(row).translationY(0).alpha(1).setDuration(mDuration).start();
    }
}
