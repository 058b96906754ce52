/*
 * Drives the swipe-card browse screen against the stub server and checks the interest and seen
 * records it leaves there. Most tests seed users, start the app signed in as user 1003, and answer
 * the location prompt with "later" before acting on the stack. topName reads the top card, swipe
 * fakes a finger drag, and id and claraWants look up server state under its lock. The tests cover
 * a right swipe against a skip, the history reset after the last card, paging without repeats, and
 * a guest who can neither send interest nor leave seen marks.
 */
package com.calmedor.android.app;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.BrowseActivity;
import com.calmedor.android.app.ui.widget.SwipeStackView;
import com.calmedor.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class BrowseTest extends SurfTestBase {

    /** The name on the top card, null when the stack shows none. */
    static String topName(SwipeStackView stack) {
        // An empty stack gives null.
        if (stack.getChildCount() == 0) return null;
        // The last child is drawn on top, so it is the top card.
        TextView name = stack.getChildAt(stack.getChildCount() - 1).findViewById(R.id.tv_name);
        String text = name.getText().toString().trim();
        // Requires a comma in the label; for example "Name, 25" gives "Name".
        return text.substring(0, text.indexOf(','));
    }

    /** Drags the top card by dx pixels and lets go, as a finger does. */
    static void swipe(View stack, int dx) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at the stack's centre.
        float x = stack.getWidth() / 2f, y = stack.getHeight() / 2f;
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 10 ms apart, each adding a tenth of dx. With dx = 480 the finger passes x
            // + 48, x + 96, … up to x + 480, and the timestamps give the drag a velocity.
            stack.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y, 0));
        }
        // Lifted 10 ms after the last move, at the full offset.
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
        settle();
    }

    int id(String name) {
        synchronized (server.state()) {
            // Any user with that name counts as a match.
            for (Store.User u : server.state().users.values()) if (name.equals(u.s("name"))) return u.id;
        }
        // No seeded user has that name, which means the test set itself up wrongly.
        throw new AssertionError(name);
    }

    boolean claraWants(String name) {
        synchronized (server.state()) {
            // A non-null record means user 1003 sent interest to that user.
            return server.state().interest(1003, id(name)) != null;
        }
    }

    @Test
    public void swipeRightSendsInterestAndSkipMarksSeen() throws Exception {
        addUser("Gala", "female", 25, 1);
        addUser("Igor", "male", 27, 2);
        addUser("Nina", "female", 29, 3);
        BrowseActivity activity = startApp(BrowseActivity.class, "email", "clara@example.com", "clara123");
        answerLocation(activity, R.id.button_later);
        SwipeStackView stack = activity.findViewById(R.id.stack_view);
        // Waits until the adapter holds four cards before touching the stack.
        waitFor("cards", () -> stack.getAdapter().getCount() == 4);
        settle();

        String first = topName(stack);
        // A drag across the full width to the right, which sends interest.
        swipe(stack, stack.getWidth());
        waitFor("interest", () -> claraWants(first));
        String second = topName(stack);
        assertNotNull(second);
        // The swiped card has left the top.
        assertFalse(second.equals(first));

        // A skip records the card as seen on the server, but sends no interest.
        activity.findViewById(R.id.btn_browse_skip).performClick();
        settle();
        waitFor("seen", () -> server.state().user(1003).seen.contains(id(second)));
        assertFalse(claraWants(second));
        assertFalse(second.equals(topName(stack)));
    }

    @Test
    public void browseAgainAfterLastCardClearsHistory() throws Exception {
        addUser("Gala", "female", 25, 1);
        BrowseActivity activity = startApp(BrowseActivity.class, "email", "clara@example.com", "clara123");
        answerLocation(activity, R.id.button_later);
        SwipeStackView stack = activity.findViewById(R.id.stack_view);
        // One seeded user here, with the adapter reaching two cards.
        waitFor("cards", () -> stack.getAdapter().getCount() == 2);
        settle();
        activity.findViewById(R.id.btn_browse_skip).performClick();
        settle();
        // The second skip empties the stack, which hides it and offers browsing again.
        activity.findViewById(R.id.btn_browse_skip).performClick();
        settle();
        View again = activity.findViewById(R.id.btn_action_two);
        waitFor("browse again offered", () -> again.isShown());
        assertEquals(View.GONE, stack.getVisibility());
        // Both skipped cards are recorded as seen.
        waitFor("both seen", () -> server.state().user(1003).seen.size() == 2);

        again.performClick();
        waitFor("cards again", () -> stack.getAdapter().getCount() == 2 && stack.isShown());
        // Browsing again clears the seen history on the server, so the same cards come back.
        assertTrue(server.state().user(1003).seen.isEmpty());
        settle();
        assertEquals("Gala", topName(stack));
    }

    @Test
    public void nextPageLeavesOutShownUsers() throws Exception {
        for (int i = 0; i < 12; i++) {
            // Twelve users alternating female and male, with ages 20 to 29 repeating.
            addUser("User" + i, i % 2 == 0 ? "female" : "male", 20 + i % 10, 1 + i);
        }
        BrowseActivity activity = startApp(BrowseActivity.class, "email", "clara@example.com", "clara123");
        answerLocation(activity, R.id.button_later);
        SwipeStackView stack = activity.findViewById(R.id.stack_view);
        // The first page holds ten cards.
        waitFor("first page", () -> stack.getAdapter().getCount() == 10);
        settle();
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.btn_browse_skip).performClick();
            settle();
        }
        // Skips near the end of the page load the next one, and the adapter grows to 13.
        waitFor("second page", () -> stack.getAdapter().getCount() == 13);
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (int i = 0; i < 13; i++) ids.add(stack.getAdapter().getItemId(i));
        // Thirteen distinct ids show the next page repeats no user already in the adapter.
        assertEquals(13, ids.size());
    }

    @Test
    public void guestCannotSendInterestAndLeavesNoSeenMarks() throws Exception {
        saveSession("guest", "0", "0");
        prefs().edit().putBoolean(WMApp.PREF_USER_AS_GUEST, true).commit();
        // Built directly as a drawer item, with the guest flags already stored.
        BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BrowseActivity.class).putExtra(BaseActivity.EXTRA_IS_NAVDRAWER_ITEM, true)).setup().get();
        answerLocation(activity, R.id.button_later);
        SwipeStackView stack = activity.findViewById(R.id.stack_view);
        waitFor("cards", () -> stack.getAdapter().getCount() > 1);
        settle();
        String first = topName(stack);
        swipe(stack, stack.getWidth());
        // The swipe leaves the top card in place and asks for sign-in instead.
        assertEquals(first, topName(stack));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("confirmAuthDialog"));

        activity.findViewById(R.id.btn_browse_skip).performClick();
        settle();
        assertFalse(first.equals(topName(stack)));
        // Gives any stray request time to reach the server before the state is checked.
        Thread.sleep(300);
        synchronized (server.state()) {
            // Still only the seeded interests: the guest added none.
            assertEquals(4, server.state().interests.size());
            for (Store.User u : server.state().users.values()) assertTrue(u.seen.isEmpty());
        }
    }
}
