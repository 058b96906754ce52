/*
 * Robolectric tests of the profile screen against the stub server held by the base class. Each
 * test stores a session with signIn, opens ProfileActivity for a user id, a link or the stored own
 * user, and waits until the fetched name appears. It then checks the views and the visits, notes
 * and likes the server recorded. The static helpers open screens, read text and drive dialogs by
 * fragment tag, and other test classes import them. The dialog helpers idle the main looper before
 * and after acting, because fragment transactions and click results are posted rather than run at
 * once.
 */
package com.calmedor.android.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calmedor.android.app.model.Parameter;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.ui.AchievementsActivity;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.ProfileActivity;
import com.calmedor.android.app.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    static ProfileActivity open(Intent intent) {
        // setup() takes the activity through create, start, resume and visibility before returning
        // it, so its views exist and can be read and clicked at once.
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    static Intent profileOf(int id) {
        // Only the id and age are set on the passed user, so the name the tests wait for has to
        // come from the fetched profile.
        SurfUser user = new SurfUser();
        user.id = id;
        user.age = Integer.MIN_VALUE;
        return new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra(BaseActivity.EXTRA_USER, user);
    }

    /** The profile the drawer opens for the signed-in user: the stored one. */
    static Intent ownProfile() {
        return new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra(BaseActivity.EXTRA_USER, PrefUtils.getUser(RuntimeEnvironment.getApplication(), null));
    }

    /** A session as sign-in leaves it (user id stored), with the own profile still to be fetched. */
    static void signIn(String type, String id, String token, int userId) {
        saveSession(type, id, token);
        // commit() writes synchronously, so the id is in the preferences before the next activity
        // is built and reads it.
        prefs().edit().putInt(WMApp.PREF_USER_ID, userId).commit();
        PrefUtils.setUserNeedUpdate(RuntimeEnvironment.getApplication(), true);
    }

    static String text(android.app.Activity a, int id) {
        // String.valueOf turns the CharSequence into a String so callers can use equals and
        // startsWith on it.
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    static android.support.v7.app.AlertDialog dialog(FragmentActivity a, String tag) {
        // Idling first lets a pending show() of the DialogFragment commit; without it,
        // findFragmentByTag can return null right after the click that opened it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment df = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, df);
        return (android.support.v7.app.AlertDialog) df.getDialog();
    }

    /** Taps a row of the list dialog shown under tag. */
    static void choose(FragmentActivity a, String tag, int position) {
        ListView list = dialog(a, tag).getListView();
        // getView builds a fresh row for the position, which is passed as the clicked view, and
        // the id argument is just the position. The looper is idled afterwards so posted results
        // of the choice land before the caller checks them.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the input dialog shown under tag and presses OK. */
    static void input(FragmentActivity a, String tag, String text) {
        android.support.v7.app.AlertDialog d = dialog(a, tag);
        ((EditText) d.findViewById(R.id.input_edit_text)).setText(text);
        // Pressing the positive button runs the dialog's OK handling with the typed text, and
        // idling then lets any posted updates run.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int photoPages(ProfileActivity a) {
        // Counts pages from the pager's adapter rather than its children, so photos not yet laid
        // out are included.
        return ((ViewPager) a.findViewById(R.id.photo_pager)).getAdapter().getCount();
    }

    @Test
    public void anotherUsersProfileShowsPhotosGiftsAndDistance() throws Exception {
        signIn("vk", "vk_boris", "tok_boris", 1002);
        ProfileActivity anna = open(profileOf(1001));
        waitFor("Anna's profile", () -> text(anna, R.id.text_name).startsWith("Anna, "));
        assertTrue(text(anna, R.id.text_last_visit).contains("km"));
        assertEquals("I like long walks and good coffee.", text(anna, R.id.text_about));
        assertEquals("Designer", text(anna, R.id.text_about_me_job));
        // The purpose is compared with the label Parameter gives for the value "date", so the
        // check does not depend on the displayed wording.
        assertEquals(Parameter.getInstance("purpose").getItem(anna, "date"), text(anna, R.id.text_about_me_purpose));
        assertEquals(View.VISIBLE, anna.findViewById(R.id.container_gifts).getVisibility());
        assertEquals(1, ((RecyclerView) anna.findViewById(R.id.recycler_gifts)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, anna.findViewById(R.id.fab_gift).getVisibility());
        // Kept to compare with the second profile's page count below.
        int annaPages = photoPages(anna);

        // Signing in again replaces the session, so the second profile is viewed as user 1003.
        signIn("email", "clara@example.com", "clara123", 1003);
        ProfileActivity dmitry = open(profileOf(1004));
        waitFor("Dmitry's profile", () -> text(dmitry, R.id.text_name).startsWith("Dmitry, "));
        // This profile has no gifts, so the whole gifts block is hidden rather than shown empty.
        assertEquals(View.GONE, dmitry.findViewById(R.id.container_gifts).getVisibility());
        assertEquals(annaPages, photoPages(dmitry));
        synchronized (server.state()) {
            // Viewing another user's profile should leave a visit from viewer 1003 to 1004 on the
            // server; the read holds the state object's monitor.
            assertTrue(server.state().visits.stream().anyMatch(v -> v.from == 1003 && v.to == 1004));
        }
    }

    @Test
    public void linksOpenTheLinkedProfileAndABadIdOpensNone() throws Exception {
        signIn("vk", "vk_boris", "tok_boris", 1002);
        // A custom-scheme link carries the user id as its last path segment.
        ProfileActivity elena = open(new Intent(Intent.ACTION_VIEW, Uri.parse("calmedor://profile/1005")));
        waitFor("Elena's profile", () -> text(elena, R.id.text_name).startsWith("Elena, "));
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://calmedor.com/u?profile=1003"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks that the manifest routes a browsable web
        // link to this screen before the test opens that link directly.
        assertEquals(ProfileActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(web, 0).activityInfo.name);
        ProfileActivity clara = open(web);
        waitFor("Clara's profile", () -> text(clara, R.id.text_name).startsWith("Clara, "));
        assertEquals(View.VISIBLE, clara.findViewById(R.id.fabs_container).getVisibility());

        // Visit count taken before opening a link whose profile parameter is not a number.
        int visits = server.state().visits.size();
        ProfileActivity none = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://calmedor.com/u?profile=clara")));
        // No name will ever appear here, so the wait is for the fragment to resume instead.
        waitFor("the empty profile", () -> none.getFragment().isResumed());
        assertEquals("", text(none, R.id.text_name));
        assertFalse(none.findViewById(R.id.fabs_container).getVisibility() == View.VISIBLE);
        // An unchanged count shows that no visit was recorded for the unusable id.
        assertEquals(visits, server.state().visits.size());
    }

    @Test
    public void ownProfileShowsBalanceAndAchievementsWhichOpenTheirScreen() throws Exception {
        signIn("facebook", "fb_anna", "tok_anna", 1001);
        ProfileActivity me = open(ownProfile());
        waitFor("own profile", () -> text(me, R.id.text_name).startsWith("Anna, "));
        // The own profile shows the balance and the change-photo button and hides the buttons used
        // on other users' profiles.
        assertEquals("200", text(me, R.id.text_balance_text));
        assertEquals(View.VISIBLE, me.findViewById(R.id.button_change_photo).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.fabs_container).getVisibility());
        RecyclerView achievements = me.findViewById(R.id.recycler_achievements);
        // The RecyclerView has no children until its data arrives and a layout pass runs, so this
        // wait guards the getChildAt click below.
        waitFor("achievements", () -> achievements.getChildCount() > 0);
        // days, photo, about, match and message all have an amount
        assertEquals(5, achievements.getAdapter().getItemCount());

        achievements.getChildAt(0).performClick();
        // nextStartedActivity returns the intent the click asked to start; Robolectric does not
        // launch it, so the screen is built from that intent here.
        Intent next = nextStartedActivity(me);
        assertEquals(AchievementsActivity.class.getName(), next.getComponent().getClassName());
        AchievementsActivity screen = Robolectric.buildActivity(AchievementsActivity.class, next).setup().get();
        RecyclerView grid = screen.findViewById(R.id.recycler_view);
        // the header and the five achievements
        assertEquals(6, grid.getAdapter().getItemCount());
        SwipeRefreshLayout refresh = screen.findViewById(R.id.swipe_refresh_layout);
        // The spinner is turned on first, so the wait below only ends when the screen itself turns
        // it off after reloading.
        refresh.setRefreshing(true);
        // There is no public way to fire the refresh without a swipe, so the listener is read from
        // SwipeRefreshLayout's private field and called directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mRefreshListener").onRefresh();
        waitFor("the refreshed profile", () -> !refresh.isRefreshing());
    }

    private boolean liked(int photoId, int userId) {
        synchronized (server.state()) {
            // Holds the state's monitor while reading the photo's likes map, keyed by the id of
            // the user who liked it.
            return server.state().photo(photoId).likes.containsKey(userId);
        }
    }

    @Test
    public void likeAndUnlikeAnotherUsersPhotos() throws Exception {
        signIn("vk", "vk_boris", "tok_boris", 1002);
        ProfileActivity anna = open(profileOf(1001));
        waitFor("Anna's profile", () -> text(anna, R.id.text_name).startsWith("Anna, "));
        int annaPhoto = server.state().user(1001).photos.get(0).id;
        // The toggle starts checked, so user 1002 already likes this photo when the screen loads.
        assertTrue(((Checkable) anna.findViewById(R.id.like)).isChecked());
        anna.findViewById(R.id.like).performClick();
        // The wait is on the server's likes, not the view, because the request completes
        // asynchronously.
        waitFor("the unlike", () -> !liked(annaPhoto, 1002));
        assertFalse(((Checkable) anna.findViewById(R.id.like)).isChecked());
        assertEquals("", text(anna, R.id.like_text));

        signIn("email", "clara@example.com", "clara123", 1003);
        ProfileActivity dmitry = open(profileOf(1004));
        waitFor("Dmitry's profile", () -> text(dmitry, R.id.text_name).startsWith("Dmitry, "));
        int dmitryPhoto = server.state().user(1004).photos.get(0).id;
        dmitry.findViewById(R.id.like).performClick();
        waitFor("the like", () -> liked(dmitryPhoto, 1003));
        // After one like, the counter text reads 1 and the photo owner gets a note of type like.
        assertEquals("1", text(dmitry, R.id.like_text));
        synchronized (server.state()) {
            assertTrue(server.state().notes.stream().anyMatch(n -> n.owner == 1004 && "like".equals(n.type)));
        }

        // a guest is asked to sign in instead
        saveSession("guest", "", "");
        ProfileActivity elena = open(profileOf(1005));
        waitFor("Elena's profile", () -> text(elena, R.id.text_name).startsWith("Elena, "));
        int elenaPhoto = server.state().user(1005).photos.get(0).id;
        elena.findViewById(R.id.like).performClick();
        // Idling lets the posted dialog transaction commit before the fragment lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(elena.getSupportFragmentManager().findFragmentByTag("confirmAuthDialog"));
        assertFalse(((Checkable) elena.findViewById(R.id.like)).isChecked());
        synchronized (server.state()) {
            // The photo's likes stay at one, so the guest's tap sent no like to the server.
            assertEquals(1, server.state().photo(elenaPhoto).likes.size());
        }
    }
}
