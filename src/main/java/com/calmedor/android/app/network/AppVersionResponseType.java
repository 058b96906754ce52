/*
 * Captures the generic type BaseResponse<AppVersion> so Gson can deserialize a response into it at
 * runtime.
 */
package com.calmedor.android.app.network;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.AppVersion;
import com.calmedor.android.app.model.BaseResponse;

final class AppVersionResponseType extends TypeToken<BaseResponse<AppVersion>>
{

    AppVersionResponseType()
    {
    }
}
