/*
 * Supplies a grid of stickers from its own copy of a list. It binds each cell's image view to the
 * sticker's url and path through the shared Volley image loader. Cells are inflated once and then
 * reused through the holder kept in their tag. changeDataSet replaces the contents and notifies
 * observers so the grid redraws.
 */
package com.calmedor.android.app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Sticker;
import com.calmedor.android.app.network.WMApi;

import java.util.ArrayList;
import java.util.List;

class StickerDetailsFragment$StickerGridAdapter extends BaseAdapter {
    private final List<Sticker> mItems;
    private final ImageLoader mImageLoader;
    final StickerDetailsFragment fragment;

    public StickerDetailsFragment$StickerGridAdapter(StickerDetailsFragment fragment, List items) {
        super();
        // Items are copied into a private list, so later edits to the caller's list do not show
        // until changeDataSet is called; a null list gives an empty grid.
        this.mItems = new ArrayList();
        this.fragment = fragment;
        if (items != null) {
            this.mItems.addAll(items);
        }
        mImageLoader = WMApi.getInstance().getImageLoader();
    }

    public int getCount() {
        return this.mItems.size();
    }

    public Sticker getItem(int position) {
        return this.mItems.get(position);
    }

    public long getItemId(int position) {
        Sticker item = this.getItem(position);
        // A null entry in the list gets id 0.
        long id = item != null ? item.id : 0;
        return id;
    }

    public View getView(int position, View convertView, ViewGroup container) {
        StickerDetailsFragment$StickerGridAdapter$Holder holder;
        Sticker item;
        // Only new cells are inflated; a recycled view already carries the holder that its
        // constructor set as the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.fragment.getActivity()).inflate(R.layout.sticker_pane_list_item, container, false);
            holder = new StickerDetailsFragment$StickerGridAdapter$Holder(this, convertView);
        } else {
            holder = (StickerDetailsFragment$StickerGridAdapter$Holder) convertView.getTag();
        }
        item = this.getItem(position);
        // Rebinding on every call, recycled cells included, makes a reused cell show this
        // position's sticker rather than the one it last held.
        holder.sticker.setImageUrlAndPath(item.url, item.path, mImageLoader);
        return convertView;
    }

    void changeDataSet(List<Sticker> stickers) {
        this.mItems.clear();
        if (stickers != null) {
            this.mItems.addAll(stickers);
        }
        // Observers such as the grid re-read the count and cells only after this notification.
        this.notifyDataSetChanged();
    }
}
