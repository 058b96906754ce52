package com.calmedor.android.app.ui;

import com.google.a.w;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.BaseResponse;

/**
 * Captures BaseResponse<w> as a full generic type for Gson; activity is only stored.
 */
class BaseResponseTypeToken extends TypeToken<BaseResponse<w>> {

    final RequestActivity activity;

    BaseResponseTypeToken(final RequestActivity activity) {
        this.activity = activity;
    }
}
