/*
 * Runs the in-app purchase flow for a screen, on top of a billing helper (mHelper) and callbacks
 * inherited from BaseActivity. A successful inventory query fills a cached set of product details,
 * drops owned products from it and checks purchase payloads. A click on a product launches the
 * purchase, and its result passes through a payload check, then server verification and, for coin
 * products, consumption, each step handing on to the next listener. One progress dialog
 * (mProgress) and one alert (mAlert) are shared by every step and released in onDestroy.
 * Subclasses draw the store in onUpdateUI and react to new subscriptions in onSubscribed.
 */
package com.calmedor.android.app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.dialog.AlertDialogFragment;
import com.calmedor.android.app.ui.dialog.HeartProgressDialog;
import com.calmedor.android.app.util.Crypto;
import com.calmedor.android.app.util.IABUtils;
import com.calmedor.android.app.util.ListManagerUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public abstract class InAppBaseActivity extends BaseActivity
        implements DialogInterface.OnCancelListener, StoreFragment.Callbacks,
                AlertDialogFragment.Callbacks {
    private static final String TAG = LogUtils.makeLogTag("InAppBaseActivity");

    public static final String EXTRA_ITEM_TYPE = "extra_item_type";

    public static final String EXTRA_SUBS_KIND = "extra_subs_kind";

    /**
     * False until the first updateUi call, which happens on setup failure, on inventory failure or
     * at the end of a load. onCreate resets it, so each new instance starts unloaded.
     */
    private boolean mIsInventoryReceived;

    /**
     * Request code handed to launchPurchaseFlow; the helper's handleActivityResult uses it to
     * claim the matching result in onActivityResult.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    /**
     * At most one progress dialog and one alert exist at a time: setWaitScreen and alert reuse or
     * replace these references, and onDestroy dismisses whatever is still open.
     */
    private ProgressDialog mProgress;
    private AlertDialog mAlert;

    /**
     * Null until an inventory query succeeds. After that it holds the returned product details
     * minus those removed for owned purchases, and both getSkuCollection overloads read it.
     */
    private Collection<SkuDetails> mSkuCollection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsInventoryReceived = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before the window goes away, so none is left attached to a
        // destroyed activity. Network requests tagged with this class's TAG are cancelled so no
        // response is delivered after destruction.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
        WMApi.getInstance().getRequestQueue().cancelAll(TAG);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.dt(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // With no helper the result is dropped without reaching super.onActivityResult.
        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            LogUtils.dt(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Handle item clicking: starts the purchase flow for the sku.
     * @param skuDetails sku details instance.
     */
    @Override
    public void onSkuClick(SkuDetails skuDetails) {
        // A stored user ID of 0, which is also the default when none is saved, blocks buying and
        // offers a login button that calls performUserExit(false).
        final int userId = PrefUtils.getSharedPreferences(this)
                .getInt(WMApp.PREF_USER_ID, 0);
        if (userId == 0) {
            complain("Unable to make a purchase for an unknown user. Your user ID is 0. Try login",
                    null,
                    R.string.main_menu_login,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            performUserExit(false);
                        }
                    });
            return;
        }
        final String sku = skuDetails.getSku();
        // An empty SKU or a missing helper ends the click silently, with no dialog and no wait
        // screen.
        if (TextUtils.isEmpty(sku)) return;
        if (mHelper == null) return;
        // Setup state 0 is the only state that lets the purchase start; any other state is turned
        // into a message by getSetupErrorString.
        if (mHelper.getSetupState() == 0) {
            setWaitScreen(true);
            // The payload is the SKU followed by the user ID, so SKU "a.b" and user 42 give
            // "a.b42". It is encrypted with a key from Crypto.deriveKeyPad over Crypto.getPin().
            // The wait screen shown just before stays up until one of the purchase listeners below
            // clears it.
            final String dataToVerify = sku + userId;
            final String payload = Crypto.encrypt(
                    dataToVerify,
                    Crypto.deriveKeyPad(Crypto.getPin()),
                    null);
            mHelper.launchPurchaseFlow(this, sku,
                    skuDetails.getItemType(),
                    PURCHASE_REQUEST_CODE,
                    mPurchaseFinishedListener,
                    payload);
        }
        else {
            complain(getSetupErrorString(mHelper.getSetupState()));
        }
    }

    /**
     * Returns null when nothing is cached or the cache is empty. Otherwise it returns a new set,
     * so callers can change the result without touching the cache.
     */
    @Override
    public Collection<SkuDetails> getSkuCollection(String itemType, int subsKind) {
        Collection<SkuDetails> result = null;
        if (mSkuCollection != null && mSkuCollection.size() > 0) {
            result = new HashSet<SkuDetails>();
            // An empty item type returns every cached product. "subs" keeps only subscriptions
            // whose SKU is in the list for subsKind. Any other type, such as "inapp", keeps every
            // cached product of exactly that type.
            if (TextUtils.isEmpty(itemType)) {
                result.addAll(mSkuCollection);
            }
            else {
                List<String> skuList = null;
                if ("subs".equals(itemType)) {
                    skuList = IABUtils.getSubsSkuList(subsKind);
                }
                for (SkuDetails sku : mSkuCollection) {
                    if (itemType.equals(sku.getItemType())) {
                        if (skuList == null || skuList.contains(sku.getSku())) {
                            result.add(sku);
                        }
                    }
                }
            }
        }
        return result;
    }

    /** The products come with the app config: a config that arrives after the inventory query asks again. */
    @Override
    protected void onReceiveLocalBroadcast(Context context, Intent intent) {
        super.onReceiveLocalBroadcast(context, intent);
        if (WMApp.ACTION_CONFIG_UPDATED.equals(intent.getAction()) && mHelper != null
                && mHelper.getSetupState() == 0) {
            mHelper.queryInventoryAsync(true, getMoreItemSkus(), getMoreSubsSkus(), mGotInventoryListener);
        }
    }

    @Override
    public void onRetryClicked(int extra) {
        // Retry presses are only logged; nothing is requested again here.
        LogUtils.dt(TAG, "Dialog retry button is clicked. Type: " + extra);
    }

    /**
     * Cancelling a dialog that has this activity as its cancel listener closes the whole screen,
     * not just the dialog.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        LogUtils.dt(TAG, "Progress dialog is canceled.");
        finish();
    }

    /* Overridden callbacks */
    @Override
    protected void onIabSetupFinished(IabResult result) {
        super.onIabSetupFinished(result);
        // On setup failure the UI is drawn at once with no cached products, so subclasses see
        // isInventoryReceived true and a null collection.
        if (!result.isSuccess()) updateUi();
    }

    @Override
    protected void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        super.onQueryInventoryFinished(result, inventory);
        if (result.isFailure()) {
            updateUi();
            return;
        }

        // Each successful query replaces the previous cache with a fresh set, so products removed
        // by an earlier query are rebuilt from the new inventory.
        mSkuCollection = new HashSet<SkuDetails>();
        mSkuCollection.addAll(inventory.getSkuMap().values());

        LogUtils.dt(TAG, "Sku details: " + mSkuCollection);

        // Each list holds the in-app entries followed by the subscription ones. Exact SKUs are
        // matched by list membership, masks by a substring test on the purchase's SKU.
        List<String> skuList = IABUtils.getInAppSkuList();
        skuList.addAll(IABUtils.getSubsSkuList());

        List<String> skuMaskList = IABUtils.getInAppSkuMaskList();
        skuMaskList.addAll(IABUtils.getSubsSkuMaskList());

        boolean hasInAppPurchase = false;
        final List<Purchase> failedPurchases = new ArrayList<Purchase>();
        // Each owned purchase counts as one of this app's if its SKU matches exactly, or if the
        // first mask found inside its SKU matches (mask "abc" matches "x.abc.1"). It then passes
        // if its app store name equals the one exempt store literal or its developer payload
        // verifies, and fails otherwise. A passing purchase that is not a subscription sets
        // hasInAppPurchase.
        for(Purchase p : inventory.getPurchaseMap().values()) {
            if (skuList.contains(p.getSku())) {
                if ("com.nokia.nstore".equals(p.getAppstoreName()) ||
                        IABUtils.verifyDeveloperPayload(this, p)) {
                    if (!"subs".equals(p.getItemType())) {
                        hasInAppPurchase = true;
                    }
                }
                else ListManagerUtils.add(failedPurchases, p);
                // This continue skips the removal loop below, so a purchase matched by exact SKU
                // stays in mSkuCollection. Only purchases reached through the mask loop, or
                // matched by nothing, are taken out of it.
                continue;
            }
            else {
                for (String mask : skuMaskList) {
                    if (p.getSku().contains(mask)) {
                        if ("com.nokia.nstore".equals(p.getAppstoreName()) ||
                                IABUtils.verifyDeveloperPayload(this, p)) {
                            if (!"subs".equals(p.getItemType())) {
                                hasInAppPurchase = true;
                            }
                        }
                        else ListManagerUtils.add(failedPurchases, p);
                        break;
                    }
                }
            }
            // The break right after remove ends the iteration, so the iterator is never advanced
            // over the changed set. At most one entry is removed per purchase.
            for (SkuDetails sku : mSkuCollection) {
                if (sku.getSku().equals(p.getSku())) {
                    // remove purchased items from item list
                    mSkuCollection.remove(sku);
                    break;
                }
            }
        }

        LogUtils.dt(TAG, "Sku details (purchases removed): " + mSkuCollection);

        // All payload failures from this query are reported in one dialog, whose extra button
        // sends every one of them to the feedback screen.
        if (failedPurchases.size() > 0) {
            complain(new IabResult(-1003,
                            getString(R.string.balance_verification_failed)).toString(),
                    null,
                    R.string.settings_feedback,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendFeedbackReport(failedPurchases);
                        }
                    }
            );
        }
        // When a verified non-subscription purchase exists, this method neither draws the UI nor
        // clears the wait screen, so the screen stays in its loading state here.
        if (!hasInAppPurchase) {
            updateUi();
            setWaitScreen(false);
        }
    }

    @Override
    protected void onVerifyMultiFinished(final List<Purchase> verifiedPurchases,
                                            final List<Purchase> failedPurchases) {
        super.onVerifyMultiFinished(verifiedPurchases, failedPurchases);

        // A null verified list ends the loading state at once, and a list holding only
        // subscriptions does the same below. A list with any non-subscription purchase leaves both
        // steps untouched here; onConsumeMultiFinished is where they happen.
        if (verifiedPurchases == null) {
            updateUi();
            setWaitScreen(false);
        }
        else {
            LogUtils.dt(TAG, "We have verified purchases. Consuming it if needed.");
            List<Purchase> itemsToConsume = null;
            for (Purchase purchase : verifiedPurchases) {
                if (!"subs".equals(purchase.getItemType())) {
                    itemsToConsume = ListManagerUtils.add(itemsToConsume, purchase);
                }
            }

            if (itemsToConsume == null) {
                updateUi();
                setWaitScreen(false);
            }
        }

        // Failed verifications get the same feedback dialog as payload failures, and every failed
        // purchase is passed to sendFeedbackReport when the button is pressed.
        if (failedPurchases == null) return;

        StringBuilder failedIds = new StringBuilder();
        for (Purchase f : failedPurchases) {
            if (!failedIds.toString().isEmpty()) {
                failedIds.append(", ");
            }
            failedIds.append(f.getSku());
        }

        complain(new IabResult(-1003,
                        getString(R.string.balance_verification_failed)).toString(),
                null,
                R.string.settings_feedback,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendFeedbackReport(failedPurchases);
                    }
                }
        );
    }

    @Override
    protected void onConsumeMultiFinished(final List<Purchase> purchases,
                                         final List<IabResult> results) {
        super.onConsumeMultiFinished(purchases, results);
        // The UI is redrawn and the wait screen cleared whatever the consumption results were.
        updateUi();
        setWaitScreen(false);
    }

    /**
     * Both SKU lists come from IABUtils and are the ones passed to queryInventoryAsync when the
     * app config changes.
     */
    @Override
    protected java.util.List<String> getMoreItemSkus() {
        return IABUtils.getInAppSkuList();
    }

    @Override
    protected java.util.List<String> getMoreSubsSkus() {
        return IABUtils.getSubsSkuList();
    }

    /**
     * Lets subclasses tell a store that has not loaded yet from an empty one. It is true once
     * updateUi has run, even after a setup or query failure.
     */
    protected boolean isInventoryReceived() {
        return mIsInventoryReceived;
    }

    /**
     * Handles a finished purchase: checks the developer payload and starts its verification.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            LogUtils.dt(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // Every failure clears the wait screen. Response -1005 does so without a dialog, while
            // every other failure code is shown as the result's text.
            if (result.isFailure()) {
                if (result.getResponse() != -1005) {
                    complain(result.toString());
                }
                LogUtils.dt(TAG, "Purchase failed: " + purchase);
                setWaitScreen(false);
                return;
            }

            // A payload that does not verify stops the flow before server verification and offers
            // a feedback report for this single purchase.
            if (!IABUtils.verifyDeveloperPayload(InAppBaseActivity.this, purchase)) {
                complain(new IabResult(-1003,
                                getString(R.string.balance_verification_failed)).toString(),
                        null,
                        R.string.settings_feedback,
                        new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                                sendFeedbackReport(purchase);
                           }
                        }
                );
                setWaitScreen(false);
                return;
            }

            LogUtils.dt(TAG, "Purchase successful. Verifying it.");
            // When verifyPurchaseAsync throws IllegalStateException, this listener hands on to no
            // one. The catch therefore shows a message and clears the wait screen itself: the
            // balance message if the SKU contains "inapp.coins_", the subscription message
            // otherwise.
            try {
                verifyPurchaseAsync(purchase, mVerifyFinishedListener);
            }
            catch (IllegalStateException ex) {
                if (purchase.getSku().contains("inapp.coins_")) {
                    complain(getString(R.string.balance_data_in_process));
                }
                else {
                    complain(getString(R.string.subs_data_in_process));
                }
                setWaitScreen(false);
                return;
            }
        }
    };

    /**
     * Handles the result of a purchase verification.
     */
    IABUtils.OnVerifyFinishedListener mVerifyFinishedListener = new IABUtils.OnVerifyFinishedListener() {
        @Override
        public void onVerifyFinished(final Purchase purchase, IabResult result) {
            LogUtils.dt(TAG, "Verification finished. Purchase: " + purchase + ", result: " + result);
            // mVerifyTask is cleared before the finishing check, so a later verification can start
            // even when this result is ignored.
            mVerifyTask = null;
            if (isFinishing() || mHelper == null) return;
            if (result.isFailure()) {
                // Response -1003, the code this class pairs with the verification-failed text,
                // offers a feedback report. Any other failure shows a data-in-process message
                // chosen by whether the SKU contains "inapp.coins_".
                if (result.getResponse() == -1003) {
                    complain(new IabResult(-1003,
                                    getString(R.string.balance_verification_failed)).toString(),
                            null,
                            R.string.settings_feedback,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendFeedbackReport(purchase);
                                }
                             }
                    );
                }
                else {
                    if (purchase.getSku().contains("inapp.coins_")) {
                        complain(getString(R.string.balance_data_in_process));
                    }
                    else {
                        complain(getString(R.string.subs_data_in_process));
                    }
                }
                setWaitScreen(false);
                return;
            }

            // Coin products are consumed and keep the wait screen up until
            // mConsumeFinishedListener clears it. Other products clear it now, and subscriptions
            // are passed to onSubscribed first.
            if (purchase.getSku().contains("inapp.coins_")) {
                LogUtils.dt(TAG, "We have coins: " + purchase.getSku() +
                        ". Starting coins consumption.");
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
            else {
                if ("subs".equals(purchase.getItemType())) {
                    onSubscribed(purchase);
                }
                setWaitScreen(false);
                LogUtils.dt(TAG, "Purchase verification query finished.");
            }
        }
    };

    /**
     * Handles the result of a coins consumption.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogUtils.dt(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // Unlike the other listeners, this one checks neither mHelper nor isFinishing, and it
            // clears the wait screen on both outcomes.
            if (result.isSuccess()) {
                LogUtils.dt(TAG, "Consumption successful. Provisioning.");
                alert(getString(R.string.balance_coins_credited));
            }
            else {
                complain(getString(R.string.balance_data_in_process));
            }
            setWaitScreen(false);
            LogUtils.dt(TAG, "End consumption flow.");
        }
    };

    /**
     * Wraps the four-argument alert in a catch that discards any exception, so a dialog that fails
     * to show is silent. complain calls the four-argument form directly and gets no such catch.
     */
    void alert(String message) {
        try {
            alert(message, null, 0, null);
        }
        catch (Exception e) {
        }
    }

    void alert(String message,
               String title,
               int buttonTextId,
               DialogInterface.OnClickListener buttonClickListener) {
        // Dismissing the previous alert keeps only one on screen and keeps mAlert pointing at the
        // visible one for onDestroy. The OK button is always present. The extra positive button,
        // and with it buttonTextId, is used only when a listener is given, so callers pass 0 when
        // they have none.
        if (mAlert != null) mAlert.dismiss();
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        if (!TextUtils.isEmpty(title)) bld.setTitle(title);
        bld.setMessage(message);
        bld.setNeutralButton(R.string.button_ok, null);
        if (buttonClickListener != null) {
            bld.setPositiveButton(buttonTextId, buttonClickListener);
        }
        LogUtils.dt(TAG, "Showing alert dialog: " + message);
        mAlert = bld.create();
        mAlert.show();
    }

    void complain(String message) {
        complain(message, null, 0, null);
    }

    /**
     * Logs the message as an error, then shows it through the same single-alert path as alert.
     */
    void complain(String message,
                  String title,
                  int buttonTextId,
                  DialogInterface.OnClickListener buttonClickListener) {
        LogUtils.et(TAG, "Error: " + message);
        alert(message, title, buttonTextId, buttonClickListener);
    }

    /**
     * Repeated calls with the same value change nothing: true reuses an open dialog, and false
     * does nothing when none is shown. Any listener can therefore clear the screen without knowing
     * who showed it.
     */
    void setWaitScreen(boolean set) {
        LogUtils.dt(TAG, "setWaitScreen: isSet = " + set);
        LogUtils.dt(TAG, "setWaitScreen: mProgress = " + mProgress);

        if (set) {
            if (mProgress == null) {
                mProgress = HeartProgressDialog.createAndShow(this);
            }
        }
        else {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }
    }

    /**
     * The flag is set before onUpdateUI, so a subclass drawing the UI already sees
     * isInventoryReceived return true.
     */
    void updateUi() {
        mIsInventoryReceived = true;
        onUpdateUI();
    }

    /**
     * Called from updateUi after every load outcome, success or failure; subclasses read the
     * products through getSkuCollection.
     */
    protected abstract void onUpdateUI();

    protected Collection<SkuDetails> getSkuCollection() {
        return mSkuCollection;
    }

    /**
     * Called after a verified subscription purchase, before the wait screen is cleared.
     */
    protected abstract void onSubscribed(Purchase purchase);

    /**
     * Opens the feedback screen with the details of a purchase.
     */
    void sendFeedbackReport(final Purchase purchase) {
        // Wraps the single purchase in a list so both overloads build the same report.
        ArrayList<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(purchase);
        sendFeedbackReport(purchases);
    }

    /**
     * Opens the feedback screen with the details of the purchases.
     */
    void sendFeedbackReport(final List<Purchase> purchases) {
        // Each purchase adds one block of labelled fields, each line ending in "\n\r", including
        // its token, signature and original JSON. The text goes to FeedbackActivity with feedback
        // type 1.
        StringBuilder info = new StringBuilder();

        for (Purchase p : purchases) {
            info.append("App name: ").append(getString(R.string.app_name))
                .append(". App store: ").append(p.getAppstoreName()).append(".\n\r")
                .append("Order id: ").append(p.getOrderId()).append(".\n\r")
                .append("Package: ").append(p.getPackageName()).append(".\n\r")
                .append("Product id: ").append(p.getSku()).append(".\n\r")
                .append("Purchase time: ").append(p.getPurchaseTime()).append(".\n\r")
                .append("Purchase state: ").append(p.getPurchaseState()).append(".\n\r")
                .append("Payload: ").append(p.getDeveloperPayload()).append(".\n\r")
                .append("Token: ").append(p.getToken()).append(".\n\r")
                .append("Signature: ").append(p.getSignature()).append(".\n\r")
                .append("Original json: ").append(p.getOriginalJson()).append("\n\r");
        }
        Intent feedback = new Intent(this, FeedbackActivity.class);
        feedback.putExtra("extra_feedback_type", 1);
        feedback.putExtra("extra_purchase_info", info.toString());
        startActivity(feedback);
    }

    /**
     * Maps the helper's non-zero setup states to messages. States -1, 1, 2 and 3 each have their
     * own string, and any other value falls back to the store-not-available text.
     */
    private String getSetupErrorString(int result) {
        switch (result) {
        case -1:
            return getString(R.string.error_openiab_setup_not_started);
        case 1:
            return getString(R.string.error_openiab_setup_result_failure);
        case 2:
            return getString(R.string.error_openiab_setup_disposed);
        case 3:
            return getString(R.string.error_openiab_setup_in_progress);
        default:
            return getString(R.string.balance_store_not_available);
        }
    }
}
