/*
 * Robolectric tests of the visitors list, run against the in-process stub server whose Store state
 * the tests seed and read. Each test opens VisitorsActivity signed in as user 1001 and waits for
 * rows by visitor name. It then checks the list rows, the read flags of visits in the store, a
 * new-visitors count in preferences and the next started activity.
 */
package com.calmedor.android.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.EnterActivityNew;
import com.calmedor.android.app.ui.ProfileActivity;
import com.calmedor.android.app.ui.VisitorsActivity;
import com.calmedor.stubserver.Store;

import org.junit.Test;

import java.time.LocalDate;
import java.time.ZoneOffset;

import static com.calmedor.android.app.RequestsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VisitorsTest extends AppTestBase {

    /**
     * True once the store holds a visit from one id to the other; it locks the state object, the
     * same lock the seeding code takes.
     */
    private boolean visited(int from, int to) {
        synchronized (server.state()) {
            return server.state().visits.stream().anyMatch(v -> v.from == from && v.to == to);
        }
    }

    /**
     * True when no visit to that user is unread, which also holds when there are none.
     */
    private boolean allRead(int to) {
        synchronized (server.state()) {
            return server.state().visits.stream().noneMatch(v -> v.to == to && !v.read);
        }
    }

    /**
     * Opens the list as user 1001 and waits until each given name has a row; row() gives null for
     * a name not yet shown, and with no names the wait ends at once.
     */
    private RecyclerView openVisitors(String... names) throws Exception {
        VisitorsActivity activity = RequestsTest.open(VisitorsActivity.class, "facebook", "fb_anna", "tok_anna", 1001);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor("visitors", () -> {
            for (String name : names) if (row(list, name) == null) return false;
            return true;
        });
        return list;
    }

    @Test
    public void profileVisitsAreListedMarkedNewAndOpenTheVisitor() throws Exception {
        // As user 1004, opening 1001's profile is what makes the app record a visit, which is
        // awaited in the store.
        saveSession("ok", "ok_dmitry", "tok_dmitry");
        prefs().edit().putInt(WMApp.PREF_USER_ID, 1004).commit();
        ProfileTest.open(ProfileTest.profileOf(1001));
        waitFor("Dmitry's visit", () -> visited(1004, 1001));

        // A count of 2 is preset so that its reset to 0 after the list loads can be seen.
        prefs().edit().putInt(WMApp.PREF_USER_NEW_VISITORS_COUNT, 2).commit();
        RecyclerView list = openVisitors("Dmitry", "Boris");
        assertEquals(View.VISIBLE, row(list, "Dmitry").findViewById(R.id.tv_seen).getVisibility());
        assertEquals(View.VISIBLE, row(list, "Boris").findViewById(R.id.tv_seen).getVisibility());
        assertTrue(allRead(1001));
        assertEquals(0, prefs().getInt(WMApp.PREF_USER_NEW_VISITORS_COUNT, -1));

        // Tapping a row opens that visitor's profile, handing over the user with id 1004.
        row(list, "Dmitry").performClick();
        Intent next = nextStartedActivity((android.app.Activity) list.getContext());
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1004, ((SurfUser) next.getParcelableExtra(BaseActivity.EXTRA_USER)).id);
    }

    @Test
    public void visitorsArePagedAndThoseOutOfTheFilterFollow() throws Exception {
        synchronized (server.state()) {
            // Seeds 25 visitors aged 25 as of today in UTC, named by letter: i = 1 gives 'A' + 1,
            // VisitorB, and i = 25 gives VisitorZ; each visits 1001 in turn, so VisitorZ is the
            // latest.
            for (int i = 1; i <= 25; i++) {
                Store.User u = server.state().newUser("email", "v" + i + "@example.com", "secret");
                u.f.put("name", "Visitor" + (char) ('A' + i));
                u.f.put("gender", "male");
                u.f.put("birthday", LocalDate.now(ZoneOffset.UTC).minusYears(25).toString());
                server.state().visit(u.id, 1001);
            }
        }
        // Newest first: VisitorZ on the first page, VisitorB (the oldest in the filter) on the second,
        // then Boris, who is older than the filter's 30 years.
        RecyclerView list = openVisitors("VisitorZ", "VisitorB", "Boris");
        assertTrue(allRead(1001));
        // VisitorF, from i = 5, lies between the two ends, so a row from the middle of the pages
        // is listed too.
        assertNotNull(row(list, "VisitorF"));
    }

    @Test
    public void aTokenTheServerNoLongerTakesLeadsBackToSignIn() throws Exception {
        synchronized (server.state()) {
            // The server's token for 1001 changes, so the session's tok_anna no longer matches.
            server.state().user(1001).authToken = "tok_replaced";
        }
        VisitorsActivity activity = RequestsTest.open(VisitorsActivity.class, "facebook", "fb_anna", "tok_anna", 1001);
        // Any started activity ends the wait; the lines after check that it is the sign-in screen
        // flagged as required, that visitors finishes, that the social type falls back to guest
        // and that no visit was marked read.
        waitFor("sign-in screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = nextStartedActivity(activity);
        assertEquals(EnterActivityNew.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(EnterActivityNew.EXTRA_IS_AUTH_REQUIRED, false));
        assertTrue(activity.isFinishing());
        assertEquals("guest", prefs().getString(WMApp.PREF_USER_SOCIAL_TYPE, null));
        assertTrue(server.state().visits.stream().noneMatch(v -> v.read));
    }
}
