/*
 * Callback that receives a TrackingHorizontalScrollView's new and previous scroll offsets on each
 * change.
 */
package com.calmedor.android.app.ui.widget;

public interface TrackingHorizontalScrollView$OnScrollChangedListener {
    void onScrollChanged(TrackingHorizontalScrollView who, int l, int t, int oldl, int oldt);
}
