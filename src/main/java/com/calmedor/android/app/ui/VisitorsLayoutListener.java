/*
 * On each global layout pass of the observed view tree, asks the activity to recompute the
 * recycler view's padding, so the padding follows layout changes.
 */
package com.calmedor.android.app.ui;

import android.view.ViewTreeObserver;

class VisitorsLayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener {
    final VisitorsActivity activity;

    VisitorsLayoutListener(VisitorsActivity act) {
        activity = act;
    }

    @Override
    public void onGlobalLayout() {
        activity.recomputeRecyclerViewPadding();
    }
}
