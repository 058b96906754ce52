/*
 * Removes a one-shot ripple animator from RadarView2's mAnimators when it ends or is cancelled.
 * This frees a slot under the 16-ripple cap and stops it being drawn.
 */
package com.calmedor.android.app.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class SingleRippleListener extends AnimatorListenerAdapter {
    final RadarView2 radarView;

    SingleRippleListener(RadarView2 radarView) {

        this.radarView = radarView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        radarView.mAnimators.remove(animation);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        radarView.mAnimators.remove(animation);
    }
}
