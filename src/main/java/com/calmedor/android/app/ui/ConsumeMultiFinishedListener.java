package com.calmedor.android.app.ui;

import c.b.a.a.b.g;
import c.b.a.a.b.k;
import c.b.a.a.b.m;

import com.calmedor.android.app.util.LogUtils;

import java.util.List;

/**
 * Passes consumption results to the activity.
 */
class ConsumeMultiFinishedListener implements g {
    final BaseActivity activity;

    ConsumeMultiFinishedListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConsumeMultiFinished(List<m> purchases, List<k> results) {
        LogUtils.dt("BaseActivity", "Consumption finished. Purchases: " + purchases + ", results: " + results);

        // This is logged before any result is checked.
        LogUtils.dt("BaseActivity", "Consumption successful. Provisioning.");

        // Without a helper the activity gets no callback.
        if (activity.mHelper == null) {
            return;
        }

        activity.onConsumeMultiFinished(purchases, results);
    }
}
