/*
 * Robolectric tests of the messenger screen against the stub server: opening a chat, sending text
 * and stickers, paging history, refresh, blocking and reporting, WannaChat limits and payment,
 * load errors and sticker pack removal. Each test seeds or changes server.state() while holding
 * its lock, drives the UI, and then polls with waitFor either the server state or the local
 * MessengerContract tables, counted through ChatsTest.count. openChat slides the conversation pane
 * in by stepping the main looper and calling computeScroll by hand. shownMessages forces a tall
 * layout so that every row of the conversation exists as a child view before its text is read.
 */
package com.calmedor.android.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.provider.MessengerContract;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.MessagesActivity;
import com.calmedor.android.app.ui.StoreActivity;
import com.calmedor.android.app.ui.WannaChatTutorialActivity;
import com.calmedor.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.calmedor.android.app.ChatsTest.ANNA;
import static com.calmedor.android.app.ChatsTest.DMITRY;
import static com.calmedor.android.app.ChatsTest.chatList;
import static com.calmedor.android.app.ChatsTest.count;
import static com.calmedor.android.app.ChatsTest.openMessagesAs;
import static com.calmedor.android.app.ChatsTest.row;
import static com.calmedor.android.app.ChatsTest.rows;
import static com.calmedor.android.app.ChatsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTestBase {

    /**
     * Ids of users the stub server knows, alongside ANNA and DMITRY from ChatsTest.
     */
    static final int BORIS = 1002, CLARA = 1003, FEDOR = 1006;

    /** Anna opens the messenger and taps her chat with Dmitry. */
    private MessagesActivity openChatWithDmitry() throws Exception {
        MessagesActivity activity = openMessagesAs("facebook", "fb_anna", "tok_anna", ANNA);
        ListView chats = chatList(activity);
        // Anna's seed data has one chat, so the list is ready once exactly one row shows.
        waitFor("the chat row", () -> rows(chats) == 1);
        openFirstChat(chats);
        return activity;
    }

    /** Taps the first chat; the conversation pane then slides over the list, frame by frame. */
    private static void openFirstChat(ListView chats) {
        openChat(chats, 0);
    }

    private static void openChat(ListView chats, int index) {
        // ListView positions count header views, so the header count is added to turn a chat index
        // into a click position.
        int position = chats.getHeaderViewsCount() + index;
        chats.performItemClick(row(chats, index), position, chats.getItemIdAtPosition(position));
        View panes = ((MessagesActivity) chats.getContext()).getSlidingLayout();
        // Sixty 16 ms frames give about a second of looper time; computeScroll is called after
        // each frame so the sliding layout moves its scroll on every step.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            panes.computeScroll();
        }
    }

    /** The message texts the conversation shows, in order. */
    static List<String> shownMessages(MessagesActivity activity) {
        ListView list = activity.findViewById(R.id.list_messages);
        // A ListView only creates child views for rows that fit, so a 480 by 4000 layout makes
        // every message row a child; rows below 4000 px would still be missed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text_message);
            // Rows with no visible text_message view, such as stickers, are skipped, so only text
            // messages are listed.
            if (text != null && text.getVisibility() == View.VISIBLE) texts.add(text.getText().toString());
        }
        return texts;
    }

    private Store.Chat annaAndDmitry() {
        synchronized (server.state()) {
            return server.state().chatBetween(ANNA, DMITRY);
        }
    }

    @Test
    public void openingChatShowsMessagesAndMarksThemRead() throws Exception {
        MessagesActivity activity = openChatWithDmitry();
        // The seed chat holds three messages; the test waits until all three are drawn before
        // comparing their order.
        waitFor("the messages", () -> shownMessages(activity).size() == 3);
        assertEquals(List.of("Hi Anna!", "Hello!", "How are you?"), shownMessages(activity));
        synchronized (server.state()) {
            // Every message on the server must be read after opening, and each failure names the
            // message text.
            for (Store.Msg m : server.state().messages) assertTrue(m.text, m.read);
        }
    }

    @Test
    public void sendingTextStoresItOnServer() throws Exception {
        MessagesActivity activity = openChatWithDmitry();
        waitFor("the messages", () -> shownMessages(activity).size() == 3);
        EditText edit = activity.findViewById(R.id.edit_message);
        View send = activity.findViewById(R.id.button_send);

        // Whitespace alone is not sent: after the looper idles, the local table still holds only
        // the three seeded rows.
        edit.setText("   ");
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, count(MessengerContract.Messages.CONTENT_URI, null));

        edit.setText("See you at seven");
        send.performClick();
        // The input box is cleared at once on send, before the server answers.
        assertEquals("", edit.getText().toString());
        waitFor("the message on the server", () -> {
            synchronized (server.state()) {
                return server.state().messages.size() == 4;
            }
        });
        // Index 3 is the fourth message, the one just sent after the three seeded ones.
        Store.Msg sent = server.state().messages.get(3);
        assertEquals(ANNA, sent.author);
        assertEquals(annaAndDmitry().id, sent.chatId);
        assertEquals("See you at seven", sent.text);
        // The local row counts as sent once its sync column reaches 2.
        waitFor("the row marked sent", () -> count(MessengerContract.Messages.CONTENT_URI, "sync=2 AND message='See you at seven'") == 1);
        assertEquals("See you at seven", shownMessages(activity).get(3));
    }

    @Test
    public void longHistoryIsLoadedPageByPage() throws Exception {
        synchronized (server.state()) {
            Store.Chat chat = server.state().chatBetween(ANNA, DMITRY);
            // Thirty more messages are added with alternating authors: even numbers from Anna, odd
            // ones from Dmitry.
            for (int i = 1; i <= 30; i++) server.state().addMessage(chat, i % 2 == 0 ? ANNA : DMITRY, "Message " + i, 0, 100 + i);
        }
        MessagesActivity activity = openChatWithDmitry();
        // 33 is the three seeded messages plus the thirty added; only rows with a server message
        // id are counted, so all of them must come back from the server.
        waitFor("all 33 messages", () -> count(MessengerContract.Messages.CONTENT_URI, "message_id>0") == 33);
        waitFor("the last one shown", () -> shownMessages(activity).contains("Message 30"));
    }

    @Test
    public void messageFromFriendArrivesOnRefresh() throws Exception {
        MessagesActivity activity = openChatWithDmitry();
        waitFor("the messages", () -> shownMessages(activity).size() == 3);
        synchronized (server.state()) {
            // Added only on the server; the app learns of it through the refresh menu item below.
            server.state().addMessage(annaAndDmitry(), DMITRY, "Are you there?", 0, 3);
        }
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor("the new message", () -> shownMessages(activity).contains("Are you there?"));
        waitFor("it read on the server", () -> {
            synchronized (server.state()) {
                // Index 3 is the message added above, which the app must mark read once it
                // arrives.
                return server.state().messages.get(3).read;
            }
        });
    }

    @Test
    public void blockingUnblockingAndReportingTheFriend() throws Exception {
        MessagesActivity activity = openChatWithDmitry();
        waitFor("the messages", () -> shownMessages(activity).size() == 3);
        EditText edit = activity.findViewById(R.id.edit_message);
        Store.Chat chat = annaAndDmitry();

        // The same menu item blocks and then unblocks; blocking records Dmitry as blockedId on the
        // server, disables the input with the blocked hint and flags the local chat row.
        shadowOf(activity).clickMenuItem(R.id.action_block);
        waitFor("the input locked", () -> !edit.isEnabled());
        assertEquals(DMITRY, chat.blockedId);
        assertEquals(activity.getString(R.string.chat_blocked), edit.getHint().toString());
        assertEquals(1, count(MessengerContract.Chats.CONTENT_URI, "is_blocked=1 AND blocked_id=" + DMITRY));

        // The second tap unblocks, and the server clears blockedId back to 0.
        shadowOf(activity).clickMenuItem(R.id.action_block);
        waitFor("the input open again", edit::isEnabled);
        assertEquals(0, chat.blockedId);

        shadowOf(activity).clickMenuItem(R.id.action_report);
        shadowOf(Looper.getMainLooper()).idle();
        // The report reasons open as a support AlertDialog with a list of choices.
        android.support.v7.app.AlertDialog reasons = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing position 2 makes the server record the report with the reason spam, in the
        // format "reporter blocked chat reason".
        reasons.getListView().performItemClick(null, 2, 2);
        waitFor("the report", () -> {
            synchronized (server.state()) {
                return server.state().reports.contains(ANNA + " " + DMITRY + " " + chat.id + " spam");
            }
        });
    }

    @Test
    public void friendsBlockLocksTheInputAndHidesUnblock() throws Exception {
        synchronized (server.state()) {
            // Here blockedId is Anna, so it is Dmitry who has blocked her.
            annaAndDmitry().blockedId = ANNA;
        }
        MessagesActivity activity = openChatWithDmitry();
        EditText edit = activity.findViewById(R.id.edit_message);
        waitFor("the input locked", () -> !edit.isEnabled());
        // The hint names Dmitry as the one who blocked her.
        assertEquals(activity.getString(R.string.chat_blocked_you, "Dmitry"), edit.getHint().toString());
        // Idling lets the toolbar menu be rebuilt before the block item is checked: Anna cannot
        // unblock a block she did not set.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_block).isVisible());
    }

    @Test
    public void sendingStickerFromTheKeyboard() throws Exception {
        MessagesActivity activity = openChatWithDmitry();
        waitFor("the messages", () -> shownMessages(activity).size() == 3);
        // Pack 1 has four stickers, and they must be in the local table before the keyboard can
        // list them.
        waitFor("the added packs stored", () -> count(MessengerContract.Stickers.CONTENT_URI, "pack_id=1") == 4);

        activity.findViewById(R.id.button_smileys).performClick();
        // The sticker keyboard opens as a popup window, so its grid is found through the latest
        // popup and not the activity.
        GridView grid = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sticker_gridView);
        waitFor("the stickers of Smiles", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        // Tapping the second sticker of the pack sends sticker id 102 to the server.
        grid.getAdapter().getView(1, null, grid).performClick();

        waitFor("the sticker on the server", () -> {
            synchronized (server.state()) {
                return server.state().messages.size() == 4;
            }
        });
        Store.Msg sent = server.state().messages.get(3);
        assertEquals(ANNA, sent.author);
        assertEquals(102, sent.stickerId);
    }

    @Test
    public void wannaChatLimitReachedElsewhereDropsTheMessage() throws Exception {
        Store.Chat chat;
        synchronized (server.state()) {
            // Clara opens a WannaChat with Boris with one paid message left.
            chat = server.state().openChat(CLARA, BORIS);
            chat.wcBy = CLARA;
            chat.wcCount = 1;
        }
        MessagesActivity activity = openMessagesAs("email", "clara@example.com", "clara123", CLARA);
        ListView chats = chatList(activity);
        waitFor("the chat row", () -> rows(chats) == 1);
        openFirstChat(chats);
        TextView left = activity.findViewById(R.id.txt_msg_left);
        // The screen shows the one remaining message.
        assertEquals(activity.getString(R.string.wannachat_messages_left, "1"), left.getText().toString());

        synchronized (server.state()) {
            // The server now has no messages left, while the app still shows one.
            chat.wcCount = 0;    // used up from another device
        }
        ((EditText) activity.findViewById(R.id.edit_message)).setText("Hi Boris");
        activity.findViewById(R.id.button_send).performClick();
        // On sending, the server refuses; the app shows the limit with 0 left and drops the local
        // row, and the server keeps no message for this chat.
        String limit = "WannaChat. " + activity.getString(R.string.wannachat_messages_left, "0");
        waitFor("the limit toast", () -> limit.equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the message dropped", () -> count(MessengerContract.Messages.CONTENT_URI, "chat_id=" + chat.id) == 0);
        synchronized (server.state()) {
            assertTrue(server.state().messages.stream().noneMatch(m -> m.chatId == chat.id));
        }
    }

    /** The WannaChat offer as a profile opens it for Clara. */
    private static WannaChatTutorialActivity offerWannaChatWithClara() {
        // Only id and name are set on the profile handed to the offer screen.
        SurfUser clara = new SurfUser();
        clara.id = CLARA;
        clara.name = "Clara";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WannaChatTutorialActivity.class)
                .putExtra(BaseActivity.EXTRA_USER, clara);
        return Robolectric.buildActivity(WannaChatTutorialActivity.class, intent).setup().get();
    }

    @Test
    public void paidWannaChatOpensChatForCoins() throws Exception {
        synchronized (server.state()) {
            // With Anna's free WannaChat used up, the chat is paid for with coins, leaving her 180
            // both on the server and in preferences.
            server.state().user(ANNA).freeWannaChatUsed = true;
        }
        saveSession("facebook", "fb_anna", "tok_anna");
        WannaChatTutorialActivity activity = offerWannaChatWithClara();
        activity.findViewById(R.id.action_container).performClick();

        waitFor("the coins balance", () -> prefs().getInt(WMApp.PREF_USER_BALANCE, 0) == 180);
        Store.Chat chat;
        synchronized (server.state()) {
            chat = server.state().chatBetween(ANNA, CLARA);
            assertEquals(180, server.state().user(ANNA).balance);
        }
        // The new chat records Anna as the one who opened the WannaChat.
        assertEquals(ANNA, chat.wcBy);
        // Steps up to 20 times 500 ms, ten seconds of looper time, until the offer screen
        // finishes.
        for (int i = 0; i < 20 && !activity.isFinishing(); i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the opened chat, with the server's chat id and Clara as the friend.
        Chat opened = shadowOf(activity).getResultIntent().getParcelableExtra(BaseActivity.EXTRA_CHAT);
        assertEquals(chat.id, opened.id);
        assertEquals(CLARA, opened.friendId);
    }

    @Test
    public void wannaChatNeedsVerifiedEmailThenEnoughCoins() throws Exception {
        // Fedor's e-mail is not yet verified, so the first tap only opens the confirm e-mail
        // dialog.
        saveSession("email", "fedor@example.com", "fedor123");
        WannaChatTutorialActivity activity = offerWannaChatWithClara();
        activity.findViewById(R.id.action_container).performClick();
        waitFor("the confirm e-mail dialog",
                () -> activity.getSupportFragmentManager().findFragmentByTag("confirm_email_dialog") != null);

        synchronized (server.state()) {
            server.state().user(FEDOR).emailVerified = true;
            // Verified now, but with no free WannaChat left, the second tap needs coins.
            server.state().user(FEDOR).freeWannaChatUsed = true;
        }
        activity.findViewById(R.id.action_container).performClick();
        // With too few coins the store opens instead, and afterwards no chat exists and the
        // balance stays 5.
        waitFor("the store", () -> {
            Intent next = nextStartedActivity(activity);
            return next != null && StoreActivity.class.getName().equals(next.getComponent().getClassName());
        });
        synchronized (server.state()) {
            assertEquals(null, server.state().chatBetween(FEDOR, CLARA));
            assertEquals(5, server.state().user(FEDOR).balance);
        }
    }

    @Test
    public void anotherChatLoadsAfterTheOpenedChatFailedToLoad() throws Exception {
        synchronized (server.state()) {
            // A second chat, with Boris, is added so that Anna's list has two rows.
            Store.Chat chat = server.state().openChat(ANNA, BORIS);
            server.state().addMessage(chat, BORIS, "Hi, it's Boris", 0, 3);
            server.state().addMessage(chat, BORIS, "Coffee?", 0, 4);
        }
        MessagesActivity activity = openMessagesAs("facebook", "fb_anna", "tok_anna", ANNA);
        ListView chats = chatList(activity);
        waitFor("the chat rows", () -> rows(chats) == 2);
        // The order of the two rows is not fixed, so Dmitry's index is found by name; 1 - dmitry
        // is then Boris's row.
        int dmitry = "Dmitry".equals(text(row(chats, 0), R.id.text_name).trim()) ? 0 : 1;
        synchronized (server.state()) {
            // The Dmitry chat is removed on the server only, so opening its row fails and an error
            // popup appears.
            server.state().chats.remove(annaAndDmitry());
        }
        openChat(chats, dmitry);
        waitFor("the load error", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);

        openChat(chats, 1 - dmitry);
        // Boris's chat must still load and show just his two messages after that failure.
        waitFor("Boris's messages", () -> shownMessages(activity).equals(List.of("Hi, it's Boris", "Coffee?")));
    }

    @Test
    public void removingTheOnlyPackEmptiesTheStickerKeyboard() throws Exception {
        MessagesActivity activity = openChatWithDmitry();
        waitFor("the added packs stored", () -> count(MessengerContract.Stickers.CONTENT_URI, "pack_id=1") == 4);
        activity.findViewById(R.id.button_smileys).performClick();
        GridView grid = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sticker_gridView);
        waitFor("the stickers of Smiles", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);

        synchronized (server.state()) {
            // Pack 1 is dropped on the server and marked not added in the local StickerPacks
            // table.
            server.state().user(ANNA).packs.remove(Integer.valueOf(1));
        }
        ContentValues removed = new ContentValues();
        removed.put("is_added", 0);
        activity.getContentResolver().update(MessengerContract.StickerPacks.CONTENT_URI, removed, "pack_id=1", null);
        // Once its only pack is gone, the sticker grid is left with no adapter.
        waitFor("no stickers of the removed pack", () -> grid.getAdapter() == null);
    }
}
