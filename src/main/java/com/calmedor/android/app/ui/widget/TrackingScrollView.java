/*
 * CustomScrollView subclass that reports each scroll change to at most one listener, with itself
 * and the new and old offsets. A later setter call replaces the listener, and null turns reporting
 * off.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TrackingScrollView extends CustomScrollView {

    private TrackingScrollView$OnScrollChangedListener mOnScrollChangedListener;

    /**
     * Inflation constructor that passes defStyle 0 to the three-argument form.
     */
    public TrackingScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrackingScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChangedListener(TrackingScrollView$OnScrollChangedListener onScrollChangedListener) {
        mOnScrollChangedListener = onScrollChangedListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // CustomScrollView's own handling runs before the listener is told of the change.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedListener != null) mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
    }
    
}
