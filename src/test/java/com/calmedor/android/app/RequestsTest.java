/*
 * Robolectric tests of incoming and outgoing requests: accepting and rejecting them in the list
 * and in the pager, paying coins to open closed requests, and the payment screen's refusals.
 * Static helpers here sign in and open a screen the way the navigation drawer does, find list rows
 * by name after forcing a layout, find the toolbar spinner and fetch dialog fragments by tag;
 * RatingsTest reuses them. Seed data on the stub server is changed inside blocks synchronized on
 * server.state(). Each step that depends on a server answer is polled with waitFor, not asserted
 * at once.
 */
package com.calmedor.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.MessagesActivity;
import com.calmedor.android.app.ui.OpenRequestActivity;
import com.calmedor.android.app.ui.RequestPagerActivity;
import com.calmedor.android.app.ui.RequestsActivity;
import com.calmedor.android.app.ui.StoreActivity;
import com.calmedor.android.app.ui.widget.CheckableImageView;
import com.calmedor.android.app.util.Config;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RequestsTest extends AppTestBase {

    /** Signs in as a seed user and opens the screen as its drawer item does. */
    static <T extends Activity> T open(Class<T> screen, String type, String id, String token, int userId) {
        // The session and user id must be stored before buildActivity, because the screen is
        // created with whatever session is saved at that moment.
        saveSession(type, id, token);
        prefs().edit().putInt(WMApp.PREF_USER_ID, userId).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(BaseActivity.EXTRA_IS_NAVDRAWER_ITEM, true);
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views can be clicked right away.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Lets a frame pass, lays the list out and returns the row whose name text contains the given text. */
    static View row(RecyclerView list, String name) {
        // Dropping the item animator stops removed rows from lingering as children during an
        // animation, so a rejected row really leaves the search.
        list.setItemAnimator(null);
        // Idling the main looper for 20 ms runs posted adapter updates before the layout. Callers
        // repeat this inside waitFor, so each poll moves time forward a little.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // An exact 480 by 4000 size lets many rows be laid out at once. A row below 4000 pixels
        // would not be a child and so could not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Lists use either tv_name or text_name for the name, so both ids are tried, and a row
            // with neither is skipped.
            TextView text = list.getChildAt(i).findViewById(R.id.tv_name);
            if (text == null) text = list.getChildAt(i).findViewById(R.id.text_name);
            // Matching is by substring, so "26" finds a closed request by the age in its name
            // text, and "Anna" matches both "Anna" and "Anna, …". The first child in layout order
            // wins.
            if (text != null && text.getText().toString().contains(name)) return list.getChildAt(i);
        }
        // Returning null when nothing matches lets callers both wait for a row and assert that it
        // is gone.
        return null;
    }

    /**
     * Searches depth-first for the first Spinner under a view, which is how the tab spinner inside
     * the toolbar is reached; returns null if there is none.
     */
    static Spinner findSpinner(View view) {
        if (view instanceof Spinner) return (Spinner) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = findSpinner(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns null while no fragment has the tag, so callers can poll it. The cast fails if the
     * tag belongs to a fragment that is not a dialog.
     */
    static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * True while the server still holds an interest from user from to user to. Accepting,
     * rejecting or cancelling a request removes it, as the tests below check.
     */
    private boolean hasInterest(int from, int to) {
        synchronized (server.state()) {
            return server.state().interest(from, to) != null;
        }
    }

    /** Anna, subscribed to opened requests, on her request list with Boris's and Fedor's rows shown. */
    private RequestsActivity openAnnasOpenedRequests() throws Exception {
        // A subscription ending one day after the server's now gives Anna (1001) open requests, so
        // rows show names instead of ages.
        synchronized (server.state()) {
            server.state().user(1001).reqUntil = server.state().now() + Store.DAY;
        }
        // The locally stored time left is set to match, so the app's preferences and the server
        // agree that the requests are open.
        prefs().edit().putLong(PrefUtils.PREF_REQUESTS_TIME_LEFT, Store.DAY).commit();
        RequestsActivity activity = open(RequestsActivity.class, "facebook", "fb_anna", "tok_anna", 1001);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor("opened requests", () -> row(list, "Boris") != null && row(list, "Fedor") != null);
        return activity;
    }

    @Test
    public void acceptOpensChatAndRejectRemovesRequest() throws Exception {
        RequestsActivity activity = openAnnasOpenedRequests();
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        // Accepting Boris (1002) turns his interest into a chat, so the test waits for the
        // interest to go and then checks for the chat.
        row(list, "Boris").findViewById(R.id.button_accept).performClick();
        waitFor("match", () -> !hasInterest(1002, 1001));
        Store.Chat chat = server.state().chatBetween(1001, 1002);
        assertNotNull(chat);
        // The accept dialog's tag carries the other user's id, here acceptDialog1002.
        View dialog = dialog(activity, "acceptDialog1002").getView();
        // The open-chat button becomes visible later than the dialog itself, hence the separate
        // wait.
        waitFor("chat offered", () -> dialog.findViewById(R.id.button_open_chat).getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.button_open_chat).performClick();
        Intent next = nextStartedActivity(activity);
        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
        // The started MessagesActivity must carry the chat the server created, compared by id; the
        // accepted row must also leave the list.
        assertEquals(chat.id, ((Chat) next.getParcelableExtra(BaseActivity.EXTRA_CHAT)).id);
        assertNull(row(list, "Boris"));

        // Rejecting goes through a confirmation dialog tagged rejectDialog1006, and only that
        // dialog's own reject button sends the request.
        row(list, "Fedor").findViewById(R.id.button_reject).performClick();
        waitFor("reject dialog", () -> dialog(activity, "rejectDialog1006") != null);
        dialog(activity, "rejectDialog1006").getView().findViewById(R.id.button_reject).performClick();
        waitFor("rejected", () -> !hasInterest(1006, 1001));
        assertNull(row(list, "Fedor"));
        // A rejected request must leave no chat behind.
        assertNull(server.state().chatBetween(1001, 1006));
    }

    @Test
    public void closedRequestsOpenForCoins() throws Exception {
        // Without the subscription that openAnnasOpenedRequests sets up, Anna's requests are
        // closed. Rows show ages such as 26 and 36 instead of names, and the butter bar is shown.
        RequestsActivity activity = open(RequestsActivity.class, "facebook", "fb_anna", "tok_anna", 1001);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor("closed requests", () -> row(list, "26") != null && row(list, "36") != null);
        assertNull(row(list, "Boris"));
        waitFor("butter bar", () -> activity.findViewById(R.id.butter_bar).getVisibility() == View.VISIBLE);

        // Clicking a closed row starts OpenRequestActivity. The test builds that activity itself
        // from the captured intent, since started activities are only recorded, not created.
        row(list, "36").performClick();
        Intent intent = nextStartedActivity(activity);
        assertEquals(OpenRequestActivity.class.getName(), intent.getComponent().getClassName());
        OpenRequestActivity pay = Robolectric.buildActivity(OpenRequestActivity.class, intent).setup().get();
        waitFor("payment offered", () -> pay.findViewById(R.id.action_container).getVisibility() == View.VISIBLE);
        coinsPage(pay);
        pay.findViewById(R.id.action_container).performClick();
        // Paying drops Anna's balance to 160 and moves her subscription end past the server's now;
        // the stored time left must become positive too.
        waitFor("paid", () -> server.state().user(1001).balance == 160);
        assertTrue(server.state().user(1001).reqUntil > server.state().now());
        waitFor("requests opened", () -> PrefUtils.getSharedPreferences(pay).getLong(PrefUtils.PREF_REQUESTS_TIME_LEFT, 0) > 0);

        // Delivering RESULT_OK for that intent back to the list screen makes it reload, and the
        // rows then show Boris and Fedor by name.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor("names shown", () -> row(list, "Boris") != null && row(list, "Fedor") != null);
    }

    @Test
    public void pagerAcceptsIncomingAndListCancelsOutgoing() throws Exception {
        synchronized (server.state()) {
            // Boris (1002) gets open requests for a day, so Elena's (1005) request shows by name
            // and can be opened in the pager.
            server.state().user(1002).reqUntil = server.state().now() + Store.DAY;
        }
        prefs().edit().putLong(PrefUtils.PREF_REQUESTS_TIME_LEFT, Store.DAY).commit();
        RequestsActivity activity = open(RequestsActivity.class, "vk", "vk_boris", "tok_boris", 1002);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor("Elena's request", () -> row(list, "Elena") != null);
        row(list, "Elena").performClick();
        Intent intent = nextStartedActivity(activity);
        assertEquals(RequestPagerActivity.class.getName(), intent.getComponent().getClassName());
        RequestPagerActivity pager = Robolectric.buildActivity(RequestPagerActivity.class, intent).setup().get();
        // The floating action button accepts the request on the current page: a Boris–Elena chat
        // appears, her interest is gone and an accept dialog is shown.
        pager.findViewById(R.id.fab).performClick();
        waitFor("match", () -> server.state().chatBetween(1002, 1005) != null);
        assertFalse(hasInterest(1005, 1002));
        assertNotNull(dialog(pager, "acceptDialog1005"));

        // Dmitry (1004) signs in on a second RequestsActivity, and spinner position 1 lists his
        // outgoing requests.
        RequestsActivity outgoing = open(RequestsActivity.class, "ok", "ok_dmitry", "tok_dmitry", 1004);
        Spinner tabs = findSpinner(outgoing.findViewById(R.id.toolbar_actionbar));
        tabs.setSelection(1);
        RecyclerView sent = outgoing.findViewById(R.id.recycler_view);
        waitFor("outgoing request", () -> row(sent, "Clara") != null);
        CheckableImageView heart = row(sent, "Clara").findViewById(R.id.button_accept);
        // A checked heart marks a pending outgoing interest. Clicking it withdraws the interest on
        // the server and unchecks the heart.
        assertTrue(heart.isChecked());
        heart.performClick();
        waitFor("interest cancelled", () -> !hasInterest(1004, 1003));
        assertFalse(heart.isChecked());
    }

    /**
     * Signs in and builds the payment screen without an intent, then waits for its action button
     * to become visible before handing the screen to the test.
     */
    private OpenRequestActivity openPayment(String type, String id, String token, int userId) throws Exception {
        saveSession(type, id, token);
        prefs().edit().putInt(WMApp.PREF_USER_ID, userId).commit();
        OpenRequestActivity pay = Robolectric.buildActivity(OpenRequestActivity.class).setup().get();
        waitFor("payment offered", () -> pay.findViewById(R.id.action_container).getVisibility() == View.VISIBLE);
        return pay;
    }

    /** The coins page comes last, after a subscription page when the store config is known. */
    private static void coinsPage(OpenRequestActivity pay) {
        ViewPager pages = pay.findViewById(R.id.pager);
        // getCount() - 1 selects the coins page whether the pager holds one page or two.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
    }

    @Test
    public void openingAsksToVerifyEmailSendsToStoreAndSubscriptionStaysUnpaid() throws Exception {
        // Paying as Fedor (1006) brings up the confirm-email dialog instead. His balance of 5 and
        // zero reqUntil show that nothing was charged.
        OpenRequestActivity fedor = openPayment("email", "fedor@example.com", "fedor123", 1006);
        coinsPage(fedor);
        fedor.findViewById(R.id.action_container).performClick();
        waitFor("confirm e-mail dialog", () -> dialog(fedor, "confirm_email_dialog") != null);
        assertEquals(5, server.state().user(1006).balance);
        assertEquals(0, server.state().user(1006).reqUntil);

        synchronized (server.state()) {
            // Clara's balance is cut to 10 coins. That leaves the coin purchase unpaid, and the
            // store opens instead.
            server.state().user(1003).balance = 10;
        }
        OpenRequestActivity clara = openPayment("email", "clara@example.com", "clara123", 1003);
        coinsPage(clara);
        clara.findViewById(R.id.action_container).performClick();
        waitFor("store", () -> shadowOf(clara).peekNextStartedActivity() != null);
        assertEquals(StoreActivity.class.getName(), nextStartedActivity(clara).getComponent().getClassName());
        assertEquals(0, server.state().user(1003).reqUntil);

        // Loading the store config fills Config.sRequests. After that, a new payment screen has
        // two pages, with a subscription page before the coins page.
        Config.init(clara);
        waitFor("store config", () -> Config.sRequests != null);
        OpenRequestActivity subscribe = openPayment("email", "clara@example.com", "clara123", 1003);
        ViewPager pages = subscribe.findViewById(R.id.pager);
        waitFor("subscription page", () -> pages.getAdapter().getCount() == 2);
        // The subscription page is first and selected by default, so the click below tries to buy
        // the subscription.
        assertEquals(0, pages.getCurrentItem());
        subscribe.findViewById(R.id.action_container).performClick();
        // After the purchase is refused by an alert, the subscription stays unpaid and the screen
        // stays open.
        waitFor("purchase refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("not available"));
        assertEquals(0, server.state().user(1003).reqUntil);
        assertFalse(subscribe.isFinishing());
    }

    @Test
    public void pagerAcceptsTheNextRequestAfterAnAccept() throws Exception {
        RequestsActivity activity = openAnnasOpenedRequests();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The order of the two rows depends on the list, so the test clicks the upper one and
        // derives the pager order from it.
        boolean borisFirst = row(list, "Boris").getTop() < row(list, "Fedor").getTop();
        row(list, borisFirst ? "Boris" : "Fedor").performClick();
        RequestPagerActivity pager = Robolectric.buildActivity(RequestPagerActivity.class,
                nextStartedActivity(activity)).setup().get();
        // first is the request the pager opens on, and second is the one expected after an accept;
        // for example, if Boris is on top, first is 1002 and second is 1006.
        int first = borisFirst ? 1002 : 1006, second = borisFirst ? 1006 : 1002;

        pager.findViewById(R.id.fab).performClick();
        waitFor("first match", () -> server.state().chatBetween(1001, first) != null);
        // A second press on the same fab must accept the next request, which holds only if the
        // pager moved on after the first accept.
        pager.findViewById(R.id.fab).performClick();
        waitFor("second match", () -> server.state().chatBetween(1001, second) != null);
    }
}
