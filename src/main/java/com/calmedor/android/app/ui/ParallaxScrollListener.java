/*
 * Bridges a scrollable widget's callbacks to the activity's parallax handling. Direction changes
 * go to the activity as they are, and each scroll change passes the offset together with the
 * parallax and overlay views given at construction.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.ui.widget.OnScrollListener;
import com.calmedor.android.app.ui.widget.OverlayFrameLayout;

class ParallaxScrollListener implements OnScrollListener {
    final BaseActivity activity;
    final View parallaxView;
    final OverlayFrameLayout overlayView;

    ParallaxScrollListener(BaseActivity activity, View parallaxView, OverlayFrameLayout overlayView) {
        this.activity = activity;
        this.parallaxView = parallaxView;
        this.overlayView = overlayView;
    }

    /**
     * Touch down, up and cancel events need no action here.
     */
    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent() {

    }

    @Override
    public void onScrollDirectionChanged(int scrollDistance) {
        activity.onScrollDirectionChanged(scrollDistance);
    }

    @Override
    public void onScrollChanged(int currentScroll, int scrollOffset) {
        activity.onMainContentScrolled(scrollOffset, parallaxView, overlayView);
    }
}
