/*
 * Gson TypeToken subclass that captures the SurfResponse type for parsing; it keeps a reference to
 * the adapter that creates it.
 */
package com.calmedor.android.app.ui;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.SurfResponse;

class NearbyActivity$NearbyAdapter$1 extends TypeToken<SurfResponse> {
    final NearbyActivity$NearbyAdapter adapter;

    NearbyActivity$NearbyAdapter$1(NearbyActivity$NearbyAdapter adapter) {
        this.adapter = adapter;
    }
}
