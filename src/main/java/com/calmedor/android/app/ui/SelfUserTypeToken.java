/*
 * Gson type token describing StateResponse<SelfUser>; subclassing TypeToken keeps that generic
 * type at runtime. Each constructor stores one screen reference and leaves the other null.
 */
package com.calmedor.android.app.ui;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.SelfUser;
import com.calmedor.android.app.model.StateResponse;

class SelfUserTypeToken extends TypeToken<StateResponse<SelfUser>> {

	final EditProfileFragment fragment;
	final ProfileFragment profileFragment;

	SelfUserTypeToken(final EditProfileFragment fragment) {
		this.fragment = fragment;
		this.profileFragment = null;
	}

	SelfUserTypeToken(final ProfileFragment fragment) {
		super();
		this.fragment = null;
		this.profileFragment = fragment;
	}

}
