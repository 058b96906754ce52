/*
 * Receives the raw JSON of the recent Instagram media request and rebuilds the profile fragment's
 * media list from its data array. Each entry with a non-empty id becomes an InstagramMedia with
 * low-resolution, thumbnail and standard-resolution images. A user object found in the entries
 * fills in the Instagram username while it is still empty. After parsing, successful or not, the
 * fragment refreshes its metrics, adapter, page indicator, user info and Instagram visibility.
 * Errors go to the fragment's Instagram error handler.
 */
package com.calmedor.android.app.ui;

import android.text.TextUtils;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.calmedor.android.app.model.InstagramImage;
import com.calmedor.android.app.model.InstagramMedia;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InstagramMediaResponseListener implements BaseRequest.ResponseListener<String> {

    final ProfileFragment profileFragment;

    InstagramMediaResponseListener(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtils.dt(ProfileFragment.TAG, "Instagram user media recent response error: " + error);
        profileFragment.handleInstagramApiError(error);
    }

    @Override
    public void onResponse(String json) {
        // A null or empty body takes the same error path as a network failure, and none of the
        // refresh steps below run.
        if (TextUtils.isEmpty(json)) {
            onErrorResponse(new ServerError());
            return;
        }
        LogUtils.dt(ProfileFragment.TAG, "Instagram user media recent response success: " + json);
        // Clearing first means that a body without a data array, which makes getJSONArray throw,
        // leaves the list empty instead of showing stale media.
        profileFragment.mInstagramMediaList.clear();
        try {
            final JSONObject response = new JSONObject(json);
            final JSONArray images = response.getJSONArray("data");
            for (int i = 0; i < images.length(); i++) {
                // Entries that are not objects, or that have no id, are skipped instead of failing
                // the whole parse.
                final JSONObject image = images.optJSONObject(i);
                if (image != null) {
                    final String id = image.optString("id");
                    if (!TextUtils.isEmpty(id)) {
                        // The username is taken from an item's user object only while it is still
                        // empty, and the username view is refreshed each time it is set.
                        if (TextUtils.isEmpty(profileFragment.mInstagramUserName)) {
                            final JSONObject instagramUser = image.optJSONObject("user");
                            if (instagramUser != null) {
                                profileFragment.mInstagramUserName = instagramUser.optString("username");
                                profileFragment.updateUserInfoInstagramUsername();
                            }
                        }
                        final InstagramMedia instagramMedia = new InstagramMedia();
                        instagramMedia.id = id;
                        final JSONObject resolution = image.optJSONObject("images");
                        if (resolution != null) {
                            instagramMedia.lowRes = InstagramImage.fromJSON(resolution.optJSONObject("low_resolution"));
                            instagramMedia.thumb = InstagramImage.fromJSON(resolution.optJSONObject("thumbnail"));
                            instagramMedia.standardRes = InstagramImage.fromJSON(resolution.optJSONObject("standard_resolution"));
                        }
                        profileFragment.mInstagramMediaList.add(instagramMedia);
                    }
                }
            }
        } catch (JSONException e) {
            LogUtils.et(ProfileFragment.TAG, "Can't parse instagram media images.", e);
        } finally {
            // This block runs after every non-empty response, even when parsing fails. The adapter
            // and indicator may not exist yet, hence the null checks.
            profileFragment.recomputeInstagramMetrics();
            if (profileFragment.mInstagramAdapter != null) {
                LogUtils.dt(ProfileFragment.TAG, "onResponse: mInstagramAdapter notifyDataSetChanged");
                profileFragment.mInstagramAdapter.notifyDataSetChanged();
            }
            if (profileFragment.mInstagramIndicator != null) {
                LogUtils.dt(ProfileFragment.TAG, "onResponse: mInstagramIndicator notifyDataSetChanged");
                profileFragment.mInstagramIndicator.notifyDataSetChanged();
            }
            if (profileFragment.mIsOwnProfile) {
                profileFragment.updateUserInfoViews();
            }
            profileFragment.updateInstagramVisibility();
        }
    }
}
