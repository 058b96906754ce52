/*
 * Drives the in-app store end to end against the stub server. A signed-in user opens the store and
 * taps a product row. The billing helper's static sPurchaseHandler decides whether the payment
 * goes through, and the stub server's setPurchasesVerified flag decides whether the purchase is
 * credited. Product rows are found by the SkuDetails tag on their views. Results are checked
 * through the server's balance or subscription end together with OpenIabHelper's static owned map.
 * Static config fields and the owned map are reset around each test because they live on across
 * tests in one process.
 */
package com.calmedor.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmedor.android.app.ui.BrowseActivity;
import com.calmedor.android.app.ui.EnterActivityNew;
import com.calmedor.android.app.ui.StoreActivity;
import com.calmedor.android.app.ui.StoreDialogActivity;
import com.calmedor.android.app.ui.WannaPowerTutorialActivity;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.stubserver.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so every product row is laid out. */
@Config(qualifiers = "h2000dp")
public class StoreTest extends AppTestBase {

    @Before
    public void freshStore() throws Exception {
        // Clearing the cached coins and the payment-initialised flag makes each test's store start
        // from an unset config rather than one left by an earlier test.
        setStatic(com.calmedor.android.app.util.Config.class, "sCoins", null);
        setStatic(com.calmedor.android.app.util.Config.class, "sPaymentInitialized", false);
        // The owned map is static, so a purchase left unconsumed by one test would otherwise show
        // up as pending in the next.
        owned().clear();
    }

    @After
    public void unpaidAgain() {
        // With no handler the store refuses purchases, which the first step of
        // purchaseChecksStayInForce relies on with its "not available" alert.
        OpenIabHelper.sPurchaseHandler = null;
        owned().clear();
    }

    /** The stand-in store account (paid, unconsumed purchases): it outlives one test. */
    static Map<?, ?> owned() {
        try {
            // Reads the private static sOwned field by reflection; a missing field or denied
            // access becomes an IllegalStateException, so the test fails at once.
            Field field = OpenIabHelper.class.getDeclaredField("sOwned");
            field.setAccessible(true);
            return (Map<?, ?>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user signed in as the login leaves it (id stored), opening the store as the drawer's Store row does. */
    private static StoreActivity openStore(String type, String id, String token, int userId) {
        // Session and PREF_USER_ID go into prefs before setup(), so the store is created already
        // signed in as that user.
        saveSession(type, id, token);
        prefs().edit().putInt(PrefUtils.PREF_USER_ID, userId).commit();
        return Robolectric.buildActivity(StoreActivity.class).setup().get();
    }

    /** The store row of that product, on whichever page it is shown. */
    private static View row(Activity store, String sku) {
        return find(store.getWindow().getDecorView(), sku);
    }

    private static View find(View view, String sku) {
        // Depth-first search over the view tree: a view matches when its tag is a SkuDetails with
        // that sku, and the first match in child order wins. The result is null when no view in
        // the window carries the product, as for coins on a page not shown.
        if (view.getTag() instanceof SkuDetails && ((SkuDetails) view.getTag()).getSku().equals(sku)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), sku);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void buy(Activity store, String sku) {
        // Taps the row's action container, the target a user taps to buy; the row must already
        // exist, so callers wait for it first.
        row(store, sku).findViewById(R.id.action_container).performClick();
    }

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown since the last reset, so the waitFor conditions check
        // for null before reading the message.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private int balance(int userId) {
        // The stub server's state is read under its own lock, as the other reads of it in these
        // tests are.
        synchronized (server.state()) {
            return server.state().user(userId).balance;
        }
    }

    @Test
    public void buysCoinsFromTheConfigCatalogue() throws Exception {
        saveSession("email", "clara@example.com", "clara123");
        prefs().edit().putInt(PrefUtils.PREF_USER_ID, 1003).commit();
        EnterActivityNew start = Robolectric.buildActivity(EnterActivityNew.class).setup().get();
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, nextStartedActivity(start)).setup().get();
        browse.findViewById(R.id.menu_store).performClick();
        Intent next;
        // The drawer click can start more than one activity; started intents are taken in order
        // and skipped until the one for StoreActivity.
        do {
            next = nextStartedActivity(browse);
        } while (!StoreActivity.class.getName().equals(next.getComponent().getClassName()));
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, next).setup().get();
        // The catalogue arrives asynchronously, so the test polls until the last coin pack row
        // exists before reading the titles.
        waitFor("coin packs", () -> row(store, "inapp.coins_2500") != null);
        for (String amount : new String[]{"100", "300", "550", "1200", "2500"}) {
            TextView title = row(store, "inapp.coins_" + amount).findViewById(R.id.tv_title);
            assertEquals(amount, title.getText().toString());
        }

        // A handler returning true lets the store payment succeed for any sku and type, and
        // setPurchasesVerified makes the stub server accept it.
        OpenIabHelper.sPurchaseHandler = (sku, type) -> true;
        server.state().setPurchasesVerified(true);
        buy(store, "inapp.coins_550");
        waitFor("coins credited", () -> string(R.string.balance_coins_credited).equals(alert()));
        // Clara starts with 200 coins, so the 550 pack brings her to 750; the emptied owned map
        // shows the purchase was consumed.
        assertEquals(200 + 550, balance(1003));
        assertTrue("consumed", owned().isEmpty());

        buy(store, "inapp.coins_100");
        // A second pack in the same store session adds 100 more, 850 in all, and is consumed too.
        waitFor("more coins credited", () -> balance(1003) == 200 + 550 + 100 && owned().isEmpty());
    }

