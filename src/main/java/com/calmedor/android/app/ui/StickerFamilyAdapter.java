/*
 * Binds the fragment's list of sticker families to list rows. Count, items and ids are read live
 * from the fragment's mFamilies, so the adapter keeps no copy and reflects whatever that list
 * holds when the list view asks. Each row is recycled through a StickerFamilyHolder, and its
 * remove button carries the bound family as a tag for the shared click listener.
 */
package com.calmedor.android.app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.StickerFamily;
import com.calmedor.android.app.network.WMApi;

/**
 * Adapter for showing a list of sticker families.
 */
class StickerFamilyAdapter extends BaseAdapter {
    final StickerSettingsFragment fragment;

    /**
     * One listener is shared by every row's remove button and passes the clicked view to the
     * fragment, so the fragment must read the family from that view's tag rather than from a row
     * position.
     */
    final View.OnClickListener mOnRemoveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            fragment.showPopup(v);
        }
    };

    private final ImageLoader imageLoader;

    StickerFamilyAdapter(final StickerSettingsFragment fragment) {
        imageLoader = WMApi.getInstance().getImageLoader();
        this.fragment = fragment;
    }

    /**
     * Ids come from StickerFamily.id, so two families with the same id would be treated as one
     * item by the list view.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getCount() {
        return fragment.mFamilies.size();
    }

    @Override
    public StickerFamily getItem(int position) {
        return fragment.mFamilies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StickerFamilyHolder holder;
        // A fresh row gets a new holder, which stores itself as the view's tag; a recycled row
        // reuses that tag, so each row finds its child views only once.
        if (convertView == null) {
            final LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
            convertView = inflater.inflate(R.layout.list_item_sticker, parent, false);
            holder = new StickerFamilyHolder(this, convertView);
        } else {
            holder = (StickerFamilyHolder) convertView.getTag();
        }

        final StickerFamily family = getItem(position);

        holder.coverView.setImageUrlAndPath(family.previewUrl, family.previewPath, imageLoader);
        holder.nameView.setText(family.name);

        // The tag is rebound on every call because a recycled button may still carry the family
        // from its previous position.
        holder.removeView.setTag(R.id.stickerFamily, family);

        return convertView;
    }
}
