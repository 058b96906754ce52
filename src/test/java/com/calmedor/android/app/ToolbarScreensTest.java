/*
 * Lays toolbar screens out at a phone size with native graphics, then checks their geometry and
 * text contrast. Each screen is reached the way the app reaches it and captured with screenshot.
 * Its content view must then start at or below the toolbar's bottom and have nonzero height.
 * Readability compares a TextView's current colour with the first solid ColorDrawable background
 * found by walking up its parents. Several screens are opened through helpers of other test
 * classes, and each test waits for the stub server's data before measuring.
 */
package com.calmedor.android.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.BrowseActivity;
import com.calmedor.android.app.ui.CalmeDorTutorialActivity;
import com.calmedor.android.app.ui.FilterActivity;
import com.calmedor.android.app.ui.GiftsActivity;
import com.calmedor.android.app.ui.MessagesActivity;
import com.calmedor.android.app.ui.NearbyActivity;
import com.calmedor.android.app.ui.NotificationsActivity;
import com.calmedor.android.app.ui.ProfileActivity;
import com.calmedor.android.app.ui.RatingsActivity;
import com.calmedor.android.app.ui.RequestActivity;
import com.calmedor.android.app.ui.RequestsActivity;
import com.calmedor.android.app.ui.StickerMarketActivity;
import com.calmedor.android.app.ui.StickerSettingsActivity;
import com.calmedor.android.app.ui.StoreActivity;
import com.calmedor.android.app.ui.VisitorsActivity;
import com.calmedor.android.app.ui.widget.SwipeStackView;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.stubserver.Store;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The toolbar screens as a phone lays them out: content below the bar, texts readable. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolbarScreensTest extends SurfTestBase {

    /**
     * Window-relative bounds of the view with that id in the activity.
     */
    private static Rect onScreen(Activity activity, int id) {
        return onScreen(activity.findViewById(id));
    }

    private static Rect onScreen(View view) {
        // getLocationInWindow gives the top-left corner, and the width and height from the last
        // layout complete the rect; a view never laid out yields an empty rect at its position.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** Shoots the screen and checks that the content starts below the toolbar and has room. */
    private static void belowTheBar(Activity activity, String name, int content) throws Exception {
        screenshot(activity, name);
        Rect bar = onScreen(activity, R.id.toolbar_actionbar);
        Rect shown = onScreen(activity, content);
        // Equality passes: content that begins exactly at the bar's bottom edge is accepted, while
        // any overlap fails with both y values in the message.
        assertTrue(name + ": content top " + shown.top + " under bar bottom " + bar.bottom, shown.top >= bar.bottom);
        assertTrue(name + ": content height", shown.height() > 0);
    }

    private static double luminance(int color) {
        // Relative luminance of an sRGB colour. Each channel is scaled to 0..1, linearised with
        // the piecewise sRGB curve, then weighted, green most and blue least. Pure white gives 1
        // and black gives 0.
        double[] c = {Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < 3; i++) {
            c[i] /= 255;
            // Small values take the linear branch: channel 10 gives 10/255 ≈ 0.0392, just under
            // 0.03928, so it becomes 0.0392/12.92 ≈ 0.0030.
            c[i] = c[i] <= 0.03928 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        }
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    /** The text's colour against the nearest solid ground behind it has a contrast of 4.5 or more. */
    private static void readable(String what, TextView text) {
        View view = text;
        // Walks up the parents until it finds a background whose current drawable is a solid
        // colour. getCurrent() resolves state-list or level drawables to the one drawn now, so the
        // check follows checked or pressed states.
        while (view.getBackground() == null || !(view.getBackground().getCurrent() instanceof ColorDrawable)) {
            view = (View) view.getParent();
        }
        double a = luminance(text.getCurrentTextColor()), b = luminance(((ColorDrawable) view.getBackground().getCurrent()).getColor());
        // Contrast ratio (lighter + 0.05) / (darker + 0.05): white text on black gives 1.05 / 0.05
        // = 21, the maximum, and identical colours give 1.
        double ratio = (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
        assertTrue(what + " contrast " + ratio, ratio >= 4.5);
    }

    private static void spinnerReadable(Activity activity, String name) {
        // The toolbar spinner shows its selection through getSelectedView, which is the TextView
        // checked here.
        Spinner spinner = RequestsTest.findSpinner(activity.findViewById(R.id.toolbar_actionbar));
        readable(name + " spinner", (TextView) spinner.getSelectedView());
    }

    @Test
    public void listScreensStartBelowTheBarWithReadableSpinners() throws Exception {
        // Surf representation 0 is stored before launch, and launch asserts that the start then
        // opens NearbyActivity.
        prefs().edit().putInt(WMApp.PREF_SURF_REPRESENTATION, 0).commit();
        NearbyActivity nearby = launch(NearbyActivity.class, "email", "clara@example.com", "clara123").visible().get();
        // The location explanation dialog is answered "later" so it does not stay over the screen
        // being measured.
        answerLocation(nearby, R.id.button_later);
        // The grid fills from the stub server, so the test waits for items before measuring.
        waitFor("nearby grid", () -> ((RecyclerView) nearby.findViewById(R.id.recycler_view)).getAdapter().getItemCount() > 0);
        belowTheBar(nearby, "nearby", R.id.main_swipe_refresh_layout);

        belowTheBar(PhotoScreensTest.openItem(VisitorsActivity.class, "facebook", "fb_anna", "tok_anna", 1001), "visitors", R.id.main_swipe_refresh_layout);
        belowTheBar(PhotoScreensTest.openItem(NotificationsActivity.class, "facebook", "fb_anna", "tok_anna", 1001), "notifications", R.id.main_swipe_refresh_layout);
        RatingsActivity ratings = PhotoScreensTest.openItem(RatingsActivity.class, "email", "clara@example.com", "clara123", 1003);
        belowTheBar(ratings, "ratings", R.id.main_swipe_refresh_layout);
        spinnerReadable(ratings, "ratings");
        synchronized (server.state()) {
            // Gives Anna (1001) requests access for one day of server time, so her requests list
            // opens with its rows.
            server.state().user(1001).reqUntil = server.state().now() + Store.DAY;
        }
        RequestsActivity requests = PhotoScreensTest.openItem(RequestsActivity.class, "facebook", "fb_anna", "tok_anna", 1001);
        RecyclerView list = requests.findViewById(R.id.recycler_view);
        waitFor("opened requests", () -> RequestsTest.row(list, "Boris") != null);
        list.requestLayout(); // row() laid the list out at its own width
        settle();
        belowTheBar(requests, "requests", R.id.main_swipe_refresh_layout);
        spinnerReadable(requests, "requests");

        RequestsTest.row(list, "Boris").performClick();
        // The tapped row starts RequestActivity; it is built from that intent and made visible so
        // the pager is laid out before measuring.
        RequestActivity request = Robolectric.buildActivity(RequestActivity.class, nextStartedActivity(requests)).setup().visible().get();
        settle();
        belowTheBar(request, "request", R.id.pager);

        SurfUser dmitry = new SurfUser();
        dmitry.id = 1004;
        dmitry.age = Integer.MIN_VALUE;
        // ProfileActivity takes the user as a parcelable extra with only the id set; the test
        // waits for the loaded name before opening gifts.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ProfileActivity.class).putExtra(BaseActivity.EXTRA_USER, dmitry)).setup().visible().get();
        waitFor("Dmitry's profile", () -> ProfileTest.text(profile, R.id.text_name).startsWith("Dmitry"));
        // The gift button starts GiftsActivity, which is built from the intent it started.
        profile.findViewById(R.id.fab_gift).performClick();
        GiftsActivity gifts = Robolectric.buildActivity(GiftsActivity.class, nextStartedActivity(profile)).setup().visible().get();
        waitFor("gifts", () -> ((RecyclerView) gifts.findViewById(R.id.recycler_view)).getAdapter().getItemCount() > 0);
        belowTheBar(gifts, "gifts", R.id.main_swipe_refresh_layout);
    }

    @Test
    public void paneScreensStartBelowTheBar() throws Exception {
        BrowseActivity browse = launch(BrowseActivity.class, "email", "clara@example.com", "clara123").visible().get();
        answerLocation(browse, R.id.button_later);
        SwipeStackView stack = browse.findViewById(R.id.stack_view);
        waitFor("cards", () -> stack.getAdapter().getCount() > 0);
        settle();
        belowTheBar(browse, "browse", R.id.stack_view);

        ChatsTest.inTouchMode();
        MessagesActivity messages = PhotoScreensTest.openItem(MessagesActivity.class, "facebook", "fb_anna", "tok_anna", 1001);
        waitFor("chat row", () -> ChatsTest.rows(ChatsTest.chatList(messages)) == 1);
        belowTheBar(messages, "messages", R.id.sliding_pane_layout);
        BitmapDrawable shadow = (BitmapDrawable) messages.getResources().getDrawable(R.drawable.left_shadow, null);
        // The left shadow drawable must be mostly transparent at its top-left pixel, with alpha
        // under 128 of 255.
        assertTrue("shadow see-through", Color.alpha(shadow.getBitmap().getPixel(0, 0)) < 128);

        // The sticker screens are built directly rather than through launch, so Anna's session is
        // saved first.
        saveSession("facebook", "fb_anna", "tok_anna");
        StickerMarketActivity market = Robolectric.buildActivity(StickerMarketActivity.class).setup().visible().get();
        waitFor("packs", () -> market.findViewById(android.R.id.list) != null);
        belowTheBar(market, "sticker_market", R.id.sliding_pane_layout);
        // Sticker settings are measured by pane_content rather than by a sliding pane layout.
        belowTheBar(Robolectric.buildActivity(StickerSettingsActivity.class).setup().visible().get(), "sticker_settings", R.id.pane_content);
    }

    @Test
    public void drawerRowsAreNamedAndStorePagerFollowsItsTabs() throws Exception {
        BrowseActivity browse = launch(BrowseActivity.class, "email", "clara@example.com", "clara123").visible().get();
        answerLocation(browse, R.id.button_later);
        ((DrawerLayout) browse.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        settle();
        screenshot(browse, "drawer");
        // Each of these drawer rows needs a non-empty title and an icon drawable.
        for (int row : new int[]{R.id.menu_store, R.id.menu_settings, R.id.menu_ad}) {
            View item = browse.findViewById(row);
            assertFalse(((TextView) item.findViewById(R.id.tv_menu_title)).getText().toString().isEmpty());
            assertTrue(((ImageView) item.findViewById(R.id.iv_menu_icon)).getDrawable() != null);
        }

        browse.findViewById(R.id.menu_store).performClick();
        Intent next;
        // The drawer click can start more than one activity; intents are skipped until the one for
        // StoreActivity.
        do {
            next = nextStartedActivity(browse);
        } while (!StoreActivity.class.getName().equals(next.getComponent().getClassName()));
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, next).setup().visible().get();
        // The pager turns visible only once the store's pages are ready, so the layout is measured
        // after that and after settle().
        waitFor("store pages", () -> store.findViewById(R.id.pager).getVisibility() == View.VISIBLE);
        settle();
        screenshot(store, "store");
        // Toolbar, tabs and pager must stack with no gap or overlap: each top equals the bottom of
        // the view above it.
        assertEquals(onScreen(store, R.id.toolbar_actionbar).bottom, onScreen(store, R.id.sliding_tabs).top);
        assertEquals(onScreen(store, R.id.sliding_tabs).bottom, onScreen(store, R.id.pager).top);
    }

    @Test
    public void tutorialStepLeavesItsButtonFree() throws Exception {
        CalmeDorTutorialActivity tutorial = Robolectric.buildActivity(CalmeDorTutorialActivity.class).setup().visible().get();
        // Idling the looper for 3 s gives time for the delayed button to appear before the
        // screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the button shows after 2 s
        screenshot(tutorial, "tutorial");
        ViewGroup content = tutorial.findViewById(android.R.id.content);
        Rect step = new Rect(), action = onScreen(tutorial, R.id.action);
        // The content frame's second child is taken as the step view. Both rects come from
        // getGlobalVisibleRect, which replaces the window rect that onScreen gave for the action.
        content.getChildAt(1).getGlobalVisibleRect(step);
        tutorial.findViewById(R.id.action).getGlobalVisibleRect(action);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.action).getVisibility());
        // The action must have visible height and must not overlap the step.
        assertTrue("step " + step + " action " + action, action.height() > 0 && !Rect.intersects(step, action));
    }

    @Test
    public void filterHeaderTextsAreReadableInTheirRows() throws Exception {
        ActivityController<BrowseActivity> browse = launch(BrowseActivity.class, "email", "clara@example.com", "clara123");
        answerLocation(browse.get(), R.id.button_later);
        // The filter is opened from the browse toolbar menu, and FilterActivity is built from the
        // intent that started.
        shadowOf(browse.get()).clickMenuItem(R.id.action_filter);
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, nextStartedActivity(browse.get())).setup().visible().get();
        settle();
        screenshot(filter, "filter");
        View useLocation = filter.findViewById(R.id.text_use_location);
        Rect row = onScreen((View) useLocation.getParent()), text = onScreen(useLocation);
        // The use-location text must lie wholly inside its parent row and have visible height, so
        // it is not clipped.
        assertTrue("use location " + text + " inside its row " + row, row.contains(text) && text.height() > 0);
        readable("male", filter.findViewById(R.id.text_male));
        readable("female", filter.findViewById(R.id.text_female));
        // Tapping the male checkable changes its state; since readable() follows getCurrent(), the
        // new look is checked as well.
        filter.findViewById(R.id.checkable_male).performClick();
        readable("male unchecked", filter.findViewById(R.id.text_male));
    }
}
