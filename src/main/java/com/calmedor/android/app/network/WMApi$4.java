/*
 * Captures BaseResponse<SurfUser> as a runtime type so Gson can deserialize that shape.
 */
package com.calmedor.android.app.network;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.SurfUser;

final class WMApi$4 extends TypeToken<BaseResponse<SurfUser>>
{

    WMApi$4()
    {
    }
}
