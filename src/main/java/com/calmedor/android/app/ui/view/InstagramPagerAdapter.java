/*
 * Splits a list of Instagram media into pages of six, each page a three-column RecyclerView grid
 * backed by its own MediaGridAdapter. A list of exactly 17 items gets an extra "more" placeholder
 * on its last page, which instantiateItem and getItemPosition both build the same way. The image
 * resolution id is chosen on the first instantiateItem, from the screen's smallest width and
 * density, and then shared by every later page. Each page carries its position as a tag so
 * getItemPosition can refresh it in place after the list changes; mUsername is read by the grid
 * cells when clicked.
 */
package com.calmedor.android.app.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.InstagramMedia;
import com.calmedor.android.app.ui.widget.SpaceItemDecoration;
import com.calmedor.android.app.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstagramPagerAdapter extends PagerAdapter {

    static final String TAG = LogUtils.makeLogTag("InstagramPagerAdapter");
    private final List<InstagramMedia> mMedias;

    /**
     * -1 means not measured yet; becomes 0 or 1 on the first instantiateItem and is passed to
     * every MediaGridAdapter.
     */
    private int mResolutionId = -1;

    /**
     * Page views keyed by position, added in instantiateItem and removed in destroyItem.
     */
    private final Map<Integer, View> mPageReferenceMap;

    /**
     * Read by MediaViewHolder at click time to open the profile; setInstagramUserName replaces it.
     */
    String mUsername;

    public InstagramPagerAdapter(List<InstagramMedia> medias, String username) {
        mMedias = medias;
        mPageReferenceMap = new HashMap<>();
        mUsername = username;
    }

    @Override
    public int getCount() {
        // Example: 12 items make 2 pages, 17 count as 18 with the "more" tile, making 3, and 18 make 3.
        final int size = mMedias.size() == 17 ? mMedias.size() + 1 : mMedias.size();
        return (int) Math.ceil(size / 6.0);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // Each page object is the RecyclerView itself, so identity is enough.
        return view == object;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView((View) object);

        mPageReferenceMap.remove(Integer.valueOf(position));
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final Context context = container.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);

        // Measured only on the first call; later pages reuse the cached id.
        if (mResolutionId < 0) {
            final Resources resources = context.getResources();
            final DisplayMetrics metrics = resources.getDisplayMetrics();
            float smallestWidth;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                smallestWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
            } else {
                smallestWidth = 0;
            }
            // Zero means the API is below HONEYCOMB_MR2 or the configuration reported nothing, so
            // the smaller of the pixel width and height is converted to dp instead.
            if (smallestWidth == 0) {
                smallestWidth = Math.min(metrics.widthPixels / metrics.density,
                        metrics.heightPixels / metrics.density);
            }

            // Select proper resolution
            // Check if screen is large enough and is high resolution screen
            if (smallestWidth < 500.0
                    || metrics.densityDpi <= DisplayMetrics.DENSITY_DEFAULT) {
                // Example: a 1080x1920 screen at density 3.0 gives 360 dp, below 500, so id 0; a
                // 1600x2560 screen at density 2.0 (320 dpi) gives 800 dp and exceeds the default
                // 160 dpi, so id 1.
                mResolutionId = 0;
            } else {
                mResolutionId = 1;
            }
            LogUtils.dt(TAG, "Selected resolution id: " + mResolutionId + ", smallestWidth=" + smallestWidth);
        }

        // Page p covers media p*6 up to but not including p*6+6, clamped to the list end; subList
        // throws if start exceeds the list size.
        final int start = position * 6;
        final int end = Math.min(start + 6, mMedias.size());

        final int itemSpacing = context.getResources()
                .getDimensionPixelSize(R.dimen.default_gap_small);
        // Copied rather than passed as a subList view, because MediaGridAdapter.updateItems clears
        // its list and would otherwise delete from mMedias.
        List<InstagramMedia> items = new ArrayList<InstagramMedia>(mMedias.subList(start, end));
        // True only when the list has exactly 17 items and this is its last page: page 2 holds
        // items 12 to 16 plus the tile, six cells.
        if (end == mMedias.size() && end == 17) {
            InstagramMedia more = new InstagramMedia();
            more.id = "more";
            items.add(more);
        }
        final RecyclerView mediaGrid = (RecyclerView) inflater.inflate(R.layout.pager_instagram_media_grid, container, false);
        // getItemPosition reads this tag back to find which slice the page shows.
        mediaGrid.setTag(R.id.position, position);

        final GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        mediaGrid.setLayoutManager(layoutManager);
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(itemSpacing).setHorizontalEdgesSpacesEnabled(true);
        mediaGrid.addItemDecoration(itemDecoration);
        mediaGrid.setHasFixedSize(false);
        final MediaGridAdapter adapter = new MediaGridAdapter(this, items, mResolutionId);
        mediaGrid.setAdapter(adapter);

        LogUtils.dt(TAG, "instantiateItem: position=" + position + ", start=" + start + ", end=" + end
                + ", mMedias.size()=" + mMedias.size());
        container.addView(mediaGrid, 0);
        mPageReferenceMap.put(Integer.valueOf(position), mediaGrid);

        return mediaGrid;
    }

    @Override
    public int getItemPosition(final Object object) {
        try {
            final RecyclerView itemView = (RecyclerView) object;

            // A missing tag or a non-grid object fails here and lands in the catch, which drops
            // the page.
            final int position = (int) itemView.getTag(R.id.position);
            final int start = position * 6;
            final int end = Math.min(start + 6, mMedias.size());

            // Pages whose start still falls inside the list are refreshed in place with a rebuilt
            // slice; pages past the end return POSITION_NONE so the pager removes them. Example:
            // shrinking from 18 to 10 items keeps page 1 (start 6) but drops page 2 (start 12).
            if (start < mMedias.size()) {
                final MediaGridAdapter adapter = (MediaGridAdapter) itemView.getAdapter();
                List<InstagramMedia> items = new ArrayList<InstagramMedia>(mMedias.subList(start, end));
                if (end == mMedias.size() && end == 17) {
                    InstagramMedia more = new InstagramMedia();
                    more.id = "more";
                    items.add(more);
                }
                adapter.updateItems(items);
                return POSITION_UNCHANGED;
            } else {
                return POSITION_NONE;
            }
        } catch (final Exception e) {
            LogUtils.et(TAG, "Can't get item position for object: " + object, e);
            return POSITION_NONE;
        }
    }

    @Override
    public void startUpdate(final ViewGroup container) {
        // Nothing to do
    }

    @Override
    public void finishUpdate(final ViewGroup container) {
        // Nothing to do
    }

    @Override
    public Parcelable saveState() {
        // No state is saved; pages are rebuilt from mMedias.
        return null;
    }

    @Override
    public void restoreState(final Parcelable state, final ClassLoader loader) {
        // Nothing to do
    }

    /**
     * Takes effect on the next click, since holders read the field then.
     */
    public void setInstagramUserName(String username) {
        this.mUsername = username;
    }
}
