/*
 * Runnable that makes the activity's accept floating button visible again when posted and run.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class ShowAcceptFabRunnable implements Runnable {

    final RequestActivity activity;

    ShowAcceptFabRunnable(final RequestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.mFABAccept.setVisibility(View.VISIBLE);
    }
}
