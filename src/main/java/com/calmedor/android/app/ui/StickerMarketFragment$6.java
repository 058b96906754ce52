package com.calmedor.android.app.ui;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.StickerFamily;

import java.util.List;

/**
 * A Gson type token for BaseResponse<List<StickerFamily>>, so the pack-list response can be parsed
 * with its element type kept despite erasure.
 */
class StickerMarketFragment$6 extends TypeToken<BaseResponse<List<StickerFamily>>> {
	final StickerMarketFragment fragment;

    StickerMarketFragment$6(StickerMarketFragment stickermarketfragment) {
       this.fragment = stickermarketfragment;
    }
}
