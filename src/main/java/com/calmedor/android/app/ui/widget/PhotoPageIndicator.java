/*
 * Shows one round thumbnail per page of a bound ViewPager in a horizontally scrolling row and
 * keeps the highlighted thumbnail in step with the pager. Binding registers this view as the
 * pager's page-change listener and builds the thumbnails from the adapter. Page selections and
 * thumbnail taps both go through setCurrentItem, which moves the pager, dims every unselected
 * thumbnail and scrolls the selected one to the centre. Scroll and state events are forwarded to
 * an optional outside listener. A pager must be bound before setCurrentItem or
 * notifyDataSetChanged is called.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.view.PhotoPagerAdapter;

/**
 * Horizontally scrolling row of round photo thumbnails, one per page of the bound
 * {@link ViewPager}; the thumbnail of the current page is highlighted.
 */
public class PhotoPageIndicator extends HorizontalScrollView implements PageIndicator,
        View.OnClickListener {

    private static final float DEFAULT_UNSELECTED_ALPHA = 0.4f;

    private final LinearLayoutCompat mIconsLayout;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    /**
     * Opacity given to every thumbnail except the selected one, which gets full opacity.
     */
    private float mUnselectedAlpha = DEFAULT_UNSELECTED_ALPHA;
    /**
     * Last requested page, kept so a rebuild of the thumbnails can restore the selection.
     */
    private int mSelectedIndex;

    /**
     * Pending centring scroll, or null once it has run; kept so it can be cancelled on detach and
     * re-posted on attach.
     */
    Runnable mIconSelector;

    public PhotoPageIndicator(Context context) {
        this(context, null);
    }

    public PhotoPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);

        mIconsLayout = new LinearLayoutCompat(context, null, R.attr.photoPageIndicatorStyle);
        mIconsLayout.setOrientation(LinearLayoutCompat.HORIZONTAL);
        addView(mIconsLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Centres the thumbnail at position by posting the scroll, so it runs after layout has given
     * the child its place. Any earlier pending scroll is cancelled first, so only the newest
     * selection wins. Example: a thumbnail at left 300 and 80 wide in a 400-wide view scrolls to
     * 300 - (400 - 80) / 2 = 140.
     */
    private void animateToIcon(final int position) {
        final View iconView = mIconsLayout.getChildAt(position);
        if (mIconSelector != null) {
            removeCallbacks(mIconSelector);
        }
        mIconSelector = new Runnable() {
            public void run() {
                final int scrollPos = iconView.getLeft() - (getWidth() - iconView.getWidth()) / 2;
                smoothScrollTo(scrollPos, 0);
                mIconSelector = null;
            }
        };
        post(mIconSelector);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mIconSelector != null) {
            // Re-post the selector we saved
            post(mIconSelector);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the pending scroll while detached; the field still holds it, so attaching again
        // re-posts it.
        if (mIconSelector != null) {
            removeCallbacks(mIconSelector);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the thumbnails in step when the user swipes the pager, before the outside listener
        // is told.
        setCurrentItem(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        // Rebinding the same pager does nothing; a different one is first unhooked from the old
        // pager, and a pager without an adapter is rejected before any state changes.
        if (mViewPager != viewPager) {
            if (mViewPager != null) {
                mViewPager.removeOnPageChangeListener(this);
            }
            final PagerAdapter adapter = viewPager.getAdapter();
            if (adapter == null) {
                throw new IllegalStateException("ViewPager does not have adapter instance.");
            }

            mViewPager = viewPager;
            viewPager.addOnPageChangeListener(this);
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        mIconsLayout.removeAllViews();

        // The cast requires the bound pager's adapter to be a PhotoPagerAdapter, which supplies
        // the thumbnail URLs.
        PhotoPagerAdapter adapter = (PhotoPagerAdapter) mViewPager.getAdapter();
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            int photoSize = getResources().getDimensionPixelSize(R.dimen.message_list_avatar_size);
            int photoPadding = getResources().getDimensionPixelSize(R.dimen.margin_small);
            final RoundNetworkImageView iconView = new RoundNetworkImageView(getContext(), null,
                    R.attr.photoPageIndicatorStyle);
            iconView.setCornerRadius(photoSize / 2);
            // The page index stored in this tag is what onClick reads to select the page.
            iconView.setTag(R.id.bookable_tag_id, i);
            iconView.setOnClickListener(this);
            LinearLayoutCompat.LayoutParams lp = new LinearLayoutCompat.LayoutParams(photoSize, photoSize);
            lp.leftMargin = photoPadding;
            lp.rightMargin = photoPadding;
            String url = adapter.getPhotoSmallUrl(i);
            // The "add_photo" entry shows the add-photo icon instead of a loaded image
            if ("add_photo".equals(url)) {
                iconView.setDefaultImageResId(R.drawable.photo_add);
            } else {
                iconView.setDefaultImageResId(R.drawable.default_avatar);
                iconView.setErrorImageResId(R.drawable.default_avatar);
                iconView.setImageUrl(url, WMApi.getInstance().getImageLoader());
            }
            mIconsLayout.addView(iconView, lp);
        }
        // Clamps the saved selection when pages were removed, e.g. index 5 with 3 pages becomes 2;
        // with no pages the index is left as is.
        if (count > 0 && mSelectedIndex >= count) {
            mSelectedIndex = count - 1;
        }
        setCurrentItem(mSelectedIndex);
        requestLayout();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mSelectedIndex = item;
        mViewPager.setCurrentItem(item);

        final int tabCount = mIconsLayout.getChildCount();
        // Only the child at item is marked selected and scrolled to; if item matches no child,
        // every thumbnail is dimmed and no scroll is posted.
        for (int i = 0; i < tabCount; i++) {
            final View child = mIconsLayout.getChildAt(i);
            final boolean isSelected = (i == item);
            child.setSelected(isSelected);
            ViewCompat.setAlpha(child, isSelected ? 1.0f : mUnselectedAlpha);
            if (isSelected) {
                animateToIcon(item);
            }
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        try {
            int index = (Integer)v.getTag(R.id.bookable_tag_id);
            setCurrentItem(index);
        } catch (Exception e) {
            // views without an index tag are ignored
        }
    }
}
