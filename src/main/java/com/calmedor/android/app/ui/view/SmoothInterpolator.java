package com.calmedor.android.app.ui.view;

import android.view.animation.Interpolator;

/**
 * A {@link android.view.animation.Interpolator} that produces "smooth" animations.
 * 
 * Implementation of the basic Interpolator:
 * 
 * y = (x - 1)^factor + 1
 * 
 */
public class SmoothInterpolator implements Interpolator {

    private final int mFactor;

    /**
     * Constructor for {@link SmoothInterpolator} with factor=5
     */
    public SmoothInterpolator() {
        mFactor = 5;
    }

    public SmoothInterpolator(int factor) {
        mFactor = factor;
    }

    @Override
    public float getInterpolation(float input) {
        // For the default factor 5, input 0 gives (-1)^5+1 = 0 and input 1 gives 1; input 0.5
        // gives 1-0.03125 = 0.96875. An even factor maps 0 to 2.
        return (float) Math.pow(input - 1, mFactor) + 1;
    }
}
