/*
 * Shows a swipeable pager over the photos passed in the launching intent's "photos" extra,
 * starting at the "position" extra. It finishes at once when that list is missing or empty. A
 * page-change listener keeps the title on whichever page covers most of the screen while swiping.
 * It also resets the zoom of the page being left when a new page is selected. Window insets go to
 * the toolbar and the photo pages, and finishing plays a slide-out transition.
 */
package com.calmedor.android.app.screen.photos;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.ui.BaseActivity;

import java.util.List;

public class PhotosActivity extends BaseActivity {
    private ViewPager mViewPager;
    private PhotoPagerAdapter mPagerAdapter;

    /**
     * Page last used for the title and page last selected; both start at -1 so the first
     * comparison differs.
     */
    private int mTitlePage = -1;
    private int mSelectedPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos);

        setupBackNavigation();

        Bundle data = getIntent().getExtras();
        final List<Photo> items = data.getParcelableArrayList("photos");
        if (items == null || items.size() == 0) {
            finish();
            return;
        }

        // data
        mPagerAdapter = new PhotoPagerAdapter(items);
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Rounds to the page covering most of the screen: page 2 at offset 0.6 gives 3,
                // titled as page 4 of the count.
                if (positionOffset >= 0.5)
                    position++;

                // Rebuilds the title only when that page changes, not on every scroll frame.
                if (mTitlePage != position) {
                    mTitlePage = position;
                    setTitle(getString(R.string.profile_photo_page_of, position + 1, mPagerAdapter.getCount()));
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (mSelectedPage != position) {
                    // Resets the zoom of the page being left.
                    mPagerAdapter.scaleToMinScale(mSelectedPage);
                    mSelectedPage = position;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        // initial position
        int initialPosition = data.getInt("position", 0);

        // layout
        mViewPager = (ViewPager) findViewById(R.id.photo_pager);
        // Keeps two pages alive on each side of the current one, the pages the adapter can re-pad
        // or reset.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        mViewPager.setAdapter(mPagerAdapter);

        mViewPager.setCurrentItem(initialPosition);
        // Read back from the pager rather than the extra, since setCurrentItem clamps an
        // out-of-range position into the list.
        mSelectedPage = mViewPager.getCurrentItem();

        // Attached after the initial jump; the direct onPageScrolled call sets the first title
        // from the requested position.
        mViewPager.addOnPageChangeListener(listener);
        listener.onPageScrolled(initialPosition, 0f, 0);
    }

    @Override
    protected boolean canStartActivity() {
        return false;
    }

    @Override
    protected boolean canShowTutorial() {
        return false;
    }

    @Override
    protected boolean canShowDialog() {
        return false;
    }

    @Override
    protected void applyWindowsInset(int top, int bottom) {
        // The toolbar takes only the top inset and keeps its bottom padding, while both insets go
        // to the photo pages; mPagerAdapter is null if this runs before the adapter exists or
        // after an early finish.
        final Toolbar actionBarToolbar = getActionBarToolbar();
        if (actionBarToolbar != null) {
            applyWindowsInsetToView(actionBarToolbar, top, actionBarToolbar.getPaddingBottom());
        }
        if (mPagerAdapter != null) {
            mPagerAdapter.setWindowInsets(top, bottom);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after every finish, including the early one for an empty list.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
