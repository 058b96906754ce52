/*
 * Redraws the radar on every animation frame by invalidating RadarView2, whose onDraw then reads
 * each animator's current value.
 */
package com.calmedor.android.app.ui.widget;

import android.animation.ValueAnimator;

class RippleUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final RadarView2 radarView;

    RippleUpdateListener(RadarView2 radarView) {

        this.radarView = radarView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        radarView.invalidate();
    }
}
