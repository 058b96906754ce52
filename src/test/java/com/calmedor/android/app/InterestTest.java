/*
 * Checks the heart button on another user's profile against the stub server's interest records,
 * request quota and chats. profile signs in as one seed user and opens another user's profile
 * through ProfileTest's helpers. hasInterest reads the store under its lock to see whether an
 * interest from one user to another exists. The tests cover sending and cancelling, a mutual
 * interest that becomes a chat, a refusal for an unconfirmed e-mail, and a refusal for used-up
 * requests that buying more clears.
 */
package com.calmedor.android.app;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.MessagesActivity;
import com.calmedor.android.app.ui.ProfileActivity;
import com.calmedor.android.app.ui.widget.CheckableFAB;
import com.calmedor.stubserver.Store;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class InterestTest extends AppTestBase {

    /** Signs in as a seed user and opens another user's profile as a list row opens it. */
    static ProfileActivity profile(String type, String id, String token, int me, int other, String name) {
        ProfileTest.signIn(type, id, token, me);
        Intent intent = ProfileTest.profileOf(other);
        // The user is read out, given a name and put back, so the profile gets a name as a list
        // row would pass one.
        SurfUser user = intent.getParcelableExtra(BaseActivity.EXTRA_USER);
        user.name = name;
        return ProfileTest.open(intent.putExtra(BaseActivity.EXTRA_USER, user));
    }

    private boolean hasInterest(int from, int to) {
        synchronized (server.state()) {
            return server.state().interest(from, to) != null;
        }
    }

    @Test
    public void sendAndCancelInterestFromProfile() throws Exception {
        ProfileActivity boris = profile("email", "clara@example.com", "clara123", 1003, 1002, "Boris");
        CheckableFAB heart = boris.findViewById(R.id.fab_wm);
        heart.performClick();
        waitFor("interest", () -> hasInterest(1003, 1002));
        // the first interest sent asks to turn on its push notifications
        waitFor("answer", () -> RequestsTest.dialog(boris, "first_calmedor_dialog") != null);
        // Sending uses one request of the daily allowance.
        assertEquals(Store.DAILY_REQUESTS - 1, server.state().user(1003).requestsLeft);
        assertTrue(heart.isChecked());

        heart.performClick();
        // A second click withdraws the same interest.
        waitFor("cancelled", () -> !hasInterest(1003, 1002));
        assertFalse(heart.isChecked());
    }

    @Test
    public void mutualInterestMatchesAndOpensChat() throws Exception {
        ProfileActivity boris = profile("facebook", "fb_anna", "tok_anna", 1001, 1002, "Boris");
        boris.findViewById(R.id.fab_wm).performClick();
        // The match dialog's tag ends with the other user's id.
        waitFor("match dialog", () -> RequestsTest.dialog(boris, "match_dialog1002") != null);
        Store.Chat chat = server.state().chatBetween(1001, 1002);
        assertNotNull(chat);
        // After the match, no interest is left in either direction, only the chat.
        assertFalse(hasInterest(1002, 1001));
        assertFalse(hasInterest(1001, 1002));

        View dialog = RequestsTest.dialog(boris, "match_dialog1002").getView();
        assertTrue(((TextView) dialog.findViewById(R.id.text_message)).getText().toString().contains("Boris"));
        dialog.findViewById(R.id.button_open_chat).performClick();
        Intent next = nextStartedActivity(boris);
        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
        // Open chat starts the messages screen on the store chat found above.
        assertEquals(chat.id, ((Chat) next.getParcelableExtra(BaseActivity.EXTRA_CHAT)).id);
    }

    @Test
    public void unverifiedEmailAndUsedUpRequestsAreShownAndTopUpLetsItThrough() throws Exception {
        ProfileActivity anna = profile("email", "fedor@example.com", "fedor123", 1006, 1001, "Anna");
        CheckableFAB heart = anna.findViewById(R.id.fab_wm);
        heart.performClick();
        waitFor("confirm e-mail dialog", () -> RequestsTest.dialog(anna, "confirm_email_dialog") != null);
        // The heart stays unchecked when the send is refused.
        assertFalse(heart.isChecked());

        synchronized (server.state()) {
            // 1003 is left one request, renewing 3723 s from now, so the request to Boris uses it
            // and the one to Elena is refused.
            server.state().user(1003).requestsLeft = 1;
            server.state().user(1003).renewAt = server.state().now() + 3723;
        }
        ProfileActivity boris = profile("email", "clara@example.com", "clara123", 1003, 1002, "Boris");
        boris.findViewById(R.id.fab_wm).performClick();
        waitFor("last request", () -> hasInterest(1003, 1002));
        ProfileActivity elena = profile("email", "clara@example.com", "clara123", 1003, 1005, "Elena");
        CheckableFAB elenaHeart = elena.findViewById(R.id.fab_wm);
        elenaHeart.performClick();
        waitFor("out of requests dialog", () -> RequestsTest.dialog(elena, "out_of_requests_dialog") != null);
        assertFalse(hasInterest(1003, 1005));
        assertFalse(elenaHeart.isChecked());
        View dialog = RequestsTest.dialog(elena, "out_of_requests_dialog").getView();
        // the time to renewal the server sent (3723 s when set, less the seconds since) as hh:mm:ss
        String[] left = ((TextView) dialog.findViewById(R.id.info)).getText().toString().split(":");
        // For example, 01:02:03 gives 3600 + 120 + 3 = 3723 seconds.
        int seconds = Integer.parseInt(left[0]) * 3600 + Integer.parseInt(left[1]) * 60 + Integer.parseInt(left[2]);
        // The lower bound of 3600 allows up to 123 s to pass between setting the renewal time and
        // reading it.
        assertTrue(seconds > 3600 && seconds <= 3723);

        dialog.findViewById(R.id.get_few).performClick();
        // Buying a few sets the quota to 10 and leaves 190 coins.
        waitFor("topped up", () -> server.state().user(1003).requestsLeft == 10);
        assertEquals(190, server.state().user(1003).balance);
        elenaHeart.performClick();
        waitFor("interest", () -> hasInterest(1003, 1005));
        // A one-way interest makes no chat.
        assertNull(server.state().chatBetween(1003, 1005));
    }
}
