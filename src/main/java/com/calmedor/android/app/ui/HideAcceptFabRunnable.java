/*
 * Runnable that hides the activity's accept floating button, keeping its layout space since
 * INVISIBLE is used.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class HideAcceptFabRunnable implements Runnable {

    final RequestActivity activity;

    HideAcceptFabRunnable(final RequestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.mFABAccept.setVisibility(View.INVISIBLE);
    }
}
