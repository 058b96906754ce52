/*
 * Animator listener that refreshes the showcase's title, message and action when an animation
 * finishes. It does this whether the animation ends normally or is cancelled, so both outcomes
 * leave the same text shown.
 */
package com.calmedor.android.app.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ShowcaseLayout$6 extends AnimatorListenerAdapter {
    final ShowcaseLayout mShowcase;

    ShowcaseLayout$6(ShowcaseLayout showcase) {
        this.mShowcase = showcase;
    }

    public void onAnimationEnd(Animator animator) {
        this.mShowcase.updateTitleAndMessage();
        this.mShowcase.updateAction();
    }

    public void onAnimationCancel(Animator animator) {
        this.mShowcase.updateTitleAndMessage();
        this.mShowcase.updateAction();
    }
}
