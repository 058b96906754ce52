/*
 * Implements the selection callbacks with an empty onItemSelected, so any pack passed to it is
 * ignored.
 */
package com.calmedor.android.app.ui;

import com.calmedor.android.app.model.StickerFamily;

/**
 * Callbacks that ignore every selection.
 */
final class StickerMarketFragment$1 implements StickerMarketFragment.Callbacks {
    @Override
    public void onItemSelected(StickerFamily family, boolean isNeedShowPreview) {
    }
}
