/*
 * Robolectric tests of the notifications feed against the stub server: a photo like is shown as
 * unread, marked read and counted down, and the feed pages past a notification kind the app does
 * not know. The screens open through helpers from ProfileTest and RequestsTest, and rows are found
 * by the text they show with RequestsTest.row.
 */
package com.calmedor.android.app;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.Checkable;
import android.widget.TextView;

import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.NotificationsActivity;
import com.calmedor.android.app.ui.ProfileActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

import static com.calmedor.android.app.RequestsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class NotificationsTest extends AppTestBase {

    /**
     * True when the owner has no unread note left on the server.
     */
    private boolean allRead(int owner) {
        synchronized (server.state()) {
            return server.state().notes.stream().noneMatch(n -> n.owner == owner && !n.read);
        }
    }

    private static int background(android.view.View row) {
        // A read row has no ColorDrawable background and gives 0, while an unread row gives its
        // colour.
        return row.getBackground() instanceof ColorDrawable ? ((ColorDrawable) row.getBackground()).getColor() : 0;
    }

    @Test
    public void photoLikeShowsUnreadInTheFeedClearsTheCounterAndOpensTheLiker() throws Exception {
        // Clara likes Dmitry's photo from his profile, which creates a like note for Dmitry, 1004,
        // on the server.
        ProfileTest.signIn("email", "clara@example.com", "clara123", 1003);
        ProfileActivity dmitry = ProfileTest.open(ProfileTest.profileOf(1004));
        waitFor("Dmitry's profile", () -> ProfileTest.text(dmitry, R.id.text_name).startsWith("Dmitry, "));
        dmitry.findViewById(R.id.like).performClick();
        waitFor("like", () -> ((Checkable) dmitry.findViewById(R.id.like)).isChecked()
                && server.state().notes.stream().anyMatch(n -> n.owner == 1004 && "like".equals(n.type)));

        // The new-notifications counter is set to 1 so that the feed can be seen clearing it to 0.
        prefs().edit().putInt(WMApp.PREF_USER_NEW_NOTIFICATIONS_COUNT, 1).commit();
        NotificationsActivity feed = RequestsTest.open(NotificationsActivity.class, "ok", "ok_dmitry", "tok_dmitry", 1004);
        RecyclerView list = feed.findViewById(R.id.recycler_view);
        waitFor("like row", () -> row(list, "Clara") != null);
        android.view.View like = row(list, "Clara");
        assertTrue(((TextView) like.findViewById(R.id.tv_message)).getText().toString()
                .startsWith(feed.getString(R.string.notif_liked_photo)));
        // The row is still drawn as unread even though opening the feed has already marked every
        // note read on the server.
        assertNotEquals(0, background(like));
        assertTrue(allRead(1004));
        waitFor("counter cleared", () -> prefs().getInt(WMApp.PREF_USER_NEW_NOTIFICATIONS_COUNT, -1) == 0);

        like.performClick();
        Intent next = nextStartedActivity(feed);
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        // Tapping the row opens the profile of the liker, Clara, 1003.
        assertEquals(1003, ((SurfUser) next.getParcelableExtra(BaseActivity.EXTRA_USER)).id);
        // After the tap the row loses its unread background.
        assertEquals(0, background(row(list, "Clara")));
    }

    @Test
    public void feedIsPagedPastAnUnknownKind() throws Exception {
        synchronized (server.state()) {
            // One note of a kind the app does not know, then 25 likes from FanA to FanY on Anna's
            // first photo.
            server.state().note(1001, "horoscope", new JsonObject());
            for (int i = 0; i < 25; i++) {
                JsonObject like = new JsonObject();
                like.addProperty("user_id", 1004);
                like.addProperty("name", "Fan" + (char) ('A' + i));
                like.addProperty("photo_id", server.state().user(1001).photos.get(0).id);
                server.state().note(1001, "like", like);
            }
        }
        NotificationsActivity feed = RequestsTest.open(NotificationsActivity.class, "facebook", "fb_anna", "tok_anna", 1001);
        RecyclerView list = feed.findViewById(R.id.recycler_view);
        // newest first: FanY on the first page; FanA, the unknown kind and the seed gift from Boris on the second
        String gift = feed.getString(R.string.gifts_info_title);
        // Rows from both pages must appear, including the unknown kind and the seed gift, so
        // loading goes on past the unknown note.
        waitFor("both pages", () -> row(list, "FanY") != null && row(list, "FanA") != null && row(list, gift) != null);
        assertTrue(((TextView) row(list, gift).findViewById(R.id.tv_message)).getText().toString().contains("Boris"));
        // Opening the feed marks every note of Anna read on the server.
        assertTrue(allRead(1001));
    }
}
