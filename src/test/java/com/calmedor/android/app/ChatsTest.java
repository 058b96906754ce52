package com.calmedor.android.app;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.calmedor.android.app.provider.MessengerContract;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.MessagesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChatsTest extends AppTestBase {

    private MessagesActivity openMessages() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class)
                .putExtra(BaseActivity.EXTRA_IS_NAVDRAWER_ITEM, true);
        return Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
    }

    private static int count(String table, String where) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                table.equals("chats") ? MessengerContract.Chats.CONTENT_URI : MessengerContract.Messages.CONTENT_URI,
                null, where, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void chatListShowsServerChats() throws Exception {
        saveSession("facebook", "fb_anna", "tok_anna");
        prefs().edit().putInt(WMApp.PREF_USER_ID, 1001).commit();
        MessagesActivity activity = openMessages();
        ListView list = activity.findViewById(android.R.id.list);
        try { waitFor("chat stored", () -> count("chats", "friend_id=1004") == 1); } catch (AssertionError e) {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                System.out.println("THREAD " + t.getKey().getName());
                for (StackTraceElement el : t.getValue()) System.out.println("THREAD    " + el);
            }
            throw e;
        }
        System.out.println("DBG adapter " + list.getAdapter().getCount() + " " + list.getAdapter());
        waitFor("chat row", () -> list.getAdapter().getCount() == 1);
    }
}
