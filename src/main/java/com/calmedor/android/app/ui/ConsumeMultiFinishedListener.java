/*
 * Receives the result of consuming several purchases at once and forwards the purchase list with
 * its per-item result list to the activity's own consumption handler.
 */
package com.calmedor.android.app.ui;

import org.onepf.oms.appstore.googleUtils.IabHelper.OnConsumeMultiFinishedListener;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;

import com.calmedor.android.app.util.LogUtils;

import java.util.List;

class ConsumeMultiFinishedListener implements OnConsumeMultiFinishedListener {
    final BaseActivity activity;

    ConsumeMultiFinishedListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
        LogUtils.dt("BaseActivity", "Consumption finished. Purchases: " + purchases + ", results: " + results);

        LogUtils.dt("BaseActivity", "Consumption successful. Provisioning.");

        // When the activity's billing helper is null the results are dropped here, so the activity
        // hook is never reached.
        if (activity.mHelper == null) {
            return;
        }

        activity.onConsumeMultiFinished(purchases, results);
    }
}
