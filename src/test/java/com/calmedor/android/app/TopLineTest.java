/*
 * Tests the top line in the browse screen's drawer. Featured users, whose topUntil lies ahead of
 * server time, come near the front, and the server counts a view of one at most once a day. Buying
 * a place spends coins, or sends a user without enough coins to the store. Cells are read by
 * laying the drawer's RecyclerView out at a fixed size and keeping the children that have both a
 * name and a photo view. The names list is filled in the same order as the returned cells.
 */
package com.calmedor.android.app;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.BrowseActivity;
import com.calmedor.android.app.ui.ProfileActivity;
import com.calmedor.android.app.ui.StoreActivity;
import com.calmedor.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Uses SurfTestBase's launch and addUser, so the added users are placed north of Clara among the
 * seed users.
 */
public class TopLineTest extends SurfTestBase {

    /** Lays the drawer's list out and returns its top line cells: the names shown, in order. */
    static List<View> topLine(BrowseActivity activity, List<String> names) {
        RecyclerView list = activity.findViewById(R.id.menu_recycler_view);
        // An exact 480 by 8000 layout gives the list room to bind many rows at once, so cells far
        // below a phone's visible height are returned too.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            TextView name = cell.findViewById(R.id.tv_name);
            // Only cells with both a name view and a photo view are kept; other drawer children
            // are skipped.
            if (name != null && cell.findViewById(R.id.sriv_photo) != null) {
                cells.add(cell);
                names.add(name.getText().toString());
            }
        }
        return cells;
    }

    void top(int id) {
        synchronized (server.state()) {
            // Setting topUntil one day ahead of the server clock makes the user featured in later
            // loads.
            server.state().user(id).topUntil = server.state().now() + Store.DAY;
        }
    }

    @Test
    public void topLineShowsFeaturedFirstAndCountsAViewOncePerDay() throws Exception {
        // Nina, Gala and Igor are placed 1, 2 and 3 km north of Clara; only Gala and Igor are
        // featured.
        addUser("Nina", "female", 29, 1);
        int gala = addUser("Gala", "female", 25, 2);
        top(gala);
        top(addUser("Igor", "male", 27, 3));
        ActivityController<BrowseActivity> browse = launch(BrowseActivity.class, "email", "clara@example.com", "clara123");
        List<String> names = new ArrayList<>();
        // The names list is cleared on each poll because topLine appends to it, and retries would
        // otherwise duplicate names.
        waitFor("top line", () -> {
            names.clear();
            return topLine(browse.get(), names).size() == 5;
        });
        // Positions 1 and 2 hold the two featured users; position 0 is the cell that the
        // place-buying tests tap to open the offer.
        assertTrue(names.subList(1, 3).contains("Gala") && names.subList(1, 3).contains("Igor"));
        assertTrue(names.contains("Nina") && names.contains("Fedor"));

        // Gala's cell is tapped twice, and each tap is followed by running the queued service
        // operation, so the server sees two views on the same server day.
        for (int day = 0; day < 2; day++) {
            topLine(browse.get(), new ArrayList<>()).get(names.indexOf("Gala")).performClick();
            Intent profile = nextStartedActivity(browse.get());
            assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
            assertEquals(gala, ((SurfUser) profile.getParcelableExtra(BaseActivity.EXTRA_USER)).id);
            // Pausing browse lets it start its pending service work. Started service intents are
            // drained until the one with operation 16, which is then run by hand.
            browse.pause();
            Intent seen;
            do {
                seen = nextStartedService(OperationIntentService.class);
            } while (seen.getIntExtra(OperationIntentService.EXTRA_OPERATION, 0) != 16);
            Robolectric.buildIntentService(OperationIntentService.class, seen).handleIntent();
            browse.resume();
        }
        synchronized (server.state()) {
            // Two views on one day are counted once.
            assertEquals(1, server.state().user(gala).topViews);
        }
    }

    @Test
    public void buyingAPlaceSpendsCoinsAndShowsItsViews() throws Exception {
        ActivityController<BrowseActivity> browse = launch(BrowseActivity.class, "email", "clara@example.com", "clara123");
        waitFor("top line", () -> topLine(browse.get(), new ArrayList<>()).size() > 1);
        topLine(browse.get(), new ArrayList<>()).get(0).performClick();
        settle();
        DialogFragment offer = (DialogFragment) browse.get().getSupportFragmentManager().findFragmentByTag("featured_dialog");
        offer.getDialog().findViewById(R.id.action_container).performClick();
        // Clara starts with 200 coins, so a balance of 150 shows that the place cost 50; a
        // topUntil ahead of now shows she is featured.
        waitFor("paid", () -> server.state().user(1003).balance == 150);
        assertTrue(server.state().user(1003).topUntil > server.state().now());
        // settle() runs inside the poll, so the delayed posts that show the result dialog get a
        // chance to run between checks.
        waitFor("views shown", () -> {
            settle();
            return browse.get().getSupportFragmentManager().findFragmentByTag("featured_dialog_result") != null;
        });
    }

    @Test
    public void tooFewCoinsForAPlaceOpensTheStore() throws Exception {
        saveSession("email", "fedor@example.com", "fedor123");
        // BrowseActivity is built directly with EXTRA_IS_NAVDRAWER_ITEM, rather than through the
        // app's start.
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BrowseActivity.class).putExtra(BaseActivity.EXTRA_IS_NAVDRAWER_ITEM, true)).setup().get();
        waitFor("top line", () -> topLine(browse, new ArrayList<>()).size() > 1);
        topLine(browse, new ArrayList<>()).get(0).performClick();
        settle();
        DialogFragment offer = (DialogFragment) browse.getSupportFragmentManager().findFragmentByTag("featured_dialog");
        offer.getDialog().findViewById(R.id.action_container).performClick();
        // Each poll takes the next started intent, so intents for other activities are passed over
        // until StoreActivity appears.
        waitFor("store", () -> {
            Intent next = nextStartedActivity(browse);
            return next != null && StoreActivity.class.getName().equals(next.getComponent().getClassName());
        });
        synchronized (server.state()) {
            // Fedor (1006) keeps his 5 coins and gets no place, so his topUntil stays 0.
            assertEquals(5, server.state().user(1006).balance);
            assertEquals(0, server.state().user(1006).topUntil);
        }
    }
}
