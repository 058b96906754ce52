package com.calmedor.android.app.ui;

import c.b.a.a.b.i;
import c.b.a.a.b.k;

import com.calmedor.android.app.util.LogUtils;

/**
 * Handles the end of billing setup for the activity's helper.
 */
class IabSetupFinishedListener implements i {
    final BaseActivity activity;

    IabSetupFinishedListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onIabSetupFinished(k result) {
        LogUtils.dt("BaseActivity", "Setup finished.");

        // With no helper, neither the inventory query nor the activity callback runs.
        if (activity.mHelper == null) {
            return;
        }

        if (result.c()) {
            LogUtils.dt("BaseActivity", "Setup successful. Connected store is " +
                    activity.mHelper.b() + ". Querying inventory.");
            // The inventory query starts before the activity is told setup finished.
            activity.mHelper.a(true, activity.getMoreItemSkus(), activity.getMoreSubsSkus(), activity.mGotInventoryListener);
            activity.onIabSetupFinished(result);
        }
        else {
            LogUtils.et("BaseActivity", "Problem setting up in-app billing: " + result);
            LogUtils.et("BaseActivity", "Connected store is  " + activity.mHelper.b());
            activity.onIabSetupFinished(result);
        }
    }
}
