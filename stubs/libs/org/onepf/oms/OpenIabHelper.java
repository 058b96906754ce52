// Stand-in for OpenIAB's OpenIabHelper (not served by any registry): billing whose purchases end unpaid unless a test sets sPurchaseHandler.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OpenIabHelper {
    public static final int SETUP_RESULT_NOT_STARTED = -1;
    public static final int SETUP_RESULT_SUCCESSFUL = 0;
    public static final int SETUP_RESULT_FAILED = 1;
    public static final int SETUP_DISPOSED = 2;
    public static final int SETUP_IN_PROGRESS = 3;

    /** Decides whether a purchase flow gets paid. */
    public interface PurchaseHandler {
        boolean isPaid(String sku, String itemType);
    }

    /** Test hook; null (the default) means no purchase is ever paid. */
    public static volatile PurchaseHandler sPurchaseHandler;

    /** Paid and not yet consumed purchases of this process, by SKU: the store account. */
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();

    // The stand-in store lists every product at one price.
    private static final long PRICE_MICROS = 990000;
    private static final String PRICE_CURRENCY = "USD";
    private static final String PRICE_TEXT = "$0.99";

    private final Map<String, String> mStoreKeys;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mSetupState = SETUP_RESULT_NOT_STARTED;
    private String mAppstoreName;

    public OpenIabHelper(Context context, Options options) {
        mStoreKeys = options.mStoreKeys;
    }

    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        if (mSetupState != SETUP_RESULT_NOT_STARTED) {
            throw new IllegalStateException("Setup was already started");
        }
        mSetupState = SETUP_IN_PROGRESS;
        post(() -> {
            IabResult result;
            if (mStoreKeys.isEmpty()) {
                mSetupState = SETUP_RESULT_FAILED;
                result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No store key given");
            } else {
                // The first store key given names the connected store, whereas OpenIAB picks among
                // the stores it finds on the device.
                mAppstoreName = mStoreKeys.keySet().iterator().next();
                mSetupState = SETUP_RESULT_SUCCESSFUL;
                result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful");
            }
            listener.onIabSetupFinished(result);
        });
    }

    public int getSetupState() {
        return mSetupState;
    }

    public String getConnectedAppstoreName() {
        return mAppstoreName;
    }

    public void dispose() {
        mSetupState = SETUP_DISPOSED;
    }

    /** No purchase screen is ever started, so no activity result belongs to the helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final IabHelper.QueryInventoryFinishedListener listener) {
        checkSetupDone();
        final Inventory inventory = new Inventory();
        if (querySkuDetails) {
            addSkus(inventory, IabHelper.ITEM_TYPE_INAPP, moreItemSkus);
            addSkus(inventory, IabHelper.ITEM_TYPE_SUBS, moreSubsSkus);
        }
        synchronized (sOwned) {
            // Owned purchases come only from the static sOwned map, which every helper shares and
            // each new process starts empty, whereas OpenIAB reads them from the store.
            inventory.getPurchaseMap().putAll(sOwned);
        }
        post(() -> listener.onQueryInventoryFinished(
                new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful"), inventory));
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   final IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone();
        PurchaseHandler handler = sPurchaseHandler;
        // No purchase screen starts: sPurchaseHandler decides at once, whereas OpenIAB opens the
        // store's purchase flow and answers through handleActivityResult.
        if (handler == null || !handler.isPaid(sku, itemType)) {
            post(() -> listener.onIabPurchaseFinished(new IabResult(
                    IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Purchases are not available"), null));
            return;
        }
        // The order id and token are random and the signature is empty, whereas a store returns
        // signed purchase data.
        final Purchase purchase = new Purchase(itemType, "standin." + UUID.randomUUID(), act.getPackageName(), sku,
                System.currentTimeMillis(), extraData, UUID.randomUUID().toString(), "", mAppstoreName);
        synchronized (sOwned) {
            sOwned.put(sku, purchase);
        }
        post(() -> listener.onIabPurchaseFinished(
                new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), purchase));
    }

    public void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
        checkSetupDone();
        final IabResult result = consume(purchase);
        post(() -> listener.onConsumeFinished(purchase, result));
    }

    public void consumeAsync(final List<Purchase> purchases, final IabHelper.OnConsumeMultiFinishedListener listener) {
        checkSetupDone();
        final List<IabResult> results = new ArrayList<>();
        for (Purchase purchase : purchases) {
            results.add(consume(purchase));
        }
        post(() -> listener.onConsumeMultiFinished(purchases, results));
    }

    private static IabResult consume(Purchase purchase) {
        synchronized (sOwned) {
            Purchase owned = sOwned.get(purchase.getSku());
            if (owned == null || !owned.getToken().equals(purchase.getToken())) {
                return new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                        "Item not owned: " + purchase.getSku());
            }
            sOwned.remove(purchase.getSku());
        }
        return new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
    }

    private static void addSkus(Inventory inventory, String itemType, List<String> skus) {
        if (skus == null) return;
        for (String sku : skus) {
            // Every SKU asked for is listed, titled by its own name at the one fixed price,
            // whereas a store leaves out SKUs it does not know.
            inventory.getSkuMap().put(sku,
                    new SkuDetails(itemType, sku, sku, "", PRICE_MICROS, PRICE_CURRENCY, PRICE_TEXT));
        }
    }

    private void checkSetupDone() {
        if (mSetupState != SETUP_RESULT_SUCCESSFUL) {
            throw new IllegalStateException("Billing setup is not done (state " + mSetupState + ")");
        }
    }

    /** Answers on the main thread, as the store would; nothing is delivered after dispose(). */
    private void post(final Runnable task) {
        mHandler.post(() -> {
            if (mSetupState != SETUP_DISPOSED) task.run();
        });
    }

    public static class Options {
        private final Map<String, String> mStoreKeys;

        private Options(Map<String, String> storeKeys) {
            mStoreKeys = storeKeys;
        }

        public static class Builder {
            private final Map<String, String> mStoreKeys = new LinkedHashMap<>();

            public Builder addStoreKeys(Map<String, String> storeKeys) {
                mStoreKeys.putAll(storeKeys);
                return this;
            }

            public Options build() {
                return new Options(new LinkedHashMap<>(mStoreKeys));
            }
        }
    }
}
