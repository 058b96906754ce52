/*
 * Exercises sending, receiving and deleting gifts and opening a gift from a notification, with the
 * app talking to a stub server whose store the tests read and write directly. Each test signs in
 * by writing the session and the user id to preferences, then builds screens in the order a user
 * reaches them, taking each next intent from the screen before. Views are found by walking the
 * window's view tree and matching the Gift or GiftInfo in a view's tag, and dialogs by their
 * fragment tag after idling the main looper. Every read or write of the store holds its lock.
 */
package com.calmedor.android.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.model.Gift;
import com.calmedor.android.app.model.GiftInfo;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.GiftsActivity;
import com.calmedor.android.app.ui.GiftsInfoActivity;
import com.calmedor.android.app.ui.MessagesActivity;
import com.calmedor.android.app.ui.NotificationsActivity;
import com.calmedor.android.app.ui.ProfileActivity;
import com.calmedor.android.app.ui.StoreActivity;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.stubserver.Store;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so every gift of the catalogue is laid out. */
@Config(qualifiers = "h2000dp")
public class GiftsTest extends AppTestBase {

    private static void signIn(String type, String id, String token, int userId) {
        // commit writes synchronously, so the id is in place before any screen built afterwards
        // reads it.
        saveSession(type, id, token);
        prefs().edit().putInt(PrefUtils.PREF_USER_ID, userId).commit();
    }

