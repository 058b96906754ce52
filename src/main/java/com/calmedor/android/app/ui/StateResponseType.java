package com.calmedor.android.app.ui;

import com.google.a.c.a_2;
import com.google.a.w;
import com.calmedor.android.app.model.StateResponse;

/**
 * Subclassing fixes the type argument StateResponse<w>, so it stays readable at runtime.
 */
class StateResponseType extends a_2<StateResponse<w>> {
    final ProfileFragment profileFragment;

    StateResponseType(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }
}
