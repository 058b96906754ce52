package com.calmedor.android.app.ui.view;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transformer where the page leaving to the left slides as usual while the page to the right
 * stays in place, fading and shrinking into depth.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        if (position < -1 || position > 1) {
            // Off-screen.
            ViewCompat.setAlpha(view, 0);
        } else if (position <= 0) {
            // Moving to the left: the default slide.
            ViewCompat.setAlpha(view, 1);
            ViewCompat.setTranslationX(view, 0);
            ViewCompat.setScaleX(view, 1);
            ViewCompat.setScaleY(view, 1);
        } else {
            // Counteract the default slide and shrink between MIN_SCALE and 1.
            ViewCompat.setAlpha(view, 1 - position);
            ViewCompat.setTranslationX(view, view.getWidth() * -position);
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            ViewCompat.setScaleX(view, scaleFactor);
            ViewCompat.setScaleY(view, scaleFactor);
        }
    }
}
