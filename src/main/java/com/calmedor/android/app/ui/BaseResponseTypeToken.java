/*
 * TypeToken subclass that captures BaseResponse<JsonElement>, so Gson can deserialize a generic
 * response envelope while its payload stays raw JSON.
 */
package com.calmedor.android.app.ui;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.BaseResponse;

class BaseResponseTypeToken extends TypeToken<BaseResponse<JsonElement>> {

    final ProfileFragment profileFragment;
    final RequestActivity activity;

    /**
     * Each constructor sets exactly one owner field and leaves the other null.
     */
    BaseResponseTypeToken(final ProfileFragment fragment) {
        super();
        this.profileFragment = fragment;
        this.activity = null;
    }

    BaseResponseTypeToken(final RequestActivity activity) {
        this.profileFragment = null;
        this.activity = activity;
    }

}
