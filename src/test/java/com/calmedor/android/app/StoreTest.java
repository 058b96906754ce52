package com.calmedor.android.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calmedor.android.app.ui.BrowseActivity;
import com.calmedor.android.app.ui.EnterActivityNew;
import com.calmedor.android.app.ui.StoreActivity;
import com.calmedor.android.app.util.Config;
import com.calmedor.android.app.util.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StoreTest extends AppTestBase {

    @Before
    public void freshBilling() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("DBG UNCAUGHT " + t.getName()); e.printStackTrace(System.out); });
        setStatic(Config.class, "sCoins", null);
        setStatic(Config.class, "sPaymentInitialized", false);
        ownedPurchases().clear();
    }

    @After
    public void unpaid() throws Exception {
        OpenIabHelper.sPurchaseHandler = null;
        ownedPurchases().clear();
    }

    /** The stand-in store's account of paid, unconsumed purchases (it outlives one test). */
    private static Map<?, ?> ownedPurchases() {
        try {
            Field field = OpenIabHelper.class.getDeclaredField("sOwned");
            field.setAccessible(true);
            return (Map<?, ?>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clara, signed in (the login stored her id), opens the store as the drawer's Store row does. */
    private StoreActivity openStore() {
        saveSession("email", "clara@example.com", "clara123");
        prefs().edit().putInt(PrefUtils.PREF_USER_ID, 1003).commit();
        return Robolectric.buildActivity(StoreActivity.class).setup().get();
    }

    private static View row(StoreActivity store, String sku) {
        RecyclerView list = store.findViewById(R.id.pager).findViewById(R.id.recycler);
        System.out.println("DBG list=" + list + " coins=" + Config.sCoins + " pager=" + store.findViewById(R.id.pager).getVisibility());
        if (list == null) {
            try {
                Field f = com.android.volley.RequestQueue.class.getDeclaredField("mCurrentRequests");
                f.setAccessible(true);
                System.out.println("DBG Q " + f.get(com.calmedor.android.app.network.WMApi.getInstance().getRequestQueue()));
            } catch (Exception e) { System.out.println("DBG " + e); }
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                if (java.util.Arrays.toString(e.getValue()).contains("volley")) System.out.println("DBG T " + e.getKey().getName() + " " + java.util.Arrays.toString(e.getValue()));
            }
            return null;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTag() instanceof SkuDetails && ((SkuDetails) child.getTag()).getSku().equals(sku)) return child;
        }
        return null;
    }

    @Test
    public void buysCoinsFromTheConfigCatalogue() throws Exception {
        StoreActivity store = openStore();
        waitFor("coin packs", () -> row(store, "inapp.coins_550") != null);
        assertEquals("550", ((TextView) row(store, "inapp.coins_550").findViewById(R.id.tv_title)).getText().toString());

        OpenIabHelper.sPurchaseHandler = (sku, type) -> true;
        server.state().setPurchasesVerified(true);
        row(store, "inapp.coins_550").findViewById(R.id.action_container).performClick();
        waitFor("credited", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ownedPurchases().isEmpty());
        synchronized (server.state()) {
            assertEquals(200 + 550, server.state().user(1003).balance);
        }
    }
}
