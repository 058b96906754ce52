/*
 * Declares the content URI, MIME types and default sort for sticker packs, with helpers to build a
 * single-pack URI and a packs-with-stickers URI and to read a pack id back.
 */
package com.calmedor.android.app.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Inherits _id, the pack columns and the updated column as constants from these interfaces.
 */
public class MessengerContract$StickerPacks implements BaseColumns, MessengerContract$StickerPackColumns, MessengerContract$SyncColumns {
    public static final String CONTENT_TYPE = "vnd.calmedor.cursor.dir/vnd.messenger.pack";
    public static final String CONTENT_ITEM_TYPE = "vnd.calmedor.cursor.item/vnd.messenger.pack";
    public static final String DEFAULT_SORT = "pack_id ASC";
    public static final Uri CONTENT_URI;

    static {
        CONTENT_URI = MessengerContract.BASE_CONTENT_URI.buildUpon().appendPath("packs").build();
    }

    public static Uri buildStickerPackUri(String packId) {
        return CONTENT_URI.buildUpon().appendPath("id").appendPath(packId).build();
    }

    /**
     * Adds only a "stickers" segment, so this URI carries no pack id.
     */
    public static Uri buildPacksWithStickersUri() {
        return CONTENT_URI.buildUpon().appendPath("stickers").build();
    }

    /**
     * Segment 2 is the pack id only for buildStickerPackUri output; the packs-with-stickers URI
     * has no segment 2, so get throws IndexOutOfBoundsException.
     */
    public static String getStickerPackId(Uri uri) {
        return uri.getPathSegments().get(2);
    }
}
