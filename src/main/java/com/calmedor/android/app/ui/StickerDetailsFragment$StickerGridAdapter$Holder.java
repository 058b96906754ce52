/*
 * Caches the sticker image view of one grid cell and sets a default image on it. It also stores
 * itself as the cell view's tag, so the adapter can reuse a recycled cell without looking up its
 * child again.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.widget.StickerNetworkImageView;

final class StickerDetailsFragment$StickerGridAdapter$Holder {
    final StickerNetworkImageView sticker;
    final StickerDetailsFragment$StickerGridAdapter adapter;

    StickerDetailsFragment$StickerGridAdapter$Holder(StickerDetailsFragment$StickerGridAdapter adapter, View itemView) {
        super();
        this.adapter = adapter;
        sticker = (StickerNetworkImageView) itemView.findViewById(R.id.sticker_image);
        sticker.setDefaultImageResId(R.drawable.ic_action_stat_sticker);
        itemView.setTag(this);
    }
}
