package com.calmedor.android.app.ui;

import com.google.a.c.a_2;
import com.google.a.w;
import com.calmedor.android.app.model.BaseResponse;

class BaseResponseType extends a_2<BaseResponse<w>> {
    final ProfileFragment profileFragment;

    BaseResponseType(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }
}
