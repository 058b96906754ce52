/*
 * Opens the sticker market screen from the chat fragment when the view this listener is set on is
 * tapped.
 */
package com.calmedor.android.app.ui;

import android.content.Intent;
import android.view.View;

class StickerMarketClickListener implements View.OnClickListener {
    final MessageListFragment fragment;

    StickerMarketClickListener(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.startActivity(new Intent(fragment.getContext(), StickerMarketActivity.class));
    }
}
