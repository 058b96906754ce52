/*
 * Column names for sticker pack rows, shared through StickerPacks so queries and schema code spell
 * each name once.
 */
package com.calmedor.android.app.provider;

interface MessengerContract$StickerPackColumns {
    String PACK_ID = "pack_id";
    String PACK_NAME = "name";
    String PACK_DESCRIPTION = "description";
    String PACK_AUTHOR = "author";
    String PACK_THUMBNAIL = "thumbnail";
    String PACK_THUMBNAIL_LOCAL_PATH = "thumbnail_path";
    String PACK_IS_ADDED = "is_added";
    String PACK_IS_AUTO_DOWNLOAD = "is_auto";
    String PACK_IS_NEW = "is_new";
    String PACK_PRICE = "price";
    String PACK_STICKER_ID_LIST = "id_list";
    String PACK_ORDER_NUMBER = "order_number";
}
