package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.support.v4.widget.UpDownSwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Swipe refresh layout that asks a callback whether its content can still scroll, for screens
 * whose scrolling view is not the direct child (a list and its empty view, for instance).
 */
public class MultiSwipeRefreshLayout extends UpDownSwipeRefreshLayout {

    public interface CanChildScrollCallback {
        boolean canSwipeRefreshChildScrollUp();

        boolean canSwipeRefreshChildScrollDown();
    }

    private CanChildScrollCallback mCanChildScrollCallback;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanChildScrollCallback(CanChildScrollCallback canChildScrollCallback) {
        mCanChildScrollCallback = canChildScrollCallback;
    }

    @Override
    public boolean canChildScrollUp() {
        if (mCanChildScrollCallback != null) {
            return getDirection() == DIRECTION_BOTTOM || mCanChildScrollCallback.canSwipeRefreshChildScrollUp();
        }
        return super.canChildScrollUp();
    }

    @Override
    public boolean canChildScrollDown() {
        if (mCanChildScrollCallback != null) {
            return mCanChildScrollCallback.canSwipeRefreshChildScrollDown();
        }
        return super.canChildScrollDown();
    }
}
