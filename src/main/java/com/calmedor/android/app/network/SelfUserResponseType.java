/*
 * Captures StateResponse<SelfUser> as a runtime type so Gson can deserialize that response shape.
 */
package com.calmedor.android.app.network;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.SelfUser;
import com.calmedor.android.app.model.StateResponse;

final class SelfUserResponseType extends TypeToken<StateResponse<SelfUser>>
{

    SelfUserResponseType()
    {
    }
}
