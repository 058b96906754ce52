/*
 * Handles the end of in-app billing setup. On success it starts an inventory query for the
 * activity's extra item and subscription SKUs, whose result goes to the activity's inventory
 * listener. On both success and failure it reports the setup result to the activity, unless the
 * helper is null.
 */
package com.calmedor.android.app.ui;

import org.onepf.oms.appstore.googleUtils.IabHelper.OnIabSetupFinishedListener;
import org.onepf.oms.appstore.googleUtils.IabResult;

import com.calmedor.android.app.util.LogUtils;

class IabSetupFinishedListener implements OnIabSetupFinishedListener {
    final BaseActivity activity;

    IabSetupFinishedListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        LogUtils.dt("BaseActivity", "Setup finished.");

        if (activity.mHelper == null) {
            return;
        }

        if (result.isSuccess()) {
            LogUtils.dt("BaseActivity", "Setup successful. Connected store is " +
                    activity.mHelper.getConnectedAppstoreName() + ". Querying inventory.");
            // The query is started before the activity hook is told, and the first argument asks
            // for item details as well as owned purchases.
            activity.mHelper.queryInventoryAsync(true, activity.getMoreItemSkus(), activity.getMoreSubsSkus(), activity.mGotInventoryListener);
            activity.onIabSetupFinished(result);
        }
        else {
            LogUtils.et("BaseActivity", "Problem setting up in-app billing: " + result);
            LogUtils.et("BaseActivity", "Connected store is  " + activity.mHelper.getConnectedAppstoreName());
            activity.onIabSetupFinished(result);
        }
    }
}
