/*
 * Supplies the cells of one pager page: each InstagramMedia becomes a photo cell, except an item
 * whose id is "more", which becomes a placeholder tile. Photo cells load through the image loader
 * from WMApi, choosing URLs by the resolution id the pager computed. updateItems swaps the content
 * in place so a page can be refreshed without being recreated.
 */
package com.calmedor.android.app.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.InstagramMedia;
import com.calmedor.android.app.network.ProgressImageLoader;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.util.LogUtils;

import java.util.List;

class MediaGridAdapter extends RecyclerView.Adapter<MediaViewHolder> {

    private static final int TYPE_DEFAULT = 0;
    private static final int TYPE_MORE = 1;

    /**
     * Owned and mutated by updateItems, so the list passed in must be mutable and may be cleared.
     */
    private final List<InstagramMedia> mItems;

    final InstagramPagerAdapter pagerAdapter;

    private final ProgressImageLoader mImageLoader;

    private final int mResolutionId;

    MediaGridAdapter(InstagramPagerAdapter pagerAdapter, List items, int resolutionId){
        this.pagerAdapter = pagerAdapter;
        mResolutionId = resolutionId;
        mItems = items;
        mImageLoader = WMApi.getInstance().getImageLoader();
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        View view = null;
        switch(viewType) {
            case TYPE_MORE:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.grid_item_instagramm_more, parent, false);
                break;
            // Unknown view types fall through to the photo layout.
            default:
            case TYPE_DEFAULT:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.grid_item_instagramm_media, parent, false);
        }
        MediaViewHolder holder = new MediaViewHolder(this, view);
        view.setOnClickListener(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        switch(holder.getItemViewType()) {
            case TYPE_DEFAULT:
                final InstagramMedia item = getItem(position);
                LogUtils.dt(InstagramPagerAdapter.TAG, "onBindViewHolder: pos=" + position + ", media=" + item);

                String imageUrl = null;
                String standardImageUrl = null;
                // Resolution 1 passes the lowRes URL with the thumb URL as second argument;
                // resolution 0 passes only the thumb. Either URL is null when the media lacks that
                // image.
                if (mResolutionId > 0) {
                    imageUrl = item.lowRes != null ? item.lowRes.url : null;
                    standardImageUrl = item.thumb != null ? item.thumb.url : null;
                } else {
                    imageUrl = item.thumb != null ? item.thumb.url : null;
                }
                holder.photo.setImageUrl(imageUrl, standardImageUrl, mImageLoader);
                break;
            case TYPE_MORE:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        String id = getItem(position).id;
        // The "more" id marks the placeholder that InstagramPagerAdapter appends for a 17-item
        // list.
        return id != null && id.equals("more") ? TYPE_MORE : TYPE_DEFAULT;
    }

    @Override
    public long getItemId(int position) {
        String id = getItem(position).id;
        // Null or empty ids map to -1; others use the string hash.
        return !TextUtils.isEmpty(id) ? id.hashCode() : -1;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private InstagramMedia getItem(int position) {
        return mItems.get(position);
    }

    final void updateItems(List<InstagramMedia> items) {
        // Clears and refills the same list, then redraws every cell, since no finer change
        // notifications are computed.
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }
}
