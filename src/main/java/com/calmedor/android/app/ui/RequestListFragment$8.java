/*
 * Captures the generic type StateResponse<JsonElement> for Gson, which cannot recover type
 * arguments from a plain class; the fragment reference is only stored.
 */
package com.calmedor.android.app.ui;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.StateResponse;

class RequestListFragment$8 extends TypeToken<StateResponse<JsonElement>> {
    final RequestListFragment fragment;

    RequestListFragment$8(RequestListFragment requestListFragment) {
        super();
        this.fragment = requestListFragment;
    }
}
