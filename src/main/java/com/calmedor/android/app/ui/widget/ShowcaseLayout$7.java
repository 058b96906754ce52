/*
 * Per-frame listener that casts each animated value to a spot and passes it to updateSpot with the
 * flag set to true.
 */
package com.calmedor.android.app.ui.widget;

import android.animation.ValueAnimator;

class ShowcaseLayout$7 implements ValueAnimator.AnimatorUpdateListener {
    final ShowcaseLayout mShowcase;

    ShowcaseLayout$7(ShowcaseLayout showcase) {
        this.mShowcase = showcase;
    }

    public void onAnimationUpdate(ValueAnimator animator) {
        this.mShowcase.updateSpot((ShowcaseLayout$Spot) animator.getAnimatedValue(), true);
    }
}
