/*
 * Dismisses the chat screen's error popup on any touch of the view this listener is set on.
 */
package com.calmedor.android.app.ui;

import android.view.MotionEvent;
import android.view.View;

class ErrorPopupTouchListener implements View.OnTouchListener {
    final MessageListFragment fragment;

    ErrorPopupTouchListener(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        fragment.mErrorPopupManager.hidePopupIfNeeded();
        // Returning false leaves the touch unconsumed, so the view still handles it as usual.
        return false;
    }
}
