/*
 * Captures TimeLeftResponse as a runtime type for Gson deserialization.
 */
package com.calmedor.android.app.network;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.TimeLeftResponse;

final class WMApi$7 extends TypeToken<TimeLeftResponse>
{

    WMApi$7()
    {
    }
}
