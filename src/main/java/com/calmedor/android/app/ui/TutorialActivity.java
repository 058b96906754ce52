/*
 * Runs a one-time showcase tutorial whose steps are single bits of a progress mask kept in the
 * private "tutorial" preferences file. Subclasses call prepareTutorialIfNeeded for a view or
 * toolbar item with a step's mask; when that bit is unset, a target is added to a ShowcaseLayout
 * created on first need, and showTutorialIfNeeded then displays the collected targets. Moving past
 * a target, or closing the tutorial through back or closeTutorialIfNeeded, ORs the target ids into
 * the stored progress, so finished steps are skipped until resetTutorialProgress clears them.
 * Window insets are cached so a showcase created later still gets the right padding.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.widget.ShowcaseLayout;
import com.calmedor.android.app.ui.widget.ShowcaseLayout.Target;

public abstract class TutorialActivity extends LocationActivity {

    /**
     * Each mask is a distinct bit and also serves as the target id, so the stored progress is the
     * OR of the completed steps.
     */
    public static final int TUTORIAL_MASK_CALMEDOR = 1 << 0;
    public static final int TUTORIAL_MASK_SKIP = 1 << 1;
    public static final int TUTORIAL_MASK_BACK = 1 << 2;
    public static final int TUTORIAL_MASK_FILTER = 1 << 3;
    public static final int TUTORIAL_MASK_WANNACHAT = 1 << 4;
    public static final int TUTORIAL_MASK_GIFT = 1 << 5;

    /**
     * All six bits together, 63, marking every step as done.
     */
    public static final int TUTORIAL_FULL = TUTORIAL_MASK_CALMEDOR | TUTORIAL_MASK_SKIP |
            TUTORIAL_MASK_BACK | TUTORIAL_MASK_FILTER | TUTORIAL_MASK_WANNACHAT | TUTORIAL_MASK_GIFT;

    /**
     * Any nonzero "user_browse_tutorial_step" in the default preferences marks the whole tutorial
     * as passed; zero leaves the stored progress as it is.
     */
    public static void setPassedIfNeeded(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences tutorial = context.getSharedPreferences(PREFERENCE_NAME_TUTORIAL, MODE_PRIVATE);

        int newUserPassedStage = prefs.getInt("user_browse_tutorial_step", 0);

        if (newUserPassedStage != 0) {
            tutorial.edit().putInt(PREF_TUTORIAL_PROGRESS, TUTORIAL_FULL).apply();
        }
    }

    public static void resetTutorialProgress(Context context) {
        SharedPreferences tutorial = context.getSharedPreferences(PREFERENCE_NAME_TUTORIAL, MODE_PRIVATE);
        tutorial.edit().putInt(PREF_TUTORIAL_PROGRESS, 0).apply();
    }

    private ShowcaseLayout mShowcase;

    /**
     * Cached so prepareTutorial can apply them to a showcase created after the insets were
     * delivered.
     */
    private int mInsetTop;
    private int mInsetBottom;

    @Override
    public void onBackPressed() {
        // While the showcase is visible, back closes it and records its remaining steps instead of
        // leaving the screen.
        if (mShowcase != null && mShowcase.isShown()) {
            closeTutorial();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stores the insets even without a showcase, then pads the showcase top and bottom if it
     * exists.
     */
    protected void applyWindowsInsetOnTutorial(int topInset, int bottomInset) {
        mInsetTop = topInset;
        mInsetBottom = bottomInset;
        if (mShowcase != null) {
            mShowcase.setPadding(mShowcase.getPaddingLeft(), topInset,
                    mShowcase.getPaddingRight(), bottomInset);
        }
    }

    protected ShowcaseLayout createShowcase() {
        ShowcaseLayout showcase = new ShowcaseLayout.Builder(this, R.layout.layout_showcase).build();
        showcase.setActionNextText(R.string.browse_tutorial_tap);
        showcase.setActionCloseText(R.string.button_ok);
        showcase.setSpotPadding(getResources().getDimension(R.dimen.margin_small));
        showcase.setContentTouchEnabled(true);
        showcase.setDimColor(0xB0000000);
        showcase.setAccentColor(ContextCompat.getColor(this, R.color.accent));
        showcase.setCallbacksListener(new ShowcaseLayout.Callbacks() {
            @Override
            public void onChangeTarget(ShowcaseLayout.Target target, ShowcaseLayout.Target next) {
                if (target != null) {
                    int id = target.getId();
                    int progress = getTutorialProgress(TutorialActivity.this);
                    setTutorialProgress(progress | id);
                }
            }
        });
        return showcase;
    }

    /**
     * Unlike the toolbar variant, this one does not consult canPrepareTutorial.
     */
    protected final void prepareTutorialIfNeeded(int mask, View targetView) {
        if (prepareTutorial(mask)) {
            Target target = createTarget(mask, targetView);
            if (target != null) {
                mShowcase.addTarget(target);
                LOGD("Tutorial. Prepare: progress=" + getTutorialProgress(TutorialActivity.this) + ", mask=" + mask + ". Done.");
            } else {
                LOGD("Tutorial. Prepare: progress=" + getTutorialProgress(TutorialActivity.this) + ", mask=" + mask + ". Target is null.");
            }
        }
    }

    protected final void prepareTutorialIfNeeded(int mask, Toolbar toolbar, int itemId) {
        // canPrepareTutorial is checked first, so when it returns false prepareTutorial never runs
        // and no showcase is created.
        if (canPrepareTutorial() && prepareTutorial(mask)) {
            Target target = createTarget(mask, toolbar, itemId);
            if (target != null) {
                mShowcase.addTarget(target);
                LOGD("Tutorial. Prepare: progress=" + getTutorialProgress(TutorialActivity.this) + ", mask=" + mask + ". Done.");
            } else {
                LOGD("Tutorial. Prepare: progress=" + getTutorialProgress(TutorialActivity.this) + ", mask=" + mask + ". Target is null.");
            }
        }
    }

    protected boolean canPrepareTutorial() {
        return true;
    }

    protected boolean canShowTutorial() {
        return mShowcase != null && mShowcase.hasTarget();
    }

    protected boolean isTutorialShown() {
        return mShowcase != null && mShowcase.isShown();
    }

    protected final void showTutorialIfNeeded() {
        // Shows the showcase only if it exists and holds at least one target.
        if (canShowTutorial()) {
            mShowcase.show(true);
        }
    }

    protected final void hideTutorialIfNeeded() {
        if (mShowcase != null) {
            // Passes false, unlike closeTutorial, so the targets are kept and no progress is
            // recorded.
            mShowcase.hide(!FROM_USER_CLOSE);
        }
    }

    protected final boolean closeTutorialIfNeeded() {
        if (mShowcase != null && mShowcase.isShown()){
            closeTutorial();
            return true;
        }
        return false;
    }

    protected void closeTutorial() {
        if (mShowcase == null) {
            return;
        }

        // clearTargets removes and returns the pending targets; each id is ORed in, e.g. stored
        // progress 1 with targets 2 and 8 saves 11.
        int progress = getTutorialProgress(this);

        for (Target target : mShowcase.clearTargets(FROM_USER_CLOSE)) {
            progress |= target.getId();
        }

        setTutorialProgress(progress);
    }

    public static int getTutorialProgress(Context c) {
        SharedPreferences tutorial = c.getSharedPreferences(PREFERENCE_NAME_TUTORIAL, MODE_PRIVATE);
        return tutorial.getInt(PREF_TUTORIAL_PROGRESS, 0);
    }

    private void setTutorialProgress(int progress) {
        getSharedPreferences(PREFERENCE_NAME_TUTORIAL, MODE_PRIVATE)
                .edit().putInt(PREF_TUTORIAL_PROGRESS, progress).apply();
    }

    private Target createTarget(int mask, View targetView) {
        // Returns null for a missing view or context; the caller then logs and adds nothing.
        if (targetView == null) {
            return null;
        }

        Context context = targetView.getContext();
        if (context == null) {
            return null;
        }

        return new ShowcaseLayout.ViewTarget(mask, targetView,
                getTitle(context, mask),
                getMessage(context, mask),
                getIcon(context, mask));
    }

    private Target createTarget(int mask, Toolbar toolbar, int itemId) {
        if (toolbar == null) {
            return null;
        }

        Context context = toolbar.getContext();
        if (context == null) {
            return null;
        }

        // A NullPointerException while building the toolbar target is turned into a null return,
        // so the step is skipped.
        try {
            return new ShowcaseLayout.ToolbarItemTarget(mask, itemId, toolbar,
                    getTitle(context, mask),
                    getMessage(context, mask),
                    getIcon(context, mask));
        } catch (NullPointerException ignored) {
        }

        return null;
    }

    /**
     * Only the six single-bit masks have titles; combined or unknown masks return null.
     */
    private CharSequence getTitle(Context c, int mask) {
        switch (mask) {
            case TUTORIAL_MASK_CALMEDOR:
                return c.getString(R.string.showcase_meet_title);

            case TUTORIAL_MASK_SKIP:
                return c.getString(R.string.showcase_skip_title);

            case TUTORIAL_MASK_BACK:
                return c.getString(R.string.showcase_back_title);

            case TUTORIAL_MASK_FILTER:
                return c.getString(R.string.showcase_filter_title);

            case TUTORIAL_MASK_WANNACHAT:
                return c.getString(R.string.showcase_wannachat_title);

            case TUTORIAL_MASK_GIFT:
                return c.getString(R.string.showcase_gift_title);
        }

        return null;
    }

    private CharSequence getMessage(Context c, int mask) {
        switch (mask) {
            case TUTORIAL_MASK_CALMEDOR:
                return c.getString(R.string.showcase_meet_message);

            case TUTORIAL_MASK_SKIP:
                return c.getString(R.string.showcase_skip_message);

            case TUTORIAL_MASK_BACK:
                return c.getString(R.string.showcase_back_message);

            case TUTORIAL_MASK_FILTER:
                return c.getString(R.string.showcase_filter_message);

            case TUTORIAL_MASK_WANNACHAT:
                return c.getString(R.string.showcase_wannachat_message);

            case TUTORIAL_MASK_GIFT:
                return c.getString(R.string.showcase_gift_message);
        }

        return null;
    }

    /**
     * Returns null for every mask, so targets are built without an icon.
     */
    private Drawable getIcon(Context c, int mask) {
        return null;
    }

    /**
     * Returns true only when the mask's bit is unset in the stored progress and the showcase holds
     * no target for it. For progress 5 (CALMEDOR and BACK) and mask 8 (FILTER) it returns true.
     * The showcase is created here on first need, with the cached insets applied.
     */
    private boolean prepareTutorial(int mask) {
        final int progress = getTutorialProgress(this);
        if ((progress & mask) == 0) {
            if (mShowcase == null) {
                mShowcase = createShowcase();
                applyWindowsInsetOnTutorial(mInsetTop, mInsetBottom);
            }

            if (!mShowcase.hasTarget(mask)) {
                LOGD("Tutorial. Prepare: progress=" + progress + ", mask=" + mask + ". No target, need to add.");
                return true;
            } else {
                LOGD("Tutorial. Prepare: progress=" + progress + ", mask=" + mask + ". Has target.");
            }
        } else {
            LOGD("Tutorial. Prepare: progress=" + progress + ", mask=" + mask + ". No need.");
        }

        return false;
    }

    private static void LOGD(String message) {
    }

    private static final String PREFERENCE_NAME_TUTORIAL = "tutorial";
    private static final String PREF_TUTORIAL_PROGRESS = "pref_tutorial_progress";
    /**
     * Passed to clearTargets on a user close and negated when hiding without recording progress.
     */
    private static final boolean FROM_USER_CLOSE = true;
    private static final boolean DEBUG = false;
}
