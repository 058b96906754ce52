/*
 * HorizontalScrollView that forwards each scroll change to at most one listener, passing itself
 * with the new and old offsets. Each setter call replaces the previous listener, and null stops
 * notifications.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class TrackingHorizontalScrollView extends HorizontalScrollView {

    private TrackingHorizontalScrollView$OnScrollChangedListener mOnScrollChangedListener;

    /**
     * Inflation constructor that passes defStyle 0, so no default style attribute is applied.
     */
    public TrackingHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrackingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChangedListener(TrackingHorizontalScrollView$OnScrollChangedListener onScrollChangedListener) {
        mOnScrollChangedListener = onScrollChangedListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass handles the scroll first, so the listener only sees a position the view
        // has already applied.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedListener != null) mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
    }
    
}
