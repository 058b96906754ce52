/*
 * Deferred target change that applies its stored target and animate flag to the showcase when run,
 * then clears the showcase's pending runnable field.
 */
package com.calmedor.android.app.ui.widget;

class ShowcaseLayout$5 extends ShowcaseLayout$SetTargetRunnable {
    final ShowcaseLayout mShowcase;
    final ShowcaseLayout$Target mTarget;
    final boolean mAnimate;

    ShowcaseLayout$5(ShowcaseLayout showcase, int id, ShowcaseLayout$Target target, boolean animate) {
        super(id);
        this.mShowcase = showcase;
        this.mTarget = target;
        this.mAnimate = animate;
    }

    public void stoppableRun() {
        this.mShowcase.setTargetInternal(this.mTarget, this.mAnimate);
        // Cleared after applying, so the showcase no longer holds this runnable as pending.
        this.mShowcase.mSetTargetRunnable = null;
    }
}
