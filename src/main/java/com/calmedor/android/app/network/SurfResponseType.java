package com.calmedor.android.app.network;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.SurfResponse;

/**
 * Captures SurfResponse as a Type for both SurfRequest constructors.
 */
class SurfResponseType extends TypeToken<SurfResponse>
{
    SurfResponseType() {}
}
