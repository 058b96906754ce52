/*
 * Declares one callback, showUser, that receives a non-null SurfUser to show.
 */
package com.calmedor.android.app.ui.adapter;

import android.support.annotation.NonNull;

import com.calmedor.android.app.model.SurfUser;

public interface OnUserCallback {
    void showUser(@NonNull SurfUser user);
}
