/*
 * On every update of a value animation, asks the activity's drawer layout to redraw on the next
 * animation frame, so what it draws follows the animated value.
 */
package com.calmedor.android.app.ui;

import android.animation.ValueAnimator;
import android.support.v4.view.ViewCompat;

class DrawerAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final BaseActivity activity;

    DrawerAnimatorUpdateListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        ViewCompat.postInvalidateOnAnimation(activity.mDrawerLayout);
    }
}
