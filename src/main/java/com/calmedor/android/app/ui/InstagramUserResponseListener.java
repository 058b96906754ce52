/*
 * Parses the Instagram user response to store the username and media count on the profile fragment
 * and refresh their views. Errors and empty bodies go to the fragment's Instagram error handler.
 */
package com.calmedor.android.app.ui;

import android.text.TextUtils;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

class InstagramUserResponseListener implements BaseRequest.ResponseListener<String> {

    final ProfileFragment profileFragment;

    InstagramUserResponseListener(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtils.dt(ProfileFragment.TAG, "Instagram user response error: " + error);
        profileFragment.handleInstagramApiError(error);
    }

    @Override
    public void onResponse(String json) {
        if (TextUtils.isEmpty(json)) {
            onErrorResponse(new ServerError());
            return;
        }
        LogUtils.dt(ProfileFragment.TAG, "Instagram user response success: " + json);
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            // The username is stored and shown before counts are read, so a response without a
            // counts object still updates the username.
            profileFragment.mInstagramUserName = data.optString("username");
            profileFragment.updateUserInfoInstagramUsername();
            // If counts is missing, getJSONObject throws and the media count keeps its previous
            // value.
            JSONObject counts = data.getJSONObject("counts");
            profileFragment.mInstagramMediaCount = counts.optInt("media", 0);
            LogUtils.dt(ProfileFragment.TAG, "Instagram media count: " + profileFragment.mInstagramMediaCount);
            // The media count view is refreshed for other users' profiles, and for the own profile
            // only when the user already has an Instagram id.
            if (!profileFragment.mIsOwnProfile || !TextUtils.isEmpty(profileFragment.mUser.instagramId)) {
                profileFragment.updateUserInfoInstagramMediaCount(null);
            }
        } catch (JSONException e) {
            LogUtils.et(ProfileFragment.TAG, "Can't parse instagram media count.", e);
        }
    }
}
