package com.calmedor.android.app.ui;

import com.google.a.w;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.BaseResponse;

/**
 * Subclassing keeps BaseResponse's full generic type at runtime for Gson.
 */
class BaseResponseTypeToken extends TypeToken<BaseResponse<w>> {

    final ProfileFragment profileFragment;

    BaseResponseTypeToken(final ProfileFragment fragment) {
        super();
        this.profileFragment = fragment;
    }

}
