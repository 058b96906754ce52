/*
 * Robolectric tests of the ratings screen and of buying rating points, run against the stub server
 * that AppTestBase exposes as server. Each test signs in as a seed user through ProfileTest
 * helpers, clicks real views and then polls with waitFor until the UI, preferences or server state
 * shows the result, because the requests finish asynchronously. List rows are looked up with
 * RequestsTest.row, which lays the RecyclerView out before it searches the rows by name text.
 */
package com.calmedor.android.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.calmedor.android.app.ui.ProfileActivity;
import com.calmedor.android.app.ui.RatingsActivity;
import com.calmedor.android.app.ui.StoreActivity;

import org.junit.Test;

import static com.calmedor.android.app.RequestsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RatingsTest extends AppTestBase {

    /**
     * Reads the like count shown in a ratings row as text, so the tests compare it with "1" and
     * not with an integer.
     */
    private static String likes(View row) {
        return ((TextView) row.findViewById(R.id.text_rating)).getText().toString();
    }

    @Test
    public void todaysLikesAreRankedPerGenderUnderYesterdaysWinners() throws Exception {
        // Clara (1003) likes Dmitry (1004) first, so today's men ranking has a fresh like to show
        // when the ratings screen loads.
        ProfileTest.signIn("email", "clara@example.com", "clara123", 1003);
        ProfileActivity dmitry = ProfileTest.open(ProfileTest.profileOf(1004));
        waitFor("Dmitry's profile", () -> ProfileTest.text(dmitry, R.id.text_name).startsWith("Dmitry, "));
        dmitry.findViewById(R.id.like).performClick();
        // Waiting for the checked state means the like has gone through before the ratings screen
        // asks for today's counts.
        waitFor("like", () -> ((Checkable) dmitry.findViewById(R.id.like)).isChecked());

        RatingsActivity ratings = RequestsTest.open(RatingsActivity.class, "email", "clara@example.com", "clara123", 1003);
        RecyclerView list = ratings.findViewById(R.id.recycler_view);
        // The screen opens on the list with Dmitry and Boris, and Elena must not appear in it.
        waitFor("men of today", () -> row(list, "Dmitry, ") != null && row(list, "Boris, ") != null);
        assertEquals("1", likes(row(list, "Dmitry, ")));
        assertEquals("1", likes(row(list, "Boris, ")));
        assertNull(row(list, "Elena"));

        // Spinner position 1 switches the list to women, and the wait on Elena's row covers the
        // reload.
        RequestsTest.findSpinner(ratings.findViewById(R.id.toolbar_actionbar)).setSelection(1);
        waitFor("women of today", () -> row(list, "Elena, ") != null);
        assertNull(row(list, "Dmitry"));
        // Anna's photo was liked yesterday by Boris and today by Dmitry
        assertEquals("1", likes(row(list, "Anna, ")));
        // row returns the first laid-out match. A name of exactly "Anna", with no age suffix,
        // shows that yesterday's winner entry sits above Anna's row in today's ranking.
        View winner = row(list, "Anna");
        assertEquals("Anna", ((TextView) winner.findViewById(R.id.text_name)).getText().toString());
    }

    @Test
    public void ratingPointsAreBoughtForCoinsAndTooFewCoinsLeadToTheStore() throws Exception {
        // Boris (1002) can afford the purchase, so the click reaches the server: his rating
        // becomes 50 and his balance 180.
        ProfileTest.signIn("vk", "vk_boris", "tok_boris", 1002);
        ProfileActivity me = ProfileTest.open(ProfileTest.ownProfile());
        waitFor("own profile", () -> ProfileTest.text(me, R.id.text_name).startsWith("Boris, "));
        me.findViewById(R.id.container_rating).performClick();
        waitFor("rating dialog", () -> RequestsTest.dialog(me, "rating_dialog") != null);
        View dialog = RequestsTest.dialog(me, "rating_dialog").getView();
        // The purchase button is asserted visible first, so a hidden button fails here and not at
        // the server check.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.action_container2).getVisibility());
        dialog.findViewById(R.id.action_container2).performClick();
        waitFor("bought", () -> server.state().user(1002).rating == 50);
        assertEquals(180, server.state().user(1002).balance);
        // The new rating is also cached in preferences after the server answers, so that write
        // needs its own wait.
        waitFor("own rating", () -> prefs().getInt(WMApp.PREF_USER_RATING, 0) == 50);

        // Fedor (1006) holds only 5 coins, as the final asserts confirm. The same click therefore
        // opens the store, and his rating and balance stay unchanged.
        ProfileTest.signIn("email", "fedor@example.com", "fedor123", 1006);
        ProfileActivity fedor = ProfileTest.open(ProfileTest.ownProfile());
        waitFor("own profile", () -> ProfileTest.text(fedor, R.id.text_name).startsWith("Fedor, "));
        fedor.findViewById(R.id.container_rating).performClick();
        waitFor("rating dialog", () -> RequestsTest.dialog(fedor, "rating_dialog") != null);
        RequestsTest.dialog(fedor, "rating_dialog").getView().findViewById(R.id.action_container2).performClick();
        // peekNextStartedActivity does not consume the intent, so nextStartedActivity below still
        // gets the store intent.
        waitFor("store", () -> shadowOf(fedor).peekNextStartedActivity() != null);
        Intent next = nextStartedActivity(fedor);
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, server.state().user(1006).rating);
        assertEquals(5, server.state().user(1006).balance);
    }
}
