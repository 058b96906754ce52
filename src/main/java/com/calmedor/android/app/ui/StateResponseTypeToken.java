/*
 * Gson type token whose subclass form captures StateResponse<JsonElement> at runtime, so getType
 * can give a parser the full parameterized response type.
 */
package com.calmedor.android.app.ui;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.StateResponse;

class StateResponseTypeToken extends TypeToken<StateResponse<JsonElement>> {

    final RequestActivity activity;

    StateResponseTypeToken(final RequestActivity activity) {
        this.activity = activity;
    }
}
