package com.calmedor.android.app.ui;

/**
 * Cursor projection for new sticker packs.
 */
interface NewStickerPacksQuery {

    /**
     * PACK_ID is this column's index in PROJECTION.
     */
    String[] PROJECTION = {
            "pack_id",
    };

    int PACK_ID = 0;

    /**
     * The single placeholder is bound from SELECTION_ARGS, matching new packs.
     */
    String SELECTION = "is_new=?";

    String[] SELECTION_ARGS = {
            "1" // 1 - is_new
    };
}
