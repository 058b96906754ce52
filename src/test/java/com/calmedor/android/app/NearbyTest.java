/*
 * Robolectric tests of the nearby grid. cells lays the RecyclerView out at a fixed size and
 * returns the first word of each user slot's name, and it appends each cell's view type to a list
 * the caller passes in. The tests seed users, start NearbyActivity, put the location prompt off
 * with button_later, and poll the grid until it fills. They then check the order, the cell types,
 * the promo cells and what a tap on a cell starts.
 */
package com.calmedor.android.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.NearbyActivity;
import com.calmedor.android.app.ui.ProfileActivity;
import com.calmedor.android.app.ui.SettingsActivity;
import com.calmedor.android.app.util.DebugUtils;
import com.calmedor.android.app.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NearbyTest extends SurfTestBase {

    /** Wrapped view types of the grid (NearbyAdapter's + 1): big, double and single user cells, promos. */
    static final int BIG = 6, DOUBLE = 3, SINGLE = 1, AD_WP = 7, AD_RATING = 8, AD_FEATURED = 9;

    /** Lays the grid out and returns the cells' view types and the names they show, in order. */
    static List<String> cells(RecyclerView grid, List<Integer> types) {
        // A fixed 480 by 4000 layout makes every cell that fits a child view, so cells sees the
        // same set on each call.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            types.add(grid.getChildViewHolder(cell).getItemViewType());
            // A cell can hold two users in item_layout and item_layout2, so one child view may add
            // two names or none; types still gets one entry per child.
            for (int slot : new int[]{R.id.item_layout, R.id.item_layout2}) {
                View layout = cell.findViewById(slot);
                TextView name = layout == null ? null : layout.findViewById(R.id.tv_name);
                // Only the text before the first space is kept, so the names compare as whole
                // words.
                if (name != null) names.add(name.getText().toString().split(" ")[0]);
            }
        }
        return names;
    }

    @Test
    public void gridShowsEveryoneNearbyNearestFirst() throws Exception {
        // Twelve users alternating female and male, aged 20 to 29.
        for (int i = 0; i < 12; i++) addUser("User" + i, i % 2 == 0 ? "female" : "male", 20 + i % 10, 1 + i);
        prefs().edit().putInt(WMApp.PREF_SURF_REPRESENTATION, 0).commit();
        NearbyActivity activity = startApp(NearbyActivity.class, "email", "clara@example.com", "clara123");
        answerLocation(activity, R.id.button_later);
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        List<Integer> types = new ArrayList<>();
        // 13 is the twelve added users plus Fedor from the seed data; the types gathered while
        // waiting are thrown away after settle.
        waitFor("all users", () -> cells(grid, types).size() == 13);
        settle();
        types.clear();
        List<String> names = cells(grid, types);

        assertEquals("User0", names.get(0));
        assertTrue(names.containsAll(Arrays.asList("Fedor", "User1", "User5", "User11")));
        // No user appears twice in the grid.
        assertEquals(13, names.stream().distinct().count());
        assertTrue(types.containsAll(Arrays.asList(BIG, DOUBLE, SINGLE)));
        assertTrue(types.contains(AD_WP) || types.contains(AD_RATING) || types.contains(AD_FEATURED));

        // The first slot of the first cell opens the profile of User0, the nearest user.
        grid.getChildAt(0).findViewById(R.id.item_layout).performClick();
        Intent profile = nextStartedActivity(activity);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("User0", ((SurfUser) profile.getParcelableExtra(BaseActivity.EXTRA_USER)).name);
    }

    @Test
    public void aDeveloperSeesIdsBeforeNames() throws Exception {
        prefs().edit().putInt(WMApp.PREF_SURF_REPRESENTATION, 0).commit();
        saveSession("email", "fedor@example.com", "fedor123");
        // Starting SettingsActivity with the update flag set makes the app load Fedor's own
        // profile, after which isDeveloper holds.
        PrefUtils.setUserNeedUpdate(RuntimeEnvironment.getApplication(), true);
        Robolectric.buildActivity(SettingsActivity.class).setup();
        waitFor("the developer's own profile", () -> DebugUtils.isDeveloper(RuntimeEnvironment.getApplication()));
        NearbyActivity activity = startApp(NearbyActivity.class, "email", "fedor@example.com", "fedor123");
        answerLocation(activity, R.id.button_later);
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // A developer sees each name prefixed with the user's id, as in 1001:Anna.
        waitFor("Anna with her id", () -> cells(grid, new ArrayList<>()).contains("1001:Anna"));
    }

    @Test
    public void promoCellsOfferOnlyWhatTheUserLacks() throws Exception {
        for (int i = 0; i < 12; i++) addUser("User" + i, "female", 20 + i, 1 + i);
        saveSession("ok", "ok_dmitry", "tok_dmitry");
        // Advancing the clock by 11 minutes makes the app load Dmitry's own profile.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11)); // a device up for a while loads the own profile
        NearbyActivity activity = Robolectric.buildActivity(NearbyActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                NearbyActivity.class).putExtra(BaseActivity.EXTRA_IS_NAVDRAWER_ITEM, true)).setup().get();
        answerLocation(activity, R.id.button_later);
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        List<Integer> types = new ArrayList<>();
        // The types are cleared on each poll so that they describe the current layout only; the
        // wait ends once Dmitry is WannaPowered and neither the WannaPowered nor the rating promo
        // shows.
        waitFor("grid with a promo", () -> {
            types.clear();
            return cells(grid, types).size() >= 12 && PrefUtils.isWannaPowered(activity)
                    && !types.contains(AD_WP) && !types.contains(AD_RATING);
        });
        assertTrue(types.contains(AD_FEATURED));

        // cells adds one type per child in child order, so the index of a type is also the index
        // of its child view.
        View promo = grid.getChildAt(types.indexOf(AD_FEATURED));
        promo.findViewById(R.id.btn_action).performClick();
        settle();
        // The featured promo's action opens the dialog tagged featured_dialog.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("featured_dialog"));
    }

    @Test
    public void scrollingPastTwoRowsExplainsTheLocationOnceItWasPutOff() throws Exception {
        for (int i = 0; i < 30; i++) addUser("User" + i, "female", 25, 1 + i);
        prefs().edit().putInt(WMApp.PREF_SURF_REPRESENTATION, 0).commit();
        // The first run puts the location prompt off; the second launch then starts from that
        // choice.
        answerLocation(startApp(NearbyActivity.class, "email", "clara@example.com", "clara123"), R.id.button_later);
        NearbyActivity activity = launch(NearbyActivity.class, "email", "clara@example.com", "clara123").visible().get();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        waitFor("users", () -> grid.getAdapter().getItemCount() > 20);
        settle();
        // Before any scrolling no explanation is shown.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("explainLocation"));

        // Scrolling by twice the grid's height passes the two rows that trigger the location
        // explanation.
        grid.scrollBy(0, grid.getHeight() * 2);
        settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("explainLocation"));
    }
}
