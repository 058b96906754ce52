/*
 * Touch listener that hides the error popup on any touch and returns false, so the touch still
 * reaches the view's own handling.
 */
package com.calmedor.android.app.ui;

import android.view.MotionEvent;
import android.view.View;

class RequestListFragment$4 implements View.OnTouchListener {
    final RequestListFragment fragment;

    RequestListFragment$4(RequestListFragment requestListFragment) {
        this.fragment = requestListFragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        this.fragment.mErrorPopupManager.hidePopupIfNeeded();
        return false;
    }
}
