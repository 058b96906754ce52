/*
 * Robolectric tests of the app's onboarding screens: the three-step card tutorial, the
 * walkthrough's two buttons, the showcase steps that browse lays over its content, the
 * photo-of-the-day share dialog, and a showcase closed before it shows. Each test builds an
 * activity with Robolectric and drives it with clicks and back presses. Where a screen waits on
 * time, the test moves the main looper's clock with idle(). Results are read from what the screens
 * leave behind: finishing state, result codes, the next started intent and values kept in
 * preferences.
 */
package com.calmedor.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.BrowseActivity;
import com.calmedor.android.app.ui.CalmeDorTutorialActivity;
import com.calmedor.android.app.ui.FeedbackActivity;
import com.calmedor.android.app.ui.TutorialActivity;
import com.calmedor.android.app.ui.WalkthroughActivity;
import com.calmedor.android.app.ui.dialog.PhotoOfDayShareDFragment;
import com.calmedor.android.app.ui.widget.ShowcaseLayout;
import com.calmedor.android.app.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TutorialTest extends AppTestBase {

    /**
     * Robolectric's application, the context whose preferences and static checks such as isSeen()
     * the tests read.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks that fall due by then, delayed
     * ones included; work delayed longer than that stays queued.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void calmeDorTutorialWalksThreeStepsAndCanOnlyBeLeftWhenSeen() {
        CalmeDorTutorialActivity tutorial = Robolectric.buildActivity(CalmeDorTutorialActivity.class).setup().get();
        View action = tutorial.findViewById(R.id.action);
        assertNotNull(tutorial.findViewById(R.id.text2));
        // Clicked at once after setup, with no looper time passed, so the first step, marked by
        // text2, must stay.
        action.performClick();
        assertNotNull("a first-time viewer can't skip a step", tutorial.findViewById(R.id.text2));

        // After two seconds of looper time the same click moves on, and text2 vanishing shows the
        // second step replaced the first.
        idle(2000);
        action.performClick();
        assertNull(tutorial.findViewById(R.id.text2));
        // Back in mid-tutorial is swallowed instead of finishing the screen.
        tutorial.onBackPressed();
        assertFalse(tutorial.isFinishing());

        idle(2000);
        // The third click reaches the last step, yet the seen flag is still false just after it
        // and turns true only once two more seconds pass, so the flag is written later, not by the
        // click; only then does the last click finish.
        action.performClick();
        assertFalse(CalmeDorTutorialActivity.isSeen(app()));
        idle(2000);
        assertTrue(CalmeDorTutorialActivity.isSeen(app()));
        action.performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void walkthroughNextAcceptsAndSkipDeclines() {
        WalkthroughActivity next = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        next.findViewById(R.id.btn_next).performClick();
        assertTrue(next.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(next).getResultCode());

        WalkthroughActivity skip = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        skip.findViewById(R.id.btn_skip).performClick();
        assertTrue(skip.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(skip).getResultCode());
    }

    /**
     * True when a direct child of the content frame is a ShowcaseLayout that is shown; isShown()
     * also needs every ancestor visible and the view attached, and a showcase nested deeper is not
     * found.
     */
    private static boolean showcaseShown(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseLayout && content.getChildAt(i).isShown()) return true;
        }
        return false;
    }

    @Test
    public void browseShowsTheCardTutorialFirstThenShowcaseStepsUntilClosed() throws Exception {
        saveSession("facebook", "fb_anna", "tok_anna");
        prefs().edit().putInt(WMApp.PREF_USER_ID, 1001).commit();
        app().getSharedPreferences("location", 0).edit().putBoolean("is_location_explained", true).commit();
        // The same intent serves both launches below.
        Intent intent = new Intent(app(), BrowseActivity.class).putExtra(BaseActivity.EXTRA_IS_NAVDRAWER_ITEM, true);
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
        // peekNextStartedActivity leaves the intent queued, so this check can be polled repeatedly
        // without consuming it.
        waitFor("card tutorial started", () -> {
            Intent next = shadowOf(app()).peekNextStartedActivity();
            return next != null && CalmeDorTutorialActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertFalse(showcaseShown(browse));

        // With the card tutorial marked seen in the persistent preferences, a second browse built
        // on the same intent should show the showcase instead.
        PrefUtils.getPersistentPreferences(app()).edit().putBoolean("seen_wanna_meet_tutorial", true).commit();
        browse = Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
        // An effectively final copy for the lambda, since browse itself is reassigned.
        BrowseActivity shown = browse;
        waitFor("showcase shown", () -> showcaseShown(shown));
        browse.onBackPressed();
        assertFalse(browse.isFinishing());
        // Progress is a bit set: each step is checked by ANDing its mask, and a nonzero result
        // means that step is recorded, so after back both the SKIP and FILTER steps count as done.
        int progress = TutorialActivity.getTutorialProgress(app());
        assertTrue((progress & TutorialActivity.TUTORIAL_MASK_SKIP) != 0);
        assertTrue((progress & TutorialActivity.TUTORIAL_MASK_FILTER) != 0);
    }

    @Test
    public void shareOffersOnlyAppsThatCanTakeText() {
        saveSession("email", "clara@example.com", "clara123");
        FeedbackActivity host = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        new PhotoOfDayShareDFragment().show(host.getSupportFragmentManager(), "share");
        // show() commits its transaction asynchronously; without running the looper the fragment
        // would not yet be found by its tag or have a view.
        ShadowLooper.idleMainLooper();
        View share = ((PhotoOfDayShareDFragment) host.getSupportFragmentManager().findFragmentByTag("share"))
                .getView().findViewById(R.id.btn_action);
        // With nothing registered for text/plain sends, the click must start no activity.
        share.performClick();
        assertNull("no app takes text here", nextStartedActivity(host));

        // Registers one app with Robolectric's package manager as able to take ACTION_SEND of
        // text/plain, so queries for such an intent now find it.
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new android.content.pm.ActivityInfo();
        messenger.activityInfo.packageName = "org.example.messenger";
        messenger.activityInfo.name = "org.example.messenger.ShareActivity";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
        // A second dialog under a new tag, so the lookup cannot return the first one, which is
        // still attached.
        new PhotoOfDayShareDFragment().show(host.getSupportFragmentManager(), "share2");
        ShadowLooper.idleMainLooper();
        ((PhotoOfDayShareDFragment) host.getSupportFragmentManager().findFragmentByTag("share2"))
                .getView().findViewById(R.id.btn_action).performClick();
        Intent chooser = nextStartedActivity(host);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent, which must be aimed at the registered package
        // and carry the text.
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.messenger", target.getPackage());
        assertTrue(target.hasExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void closingTheShowcaseBeforeItsFirstStepAppearsCountsThatStep() {
        saveSession("email", "clara@example.com", "clara123");
        FeedbackActivity host = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Built straight on the host, without browse, so this test's single target is its only
        // step.
        ShowcaseLayout showcase = new ShowcaseLayout.Builder(host, R.layout.layout_showcase).build();
        showcase.addTarget(new ShowcaseLayout.ViewTarget(TutorialActivity.TUTORIAL_MASK_SKIP,
                host.findViewById(android.R.id.content), "Skip", "Swipe left", null));
        // clearTargets(false) runs before the looper has had any time, so before the step can
        // appear; it hands back the targets it closed.
        List<ShowcaseLayout.Target> closed = showcase.clearTargets(false);
        // Lets work queued by the showcase run, so hasTarget() below also covers anything posted
        // when it was cleared.
        idle(100);
        assertEquals(1, closed.size());
        assertEquals(TutorialActivity.TUTORIAL_MASK_SKIP, closed.get(0).getId());
        assertFalse("the closed step stays away", showcase.hasTarget());
    }
}
