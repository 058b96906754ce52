/*
 * Click listener that advances the showcase to the next queued target, taken from the head of
 * mTargets, or to null once the queue is empty; callbacks then receive the previous and new
 * targets.
 */
package com.calmedor.android.app.ui.widget;

import android.view.View;

class ShowcaseLayout$4 implements View.OnClickListener {
    final ShowcaseLayout mShowcase;

    ShowcaseLayout$4(ShowcaseLayout showcase) {
        this.mShowcase = showcase;
    }

    public void onClick(View view) {
        ShowcaseLayout$Target previousTarget = this.mShowcase.mTarget;
        ShowcaseLayout$Target nextTarget = null;
        if (!this.mShowcase.mTargets.isEmpty()) {
            // While an animation is running the click is dropped entirely: nothing is dequeued and
            // no callback fires.
            if (!this.mShowcase.isAnimationRunning()) {
                nextTarget = (ShowcaseLayout$Target) this.mShowcase.mTargets.remove(0);
                this.mShowcase.setTargetInternal(nextTarget, true);
            } else
                return;
        } else
            this.mShowcase.setTargetInternal(null, true);
        if (this.mShowcase.mCallbacks != null)
            this.mShowcase.mCallbacks.onChangeTarget(previousTarget, nextTarget);
    }
}
