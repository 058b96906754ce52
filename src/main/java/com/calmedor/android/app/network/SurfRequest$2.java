/*
 * Captures SurfResponse as a runtime type for Gson deserialization.
 */
package com.calmedor.android.app.network;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.SurfResponse;

class SurfRequest$2 extends TypeToken<SurfResponse>
{
    SurfRequest$2() {}
}
