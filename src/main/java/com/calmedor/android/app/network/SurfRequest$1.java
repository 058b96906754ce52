package com.calmedor.android.app.network;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.SurfResponse;

/**
 * Captures SurfResponse as a Type for the listener-pair constructor.
 */
class SurfRequest$1 extends TypeToken<SurfResponse>
{
    SurfRequest$1() {}
}
