/*
 * A Gson type token for BaseResponse<JsonElement> that also keeps a reference to the fragment.
 */
package com.calmedor.android.app.ui;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.BaseResponse;

class StickerMarketFragment$9 extends TypeToken<BaseResponse<JsonElement>> {
	final StickerMarketFragment fragment;

    StickerMarketFragment$9(StickerMarketFragment stickermarketfragment) {
    	this.fragment = stickermarketfragment;
    }
}
