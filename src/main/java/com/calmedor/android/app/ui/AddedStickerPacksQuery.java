/*
 * Query constants for reading the sticker rows of added sticker packs from a content provider,
 * sorted by ascending order number.
 */
package com.calmedor.android.app.ui;

interface AddedStickerPacksQuery {
    String[] PROJECTION = {
            "pack_id",
            "thumbnail",
            "thumbnail_path",
            "sticker_id",
            "url",
            "path"
    };

    /**
     * Column indexes into PROJECTION, in its order: index 1 reads "thumbnail" and index 2 reads
     * "thumbnail_path".
     */
    int PACK_ID = 0;
    int PACK_URL = 1;
    int PACK_PATH = 2;
    int STICKER_ID = 3;
    int STICKER_URL = 4;
    int STICKER_PATH = 5;

    String SELECTION = "is_added=?";
    String[] SELECTION_ARGS = new String[]{"1"};
    String SORT_ORDER = "order_number ASC";
}
