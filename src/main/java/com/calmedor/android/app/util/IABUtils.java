/*
 * Builds SKU lists for the billing layer from the Config coin, request and power product maps,
 * checks a purchase's developer payload against the stored user id, and turns subscription SKUs
 * into lengths in days. setInAppConfig fills a store row's item and bonus counts from the matching
 * coin product. VerifyPurchaseTask sends Google Play purchases to the server for verification on a
 * background thread and records analytics for each outcome. It then reports the results to weakly
 * held listeners on the main thread. Every SKU lookup reads the static Config maps at call time,
 * so its result follows whatever those maps hold at that moment.
 */
package com.calmedor.android.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.adapter.StoreAdapter;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.SkuManager;

public class IABUtils {

    private static final String TAG = "IABUtils";

    public static final String SKU_COINS_MASK = "inapp.coins_";

    public static final String SKU_SUBS_VISITORS_MASK = "inapp.visitors_subscr_";

    public static final String SKU_SUBS_WANNAPOWER_MASK = "inapp.wannapower_subscr_";

    /**
     * Filled only by init, so it stays empty until init has run; because it is a set, calling init
     * again adds no duplicates.
     */
    public static final Set<String> POPULAR_SKUS_MASK = new HashSet<>();

    private IABUtils() {

    }

    public static void init(Context context) {
        POPULAR_SKUS_MASK.add("inapp.coins_550");
        POPULAR_SKUS_MASK.add("inapp.visitors_subscr_31");
        POPULAR_SKUS_MASK.add("inapp.wannapower_subscr_m");
        SkuManager.getInstance();
    }

    /**
     * Selector values for getSubsSkuList(int): ALL_SUBS merges both subscription maps,
     * REQUESTS_SUB reads only Config.sRequests, and POWER_SUB reads only Config.sWannaPower.
     */
    public static interface SubsKind {

        static final int ALL_SUBS = 0;

        static final int REQUESTS_SUB = 1;

        static final int POWER_SUB = 2;
    }

    /**
     * Collects the id of every coin product in Config.sCoins, in the map's iteration order, and
     * returns an empty list when the map is null.
     */
    public static List<String> getInAppSkuList() {
        List<String> list = new ArrayList<>();
        if (Config.sCoins != null) {
            for (Config.Product product : Config.sCoins.values()) {
                list.add(product.id);
            }
        }
        return list;
    }

    /**
     * Returns prefixes, not full SKUs: a coin SKU such as "inapp.coins_550" begins with
     * SKU_COINS_MASK.
     */
    public static List<String> getInAppSkuMaskList() {
        List<String> list = new ArrayList<>();
        list.add(SKU_COINS_MASK);
        return list;
    }

    public static List<String> getSubsSkuList() {
        return getSubsSkuList(SubsKind.ALL_SUBS);
    }

    public static List<String> getSubsSkuMaskList() {
        List<String> list = new ArrayList<>();
        list.add(SKU_SUBS_VISITORS_MASK);
        list.add(SKU_SUBS_WANNAPOWER_MASK);
        return list;
    }

    /**
     * Builds a fresh list on each call, and a null map adds nothing to it. A subsKind other than
     * the three SubsKind values matches no case and yields an empty list. With ALL_SUBS, request
     * ids come before power ids.
     */
    public static List<String> getSubsSkuList(int subsKind) {
        List<String> list = new ArrayList<>();
        switch (subsKind) {
            case SubsKind.ALL_SUBS: {
                if (Config.sRequests != null) {
                    for (Config.Product product : Config.sRequests.values()) {
                        list.add(product.id);
                    }
                }
                if (Config.sWannaPower != null) {
                    for (Config.Product product : Config.sWannaPower.values()) {
                        list.add(product.id);
                    }
                }
                break;
            }
            case SubsKind.REQUESTS_SUB: {
                if (Config.sRequests != null) {
                    for (Config.Product product : Config.sRequests.values()) {
                        list.add(product.id);
                    }
                }
                break;
            }
            case SubsKind.POWER_SUB: {
                if (Config.sWannaPower != null) {
                    for (Config.Product product : Config.sWannaPower.values()) {
                        list.add(product.id);
                    }
                }
                break;
            }
        }
        return list;
    }

