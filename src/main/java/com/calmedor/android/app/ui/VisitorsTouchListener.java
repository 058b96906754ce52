/*
 * Hides the activity's error popup on any touch and returns false, so the touch event is not
 * consumed and the view still handles it as usual.
 */
package com.calmedor.android.app.ui;

import android.view.MotionEvent;
import android.view.View;

class VisitorsTouchListener implements View.OnTouchListener {
    final VisitorsActivity activity;

    VisitorsTouchListener(VisitorsActivity act) {
        activity = act;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (activity.mErrorPopupManager != null) {
            activity.mErrorPopupManager.hidePopupIfNeeded();
        }

        return false;
    }
}
