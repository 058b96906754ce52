/*
 * Caches the child views of one sticker family row and sets the row up when it is first inflated.
 * The remove button gets the adapter's shared listener and a menu icon, the selection indicator is
 * hidden, and the holder is stored as the row's tag so that StickerFamilyAdapter.getView can fetch
 * it back when the row is recycled.
 */
package com.calmedor.android.app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.widget.StickerNetworkImageView;

final class StickerFamilyHolder {
    final StickerNetworkImageView coverView;

    final ImageView removeView;

    final TextView nameView;
    final StickerFamilyAdapter adapter;

    StickerFamilyHolder(final StickerFamilyAdapter adapter, final View view) {
        this.adapter = adapter;
        coverView = (StickerNetworkImageView) view.findViewById(R.id.coverImage);
        coverView.setErrorImageResId(R.drawable.image_placeholder_logo_m);

        removeView = (ImageView) view.findViewById(R.id.sticker_delete_button);
        removeView.setOnClickListener(adapter.mOnRemoveClickListener);
        removeView.setImageResource(R.drawable.ic_action_menu_holo_dark);
        nameView = (TextView) view.findViewById(R.id.fullname);

        view.findViewById(R.id.sticker_selection_indicator).setVisibility(View.GONE);

        view.setTag(this);
    }
}
