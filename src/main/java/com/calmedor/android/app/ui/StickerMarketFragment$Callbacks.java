package com.calmedor.android.app.ui;

import com.calmedor.android.app.model.StickerFamily;

/**
 * Callbacks interface notified when a sticker pack is selected.
 */
public interface StickerMarketFragment$Callbacks {
    /**
     * Row clicks in the market pass true for isNeedShowPreview.
     */
    void onItemSelected(StickerFamily family, boolean isNeedShowPreview);
}
