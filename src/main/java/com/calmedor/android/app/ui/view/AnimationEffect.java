/*
 * Describes an item animation in two steps: initView puts a view in its starting pose, and
 * setupAnimation adds the motion back to rest onto the given animator.
 */
package com.calmedor.android.app.ui.view;

import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.view.View;

public interface AnimationEffect {
    void initView(View view, int index, int scrollState);

    void setupAnimation(View view, int index, int scrollState, ViewPropertyAnimatorCompat animatorCompat);
}
