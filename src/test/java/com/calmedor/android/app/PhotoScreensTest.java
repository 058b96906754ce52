/*
 * Lays screens out at a fixed 360x640dp xhdpi size with native graphics, so views get real pixel
 * sizes that can be compared. Each test seeds or signs in a user and opens the screen with
 * setup().visible(). It waits for data from the stub server, settles, saves a screenshot, and then
 * checks geometry. The checks are that photos match their parent's size, name rows sit below
 * photos, and buttons get their layout size. all() collects views by id across recycler rows and
 * pager pages, where one id repeats in every item.
 */
package com.calmedor.android.app;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.model.RequestUser;
import com.calmedor.android.app.screen.photos.PhotosActivity;
import com.calmedor.android.app.screen.photosupload.PhotosUploadActivity;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.BrowseActivity;
import com.calmedor.android.app.ui.NearbyActivity;
import com.calmedor.android.app.ui.ProfileActivity;
import com.calmedor.android.app.ui.RatingsActivity;
import com.calmedor.android.app.ui.RequestActivity;
import com.calmedor.android.app.ui.RequestPagerActivity;
import com.calmedor.android.app.ui.RequestsActivity;
import com.calmedor.android.app.ui.widget.SwipeStackView;
import com.calmedor.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Photos fill their place and names show beside them, on the screens as the phone lays them out. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoScreensTest extends SurfTestBase {

    /** Every view with this id under root. */
    static List<View> all(View root, int id) {
        // Walks the tree depth first and includes root itself, so pages the pager keeps off screen
        // are also searched.
        List<View> found = new ArrayList<>();
        if (root.getId() == id) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), id));
        }
        return found;
    }

    static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        // visible() attaches the activity's window; only then are measure and layout run, which
        // the size checks need.
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    /** Signs in as a seed user and opens the screen as its drawer item does. */
    static <T extends android.app.Activity> T openItem(Class<T> screen, String type, String id, String token, int userId) {
        saveSession(type, id, token);
        // Storing the user id as well makes the screen treat that user as the signed-in one.
        prefs().edit().putInt(WMApp.PREF_USER_ID, userId).commit();
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(BaseActivity.EXTRA_IS_NAVDRAWER_ITEM, true));
    }

    /** A profile, waited for until it shows the name. */
    static ProfileActivity profile(Intent intent, String name) throws Exception {
        ProfileActivity profile = open(ProfileActivity.class, intent);
        // The name row reads "Name, age", so the wait looks for the name followed by a comma;
        // settle() then lets images and layout finish.
        waitFor(name + "'s profile", () -> ProfileTest.text(profile, R.id.text_name).startsWith(name + ", "));
        settle();
        return profile;
    }

    /** The photo is as wide and as high as the place its parent gives it. */
    static void assertFills(View photo) {
        View place = (View) photo.getParent();
        assertEquals(place.getWidth(), photo.getWidth());
        assertEquals(place.getHeight(), photo.getHeight());
        // The size check rules out a photo and a parent that are both zero or tiny.
        assertTrue(photo.getWidth() > 100);
    }

    /** The name rows show under the photo, which fills its place. */
    static void assertProfile(android.app.Activity profile) {
        View photos = profile.findViewById(R.id.photos_container);
        View info = profile.findViewById(R.id.info_container);
        assertTrue(photos.getHeight() > 0);
        // The photo area's bottom edge and the info area's top edge are the same pixel row, so
        // nothing lies between them.
        assertEquals(photos.getBottom(), info.getTop());
        assertTrue(profile.findViewById(R.id.text_name).getHeight() > 0);
        assertTrue(info.getHeight() >= profile.findViewById(R.id.container_name).getHeight());
        // Checks avatar views and plain photo views in every pager page, whichever kind a page
        // uses.
        for (View photo : all(profile.findViewById(R.id.photo_pager), R.id.piv_avatar)) assertFills(photo);
        for (View photo : all(profile.findViewById(R.id.photo_pager), R.id.photo_imageview)) assertFills(photo);
    }

    @Test
    public void browseCards() throws Exception {
        // With the two added users, the stack expects three cards, so the seed data must supply
        // one more visible card.
        addUser("Gala", "female", 25, 1);
        addUser("Nina", "female", 29, 3);
        BrowseActivity activity = launch(BrowseActivity.class, "email", "clara@example.com", "clara123").visible().get();
        answerLocation(activity, R.id.button_later);
        SwipeStackView stack = activity.findViewById(R.id.stack_view);
        waitFor("cards", () -> stack.getAdapter().getCount() == 3);
        settle();
        screenshot(activity, "browse");

        // the top card is a card of its own: it hides the ones below with its background
        View top = stack.getChildAt(stack.getChildCount() - 1);
        assertTrue(top instanceof CardView);
        assertTrue(((CardView) top).getCardElevation() > 0);
        assertNotNull(top.getBackground());
        assertFills(top.findViewById(R.id.iv_avatar));
        assertTrue(top.findViewById(R.id.tv_name).getHeight() > 0);
        View meet = activity.findViewById(R.id.btn_browse_meet);
        // its drawable has no size of its own: the layout gives it the 48dp of a button
        int size = Math.round(48 * activity.getResources().getDisplayMetrics().density);
        assertEquals(size, meet.getWidth());
        assertEquals(size, meet.getHeight());
    }

    @Test
    public void nearbyGrid() throws Exception {
        // Adds twelve users that alternate female and male, with ages 20 to 29 and a last argument
        // of 1 to 12.
        for (int i = 0; i < 12; i++) addUser("User" + i, i % 2 == 0 ? "female" : "male", 20 + i % 10, 1 + i);
        // The surf representation is set to 0 before launch, because the cell checks below depend
        // on that layout.
        prefs().edit().putInt(WMApp.PREF_SURF_REPRESENTATION, 0).commit();
        NearbyActivity activity = launch(NearbyActivity.class, "email", "clara@example.com", "clara123").visible().get();
        answerLocation(activity, R.id.button_later);
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        waitFor("users", () -> grid.getAdapter().getItemCount() > 8);
        settle();
        screenshot(activity, "nearby");

        for (View photo : all(grid, R.id.riv_avatar)) assertFills(photo);
        for (View name : all(grid, R.id.tv_name)) assertEquals(1, ((TextView) name).getLineCount());
        // a double cell holds two users one above the other in one column, as high as a big cell
        List<View> doubles = all(grid, R.id.item_layout2);
        assertTrue(doubles.size() > 0);
        for (View second : doubles) {
            // Each second half is paired with the first half in the same parent, and the two must
            // match in width and touch edge to edge.
            View first = ((View) second.getParent()).findViewById(R.id.item_layout);
            assertEquals(first.getWidth(), second.getWidth());
            assertEquals(first.getBottom(), second.getTop());
        }
        // The first avatar found sits in a big cell, which must be exactly twice as high as one
        // double half; for example, a 150 px half means a 300 px big avatar.
        View big = all(grid, R.id.riv_avatar).get(0);
        assertEquals(2 * doubles.get(0).getHeight(), big.getHeight());
    }

    @Test
    public void profiles() throws Exception {
        ProfileTest.signIn("facebook", "fb_anna", "tok_anna", 1001);
        ProfileActivity me = profile(ProfileTest.ownProfile(), "Anna");
        screenshot(me, "profile_own");
        assertProfile(me);
        for (int id : new int[]{R.id.text_rating_text, R.id.text_balance_text, R.id.text_wp}) {
            assertTrue(me.findViewById(id).getHeight() > 0);
        }

        ProfileTest.signIn("vk", "vk_boris", "tok_boris", 1002);
        ProfileActivity anna = profile(ProfileTest.profileOf(1001), "Anna");
        screenshot(anna, "profile_other");
        assertProfile(anna);
        assertTrue(anna.findViewById(R.id.text_last_visit).getHeight() > 0);

        synchronized (server.state()) {
            // The stub's request window for user 1002 is pushed one day past the stub's current
            // time, so the requests screen has entries to show.
            server.state().user(1002).reqUntil = server.state().now() + Store.DAY;
        }
        RequestsActivity requests = openItem(RequestsActivity.class, "vk", "vk_boris", "tok_boris", 1002);
        RecyclerView list = requests.findViewById(R.id.recycler_view);
        waitFor("Elena's request", () -> RequestsTest.row(list, "Elena") != null);
        RequestsTest.row(list, "Elena").performClick();
        RequestPagerActivity pager = open(RequestPagerActivity.class, nextStartedActivity(requests));
        waitFor("Elena's profile", () -> ProfileTest.text(pager, R.id.text_name).startsWith("Elena, "));
        settle();
        screenshot(pager, "request_pager");
        assertProfile(pager);

        // Builds a single request entry by hand, with only the id 1005 and Integer.MIN_VALUE as
        // the age. The screen still has to come to show the name row.
        RequestUser elena = new RequestUser();
        elena.id = 1005;
        elena.age = Integer.MIN_VALUE;
        ArrayList<RequestUser> users = new ArrayList<>();
        users.add(elena);
        RequestActivity request = open(RequestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RequestActivity.class).putParcelableArrayListExtra(RequestActivity.EXTRA_REQUESTS, users));
        waitFor("Elena's request profile", () -> ProfileTest.text(request, R.id.text_name).startsWith("Elena, "));
        settle();
        screenshot(request, "request");
        assertProfile(request);
    }

    @Test
    public void ratingsWinners() throws Exception {
        RatingsActivity ratings = openItem(RatingsActivity.class, "email", "clara@example.com", "clara123", 1003);
        RecyclerView list = ratings.findViewById(R.id.recycler_view);
        // Picks the second entry of the toolbar spinner, which switches the list the ratings show.
        RequestsTest.findSpinner(ratings.findViewById(R.id.toolbar_actionbar)).setSelection(1);
        waitFor("women of today", () -> {
            // settle() runs inside the wait so that rows bound since the last poll get laid out
            // before their names are read.
            settle();
            return all(list, R.id.text_name).stream().anyMatch(name -> ((TextView) name).getText().toString().startsWith("Elena, "));
        });
        screenshot(ratings, "ratings");

        // yesterday's winners share a row, one column each: photo, then name and likes under it
        int winners = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            // Full-width rows and rows without a photo are skipped; only narrower photo cells are
            // counted as winners.
            if (cell.getWidth() == list.getWidth() || cell.findViewById(R.id.iv_photo) == null) continue;
            winners++;
            TextView name = cell.findViewById(R.id.text_name);
            assertEquals(cell.getWidth(), cell.findViewById(R.id.iv_photo).getWidth());
            assertTrue(((View) name.getParent()).getTop() >= cell.findViewById(R.id.iv_photo).getBottom());
            assertEquals(1, name.getLineCount());
        }
        // Exactly two such cells must be on screen.
        assertEquals(2, winners);
    }

    @Test
    public void photoViewerAndUploadGrid() throws Exception {
        ProfileTest.signIn("ok", "ok_dmitry", "tok_dmitry", 1004);
        // Opening the own profile first loads the signed-in user before another user's profile is
        // viewed.
        profile(ProfileTest.ownProfile(), "Dmitry");
        ProfileActivity anna = profile(ProfileTest.profileOf(1001), "Anna");
        ViewPager pages = anna.findViewById(R.id.photo_pager);
        for (int i = 0; i < pages.getChildCount(); i++) {
            // Only pager children tagged with a Photo are photo pages, so other children are never
            // clicked.
            if (pages.getChildAt(i).getTag() instanceof Photo) pages.getChildAt(i).performClick();
        }
        PhotosActivity viewer = open(PhotosActivity.class, nextStartedActivity(anna));
        settle();
        screenshot(viewer, "photo_viewer");
        for (View photo : all(viewer.findViewById(R.id.photo_pager), R.id.iv_photo)) assertFills(photo);

        PhotosUploadActivity upload = open(PhotosUploadActivity.class, new Intent(RuntimeEnvironment.getApplication(), PhotosUploadActivity.class));
        settle();
        screenshot(upload, "photos_upload");
        List<View> photos = all(upload.findViewById(R.id.recycler), R.id.riv_photo);
        // The upload grid lays out five photo slots.
        assertEquals(5, photos.size());
        for (View photo : photos) assertFills(photo);
    }
}
