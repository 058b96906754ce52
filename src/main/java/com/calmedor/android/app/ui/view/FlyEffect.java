/*
 * An AnimationEffect that makes a view fly in. initView tilts the view 60 degrees about its X axis
 * and moves it two heights along Y, both scaled by the sign of direction. setupAnimation animates
 * by the opposite amounts.
 */
package com.calmedor.android.app.ui.view;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.view.View;

public class FlyEffect implements AnimationEffect {
    private static final int INITIAL_ROTATION_ANGLE = 60;

    @Override
    public void initView(View v,int index, int direction) {
        ViewCompat.setPivotX(v,v.getWidth()/2);
        ViewCompat.setPivotY(v,v.getHeight()/2);
        ViewCompat.setRotationX(v,-INITIAL_ROTATION_ANGLE * direction);
        ViewCompat.setTranslationY(v, 2 * v.getHeight() * direction);
    }

    @Override
    public void setupAnimation(View view,int index, int direction, ViewPropertyAnimatorCompat animatorCompat) {
        // These amounts negate those of initView, so after initView the view ends with zero
        // rotation and translation.
        animatorCompat.rotationXBy(INITIAL_ROTATION_ANGLE * direction)
                .translationYBy(-2 * view.getHeight() * direction);
    }
}
