/*
 * Gson type token that keeps the full generic type BaseResponse<JsonElement>, so parsing retains
 * the JsonElement type argument that erasure would drop.
 */
package com.calmedor.android.app.ui;

import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonElement;
import com.calmedor.android.app.model.BaseResponse;

class BaseResponseType extends TypeToken<BaseResponse<JsonElement>> {
    final ProfileFragment profileFragment;

    BaseResponseType(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }
}
