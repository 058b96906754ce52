/*
 * Forwards a click on the navigation view to the activity's navigation handler, whichever view was
 * clicked.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class NavigationClickListener implements View.OnClickListener {
    final BaseActivity activity;

    NavigationClickListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onNavigationClick();
    }
}
