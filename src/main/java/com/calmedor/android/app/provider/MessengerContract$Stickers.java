/*
 * Declares the content URI, MIME types and sort for stickers, and builds and parses single-sticker
 * URIs under "stickers".
 */
package com.calmedor.android.app.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class MessengerContract$Stickers implements BaseColumns, MessengerContract$StickerColumns, MessengerContract$SyncColumns {
    public static final String CONTENT_TYPE = "vnd.calmedor.cursor.dir/vnd.messenger.sticker";
    public static final String CONTENT_ITEM_TYPE = "vnd.calmedor.cursor.item/vnd.messenger.sticker";

    /* URI's */
    public static final Uri CONTENT_URI = MessengerContract.BASE_CONTENT_URI.buildUpon().appendPath("stickers").build();
    /**
     * Resolves to "sticker_id ASC" through the inherited STICKER_ID constant.
     */
    public static final String DEFAULT_SORT = STICKER_ID + " ASC";

    public static Uri buildStickerUri(String id) {
        return CONTENT_URI.buildUpon().appendPath("id").appendPath(id).build();
    }

    /* Helpers */
    public static String getStickerId(Uri stickerUri) {
        // Returns segment 2, the id appended by buildStickerUri when the base URI has no path.
        return stickerUri.getPathSegments().get(2);
    }
}
