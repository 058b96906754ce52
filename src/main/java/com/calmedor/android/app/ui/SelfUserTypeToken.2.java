package com.calmedor.android.app.ui;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.SelfUser;
import com.calmedor.android.app.model.StateResponse;

/**
 * Subclassing keeps the full generic type at runtime so Gson can deserialize it.
 */
class SelfUserTypeToken extends TypeToken<StateResponse<SelfUser>> {

    final ProfileFragment profileFragment;

    SelfUserTypeToken(final ProfileFragment fragment) {
        super();
        this.profileFragment = fragment;
    }

}
