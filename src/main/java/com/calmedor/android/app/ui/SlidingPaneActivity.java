/*
 * Hosts two fragments side by side in a SlidingPaneLayout and keeps the toolbar, the options menus
 * and the window insets in step with whether the pane is open. onCreate either builds both panes
 * from the launching intent or, after a restore, finds them again by tag, then sets up the layout,
 * opens the pane and waits for the first global layout before letting the toolbar helper choose
 * its initial state. Up, Back and navigation clicks first reopen a closed pane and only otherwise
 * leave the screen. Insets passed to applyWindowsInset are stored so that panes created later,
 * including replacement right panes, receive the same values.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.widget.SlidingPaneLayout;
import com.calmedor.android.app.util.UIUtils;

public abstract class SlidingPaneActivity extends BaseActivity {
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_SUBTITLE = "extra_subtitle";
    private Fragment mLeftPane;
    private Fragment mRightPane;

    protected SlidingPaneLayout mSlidingLayout;

    private ToolBarHelper mToolBarHelper;

    /**
     * The last insets passed to applyWindowsInset. They stay 0 until that first call, so panes
     * built in onCreate before any inset arrives get zero insets and rely on applyWindowsInset
     * pushing the real values to them later.
     */
    protected int mInsetBottom;
    protected int mInsetTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewResId());

        final Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            // The title and subtitle extras are applied before the helper is created, so
            // BaseToolBarHelper.init copies these values as its stored titles.
            if (getIntent().hasExtra(EXTRA_TITLE)) {
                toolbar.setTitle(getIntent().getStringExtra(EXTRA_TITLE));
            }
            if (getIntent().hasExtra(EXTRA_SUBTITLE)) {
                toolbar.setSubtitle(getIntent().getStringExtra(EXTRA_SUBTITLE));
            }
        }

        // On a restore the fragment manager has already re-added both fragments, so they are only
        // looked up. The tags "left_pane" and "right_pane" must match the ones used in add and in
        // onReplaceRightPane.
        if (savedInstanceState == null) {
            mLeftPane = onCreateLeftPane();

            if (mLeftPane instanceof BaseFragment) {
                ((BaseFragment) mLeftPane).applyWindowsInset(mInsetTop, mInsetBottom);
            }

            // Each pane gets its own Bundle built from the same intent, so neither pane's
            // arguments are shared with the other.
            mLeftPane.setArguments(intentToFragmentArguments(getIntent()));
            mRightPane = onCreateRightPane(intentToFragmentArguments(getIntent()));

            if (mRightPane instanceof BaseFragment) {
                ((BaseFragment) mRightPane).applyWindowsInset(mInsetTop, mInsetBottom);
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.left_pane, mLeftPane, "left_pane")
                    .add(R.id.right_pane, mRightPane, "right_pane")
                    .commit();
        } else {
            mLeftPane = getSupportFragmentManager().findFragmentByTag("left_pane");
            mRightPane = getSupportFragmentManager().findFragmentByTag("right_pane");
        }

        // The helper must be created after both pane fields are set, because its panel callbacks
        // call setHasOptionsMenu on both fragments.
        mToolBarHelper = createToolBarHelper();
        mToolBarHelper.init(savedInstanceState);

        // A layout returned by getContentViewResId may use either id for the sliding layout. If
        // neither id is present the calls below fail on null.
        mSlidingLayout = (SlidingPaneLayout) findViewById(R.id.sliding_pane_layout);
        if (mSlidingLayout == null) {
            mSlidingLayout = (SlidingPaneLayout) findViewById(R.id.main_content);
        }
        mSlidingLayout.setPanelSlideListener(new SliderListener());
        mSlidingLayout.setSliderFadeColor(ContextCompat.getColor(this, R.color.white_alpha_04));
        mSlidingLayout.setCoveredFadeColor(ContextCompat.getColor(this, R.color.black_alpha_04));
        mSlidingLayout.setParallaxDistance(UIUtils.calculateActionBarSize(this));
        mSlidingLayout.setShadowResourceLeft(R.drawable.left_shadow);
        mSlidingLayout.setShadowResourceRight(R.drawable.right_shadow);
        mSlidingLayout.setOverhangSize(0);

        // The pane starts open. The toolbar's real state is chosen once, after the first global
        // layout, by FirstLayoutListener calling the helper's onFirstLayout.
        mSlidingLayout.openPane();
        mSlidingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new FirstLayoutListener());
    }

    @Override
    protected void onNavigationClick() {
        if (!mSlidingLayout.isOpen()) {
            // If the pane isn't open, clicking Up just opens the pane.
            mSlidingLayout.openPane();
        } else {
            super.onNavigationClick();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up on an open pane goes through onBackPressed so that it also gets the slide-out
                // transition. The isFinishing check stops a second back when the activity is
                // already finishing.
                if (mSlidingLayout.isOpen()) {
                    if (!isFinishing()) {
                        onBackPressed();
                    }
                } else {
                    mSlidingLayout.openPane();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A closed pane is reopened instead of leaving, so Back takes two steps from the right
        // pane: reopen, then exit.
        if (!mSlidingLayout.isOpen()) {
            mSlidingLayout.openPane();
            return;
        }
        super.onBackPressed();
        // The custom transition is applied only on the path that actually called
        // super.onBackPressed.
        if (shouldOverrideTransitionBack()) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    protected void applyWindowsInset(int top, int bottom) {
        mInsetTop = top;
        mInsetBottom = bottom;

        final Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            // Only the toolbar's top padding takes the inset; its current bottom padding is kept.
            applyWindowsInsetToView(toolbar, top, toolbar.getPaddingBottom());
        }

        int actionBarHeight = UIUtils.calculateActionBarSize(this);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mSlidingLayout.getLayoutParams();
        // The top margin clears the toolbar plus the status inset. For example, a 56px action bar
        // with a 24px inset gives 80. The layout params are only reset when this value changes, so
        // repeated inset passes with the same numbers don't request a new layout.
        if (mlp.topMargin != actionBarHeight + top) {
            mlp.topMargin = actionBarHeight + top;
            mSlidingLayout.setLayoutParams(mlp);
        }

        // Panes may still be null if this runs before onCreate has created them; instanceof is
        // false for null, so they are skipped.
        Fragment panel = getLeftPane();
        if (panel instanceof BaseFragment) {
            ((BaseFragment) panel).applyWindowsInset(top, bottom);
        }
        panel = getRightPane();
        if (panel instanceof BaseFragment) {
            ((BaseFragment) panel).applyWindowsInset(top, bottom);
        }
    }

    public Fragment getLeftPane() {
        return mLeftPane;
    }

    public Fragment getRightPane() {
        return mRightPane;
    }

    public SlidingPaneLayout getSlidingLayout() {
        return mSlidingLayout;
    }

    public void setPaneTitle(CharSequence title) {
        mToolBarHelper.setTitle(title);
    }

    public void setPaneSubtitle(CharSequence subtitle) {
        mToolBarHelper.setSubtitle(subtitle);
    }

    protected ToolBarHelper createToolBarHelper() {
        return new BaseToolBarHelper();
    }

    /**
     * Only the right pane is swapped, and the left pane stays in place. The new fragment gets the
     * stored insets because no inset pass may follow the replace.
     */
    protected void onReplaceRightPane(Bundle args) {
        mRightPane = onCreateRightPane(args);

        if (mRightPane instanceof BaseFragment) {
            ((BaseFragment) mRightPane).applyWindowsInset(mInsetTop, mInsetBottom);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.right_pane, mRightPane, "right_pane")
                .commit();
    }

    protected boolean shouldOverrideTransitionBack() {
        return true;
    }

    protected int getContentViewResId() {
        return R.layout.activity_sliding_pane;
    }

    /**
     * Override this to create your own content left Fragment.
     * <p>
     * This Fragment always remains in place (not add/replaced across updates).
     */
    protected abstract Fragment onCreateLeftPane();

    protected abstract Fragment onCreateRightPane(Bundle args);

    /**
     * Hook for subclasses, called after the toolbar helper has handled the close.
     */
    protected void onPanelClosed() {
    }

    protected void onPanelOpened() {
    }

    private class SliderListener extends SlidingPaneLayout.SimplePanelSlideListener {
        @Override
        public void onPanelOpened(View panel) {
            mToolBarHelper.onPanelOpened();
            SlidingPaneActivity.this.onPanelOpened();
        }

        @Override
        public void onPanelClosed(View panel) {
            mToolBarHelper.onPanelClosed();
            SlidingPaneActivity.this.onPanelClosed();
        }

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            super.onPanelSlide(panel, slideOffset);
        }
    }

    private class FirstLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            mToolBarHelper.onFirstLayout();
            // The listener removes itself, so onFirstLayout runs only once. Before JELLY_BEAN only
            // the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mSlidingLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                mSlidingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }

    }

    /**
     * No-op defaults, so callers can invoke every helper method without checking which helper is
     * in use.
     */
    private class ToolBarHelper {
        public void init(Bundle savedInstanceState) {
        }

        public void onPanelClosed() {
        }

        public void onPanelOpened() {
        }

        public void onFirstLayout() {
        }

        public void setTitle(CharSequence title) {
        }

        public void setSubtitle(CharSequence subtitle) {
        }
    }

    private class BaseToolBarHelper extends ToolBarHelper {
        private final Toolbar mToolBar;
        /**
         * Stays 0 if the theme doesn't resolve homeAsUpIndicator.
         */
        private int mUpIndicatorResId;

        private CharSequence mTitle;
        private CharSequence mSubtitle;

        private CharSequence mDrawerTitle;
        private CharSequence mDrawerSubtitle;

        BaseToolBarHelper() {
            mToolBar = getActionBarToolbar();
            // Resolve the theme's Up indicator.
            Resources.Theme theme = getTheme();
            TypedValue upValue = new TypedValue();
            if (theme != null && theme.resolveAttribute(R.attr.homeAsUpIndicator, upValue, true)) {
                mUpIndicatorResId = upValue.resourceId;
            }
        }

        @Override
        public void init(Bundle savedInstanceState) {
            // Navigation-drawer screens keep their own icon. The toolbar title, which may already
            // hold the intent extras, becomes both the pane title and the drawer title.
            if (!isNavDrawerItem() && mToolBar != null) {
                mToolBar.setNavigationIcon(mUpIndicatorResId);

                mTitle = mDrawerTitle = mToolBar.getTitle();
                mSubtitle = mDrawerSubtitle = mToolBar.getSubtitle();
            }
            // If the toolbar had no title, or there is no toolbar, the activity title is used for
            // both.
            if (TextUtils.isEmpty(mTitle)) {
                mTitle = mDrawerTitle = getTitle();
            }
        }

        @Override
        public void onPanelClosed() {
            // Only the right pane is visible when closed, so it alone contributes menu items.
            mRightPane.setHasOptionsMenu(true);
            mLeftPane.setHasOptionsMenu(false);
            if (mToolBar != null) {
                mToolBar.setNavigationIcon(mUpIndicatorResId);
                mToolBar.setTitle(mTitle);
                mToolBar.setSubtitle(mSubtitle);
            } else {
                // Without a toolbar the subtitle cannot be shown, so only the title is set.
                SlidingPaneActivity.this.setTitle(mTitle);
            }
        }

        @Override
        public void onPanelOpened() {
            // The left pane's menu is always shown when open. The right pane's menu is added only
            // when the layout isn't slideable, meaning both panes are on screen, and in that case
            // the pane titles are used instead of the drawer titles.
            boolean sliding = mSlidingLayout.isSlideable();
            mLeftPane.setHasOptionsMenu(true);
            mRightPane.setHasOptionsMenu(!sliding);
            if (mToolBar != null) {
                mToolBar.setTitle(sliding ? mDrawerTitle : mTitle);
                mToolBar.setSubtitle(sliding ? mDrawerSubtitle : mSubtitle);

                // Drawer screens get a tinted menu icon, or the ic_nav_drawer drawable if the
                // vector can't be created. Screens without a drawer get no navigation icon, and
                // all other screens get the Up icon.
                if (isNavDrawerItem()) {
                    if (hasNavDrawer()) {
                        Context context = mToolBar.getContext();
                        VectorDrawableCompat icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_menu, context.getTheme());
                        if (icon != null) {
                            Drawable navigationIcon = DrawableCompat.wrap(icon);
                            // The wrapped drawable is mutated before tinting so the tint stays on
                            // this icon alone.
                            navigationIcon.mutate();
                            DrawableCompat.setTint(navigationIcon, UIUtils.fetchColor(context, R.attr.colorControlNormal));
                            mToolBar.setNavigationIcon(navigationIcon);
                        } else {
                            mToolBar.setNavigationIcon(R.drawable.ic_nav_drawer);
                        }
                    } else {
                        mToolBar.setNavigationIcon(null);
                    }
                } else {
                    mToolBar.setNavigationIcon(mUpIndicatorResId);
                }
            } else {
                SlidingPaneActivity.this.setTitle(sliding ? mDrawerTitle : mTitle);
            }
        }

        @Override
        public void onFirstLayout() {
            // Only a slideable layout with the pane closed counts as closed. A non-slideable
            // layout is always treated as open.
            if (mSlidingLayout.isSlideable() && !mSlidingLayout.isOpen()) {
                onPanelClosed();
            } else {
                onPanelOpened();
            }
        }

        @Override
        public void setTitle(CharSequence title) {
            mTitle = title;
            // In sliding mode with the pane open the title is only stored. It is shown the next
            // time the pane closes.
            if (!mSlidingLayout.isSlideable() || !mSlidingLayout.isOpen()) {
                if (mToolBar != null) {
                    mToolBar.setTitle(mTitle);
                } else {
                    SlidingPaneActivity.this.setTitle(mTitle);
                }
            }
        }

        @Override
        public void setSubtitle(CharSequence subtitle) {
            mSubtitle = subtitle;
            // Without a toolbar the subtitle is only stored; it is never shown through the
            // activity title.
            if ((!mSlidingLayout.isSlideable() || !mSlidingLayout.isOpen()) && mToolBar != null) {
                mToolBar.setSubtitle(mSubtitle);
            }
        }
    }
}
