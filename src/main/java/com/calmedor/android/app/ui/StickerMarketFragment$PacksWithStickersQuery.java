/*
 * Defines the columns read from the pack and sticker query, and the position of each column in
 * PROJECTION. Each index constant must match its column's position in the array, so reordering one
 * requires changing the other. For example, PACK_URL (5) reads "thumbnail" and PACK_PATH (6) reads
 * "thumbnail_path". Rows are sorted by pack id in descending order.
 */
package com.calmedor.android.app.ui;

interface StickerMarketFragment$PacksWithStickersQuery {
    public static String SORT_ORDER = "packs.pack_id DESC";

    public static final String[] PROJECTION = {
            "pack_id",
            "name",
            "price",
            "is_added",
            "order_number",
            "thumbnail",
            "thumbnail_path",
            "is_new",
            "sticker_id",
            "url",
            "path",
    };

    int PACK_ID = 0;
    int PACK_NAME = 1;
    int PACK_PRICE = 2;
    int PACK_IS_ADDED = 3;
    int PACK_ORDER_NUMBER = 4;
    int PACK_URL = 5;
    int PACK_PATH = 6;
    int PACK_IS_NEW = 7;
    int STICKER_ID = 8;
    int STICKER_URL = 9;
    int STICKER_PATH = 10;
}
