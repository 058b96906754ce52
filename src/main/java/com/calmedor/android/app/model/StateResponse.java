/*
 * Extends the generic response with a user state read from user_state.
 */
package com.calmedor.android.app.model;

import com.google.gson.annotations.SerializedName;

public class StateResponse<T> extends BaseResponse<T> {
    @SerializedName("user_state") public UserState state;
}
