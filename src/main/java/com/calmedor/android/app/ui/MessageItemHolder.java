/*
 * Caches the child views of one chat message row so the adapter can bind a recycled row without
 * looking them up again. The holder is stored as the container's tag, so the adapter gets it back
 * with getTag when the row is reused.
 */
package com.calmedor.android.app.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.widget.RoundNetworkImageView;
import com.calmedor.android.app.ui.widget.StickerNetworkImageView;

final class MessageItemHolder {
    final View container;
    final StickerNetworkImageView stickerView;
    final RoundNetworkImageView friendAvatarView;
    final TextView messageView;
    final TextView timeView;
    final ProgressBar progressView;
    final MessageAdapter adapter;

    MessageItemHolder(MessageAdapter adapter, View container) {
        this.adapter = adapter;
        this.container = container;
        this.friendAvatarView = (RoundNetworkImageView) container.findViewById(R.id.message_list_item_avatar);
        this.friendAvatarView.setErrorImageResId(R.drawable.profile_photo);
        // Every row shares the adapter's avatar listener, which reads the author id from the
        // avatar's tag, so binding code must set that tag to an Integer.
        this.friendAvatarView.setOnClickListener(adapter.onAvatarClickListener);
        this.stickerView = (StickerNetworkImageView) container.findViewById(R.id.message_list_item_sticker_image);
        // This placeholder shows until the sticker image loads; the avatar instead falls back to
        // the profile photo when its load fails.
        this.stickerView.setDefaultImageResId(R.drawable.ic_load_sticker);
        this.timeView = (TextView) container.findViewById(R.id.message_list_item_time);
        this.messageView = (TextView) container.findViewById(R.id.message_list_item_message);
        this.progressView = (ProgressBar) container.findViewById(R.id.message_list_item_progress);
        container.setTag(this);
    }
}
