/*
 * Captures StateResponse<SurfUser> as a TypeToken so Gson keeps the generic payload type when
 * parsing a user response.
 */
package com.calmedor.android.app.ui;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.SurfUser;

class SurfUserTypeToken extends TypeToken<StateResponse<SurfUser>> {

    final ProfileFragment profileFragment;

    SurfUserTypeToken(final ProfileFragment fragment) {
        super();
        this.profileFragment = fragment;
    }

}
