/*
 * Touch listener that hides the activity's error popup, if there is one, whenever the view is
 * touched.
 */
package com.calmedor.android.app.ui;

import android.view.MotionEvent;
import android.view.View;

class NearbyActivity$3 implements View.OnTouchListener {
    final NearbyActivity activity;

    NearbyActivity$3(NearbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (this.activity.mErrorPopupManager != null) {
            this.activity.mErrorPopupManager.hidePopupIfNeeded();
        }
        // Returning false leaves the touch unconsumed, so the view still handles it normally.
        return false;
    }
}
