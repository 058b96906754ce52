/*
 * Processes the owned-purchase inventory after a query. It picks purchases of known SKUs that pass
 * the store or payload check and hands them to the activity for asynchronous verification with the
 * activity's verify listener. The activity hook is reached on both success and failure, but not
 * when the billing helper is null.
 */
package com.calmedor.android.app.ui;

import org.onepf.oms.appstore.googleUtils.IabHelper.QueryInventoryFinishedListener;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

import com.calmedor.android.app.util.IABUtils;
import com.calmedor.android.app.util.ListManagerUtils;
import com.calmedor.android.app.util.LogUtils;

import java.util.List;

class InventoryQueryFinishedListener implements QueryInventoryFinishedListener {
    final BaseActivity activity;

    InventoryQueryFinishedListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        LogUtils.dt("BaseActivity", "Query inventory finished.");

        if (activity.mHelper == null) {
            return;
        }

        if (result.isFailure()) {
            LogUtils.et("BaseActivity", "Failed to query inventory: " + result);
            activity.onQueryInventoryFinished(result, inventory);
            return;
        }

        LogUtils.dt("BaseActivity", "Query inventory was successful.");

        List<Purchase> initialVerificationList = null;
        LogUtils.dt("BaseActivity", "Purchase details: " + inventory.getPurchaseMap().values());
        // In-app and subscription SKUs are merged into one list so a single contains check covers
        // both kinds.
        List<String> skuList = IABUtils.getInAppSkuList();
        skuList.addAll(IABUtils.getSubsSkuList());
        for (Purchase purchase : inventory.getPurchaseMap().values()) {
            // Purchases from the store named here skip the developer payload check; every other
            // purchase must pass it, and a SKU in neither list is ignored.
            if (skuList.contains(purchase.getSku()) &&
               ("com.nokia.nstore".equals(purchase.getAppstoreName()) || IABUtils.verifyDeveloperPayload(activity, purchase))) {
                // This needs to be verified, add the purchase to the list
                LogUtils.dt("BaseActivity", "We have coins or subs. Add it to verifiing list.");
                initialVerificationList = ListManagerUtils.add(initialVerificationList, purchase);
            }
        }

        // The list stays null until a first match, so null means there is nothing to verify. An
        // IllegalStateException from starting verification only skips it, and the hook below still
        // runs.
        if (initialVerificationList != null) {
            LogUtils.dt("BaseActivity", "We have purchases. Verifying it.");
            try {
                activity.verifyPurchaseAsync(initialVerificationList, activity.mVerifyMultiFinishedListener);
            } catch (IllegalStateException ex) {
                // Verification is skipped
            }
        }
        LogUtils.dt("BaseActivity", "Initial inventory query finished.");
        activity.onQueryInventoryFinished(result, inventory);
    }
}
