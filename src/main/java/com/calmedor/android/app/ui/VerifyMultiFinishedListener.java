/*
 * Sorts the outcome of verifying several purchases. Successful ones become valid, those failing
 * with code -1003 become bad, and the rest are dropped. Valid non-subscription purchases are sent
 * for consumption with the activity's consume listener. The valid and bad lists, either of which
 * may be null, then go to the activity.
 */
package com.calmedor.android.app.ui;

import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;

import com.calmedor.android.app.util.IABUtils;
import com.calmedor.android.app.util.ListManagerUtils;
import com.calmedor.android.app.util.LogUtils;

import java.util.List;

class VerifyMultiFinishedListener implements IABUtils.OnVerifyMultiFinishedListener {
    final BaseActivity activity;

    VerifyMultiFinishedListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVerifyMultiFinished(List<Purchase> purchases, List<IabResult> results) {
        LogUtils.dt("BaseActivity", "Verification finished. Purchases: " + purchases + ", results: " + results);
        // The task reference is cleared before the helper check, so a finished verification is
        // forgotten even when its result is then dropped.
        activity.mVerifyTask = null;
        if (activity.mHelper == null) {
            return;
        }

        List<Purchase> validPurchases = null;
        List<Purchase> badPurchases = null;
        // Purchases and results are paired by index, so the results list must be at least as long
        // as the purchases list.
        for (int idx = 0; idx < purchases.size(); idx++) {
            IabResult result = results.get(idx);
            Purchase purchase = purchases.get(idx);

            if (result.isSuccess()) {
                // Verification is ok
                validPurchases = ListManagerUtils.add(validPurchases, purchase);
            }
            else if (result.getResponse() == -1003) {
                // Verification failed
                badPurchases = ListManagerUtils.add(badPurchases, purchase);
            }
        }

        LogUtils.dt("BaseActivity", "Verified purchases: " + validPurchases);
        if (validPurchases != null) {
            // Purchases that are not subscriptions are consumed
            LogUtils.dt("BaseActivity", "We have verified purchases. Consuming it if needed.");

            List<Purchase> coins = null;
            for (Purchase purchase : validPurchases) {
                // Anything whose item type is not "subs" counts as consumable, including a null
                // type.
                if (!"subs".equals(purchase.getItemType())) {
                    // One-time coins
                    coins = ListManagerUtils.add(coins, purchase);
                }
            }

            if (coins != null) {
                LogUtils.dt("BaseActivity", "We have coins. Consuming it.");
                activity.mHelper.consumeAsync(coins, activity.mConsumeMultiFinishedListener);
            }
        }

        LogUtils.dt("BaseActivity", "Purchase verification query finished.");
        // Reached whether or not consumption was started, and before any consumption completes.
        activity.onVerifyMultiFinished(validPurchases, badPurchases);
    }
}
