/*
 * A Gson type token that keeps the full type BaseResponse<JsonElement> for parsing.
 */
package com.calmedor.android.app.ui;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.BaseResponse;

final class StickerMarketFragment$7 extends TypeToken<BaseResponse<JsonElement>> {
    StickerMarketFragment$7() {
    }
}
