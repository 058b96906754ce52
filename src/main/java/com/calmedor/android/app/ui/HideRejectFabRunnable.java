/*
 * Runnable that hides the activity's reject floating button, keeping its layout space since
 * INVISIBLE is used.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class HideRejectFabRunnable implements Runnable {

    final RequestActivity activity;

    HideRejectFabRunnable(final RequestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.mFABReject.setVisibility(View.INVISIBLE);
    }
}
