/*
 * Gson type token that keeps the full generic type StateResponse<JsonElement>, so a parsed
 * response retains its JsonElement type argument despite erasure.
 */
package com.calmedor.android.app.ui;

import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonElement;
import com.calmedor.android.app.model.StateResponse;

class StateResponseType extends TypeToken<StateResponse<JsonElement>> {
    final ProfileFragment profileFragment;

    StateResponseType(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }
}
