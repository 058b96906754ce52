/*
 * Tests the messenger's chat list against the stub server. openMessagesAs stores a session and
 * user id, forces touch mode, and opens MessagesActivity as the drawer does. chatList, rows and
 * row read the ListView while skipping its header, and count queries the app's content provider.
 * The tests cover an unread chat from the server, an online mark driven by last-seen time, and
 * deleting a chat. Deletion goes through the context menu and a confirmation, hides the row, and
 * needs the started OperationIntentService run by hand before the server and local database show
 * the result. A support chat offers no delete menu at all.
 */
package com.calmedor.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmedor.android.app.provider.MessengerContract;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.ChatListFragment;
import com.calmedor.android.app.ui.MessagesActivity;
import com.calmedor.android.app.ui.text.CenteredImageSpan;
import com.calmedor.stubserver.Store;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatsTest extends AppTestBase {

    /**
     * User ids as the stub server's store seeds them.
     */
    static final int ANNA = 1001, DMITRY = 1004;

    /** Signs the user in and opens the messenger as the drawer does. */
    static MessagesActivity openMessagesAs(String type, String id, String token, int userId) {
        saveSession(type, id, token);
        // The app user id is stored alongside the social session.
        prefs().edit().putInt(WMApp.PREF_USER_ID, userId).commit();
        // Must come before the activity is built, because the closing it prevents happens before
        // the first layout.
        inTouchMode();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class)
                .putExtra(BaseActivity.EXTRA_IS_NAVDRAWER_ITEM, true);
        return Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
    }

    /**
     * Puts the host in touch mode, as a phone in the hand is: out of it the sliding pane layout
     * hands focus to a pane and closes on its own before the first layout.
     */
    static void inTouchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    static ListView chatList(MessagesActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** The chat rows shown, without the ad header. */
    static int rows(ListView list) {
        // For example, an adapter count of 2 with one header gives 1 chat row.
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    static View row(ListView list, int index) {
        // Forces measure and layout at 480 × 1600 so adapter rows exist as children. Index 0 is
        // the first chat after the header, which assumes the list is scrolled to the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(list.getHeaderViewsCount() + index);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int count(android.net.Uri uri, String where) {
        // A null selection returns every row; try-with-resources closes the cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void chatListShowsServerChatsWithUnreadCount() throws Exception {
        MessagesActivity activity = openMessagesAs("facebook", "fb_anna", "tok_anna", ANNA);
        ListView list = chatList(activity);
        // Polls because the chat list arrives from the server on the main looper.
        waitFor("the chat row", () -> rows(list) == 1);

        View row = row(list, 0);
        assertEquals("Dmitry", text(row, R.id.text_name).trim());
        assertEquals("How are you?", text(row, R.id.text_message));
        // The local database holds the chat as unread.
        assertEquals(1, count(MessengerContract.Chats.CONTENT_URI, "friend_id=" + DMITRY + " AND is_read=0"));
        // The unread-chats counter is kept in preferences.
        assertEquals(1, prefs().getInt(WMApp.PREF_USER_NEW_CHATS_COUNT, 0));
    }

    @Test
    public void onlineMarkFollowsServerOnlineList() throws Exception {
        synchronized (server.state()) {
            // an old last message, so only the server's online list can mark Dmitry
            for (Store.Msg m : server.state().messages) m.timesend -= 3600;
        }
        MessagesActivity activity = openMessagesAs("facebook", "fb_anna", "tok_anna", ANNA);
        ListView list = chatList(activity);
        waitFor("the chat row", () -> rows(list) == 1);
        // Starts without a mark, since the last message is an hour old.
        assertFalse(hasOnlineMark(row(list, 0)));

        synchronized (server.state()) {
            // Making user 1004 seen just now puts that user on the server's online list.
            server.state().user(DMITRY).lastSeen = server.state().now();
        }
        ((ChatListFragment) activity.getLeftPane()).onRefresh();    // pulled down
        // row re-lays out the list on each poll, so the refreshed adapter's row is read.
        waitFor("the online mark", () -> hasOnlineMark(row(list, 0)));
    }

    private static boolean hasOnlineMark(View row) {
        CharSequence name = ((TextView) row.findViewById(R.id.text_name)).getText();
        // Exactly one image span on the name counts as the mark.
        return name instanceof Spanned && ((Spanned) name).getSpans(0, name.length(), CenteredImageSpan.class).length == 1;
    }

    @Test
    public void deletingChatClearsItOnServerAndHidesRow() throws Exception {
        MessagesActivity activity = openMessagesAs("facebook", "fb_anna", "tok_anna", ANNA);
        ListView list = chatList(activity);
        waitFor("the chat row", () -> rows(list) == 1);

        // The first chat row, just past the header.
        longPress(list, list.getHeaderViewsCount());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first menu item opens the delete confirmation.
        shadowOf(menu).clickOnItem(0);
        // Runs the posted work so the confirmation dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row hides locally before the server has been told anything.
        waitFor("the row hidden", () -> rows(list) == 0);

        runStartedService(OperationIntentService.class,
                i -> i.getIntExtra(OperationIntentService.EXTRA_OPERATION, 0) == OperationIntentService.Operation.CLEAR_CHAT);
        Store.Chat chat = server.state().chatBetween(ANNA, DMITRY);
        // The service's effect on the local database is awaited by polling.
        waitFor("the local chat deleted", () -> count(MessengerContract.Chats.CONTENT_URI, "chat_id=" + chat.id) == 0);
        synchronized (server.state()) {
            assertTrue(chat.hiddenFor.contains(ANNA));
            // Every message of the chat is marked deleted on the server, and the chat is hidden
            // only for user 1001.
            for (Store.Msg m : server.state().messages) if (m.chatId == chat.id) assertTrue(m.deleted);
        }
    }

    @Test
    public void supportChatOffersNoDelete() throws Exception {
        synchronized (server.state()) {
            // A user with id 1, named "Support", given a chat with user 1001 holding one message.
            Store.User support = new Store.User();
            support.id = 1;
            support.f.put("name", "Support");
            server.state().users.put(1, support);
            server.state().addMessage(server.state().openChat(1, ANNA), 1, "Welcome!", 0, 1);
        }
        MessagesActivity activity = openMessagesAs("facebook", "fb_anna", "tok_anna", ANNA);
        ListView list = chatList(activity);
        waitFor("both chats", () -> rows(list) == 2);
        // The support chat is listed first.
        assertEquals("Support", text(row(list, 0), R.id.text_name).trim());

        longPress(list, list.getHeaderViewsCount());
        // Long-pressing the support row shows no dialog at all.
        assertEquals(null, ShadowDialog.getLatestDialog());
        longPress(list, list.getHeaderViewsCount() + 1);
        // The ordinary chat's row still opens its menu.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Runs the start of the service the app asked for, as the system would. */
    static <T extends android.app.IntentService> void runStartedService(Class<T> type, Predicate<Intent> which) {
        Intent intent;
        do {
            intent = nextStartedService(type);
            // Fails once the queue runs out without a start passing the predicate.
            assertTrue("no start of " + type.getSimpleName(), intent != null);
        } while (!which.test(intent));
        // Runs the start as the system would; callers then wait for its effects.
        Robolectric.buildIntentService(type, intent).create().startCommand(0, 1);
    }

    /** Long-presses a list row as AbsListView does, which opens its context menu. */
    static void longPress(AbsListView list, int position) throws Exception {
        // Children are indexed from the first visible position, not from adapter position 0.
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        // performLongPress is not public, so reflection is used to run the same path a real long
        // press takes.
        Method press = AbsListView.class.getDeclaredMethod("performLongPress", View.class, int.class, long.class);
        press.setAccessible(true);
        press.invoke(list, child, position, list.getItemIdAtPosition(position));
    }
}
