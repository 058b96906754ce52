package com.calmedor.android.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.calmedor.android.app.R;
import com.calmedor.android.app.util.UIUtils;

/**
 * A single-pane activity that has a toolbar at the top, and which displays a single fragment
 * below it. The implementation of this class must implement {@link #onCreatePane()} to provide the
 * {@link Fragment} that will be displayed in the main content area.
 *
 * <p>The {@link #EXTRA_TITLE} and {@link #EXTRA_SUBTITLE} can be passed to this activity in an
 * intent to change the title/subtitle shown in the action bar.
 */
public abstract class SinglePaneActivity extends BaseActivity {

    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_SUBTITLE = "extra_subtitle";

    private Fragment mFragment;

    protected int mInsetTop;
    protected int mInsetBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewResId());
        if (getIntent().hasExtra(EXTRA_TITLE)) {
            if (getActionBarToolbar() != null) {
                getActionBarToolbar().setTitle(getIntent().getStringExtra(EXTRA_TITLE));
            } else if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getIntent().getStringExtra(EXTRA_TITLE));
            }
        }

        if (getIntent().hasExtra(EXTRA_SUBTITLE)) {
            if (getActionBarToolbar() != null) {
                getActionBarToolbar().setSubtitle(getIntent().getStringExtra(EXTRA_SUBTITLE));
            } else if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(getIntent().getStringExtra(EXTRA_SUBTITLE));
            }
        }

        // On a fresh start the pane is created and added. After recreation the fragment manager
        // has already restored it, so it is only looked up by tag.
        if (savedInstanceState == null) {
            mFragment = onCreatePane();
            // The pane gets the insets already received, which stay 0 if none have arrived yet,
            // because applyWindowsInset may run before the fragment exists.
            if (mFragment instanceof BaseFragment) {
                ((BaseFragment) mFragment).applyWindowsInset(mInsetTop, mInsetBottom);
            }
            // Intent extras are merged into any arguments set by onCreatePane. On a key clash the
            // intent's value wins, because Bundle.putAll overwrites.
            Bundle args = mFragment.getArguments();
            if (args == null) {
                mFragment.setArguments(intentToFragmentArguments(getIntent()));
            } else {
                args.putAll(intentToFragmentArguments(getIntent()));
            }
            getSupportFragmentManager().beginTransaction().add(getContainerViewResId(), mFragment, "single_pane")
                    .commit();
        } else {
            mFragment = getSupportFragmentManager().findFragmentByTag("single_pane");
        }
    }

    @Override
    public void onBackPressed() {
        // The reverse slide runs only after the default back handling has been triggered.
        super.onBackPressed();
        if (shouldOverrideTransitionBack()) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    protected void applyWindowsInset(int inTop, int inBottom) {
        mInsetTop = inTop;
        mInsetBottom = inBottom;
        View toolbar = getActionBarToolbar();
        if (toolbar != null) {
            applyWindowsInsetToView(toolbar, inTop, toolbar.getPaddingBottom());
        }
        // The container is pushed below the toolbar by the action bar height plus the top inset.
        // It gets no bottom padding; the bottom inset is passed on to the fragment instead.
        View container = findViewById(getContainerViewResId());
        if (container != null) {
            int actionBarSize = UIUtils.calculateActionBarSize(this);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
            int topMargin = params.topMargin;
            int targetMargin = actionBarSize + inTop;
            if (topMargin != targetMargin) {
                params.topMargin = targetMargin;
                container.setLayoutParams(params);
            }
        }
        Fragment fragment = getFragment();
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).applyWindowsInset(inTop, inBottom);
        }
    }

    /**
     * This may be null after recreation if no fragment is tagged "single_pane".
     */
    public Fragment getFragment() {
        return mFragment;
    }

    /**
     * Called when the Activity is first created. Implement this to create the {@link Fragment} that
     * should be shown as the content pane in this activity.
     *
     * @return Fragment The fragment to show by default when the activity is created.
     */
    protected abstract Fragment onCreatePane();

    /**
     * Replaces the main content pane with a new fragment.
     *
     * @param tag used to tag this new fragment so that it can later be referenced by it.
     */
    protected void onReplacePane(String tag) {
        mFragment = onCreatePane();
        if (mFragment instanceof BaseFragment) {
            ((BaseFragment) mFragment).applyWindowsInset(mInsetTop, mInsetBottom);
        }
        Bundle args = mFragment.getArguments();
        if (args == null) {
            mFragment.setArguments(intentToFragmentArguments(getIntent()));
        } else {
            args.putAll(intentToFragmentArguments(getIntent()));
        }
        getSupportFragmentManager().beginTransaction().replace(getContainerViewResId(), mFragment, tag).commit();
    }

    /**
     * Replaces the main content pane with a new fragment tagged "single_pane".
     */
    protected void onReplacePane() {
        onReplacePane("single_pane");
    }

    protected boolean shouldOverrideTransitionBack() {
        return true;
    }

    protected int getContainerViewResId() {
        return R.id.pane_content;
    }

    protected int getContentViewResId() {
        return R.layout.activity_single_pane;
    }
}
