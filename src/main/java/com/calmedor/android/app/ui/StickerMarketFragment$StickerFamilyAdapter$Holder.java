/*
 * Holds the subviews of one pack row so that getView does not look them up again when a row is
 * recycled. The constructor finds each child view, sets the cover's fallback image and stores
 * itself as the row's tag.
 */
package com.calmedor.android.app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.widget.StickerNetworkImageView;

final class StickerMarketFragment$StickerFamilyAdapter$Holder {


	final StickerMarketFragment$StickerFamilyAdapter adapter;
	final StickerNetworkImageView coverView;
	final ImageView downloadView;
	final TextView nameView;
	final TextView statusView;
	final ProgressBar progressView;

    StickerMarketFragment$StickerFamilyAdapter$Holder(StickerMarketFragment$StickerFamilyAdapter stickermarketfragment$stickerfamilyadapter, View view) {
    	this.adapter = stickermarketfragment$stickerfamilyadapter;
    	this.coverView = (StickerNetworkImageView) view.findViewById(R.id.sticker_pack_cover);
    	// This image is shown when the cover fails to load.
    	this.coverView.setErrorImageResId( R.drawable.wm_circle_grey_small);
    	this.downloadView = (ImageView) view.findViewById(R.id.sticker_pack_download);
    	this.nameView = (TextView) view.findViewById(R.id.sticker_pack_name);
    	this.statusView = (TextView) view.findViewById(R.id.sticker_pack_status);
    	this.progressView = (ProgressBar) view.findViewById(R.id.sticker_pack_download_progress);
        // The progress bar starts with an Integer tag of -1.
        this.progressView.setTag( Integer.valueOf(-1));
        // This uses the plain tag, which getView casts back on reuse. The download button uses a
        // keyed tag for the pack, so the two tags never collide.
        view.setTag(this);
    }
}
