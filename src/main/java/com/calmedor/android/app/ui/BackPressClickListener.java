/*
 * Routes a click on any view to the activity's back handling, but skips it once the activity is
 * already finishing.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class BackPressClickListener implements View.OnClickListener {
    final BaseActivity activity;

    BackPressClickListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!activity.isFinishing()) {
            activity.onBackPressed();
        }
    }
}
