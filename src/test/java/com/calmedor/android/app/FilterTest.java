/*
 * Drives the filter screen end to end under Robolectric and checks that each choice reaches the
 * local preferences, the stub server's user record and the browse card stack. openFilter and
 * closeFilter take the browse screen through pause, stop, restart and resume around the filter, so
 * the browse screen sees a change only after closeFilter has run. The server state is shared with
 * the app and is read under a lock on server.state(). row finds list rows by their text after
 * forcing a layout, so it only sees rows that layout has bound.
 */
package com.calmedor.android.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.calmedor.android.app.model.BrowseUser;
import com.calmedor.android.app.ui.BrowseActivity;
import com.calmedor.android.app.ui.FilterActivity;
import com.calmedor.android.app.ui.widget.RangeBar;
import com.calmedor.android.app.ui.widget.SwipeStackView;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilterTest extends SurfTestBase {

    /** Opens the filter from the screen's toolbar, as the user does. */
    static ActivityController<FilterActivity> openFilter(ActivityController<? extends BrowseActivity> screen) {
        // The toolbar click only records a start request; nextStartedActivity hands back that
        // intent, which must name FilterActivity before it is reused.
        shadowOf(screen.get()).clickMenuItem(R.id.action_filter);
        Intent intent = nextStartedActivity(screen.get());
        assertEquals(FilterActivity.class.getName(), intent.getComponent().getClassName());
        // The browse screen is paused and stopped before the filter is built, the order Android
        // uses when a new activity covers an old one.
        screen.pause().stop();
        return Robolectric.buildActivity(FilterActivity.class, intent).setup();
    }

    /** Leaves the filter with the back button and returns to the screen. */
    static void closeFilter(ActivityController<FilterActivity> filter, ActivityController<?> screen) {
        filter.get().onBackPressed();
        filter.pause().stop().destroy();
        // Restart and then resume is the path a stopped activity takes when it comes back to the
        // front.
        screen.restart().resume();
    }

    @Test
    public void womenFrom24To28NarrowBrowse() throws Exception {
        addUser("Gala", "female", 25, 1);
        addUser("Igor", "male", 27, 2);
        addUser("Nina", "female", 29, 3);
        ActivityController<BrowseActivity> browse = launch(BrowseActivity.class, "email", "clara@example.com", "clara123");
        answerLocation(browse.get(), R.id.button_later);
        SwipeStackView stack = browse.get().findViewById(R.id.stack_view);
        // Four cards are expected before filtering, so the later count of one shows that the
        // filter removed cards, not that loading stopped early.
        waitFor("cards", () -> stack.getAdapter().getCount() == 4);

        ActivityController<FilterActivity> filter = openFilter(browse);
        // Clearing the male box rules out Igor; the thumb indices set next are the age less 18, so
        // 24 to 28 becomes 6 to 10.
        filter.get().findViewById(R.id.checkable_male).performClick();
        ((RangeBar) filter.get().findViewById(R.id.rangebar_age)).setThumbIndices(24 - 18, 28 - 18);
        closeFilter(filter, browse);

        // Of the three added users only Gala passes: Igor fails the gender choice, and Nina at 29
        // is above the limit of 28.
        waitFor("women 24 to 28", () -> stack.getAdapter().getCount() == 1);
        settle();
        assertEquals("Gala", BrowseTest.topName(stack));
        // With a default of 1, the check fails if the key was never written, so it proves that
        // clearing the box stored 0.
        assertEquals(0, PrefUtils.getSharedPreferences(browse.get()).getInt(PrefUtils.PREF_FILTER_MALE, 1));
        synchronized (server.state()) {
            // The same two choices must also be on the server record of user 1003, the signed-in
            // account.
            assertEquals(0, server.state().user(1003).i("wanna_male", 1));
            assertEquals(28, server.state().user(1003).i("wanna_age_max", 0));
        }
    }

    /** Lays the filter list out and returns the row showing the text. */
    static View row(RecyclerView list, String text) {
        // Measuring and laying out at a fixed 480 by 8000 gives the list room to bind many rows;
        // only rows bound this way are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.text);
            // contentEquals compares against the CharSequence as it is, so styled text still
            // matches; a child without the text view is skipped.
            if (name != null && text.contentEquals(name.getText())) return list.getChildAt(i);
        }
        // Null means no laid-out row shows the text, which the last test uses to show that the
        // date option never appeared.
        return null;
    }

    @Test
    public void purposeDateNarrowsBrowseToBothGenders() throws Exception {
        // The profile fields are filled before sign-in; the last test fills none and gets a
        // fill-in dialog on the same tap instead of the purpose options.
        synchronized (server.state()) {
            Store.User clara = server.state().user(1003);
            clara.n.put("wanna_female", 1);
            for (String[] p : new String[][]{{"relationship", "single"}, {"sexuality", "straight"}, {"smoking", "no"},
                    {"drinking", "no"}, {"education", "degree"}}) {
                clara.f.put(p[0], p[1]);
            }
        }
        // addUser returns the new user's id, used here to set each user's purpose on the server
        // record.
        server.state().user(addUser("Gala", "female", 25, 1)).f.put("purpose", "date");
        server.state().user(addUser("Igor", "male", 27, 2)).f.put("purpose", "date");
        server.state().user(addUser("Nina", "female", 29, 3)).f.put("purpose", "friends");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11)); // a device up for a while loads the own profile
        ActivityController<BrowseActivity> browse = launch(BrowseActivity.class, "email", "clara@example.com", "clara123");
        answerLocation(browse.get(), R.id.button_later);
        SwipeStackView stack = browse.get().findViewById(R.id.stack_view);
        // Waiting for the education value set above shows that the own profile has reached the
        // preferences before the filter opens.
        waitFor("profile", () -> "degree".equals(prefs().getString(PrefUtils.PREF_USER_EDUCATION, null)));
        waitFor("cards", () -> stack.getAdapter().getCount() == 8);

        ActivityController<FilterActivity> filter = openFilter(browse);
        RecyclerView list = filter.get().findViewById(R.id.recycler);
        // Tapping the purpose row and settling opens its options, so the date row can only be
        // found after settle.
        row(list, filter.get().getString(R.string.profile_item_purpose)).performClick();
        settle();
        row(list, filter.get().getString(R.string.profile_purpose_date)).performClick();
        closeFilter(filter, browse);

        // Eight cards drop to five; the expected names keep Gala and Igor, whose purpose is date,
        // and leave out Nina, whose purpose is friends.
        waitFor("users out on a date", () -> stack.getAdapter().getCount() == 5);
        Set<String> names = new HashSet<>();
        // A set is compared, so the order of the stack does not matter.
        for (int i = 0; i < 5; i++) names.add(((BrowseUser) stack.getAdapter().getItem(i)).name);
        assertEquals(new HashSet<>(Arrays.asList("Anna", "Dmitry", "Elena", "Gala", "Igor")), names);
        assertEquals("date", prefs().getString(PrefUtils.PREF_FILTER_PURPOSE, null));
        synchronized (server.state()) {
            assertEquals("date", server.state().user(1003).filter.get("purpose"));
        }
    }

    @Test
    public void oneGenderStaysAndExtendedFiltersNeedAFilledProfile() throws Exception {
        // The filter is opened directly with the expanded extra rather than through browse, so no
        // card stack is involved.
        saveSession("email", "clara@example.com", "clara123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class)
                .putExtra(FilterActivity.EXTRA_SHOW_EXPANDED, true);
        ActivityController<FilterActivity> filter = Robolectric.buildActivity(FilterActivity.class, intent).setup();
        Checkable male = filter.get().findViewById(R.id.checkable_male);
        Checkable female = filter.get().findViewById(R.id.checkable_female);
        ((View) male).performClick();
        ((View) female).performClick();
        // After male and then female are clicked, male stays checked and female does not, so the
        // second click leaves one gender on.
        assertTrue(male.isChecked());
        assertFalse(female.isChecked());

        RecyclerView list = filter.get().findViewById(R.id.recycler);
        row(list, filter.get().getString(R.string.profile_item_purpose)).performClick();
        settle();
        // Without filled profile fields, tapping purpose brings up fill_params_dialog and no date
        // option is laid out.
        assertNotNull(filter.get().getSupportFragmentManager().findFragmentByTag("fill_params_dialog"));
        assertNull(row(list, filter.get().getString(R.string.profile_purpose_date)));

        filter.get().finish();
        // The values are checked right after pause, so they must be saved by the time the pause
        // finishes.
        filter.pause();
        assertEquals(0, prefs().getInt(PrefUtils.PREF_FILTER_FEMALE, 1));
        // The filter also sets is_need_update in the separate "browse" preferences file, read here
        // with mode 0.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("browse", 0).getBoolean("is_need_update", false));
    }
}
