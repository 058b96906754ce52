/*
 * Captures the generic type BaseResponse<JsonElement> so Gson can parse a response into it despite
 * type erasure; the fragment reference is only stored.
 */
package com.calmedor.android.app.ui;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.BaseResponse;

class RequestListFragment$10 extends TypeToken<BaseResponse<JsonElement>> {
    final RequestListFragment fragment;

    RequestListFragment$10(RequestListFragment requestListFragment) {
        super();
        this.fragment = requestListFragment;
    }
}
