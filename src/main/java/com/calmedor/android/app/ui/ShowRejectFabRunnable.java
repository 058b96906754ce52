/*
 * Runnable that makes the activity's reject floating button visible again when posted and run.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class ShowRejectFabRunnable implements Runnable {

    final RequestActivity activity;

    ShowRejectFabRunnable(final RequestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.mFABReject.setVisibility(View.VISIBLE);
    }
}
