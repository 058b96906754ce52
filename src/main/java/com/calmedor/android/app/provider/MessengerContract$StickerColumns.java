/*
 * Column names for sticker rows, each bound to a pack by pack_id.
 */
package com.calmedor.android.app.provider;

interface MessengerContract$StickerColumns {
    String STICKER_ID = "sticker_id";
    String STICKER_NAME = "name";
    String STICKER_URL = "url";
    String STICKER_LOCAL_PATH = "path";
    String STICKER_PACK_ID = "pack_id";
}
