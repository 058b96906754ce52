/*
 * Runs a four-page onboarding walkthrough: a ViewPager of WalkFragment pages under a title that
 * cross-fades while swiping, with a circle indicator below. Skip finishes with no result set, and
 * Next finishes with RESULT_OK from whatever page is showing. The adapter records live fragments
 * by position so the page-change listener can ask the selected page to start its image animation,
 * while each fragment also asks shouldAnimate when it resumes, covering pages that did not exist
 * yet when selected. A global layout listener keeps the pager's top padding equal to the title's
 * bottom edge, and from Lollipop on the window insets push the title below the status bar.
 */
package com.calmedor.android.app.ui;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.widget.CirclePageIndicator;

import java.util.HashMap;
import java.util.Map;

public class WalkthroughActivity extends AppCompatActivity {
    private static final String TAG = WalkthroughActivity.class
            .getSimpleName();

    private ViewPager mViewPager;
    WalkPagerAdapter mAdapter;
    TextView mTitleView;
    /**
     * Held in a field so onDestroy can remove the exact instance that was registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            recomputeViewPagerPadding();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Applied before the layout is inflated, and only where the resource flag asks for
        // portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);

        applySystemWindowsInset(findViewById(R.id.content));

        mTitleView = (TextView) findViewById(R.id.tv_title);

        Button skipButton = (Button) findViewById(R.id.btn_skip);
        // Below API 16 the light face is loaded from a bundled asset, since the sans-serif-light
        // family is only available by name from API 16.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) skipButton.setTransformationMethod(null);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {skipButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));}
        else { skipButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL)); }
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set here, so the caller receives the default RESULT_CANCELED.
                finish();
            }
        });

        Button nextButton = (Button) findViewById(R.id.btn_next);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) nextButton.setTransformationMethod(null);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {nextButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));}
        else { nextButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL)); }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Next does not advance the pager; it ends the walkthrough as completed from any
                // page.
                setResult(RESULT_OK);
                finish();
            }
        });

        mAdapter = new WalkPagerAdapter(this, getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.vp_pager);
        mViewPager.setAdapter(mAdapter);

        // curPos holds the last selected page, and onPageScrolled compares it with the scrolled
        // position to decide which way the title fades.
        ViewPager.OnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
            int curPos;

            @Override
            public void onPageSelected(int position) {
                curPos = position;
                mTitleView.setText(mAdapter.getPageTitle(position));
                // Null when the adapter has not instantiated that page yet; instanceof is then
                // false, and the fragment starts itself in onResume instead.
                Fragment f = mAdapter.getFragment(position);
                if (f instanceof WalkFragment) {
                    ((WalkFragment) f).startAnimation();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fades out over the first half of a swipe and back in over the second. Example,
                // swiping from page 1 to 2: position 1, curPos 1, offset 0.25 gives 1 - 0.5 = 0.5.
                // Once page 2 is selected curPos is 2 while position stays 1, so offset 0.75 gives
                // 1.5 - 1 = 0.5. The result is clamped to 0..1.
                float alpha = Math.max(0, Math.min(1, curPos == position ? 1 - (positionOffset * 2) : (positionOffset * 2) - 1));
                ViewCompat.setAlpha(mTitleView, alpha);
            }
        };

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.cpi_indicator);
        indicator.setViewPager(mViewPager);
        // The listener is registered through the indicator rather than directly on the pager.
        indicator.setOnPageChangeListener(listener);

        // Called by hand so the title text and the first page's animation are set before any page
        // change happens.
        listener.onPageSelected(mViewPager.getCurrentItem());

        ViewTreeObserver vto = mViewPager.getViewTreeObserver();
        // Only a live observer accepts listeners; a dead one would throw.
        if (vto.isAlive()) vto.addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mViewPager != null) {
            ViewTreeObserver vto = mViewPager.getViewTreeObserver();
            if (vto.isAlive()) {
                // API 16 renamed the removal method; the older name is used only below it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {vto.removeGlobalOnLayoutListener(mGlobalLayoutListener);}
                else { vto.removeOnGlobalLayoutListener(mGlobalLayoutListener); }
            }
        }
    }

    /**
     * Used by WalkFragment.onResume so that neighbouring pages the pager creates off screen do not
     * start their animation early.
     */
    public boolean shouldAnimate(int position) {
        return position == mViewPager.getCurrentItem();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applySystemWindowsInset(View c) {
        // Below Lollipop the content view is left untouched and no insets listener is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            c.setFitsSystemWindows(true);
        } else {
            return;
        }

        c.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                final int top = insets.getSystemWindowInsetTop();
                final int left = insets.getSystemWindowInsetLeft();
                final int right = insets.getSystemWindowInsetRight();
                final int bottom = insets.getSystemWindowInsetBottom();

                View c = findViewById(R.id.content);
                // The content keeps its own top padding and takes the side and bottom insets; the
                // top inset becomes the title's top margin instead. Consuming the insets keeps
                // child views from applying them again.
                c.setPadding(left, c.getPaddingTop(), right, bottom);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTitleView.getLayoutParams();
                params.topMargin = top;
                mTitleView.setLayoutParams(params);

                return insets.consumeSystemWindowInsets();
            }
        });
    }


    /**
     * Keeps the pages starting just below the title. setPadding is called only on a change,
     * because it requests a new layout, which would fire this listener again and loop.
     */
    final void recomputeViewPagerPadding() {
        int paddingTop = mTitleView.getBottom();
        if (mViewPager.getPaddingTop() != paddingTop) {
            mViewPager.setPadding(mViewPager.getPaddingLeft(), paddingTop, mViewPager.getPaddingRight(), mViewPager.getPaddingBottom());
        }
    }

    /**
     * One walkthrough page. mAnimated makes the entry animation run once per fragment, unless the
     * image is tapped.
     */
    public static class WalkFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener {
        private static final String STATE_ANIMATED = "state_animated";

        ImageView mImageView;
        boolean mAnimated = false;

        private static final String ARG_PAGE = "arg_page";

        public WalkFragment() {}

        /**
         * The page index travels in the arguments so it is still available when the system
         * recreates the fragment.
         */
        public static WalkFragment getInstance(int page) {
            WalkFragment fragment = new WalkFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(ARG_PAGE, page);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                // Restored so a page that already animated does not replay after rotation.
                mAnimated = savedInstanceState.getBoolean(STATE_ANIMATED, false);
            }
        }

        @Override
        @Nullable
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.item_walkthrough, container, false);
            mImageView = (ImageView) v.findViewById(R.id.item_walkthrough_image);
            // A tap replays the animation by calling the internal method directly, past the
            // once-only check in startAnimation.
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAnimated = true;
                    startAnimationInternal();
                }
            });
            // An index outside 0..3 leaves the image with no drawable.
            int position = getArguments().getInt(ARG_PAGE);
            switch (position) {
                case 0:
                    mImageView.setImageResource(R.drawable.walk_panel_1);
                    break;
                case 1:
                    mImageView.setImageResource(R.drawable.walk_panel_2);
                    break;
                case 2:
                    mImageView.setImageResource(R.drawable.walk_panel_3);
                    break;
                case 3:
                    mImageView.setImageResource(R.drawable.walk_panel_4);
                    break;
            }
            // page 2 has no curved background and is not resized
            if (position != 2) {
                mImageView.setBackgroundResource(R.drawable.walk_view_curve);
                // Only non-curve-free pages resize themselves; onDestroyView removes the listener
                // under the same position check.
                ViewTreeObserver observer = mImageView.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(this);
                }
            }
            return v;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Assumes the host is a WalkthroughActivity and only starts when this page is the
            // pager's current item.
            if (((WalkthroughActivity) getActivity()).shouldAnimate(getArguments().getInt(ARG_PAGE))) {
                startAnimation();
            }
        }

        @Override
        public void onDestroyView() {
            int position = getArguments().getInt(ARG_PAGE);
            if (mImageView != null && position != 2) {
                ViewTreeObserver vto = mImageView.getViewTreeObserver();
                if (vto.isAlive()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {vto.removeGlobalOnLayoutListener(this);}
                    else { vto.removeOnGlobalLayoutListener(this); }
                }
            }
            super.onDestroyView();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean(STATE_ANIMATED, mAnimated);
        }

        @Override
        public void onGlobalLayout() {
            // Height excludes vertical padding. Example: height 500 after padding, side paddings
            // 10 each, gives (int)(500 * 0.608) = 304 + 20 = 324. Heights of 0 or 1 mean the view
            // is not laid out yet, so they are skipped.
            int height = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
            ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
            // width follows the content height at a fixed ratio
            if (height > 1) {
                int width = (int) (height * 0.608) + mImageView.getPaddingLeft() + mImageView.getPaddingRight();
                // Setting layout params triggers a new layout and another callback, so they are
                // only set when the width actually changes.
                if (lp.width != width) {
                    lp.width = width;
                    mImageView.setLayoutParams(lp);
                }
            }
        }

        /**
         * Guard for automatic starts from page selection and onResume; the flag is set before the
         * call so repeat triggers are ignored.
         */
        public void startAnimation() {
            if (!mAnimated) {
                mAnimated = true;
                startAnimationInternal();
            }
        }

        /**
         * Only Animatable drawables animate, and a drawable that is already running is left alone.
         * Every page except 2 also pops the image in, scaling from 0 to full size and alpha over
         * 200 ms.
         */
        final void startAnimationInternal() {
            Drawable d = mImageView.getDrawable();
            if (d instanceof Animatable) {
                if (!((Animatable) d).isRunning()) {
                    ((Animatable) d).start();
                    // page 2 only runs its drawable animation
                    if (getArguments().getInt(ARG_PAGE) == 2) return;

                    ViewCompat.setAlpha(mImageView, 0.0f);
                    ViewCompat.setScaleX(mImageView, 0.0f);
                    ViewCompat.setScaleY(mImageView, 0.0f);
                    ViewCompat.animate(mImageView).setDuration(200).alpha(1.0f).scaleX(1.0f).scaleY(1.0f)
                            .setListener(new ViewPropertyAnimatorListenerAdapter() {
                                // On cancel the image is snapped to full size and opacity so it is
                                // never left half shown.
                                @Override
                                public void onAnimationCancel (View view) {
                                    ViewCompat.setAlpha(mImageView, 1.0f);
                                    ViewCompat.setScaleX(mImageView, 1.0f);
                                    ViewCompat.setScaleY(mImageView, 1.0f);
                                }
                            });
                }
            }
        }
    }

    /**
     * Serves the four pages and titles and keeps a position-to-fragment map for the activity's
     * page-change listener.
     */
    static class WalkPagerAdapter extends FragmentPagerAdapter {
        final WalkthroughActivity activity;

        /**
         * Holds only fragments the pager currently has instantiated; an absent key means that page
         * is not live.
         */
        private final Map<Integer, Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();

        public WalkPagerAdapter(WalkthroughActivity activity, FragmentManager fm) {
            super(fm);
            this.activity = activity;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment for
            // that position, so restored fragments are recorded in instantiateItem instead.
            Fragment wt = WalkFragment.getInstance(position);
            mPageReferenceMap.put(position, wt);
            return wt;
        }

        @Override
        public int getCount() {
            // Fixed at four, matching the four drawables in WalkFragment and the four titles
            // below.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return activity.getString(R.string.walk_title_1);
                case 1:
                    return activity.getString(R.string.walk_title_2);
                case 2:
                    return activity.getString(R.string.walk_title_3);
                case 3:
                    return activity.getString(R.string.walk_title_4);
                default:
                    // Any other position falls to the base class, which returns null.
                    return super.getPageTitle(position);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Dropped so getFragment returns null for a page the pager has let go of.
            mPageReferenceMap.remove(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // Recorded here as well as in getItem, because after recreation the fragment comes
            // back from the FragmentManager without getItem being called.
            mPageReferenceMap.put(position, (Fragment) item);
            return item;
        }

        /**
         * Returns null for a position that is not currently instantiated; callers must allow for
         * that.
         */
        public Fragment getFragment(int position) {
            return mPageReferenceMap.get(position);
        }
    }
}
