/*
 * Runs the coin purchases end to end against the stub server, checking the dialogs, the server
 * balances and the locally stored state. ownProfileScreen stores a session and user id, flags the
 * user for update, and opens the own ProfileActivity with the stored user. After the name shows,
 * it drains the started services and runs each price-sync start synchronously, so the dialogs show
 * server prices. dialog idles the looper and returns a tagged dialog's view, and waitClosed
 * advances time until that dialog is gone. payWithCoins pages to the coins offer, and storeOpened
 * consumes the next started activity. Server users are read under the state's lock.
 */
package com.calmedor.android.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.OpenRequestActivity;
import com.calmedor.android.app.ui.ProfileActivity;
import com.calmedor.android.app.ui.StoreActivity;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Spending coins: WannaPower, rating points, open requests; and too few coins. Add to top and request top-ups
 * are driven in TopLineTest and InterestTest.
 */
public class CoinsTest extends AppTestBase {

    /** Signs in as the login leaves it and opens the own profile as the drawer does; runs the price sync it starts. */
    private static ProfileActivity ownProfile(String type, String id, String token, int userId, String name)
            throws Exception {
        return ownProfileScreen(type, id, token, userId, name).get();
    }

    private static ActivityController<ProfileActivity> ownProfileScreen(String type, String id, String token,
            int userId, String name) throws Exception {
        saveSession(type, id, token);
        prefs().edit().putInt(PrefUtils.PREF_USER_ID, userId).commit();
        // Flags the user for update before the screen opens.
        PrefUtils.setUserNeedUpdate(RuntimeEnvironment.getApplication(), true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra(BaseActivity.EXTRA_USER, PrefUtils.getUser(RuntimeEnvironment.getApplication(), null));
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        ProfileActivity me = screen.get();
        // Waits until the profile shows the signed-in user's name.
        waitFor("own profile", () -> text(me, R.id.text_name).startsWith(name));
        Intent started;
        // Drains every started service; starts other than the price sync are dropped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getIntExtra(OperationIntentService.EXTRA_OPERATION, -1) == OperationIntentService.Operation.UPDATE_PRICES) {
                // handleIntent runs the work on this thread, so prices are stored before the
                // dialogs open.
                Robolectric.buildIntentService(OperationIntentService.class, started).handleIntent();
            }
        }
        return screen;
    }

    private static String text(View root, int id) {
        // String.valueOf turns null text into "null" rather than throwing.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    private static String text(FragmentActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The content of the dialog shown under tag. */
    private static View dialog(FragmentActivity activity, String tag) {
        ShadowLooper.idleMainLooper();
        // Throws if no fragment has the tag, which makes a missing dialog fail the test here.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** Lets the dialog's done animation run out until it is gone. */
    private static void waitClosed(FragmentActivity activity, String tag) throws InterruptedException {
        waitFor(tag + " closed", () -> {
            // Also moves the paused looper's clock on by 500 ms each poll; a plain idle runs only
            // tasks already due, so delayed animation steps would never fire.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return activity.getSupportFragmentManager().findFragmentByTag(tag) == null;
        });
    }

    /** The open-requests screen on its coins page (a subscription page may come first). */
    private static OpenRequestActivity payWithCoins() throws InterruptedException {
        OpenRequestActivity pay = Robolectric.buildActivity(OpenRequestActivity.class).setup().get();
        ViewPager pages = pay.findViewById(R.id.pager);
        waitFor("coins offered", () -> {
            // The action is hidden while a page is still loading.
            if (pay.findViewById(R.id.action_container).getVisibility() != View.VISIBLE) return false;
            if (text(pay, R.id.txt_action).equals(string(R.string.open_requests_action_coins))) return true;
            // Moves to the next page and wraps around; with two pages it goes 0 → 1 → 0.
            pages.setCurrentItem((pages.getCurrentItem() + 1) % pages.getAdapter().getCount());
            return false;
        });
        return pay;
    }

    private static boolean storeOpened(Activity activity) {
        // Consumes the activity start it checks, so a second call sees only a later start.
        Intent next = nextStartedActivity(activity);
        return next != null && StoreActivity.class.getName().equals(next.getComponent().getClassName());
    }

    private Store.User user(int id) {
        synchronized (server.state()) {
            return server.state().user(id);
        }
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void wannaPowerForCoinsFromOwnProfile() throws Exception {
        ProfileActivity me = ownProfile("email", "clara@example.com", "clara123", 1003, "Clara");
        assertEquals(string(R.string.profile_item_wp_off), text(me, R.id.text_wp));
        me.findViewById(R.id.container_wp).performClick();
        View offer = dialog(me, "wannapower_get_dialog");
        // 99 comes from the price sync run when the profile opened.
        assertEquals("synced price", "99", text(offer, R.id.price));

        offer.findViewById(R.id.action_container).performClick();
        waitFor("powered", () -> PrefUtils.isWannaPowered(me));
        assertEquals(string(R.string.profile_item_wp_on), text(me, R.id.text_wp));
        synchronized (server.state()) {
            // The account starts at 200 coins, so the purchase leaves 200 − 99 = 101.
            assertEquals(200 - 99, user(1003).balance);
            // The new end time lies seven days after the server's now, within a tolerance of 60.
            assertEquals(7 * Store.DAY, user(1003).wpUntil - server.state().now(), 60);
        }
        waitClosed(me, "wannapower_get_dialog");
        me.findViewById(R.id.container_wp).performClick();
        // An active WannaPower now opens a different dialog; dialog fails if it is absent.
        dialog(me, "wannapower_dialog");
    }

    @Test
    public void ratingPointsForCoins() throws Exception {
        ProfileActivity me = ownProfile("vk", "vk_boris", "tok_boris", 1002, "Boris");
        me.findViewById(R.id.container_rating).performClick();
        View rating = dialog(me, "rating_dialog");
        assertEquals("20", text(rating, R.id.price2));
        assertEquals("100", text(rating, R.id.price));

        rating.findViewById(R.id.action_container2).performClick();
        // The 20-coin option raises the rating to 50.
        waitFor("rating bought", () -> user(1002).rating == 50);
        assertEquals(200 - 20, user(1002).balance);
        // The new rating is also saved locally.
        waitFor("rating stored", () -> prefs().getInt(PrefUtils.PREF_USER_RATING, 0) == 50);

        // From 50 on only the 100 points are offered.
        waitClosed(me, "rating_dialog");
        me.findViewById(R.id.container_rating).performClick();
        rating = dialog(me, "rating_dialog");
        // The 20-coin option is hidden from 50 on.
        assertEquals(View.GONE, rating.findViewById(R.id.action_container2).getVisibility());
        rating.findViewById(R.id.action_container).performClick();
        waitFor("full rating", () -> user(1002).rating == 100);
        // Both purchases leave 200 − 20 − 100 = 80 coins.
        assertEquals(200 - 20 - 100, user(1002).balance);
    }

    @Test
    public void tooFewCoinsLeadToTheStore() throws Exception {
        ProfileActivity me = ownProfile("email", "fedor@example.com", "fedor123", 1006, "Fedor");
        me.findViewById(R.id.container_wp).performClick();
        dialog(me, "wannapower_get_dialog").findViewById(R.id.action_container).performClick();
        waitFor("store opened", () -> storeOpened(me));
        // A toast accompanies the switch to the store.
        assertTrue(ShadowToast.shownToastCount() > 0);

        me.findViewById(R.id.container_rating).performClick();
        dialog(me, "rating_dialog").findViewById(R.id.action_container).performClick();
        waitFor("store opened again", () -> storeOpened(me));
        Store.User fedor = user(1006);
        // User 1006 holds 5 coins, which is too few for either purchase, and the refused purchases
        // leave that balance and everything else unchanged.
        assertEquals(5, fedor.balance);
        assertEquals(0, fedor.wpUntil);
        assertEquals(0, fedor.rating);
        assertFalse(PrefUtils.isWannaPowered(me));
    }

    @Test
    public void tooFewCoinsAnsweredWhileAwayOpenTheStoreOnlyOnce() throws Exception {
        ActivityController<ProfileActivity> screen = ownProfileScreen("email", "fedor@example.com", "fedor123", 1006, "Fedor");
        ProfileActivity me = screen.get();
        me.findViewById(R.id.container_rating).performClick();
        View rating = dialog(me, "rating_dialog");
        rating.findViewById(R.id.action_container).performClick();
        // Paused before the server refuses, so the answer arrives while the screen is away.
        screen.pause();
        // A hidden progress view shows the refusal has been handled.
        waitFor("the refusal", () -> rating.findViewById(R.id.progress_container).getVisibility() != View.VISIBLE);

        screen.resume();
        // The store opens only when the screen comes back.
        assertTrue(storeOpened(me));
        screen.pause().resume();
        // A second pause and resume opens nothing more.
        assertEquals(null, nextStartedActivity(me));
    }

    @Test
    public void openingRequestsNeedsAVerifiedAddressAndCoins() throws Exception {
        saveSession("email", "fedor@example.com", "fedor123");
        OpenRequestActivity fedor = payWithCoins();
        fedor.findViewById(R.id.action_container).performClick();
        // User 1006's unverified address gets a request to confirm the e-mail instead of the
        // purchase.
        waitFor("confirm e-mail", () -> fedor.getSupportFragmentManager().findFragmentByTag("confirm_email_dialog") != null);
        assertEquals(0, user(1006).reqUntil);

        synchronized (server.state()) {
            // Ten coins, which the store opening below shows is not enough for opening requests.
            server.state().user(1003).balance = 10;
        }
        saveSession("email", "clara@example.com", "clara123");
        OpenRequestActivity clara = payWithCoins();
        clara.findViewById(R.id.action_container).performClick();
        waitFor("store opened", () -> storeOpened(clara));
        assertEquals(0, user(1003).reqUntil);
        // The refused purchase leaves the balance untouched.
        assertEquals(10, user(1003).balance);
    }
}
