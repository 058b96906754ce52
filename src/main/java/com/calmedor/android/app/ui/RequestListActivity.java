/*
 * Keeps the subscription purchases from the store's inventory query in mSubs and exposes
 * package-private methods to check for them, start their verification and read whether one is
 * pending. The inventory query has to finish before verifySubscriptions has anything to send. When
 * verification ends, the wait flag is cleared and the RequestListFragment pane gets
 * onVerifyFinished. Answers from the reject confirmation come back through onReject and onCancel,
 * which find the user's row by id in the fragment's mRequests and apply or undo the rejection.
 */
package com.calmedor.android.app.ui;

import android.support.v4.app.Fragment;

import com.calmedor.android.app.model.RequestUser;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.ui.dialog.RejectRequestDialogFragment;
import com.calmedor.android.app.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;

import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

/**
 * Hosts the request list of the older screens (RequestListFragment; its arguments come from the
 * intent extras) and the check of request subscriptions: incoming requests stay closed until the
 * subscriptions found in the store are verified.
 */
public class RequestListActivity extends SinglePaneActivity
        implements RejectRequestDialogFragment.RejectRequestDialogListener {

    /**
     * Filled only by onQueryInventoryFinished; emptied again on each query and after each
     * verification.
     */
    private final List<Purchase> mSubs = new ArrayList<>();
    /**
     * True from the start of verification until onVerifyMultiFinished runs.
     */
    private boolean mIsWaitVerify;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupBackNavigation();
    }

    @Override
    protected Fragment onCreatePane() {
        return new RequestListFragment();
    }

    /**
     * Milliseconds left of the open requests.
     */
    long getTimeLeft() {
        // Read from shared preferences; 0 when the value was never stored.
        return PrefUtils.getSharedPreferences(this).getLong(PrefUtils.PREF_REQUESTS_TIME_LEFT, 0);
    }

    boolean isWaitVerify() {
        return mIsWaitVerify;
    }

    boolean hasSubscriptions() {
        return !mSubs.isEmpty();
    }

    void verifySubscriptions() {
        // With nothing to verify the wait flag stays unset and onVerifyFinished is not triggered.
        if (mSubs.isEmpty()) {
            return;
        }
        mIsWaitVerify = true;
        try {
            // A copy is passed so that clearing mSubs in the callbacks does not change the list
            // under verification.
            verifyPurchaseAsync(new ArrayList<>(mSubs), mVerifyMultiFinishedListener);
        } catch (IllegalStateException ignored) {
            // A verification is running; its end is reported the same way.
        }
    }

    @Override
    protected void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        super.onQueryInventoryFinished(result, inventory);
        // Clearing first makes a repeated query replace the list rather than add duplicates.
        mSubs.clear();
        if (inventory != null && inventory.getPurchaseMap() != null) {
            for (Purchase purchase : inventory.getPurchaseMap().values()) {
                // Only items of type "subs" are kept; other purchase types are skipped.
                if ("subs".equals(purchase.getItemType())) {
                    mSubs.add(purchase);
                }
            }
        }
    }

    @Override
    protected void onVerifyMultiFinished(List<Purchase> verifiedPurchases, List<Purchase> failedPurchases) {
        super.onVerifyMultiFinished(verifiedPurchases, failedPurchases);
        // Cleared even when some purchases failed, so a new verification needs a new inventory
        // query.
        mSubs.clear();
        mIsWaitVerify = false;
        Fragment fragment = getFragment();
        if (fragment instanceof RequestListFragment) {
            ((RequestListFragment) fragment).onVerifyFinished();
        }
    }

    @Override
    public void onReject(SurfUser user) {
        RequestListFragment fragment = getListFragment();
        // Matched by id rather than by reference, and the fragment's own list entry is what gets
        // passed on; -1 (no fragment or user not listed) does nothing.
        int position = indexOf(fragment, user);
        if (position >= 0) {
            fragment.applyReject(fragment.mRequests.get(position), position);
        }
    }

    @Override
    public void onCancel(SurfUser user) {
        RequestListFragment fragment = getListFragment();
        int position = indexOf(fragment, user);
        if (position >= 0) {
            fragment.undoReject(fragment.mRequests.get(position), position);
        }
    }

    private RequestListFragment getListFragment() {
        Fragment fragment = getFragment();
        return fragment instanceof RequestListFragment ? (RequestListFragment) fragment : null;
    }

    /**
     * Linear scan that returns the first index whose id equals the user's id.
     */
    private static int indexOf(RequestListFragment fragment, SurfUser user) {
        if (fragment != null && user != null) {
            for (int i = 0; i < fragment.mRequests.size(); i++) {
                RequestUser request = fragment.mRequests.get(i);
                if (request.id == user.id) {
                    return i;
                }
            }
        }
        return -1;
    }
}
