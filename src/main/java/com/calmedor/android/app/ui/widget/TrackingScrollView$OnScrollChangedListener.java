/*
 * Callback for TrackingScrollView scroll changes, given the view with its current and prior
 * offsets.
 */
package com.calmedor.android.app.ui.widget;

public interface TrackingScrollView$OnScrollChangedListener {
    void onScrollChanged(TrackingScrollView who, int l, int t, int oldl, int oldt);
}