    @Test
    public void purchaseChecksStayInForce() throws Exception {
        StoreActivity store = openStore("email", "clara@example.com", "clara123", 1003);
        waitFor("coin packs", () -> row(store, "inapp.coins_550") != null);
        buy(store, "inapp.coins_550");
        // No purchase handler is set yet, so the store refuses and nothing enters the owned map.
        waitFor("store refuses", () -> alert() != null && alert().contains("not available"));
        assertTrue(owned().isEmpty());

        // Paid in the store, but the server does not verify it: nothing credited, nothing consumed.
        OpenIabHelper.sPurchaseHandler = (sku, type) -> true;
        buy(store, "inapp.coins_550");
        waitFor("not verified", () -> alert() != null && alert().contains(string(R.string.balance_verification_failed)));
        // Paid but unverified: the balance stays at 200 and the purchase stays owned as the single
        // entry, so a later visit can retry it.
        assertEquals(200, balance(1003));
        assertEquals(1, owned().size());

        // On the same device another user's store finds that purchase: its payload names Clara, so it is not sent.
        server.state().setPurchasesVerified(true);
        // Resetting the dialog shadow keeps the previous step's verification-failed alert from
        // satisfying the next wait.
        ShadowAlertDialog.reset();
        openStore("vk", "vk_boris", "tok_boris", 1002);
        waitFor("payload refused", () -> alert() != null && alert().contains(string(R.string.balance_verification_failed)));
        // Boris (1002) gets nothing although verification is now on, and Clara's balance and the
        // one owned purchase are unchanged.
        assertEquals(200, balance(1002));
        assertEquals(200, balance(1003));
        assertEquals(1, owned().size());

        // Clara's next visit verifies the pending purchase and consumes it.
        openStore("email", "clara@example.com", "clara123", 1003);
        waitFor("pending purchase credited", () -> balance(1003) == 200 + 550 && owned().isEmpty());
    }

    @Test
    public void wannaPowerSubscriptionFromItsTutorial() throws Exception {
        saveSession("email", "clara@example.com", "clara123");
        prefs().edit().putInt(PrefUtils.PREF_USER_ID, 1003).commit();
        WannaPowerTutorialActivity tutorial = Robolectric.buildActivity(WannaPowerTutorialActivity.class).setup().get();
        tutorial.findViewById(R.id.btn_main_buy).performClick();
        assertTrue(tutorial.isFinishing());
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, nextStartedActivity(tutorial)).setup().get();
        // The tutorial opens the store on the WannaPower page, so both plan rows are found while
        // the coin rows, on another page, are not.
        waitFor("WannaPower plans", () -> row(store, "inapp.wannapower_subscr_m") != null);
        assertNotNull(row(store, "inapp.wannapower_subscr_y"));
        assertNull("coins are on another page", row(store, "inapp.coins_550"));

        OpenIabHelper.sPurchaseHandler = (sku, type) -> true;
        server.state().setPurchasesVerified(true);
        assertFalse(PrefUtils.isWannaPowered(store));
        buy(store, "inapp.wannapower_subscr_m");
        // Success here shows as the first toast rather than as an alert.
        waitFor("subscribed", () -> ShadowToast.shownToastCount() == 1);
        assertTrue(PrefUtils.isWannaPowered(store));
        long until;
        synchronized (server.state()) {
            until = server.state().user(1003).wpUntil;
            // The monthly plan sets wpUntil 31 days ahead of the server clock, with a tolerance of
            // 60 in the same units as Store.DAY.
            assertEquals(31 * Store.DAY, until - server.state().now(), 60);
        }
        // Unlike the coin packs, the subscription stays in the owned map after it is credited.
        assertEquals("a subscription is not consumed", 1, owned().size());

        // Already powered: a second plan is not sent to the server.
        buy(store, "inapp.wannapower_subscr_w");
        // The second toast comes without the server extending the plan, so wpUntil keeps the value
        // read above.
        waitFor("short-circuited", () -> ShadowToast.shownToastCount() == 2);
        synchronized (server.state()) {
            assertEquals(until, server.state().user(1003).wpUntil);
        }
    }

    @Test
    public void requestsSubscriptionInTheStoreDialog() throws Exception {
        saveSession("email", "clara@example.com", "clara123");
        prefs().edit().putInt(PrefUtils.PREF_USER_ID, 1003).commit();
        // The extras "subs" and kind 1 make the dialog list the requests plans; the WannaPower
        // rows are not shown.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreDialogActivity.class)
                .putExtra("extra_item_type", "subs").putExtra("extra_subs_kind", 1);
        StoreDialogActivity store = Robolectric.buildActivity(StoreDialogActivity.class, intent).setup().get();
        waitFor("requests plans", () -> row(store, "inapp.visitors_subscr_31") != null);
        assertNull(row(store, "inapp.wannapower_subscr_m"));

        OpenIabHelper.sPurchaseHandler = (sku, type) -> true;
        server.state().setPurchasesVerified(true);
        buy(store, "inapp.visitors_subscr_31");
        // On success the dialog finishes with RESULT_OK and stores a positive
        // PREF_REQUESTS_TIME_LEFT.
        waitFor("subscribed", store::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        assertTrue(prefs().getLong(PrefUtils.PREF_REQUESTS_TIME_LEFT, 0) > 0);
        synchronized (server.state()) {
            assertEquals(31 * Store.DAY, server.state().user(1003).reqUntil - server.state().now(), 60);
        }
    }
}