    /** Opens the profile of another user and its gift button's screen, the catalogue. */
    private static GiftsActivity catalogueFor(int userId, String name) throws Exception {
        // Only the id is set before opening; once the profile loads, its shown name must start
        // with the expected one.
        SurfUser user = new SurfUser();
        user.id = userId;
        user.age = Integer.MIN_VALUE;
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra(BaseActivity.EXTRA_USER, user))
                .setup().get();
        waitFor(name + "'s profile", () -> ((TextView) profile.findViewById(R.id.text_name)).getText().toString().startsWith(name));
        // The gift button's start request is captured and must name GiftsActivity before the
        // catalogue is built from it.
        profile.findViewById(R.id.fab_gift).performClick();
        Intent next = nextStartedActivity(profile);
        assertEquals(GiftsActivity.class.getName(), next.getComponent().getClassName());
        GiftsActivity gifts = Robolectric.buildActivity(GiftsActivity.class, next).setup().get();
        // Gift 5 being found counts as the catalogue having loaded and been laid out.
        waitFor("catalogue", () -> gift(gifts, 5) != null);
        return gifts;
    }

    /**
     * Searches depth first, testing a view before its children, and returns the first match, or
     * null when nothing in the subtree passes.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View gift(Activity screen, int giftId) {
        // Gift views are told apart by the Gift in their tag, matched on giftId; received gifts
        // work the same way with GiftInfo and recordId.
        return find(screen.getWindow().getDecorView(), v -> v.getTag() instanceof Gift && ((Gift) v.getTag()).giftId == giftId);
    }

    private static View received(Activity screen, int recordId) {
        return find(screen.getWindow().getDecorView(),
                v -> v.getTag() instanceof GiftInfo && ((GiftInfo) v.getTag()).recordId == recordId);
    }

    private static View dialog(FragmentActivity activity, String tag) {
        // Idling runs pending fragment transactions first, so a dialog that was just shown can be
        // found; a missing tag gives null, and the getView call then throws.
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** Picks the gift, writes the comment if the dialog has a field for it, and sends. */
    private static View send(GiftsActivity gifts, int giftId, String comment) throws Exception {
        gift(gifts, giftId).performClick();
        View send = dialog(gifts, "sendGiftDialog");
        // A null comment leaves the dialog's text as it is.
        if (comment != null) ((TextView) send.findViewById(R.id.input_edit_text)).setText(comment);
        send.findViewById(R.id.action_container).performClick();
        return send;
    }

    private List<Store.GiftRec> giftsTo(int userId) {
        synchronized (server.state()) {
            // The stream runs under the lock and toList returns an unmodifiable list; deleted
            // records are left out.
            return server.state().gifts.stream().filter(g -> g.to == userId && !g.deleted).toList();
        }
    }

    private int balance(int userId) {
        synchronized (server.state()) {
            return server.state().user(userId).balance;
        }
    }

    /**
     * Adds a record straight to the store with the next store id and the store's current time, so
     * a test can start with a gift already received; the record is returned for its id and read
     * flag.
     */
    private Store.GiftRec give(int from, int to, int giftId, String comment) {
        synchronized (server.state()) {
            Store.GiftRec g = new Store.GiftRec();
            g.id = server.state().nextId();
            g.giftId = giftId;
            g.from = from;
            g.to = to;
            g.time = server.state().now();
            g.comment = comment;
            server.state().gifts.add(g);
            return g;
        }
    }

    @Test
    public void sendsGiftsFromTheCatalogue() throws Exception {
        signIn("email", "clara@example.com", "clara123", 1003);
        // Signed in as 1003, the test opens the catalogue from user 1002's profile.
        GiftsActivity gifts = catalogueFor(1002, "Boris");
        for (int id = 1; id <= 5; id++) assertTrue("gift " + id, gift(gifts, id) != null);
        assertEquals("15", ((TextView) gift(gifts, 3).findViewById(R.id.txt_price)).getText().toString());
        assertEquals(View.VISIBLE, gift(gifts, 4).findViewById(R.id.iv_label).getVisibility());

        View ring = send(gifts, 4, "For you, Boris");
        // The ring's dialog shows the comment field, while the bear's dialog further down hides
        // it.
        assertEquals(View.VISIBLE, ring.findViewById(R.id.input_layout).getVisibility());
        waitFor("ring sent", () -> giftsTo(1002).size() == 1);
        assertEquals("For you, Boris", giftsTo(1002).get(0).comment);
        assertEquals(1003, giftsTo(1002).get(0).from);
        // The ring costs 50, so 1003's 200 drops to 150, and the bear takes 10 more, leaving 140.
        assertEquals(200 - 50, balance(1003));
        waitFor("dialog closed", () -> {
            // Each poll runs the main looper half a second ahead, so delayed dismissal work can
            // run before the fragment is looked up again.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return gifts.getSupportFragmentManager().findFragmentByTag("sendGiftDialog") == null;
        });
        // After a gift is sent, the catalogue's result is RESULT_OK.
        assertEquals("the profile refreshes", Activity.RESULT_OK, shadowOf(gifts).getResultCode());
        View bear = send(gifts, 2, null);
        assertEquals("no comment for a simple gift", View.GONE, bear.findViewById(R.id.input_layout).getVisibility());
        waitFor("bear sent", () -> giftsTo(1002).size() == 2);
        assertNull(giftsTo(1002).get(1).comment);
        assertEquals(200 - 50 - 10, balance(1003));
    }

    @Test
    public void longCommentAndTooFewCoinsAreRefused() throws Exception {
        signIn("email", "fedor@example.com", "fedor123", 1006);
        GiftsActivity gifts = catalogueFor(1001, "Anna");
        int before = giftsTo(1001).size();
        // 141 characters is one over the 140 that the next step sends.
        View ring = send(gifts, 4, "x".repeat(141));
        // A real pause plus idling gives a send time to start something; nothing started means the
        // long comment was held back.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertNull("a comment over 140 is not sent", nextStartedActivity(gifts));

        ((TextView) ring.findViewById(R.id.input_edit_text)).setText("x".repeat(140));
        // 140 characters pass the length check, but user 1006 has 5 coins against the ring's 50,
        // so the store screen opens instead.
        ring.findViewById(R.id.action_container).performClick();
        waitFor("store opened", () -> {
            Intent next = nextStartedActivity(gifts);
            return next != null && StoreActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // Neither try added a gift or took coins, and the result code is not set to OK.
        assertEquals(before, giftsTo(1001).size());
        assertEquals(5, balance(1006));
        assertTrue(shadowOf(gifts).getResultCode() != Activity.RESULT_OK);
    }

    @Test
    public void receivedGiftsOpenTheirChatAndCanBeDeleted() throws Exception {
        Store.GiftRec ring = give(1002, 1001, 4, "Will you?");
        int rose;
        synchronized (server.state()) {
            // rose holds the id of the store's first gift record; together with the ring it is one
            // of user 1001's gifts on the received screen.
            rose = server.state().gifts.get(0).id;
        }
        signIn("facebook", "fb_anna", "tok_anna", 1001);
        GiftsInfoActivity received = Robolectric.buildActivity(GiftsInfoActivity.class).setup().get();
        waitFor("received gifts", () -> received(received, rose) != null && received(received, ring.id) != null);

        received(received, ring.id).performClick();
        View info = dialog(received, "gift_info_dialog");
        assertEquals("Boris", ((TextView) info.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Will you?", ((TextView) info.findViewById(R.id.tv_message)).getText().toString());
        info.findViewById(R.id.btn_action).performClick();
        // A one-slot array lets the lambda keep the intent it found, because a lambda can only
        // capture effectively final locals.
        Intent[] chat = new Intent[1];
        waitFor("chat opened", () -> (chat[0] = nextStartedActivity(received)) != null);
        assertEquals(MessagesActivity.class.getName(), chat[0].getComponent().getClassName());
        synchronized (server.state()) {
            // The opened chat must be the store's chat between 1001 and 1002, the ring's receiver
            // and its sender.
            assertEquals(server.state().chatBetween(1001, 1002).id, ((Chat) chat[0].getParcelableExtra(BaseActivity.EXTRA_CHAT)).id);
        }

        // The long click opens a popup, whose first list item is then clicked.
        received(received, rose).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) find(popup.getContentView(), v -> v instanceof ListView)).performItemClick(null, 0, 0);
        waitFor("removed from the list", () -> {
            // Half-second looper steps let delayed removal run before the view is looked for
            // again.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return received(received, rose) == null;
        });
        Intent delete;
        // Started services are drained until the one carrying the GIFT_DELETE operation; any
        // queued before it are skipped.
        do {
            delete = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (delete.getIntExtra(OperationIntentService.EXTRA_OPERATION, -1) != OperationIntentService.Operation.GIFT_DELETE);
        // Robolectric only records started services, so the delete intent is handed to the service
        // here for the store to change.
        Robolectric.buildIntentService(OperationIntentService.class, delete).handleIntent();
        // After deletion only the ring is left among 1001's gifts that are not deleted.
        assertEquals(1, giftsTo(1001).size());
        assertEquals(ring.id, giftsTo(1001).get(0).id);
    }

    @Test
    public void giftNotificationFetchesTheGift() throws Exception {
        Store.GiftRec car = give(1004, 1001, 5, "From Dmitry");
        // The payload names the sender and the gift record, which lets the opened note look up
        // that gift.
        JsonObject extra = new JsonObject();
        extra.addProperty("user_id", 1004);
        extra.addProperty("name", "Dmitry");
        extra.addProperty("item_id", car.id);
        synchronized (server.state()) {
            // 1001's older notes are removed, so the added note is the only row and the first icon
            // found belongs to it.
            server.state().notes.removeIf(n -> n.owner == 1001);
            server.state().note(1001, "gift", extra);
        }
        signIn("facebook", "fb_anna", "tok_anna", 1001);
        NotificationsActivity notes = Robolectric.buildActivity(NotificationsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class)
                        .putExtra(BaseActivity.EXTRA_IS_NAVDRAWER_ITEM, true)).setup().get();
        waitFor("gift notification", () -> find(notes.findViewById(R.id.recycler_view), v -> v.getId() == R.id.iv_icon) != null);
        find(notes.findViewById(R.id.recycler_view), v -> v.getId() == R.id.iv_icon).performClick();
        View info = dialog(notes, "gift_info_dialog");
        // The message is filled only once the gift is fetched, so the test waits for the comment
        // given above.
        waitFor("gift fetched", () -> "From Dmitry".equals(((TextView) info.findViewById(R.id.tv_message)).getText().toString()));
        assertEquals(View.VISIBLE, info.findViewById(R.id.iv_label).getVisibility());
        synchronized (server.state()) {
            // Opening the gift sets the read flag on the store record that give returned.
            assertTrue(car.read);
        }
    }
}
