/*
 * Captures BaseResponse<JsonElement> as a runtime type, so Gson keeps the data payload as an
 * untyped JSON tree.
 */
package com.calmedor.android.app.network;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.BaseResponse;

final class GiftDeleteResponseType extends TypeToken<BaseResponse<JsonElement>>
{

    GiftDeleteResponseType()
    {
    }
}
