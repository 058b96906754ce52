/*
 * Animator listener that, when an animation ends or is cancelled, repositions the showcase
 * content. It uses the stored padding-free width and height and the centered flag.
 */
package com.calmedor.android.app.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ShowcaseLayout$8 extends AnimatorListenerAdapter {
    final ShowcaseLayout mShowcase;

    ShowcaseLayout$8(ShowcaseLayout showcase) {
        this.mShowcase = showcase;
    }

    public void onAnimationEnd(Animator animator) {
        this.mShowcase.updateContentPosition(this.mShowcase.mWidthWithoutPadding, this.mShowcase.mHeightWithoutPadding, this.mShowcase.mIsCentered);
    }

    public void onAnimationCancel(Animator animator) {
        this.mShowcase.updateContentPosition(this.mShowcase.mWidthWithoutPadding, this.mShowcase.mHeightWithoutPadding, this.mShowcase.mIsCentered);
    }
}