    /**
     * Decrypts the payload with a key derived from Crypto.getPin(). The plaintext must equal the
     * SKU followed directly by the stored user id, so SKU "inapp.coins_550" with user id 42 must
     * decrypt to "inapp.coins_55042". When no user id is stored, 0 is appended.
     */
    public static boolean verifyDeveloperPayload(Context context, org.onepf.oms.appstore.googleUtils.Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        String userPayload = "";
        try {
            userPayload = Crypto.decryptNoSalt(payload, Crypto.deriveKeyPad(Crypto.getPin()));
        } catch (IllegalArgumentException e) {
            // payload could not be decrypted; compare against the empty string
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int myUserId = sp.getInt(WMApp.PREF_USER_ID, 0);
        String sku = purchase.getSku();
        return (sku + myUserId).equals(userPayload);
    }

    /**
     * Searches the power map first, then the request map, and converts the key of the first
     * product whose id equals sku into days. An id present in both maps therefore takes the power
     * entry's period. An unknown sku, or null maps, gives 1.
     */
    public static int getSubscriptionPeriodDays(String sku) {
        if (Config.sWannaPower != null) {
            for (Map.Entry<String, Config.Product> entry : Config.sWannaPower.entrySet()) {
                if (entry.getValue().id.equals(sku)) {
                    return parseSubsKey(entry.getKey());
                }
            }
        }

        if (Config.sRequests != null) {
            for (Map.Entry<String, Config.Product> entry : Config.sRequests.entrySet()) {
                if (entry.getValue().id.equals(sku)) {
                    return parseSubsKey(entry.getKey());
                }
            }
        }
        return 1;
    }

    /**
     * Leaves the wrapper untouched when no coin product id equals the wrapped SKU. The loop has no
     * break, so if several products share that id, the last one iterated wins.
     */
    public static void setInAppConfig(StoreAdapter.WrappedSkuDetails wrappedSkuDetails) {
        Config.Product coinsProduct = null;
        if (Config.sCoins != null) {
            for (Config.Product coins : Config.sCoins.values()) {
                if (coins.id.equals(wrappedSkuDetails.mSkuDetails.getSku())) {
                    coinsProduct = coins;
                }
            }
        }
        if (coinsProduct != null) {
            // A positive saleAmount takes precedence over amount as the shown count; for example,
            // amount 600 with saleAmount 550 shows 550 items.
            wrappedSkuDetails.mItemCount = coinsProduct.saleAmount > 0 ? coinsProduct.saleAmount : coinsProduct.amount;
            // Continuing the example, the bonus is 600 - 550 = 50. It is set only while a sale
            // exists and its endTime is still ahead of the since-boot clock from elapsedRealtime;
            // otherwise mItemBonusCount keeps its previous value.
            int bonusCount = coinsProduct.amount - coinsProduct.saleAmount;
            long time = SystemClock.elapsedRealtime();
            if (bonusCount > 0 && Config.sSale != null && time < Config.sSale.endTime) {
                wrappedSkuDetails.mItemBonusCount = bonusCount;
            }
        }
    }

    /**
     * Maps a subscription key from the Config maps to a day count, for example "3months" gives 91.
     * Any other key, including one that differs only in letter case, gives 1.
     */
    private static int parseSubsKey(String key) {
        int numDays = 1;
        switch (key) {
            case "week":
                numDays = 7;
                break;
            case "month":
                numDays = 30;
                break;
            case "3months":
                numDays = 91;
                break;
            case "6months":
                numDays = 182;
                break;
            case "year":
                numDays = 365;
                break;
            default:
                break;
        }
        return numDays;
    }

    public static interface OnVerifyFinishedListener {

        /**
         * Called on the main thread from onPostExecute with the first purchase and its result.
         */
        void onVerifyFinished(org.onepf.oms.appstore.googleUtils.Purchase purchase, IabResult result);
    }

    public static interface OnVerifyMultiFinishedListener {

        void onVerifyMultiFinished(List<org.onepf.oms.appstore.googleUtils.Purchase> purchase, List<IabResult> result);
    }

    /**
     * Verifies each passed purchase in turn off the main thread and returns one IabResult per
     * purchase, in the same order as mPurchases. A verified purchase gives code 0 with "success";
     * an already active subscription gives code 0 with "409"; anything else gives -1003 with the
     * server response.
     */
    public static class VerifyPurchaseTask extends AsyncTask<org.onepf.oms.appstore.googleUtils.Purchase, Void, List<IabResult>> {

        /**
         * Weak references let a listener, such as a screen, be collected while the task runs; a
         * collected listener is simply not called.
         */
        private final WeakReference<OnVerifyFinishedListener> mListenerRef;

        private final WeakReference<OnVerifyMultiFinishedListener> mMultiListenerRef;

        /**
         * Mirrors the input purchases so that onPostExecute can pair each one with the result at
         * the same index. It is written in doInBackground and read in onPostExecute.
         */
        private final List<org.onepf.oms.appstore.googleUtils.Purchase> mPurchases;

        public VerifyPurchaseTask(OnVerifyFinishedListener listener, OnVerifyMultiFinishedListener multyListener) {
            if (listener != null) {
                mListenerRef = new WeakReference<OnVerifyFinishedListener>(listener);
            } else {
                mListenerRef = null;
            }
            if (multyListener != null) {
                mMultiListenerRef = new WeakReference<>(multyListener);
            } else {
                mMultiListenerRef = null;
            }
            mPurchases = Collections.synchronizedList(new ArrayList<org.onepf.oms.appstore.googleUtils.Purchase>());
        }

        @Override
        protected List<IabResult> doInBackground(org.onepf.oms.appstore.googleUtils.Purchase... purchases) {
            // Starts empty on each run, so its indices line up with the result list built below.
            mPurchases.clear();
            if (purchases == null) {
                return new ArrayList<>();
            }
            List<IabResult> result = new ArrayList<>(purchases.length);
            WMApp app = WMApp.getApp();
            // One logger serves all purchases of this run.
            AppEventsLogger logger = AppEventsLogger.newLogger(app);
            for (org.onepf.oms.appstore.googleUtils.Purchase purchase : purchases) {
                mPurchases.add(purchase);
                String appStoreName = purchase.getAppstoreName();
                LogUtils.dt(TAG, "VerifyPurchaseTask: appStoreName = " + appStoreName);
                // a null response means the purchase was verified successfully
                String response = "-1";
                if (!TextUtils.isEmpty(appStoreName)) {
                    try {
                        switch (appStoreName) {
                            case "com.google.play": {
                                if ("subs".equals(purchase.getItemType())) {
                                    SharedPreferences sp = PrefUtils.getSharedPreferences(app);
                                    String sku = purchase.getSku();
                                    // For a request subscription, a positive stored time left
                                    // means it is still running, so "409" is set without
                                    // contacting the server; the break leaves the store switch and
                                    // skips the server call. A missing preference reads as -1 and
                                    // does not block.
                                    if (IABUtils.getSubsSkuList(IABUtils.SubsKind.REQUESTS_SUB).contains(sku)) {
                                        long msLeft = sp.getLong(PrefUtils.PREF_REQUESTS_TIME_LEFT, -1);
                                        LogUtils.dt(TAG, "VerifyPurchaseTask: requests timeLeft = " + msLeft);
                                        if (msLeft > 0) {
                                            response = "409";
                                            break;
                                        }
                                    } else if (IABUtils.getSubsSkuList(IABUtils.SubsKind.POWER_SUB).contains(sku)) {
                                        // Likewise, a power subscription that is already active
                                        // gives "409" without a server call.
                                        boolean isWannaPower = PrefUtils.isWannaPowered(app);
                                        LogUtils.dt(TAG, "VerifyPurchaseTask: isWannaPowered = " + isWannaPower);
                                        if (isWannaPower) {
                                            response = "409";
                                            break;
                                        }
                                    }
                                    // Reached for subscription SKUs that are in neither list, or
                                    // when the active-subscription check passed.
                                    response = WMApi.verifyGooglePurchaseSubs(app, purchase);
                                } else {
                                    response = WMApi.verifyGooglePurchase(app, purchase);
                                }
                                break;
                            }
                            case "com.amazon.apps": {

                                break;
                            }
                            case "com.nokia.nstore": {

                                break;
                            }
                            case "com.samsung.apps": {

                                break;
                            }
                            case "com.yandex.store": {

                                break;
                            }
                            default: {

                                break;
                            }
                        }
                    } catch (Exception ex) {
                        // An exception from the preference reads or the server calls is logged and
                        // leaves response at its last value.
                        LogUtils.et(TAG, "Can't verify purchase: " + purchase, ex);
                    }
                }

                if (response == null) {
                    result.add(new IabResult(0, "success"));
                    // Logs the same fixed value for every verified purchase, whatever the SKU.
                    logger.logPurchase(BigDecimal.valueOf(0.999), Currency.getInstance("USD"));
                    if (!"subs".equals(purchase.getItemType())) {
                        AnalyticsManager.sendEvent("Billing::InApp::" + purchase.getSku() + "::Success");
                        // The named Purchase events are skipped when FlavorHelper.isX() is true;
                        // the analytics event is sent either way.
                        if (!FlavorHelper.isX()) {
                            logger.logEvent("Purchase");
                            logger.logEvent("Purchase_InApp");
                        }
                    } else {
                        AnalyticsManager.sendEvent("Billing::Subscription::" + purchase.getSku() + "::Success");
                        if (!FlavorHelper.isX()) {
                            logger.logEvent("Purchase");
                            logger.logEvent("Purchase_Subscription");
                        }
                    }
                } else {
                    // A response that is not an integer, such as an error message, fails to parse
                    // and keeps -1, so it is reported as -1003.
                    int errorCode = -1;
                    try {
                        errorCode = Integer.parseInt(response);
                    } catch (NumberFormatException nfe) {

                    }
                    // A 409 is reported with code 0, so the caller sees it as non-failing, but no
                    // success analytics or purchase logging happen for it.
                    if (errorCode == 409) {
                        result.add(new IabResult(0, response));
                    } else {
                        result.add(new IabResult(-1003, response));
                        Map<String, Object> params = new HashMap<>();
                        // Sends the raw response in "status", so response "500" gives
                        // "error::500".
                        params.put("status", "error::" + response);
                        if (!"subs".equals(purchase.getItemType())) {
                            AnalyticsManager.sendEvent("Billing::InApp::" + purchase.getSku(), params);
                        } else {
                            AnalyticsManager.sendEvent("Billing::Subscription::" + purchase.getSku(), params);
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<IabResult> result) {
            // A cancelled task notifies neither listener.
            if (isCancelled()) {
                return;
            }
            if (mListenerRef != null) {
                OnVerifyFinishedListener listener = mListenerRef.get();
                if (listener != null) {
                    // The single listener sees only the first purchase and its result, even when
                    // several purchases were verified.
                    listener.onVerifyFinished(mPurchases.get(0), result.get(0));
                }
            }
            if (mMultiListenerRef != null) {
                OnVerifyMultiFinishedListener listener = mMultiListenerRef.get();
                if (listener != null) {
                    // Passes the task's synchronized list itself, not a copy.
                    listener.onVerifyMultiFinished(mPurchases, result);
                }
            }
        }
    }
}
