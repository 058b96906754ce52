/*
 * Ease-out quintic curve f(t) = (t-1)^5 + 1: f(0)=0 and f(1)=1, fast at first, slowing near the
 * end.
 */
package com.alsavio.bcrop.ui.widget;

import android.view.animation.Interpolator;

final class EaseOutQuintInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        return (float) Math.pow(t - 1, 5) + 1;
    }
}
