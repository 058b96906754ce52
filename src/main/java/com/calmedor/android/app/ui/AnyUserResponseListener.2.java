package com.calmedor.android.app.ui;

import android.text.TextUtils;
import android.widget.Toast;

import com.android.a.aa;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest$ResponseListener;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

class AnyUserResponseListener implements BaseRequest$ResponseListener<StateResponse<SurfUser>> {

    final ProfileFragment profileFragment;

    AnyUserResponseListener(final ProfileFragment fragment) {
        this.profileFragment = fragment;
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        LogUtils.dt(ProfileFragment.TAG, "AnyUserResponse error: " + error);
        // The application context lets the toast show even when the fragment is detached.
        Toast.makeText(WMApp.getApp(), VolleyErrorHelper.getMessage(error, WMApp.getApp()), Toast.LENGTH_SHORT).show();
        profileFragment.mInFlightUserRequest = null;
        // The callback fires only when the flag flips, so repeated failures notify once.
        if (!profileFragment.mIsNeedRefresh) {
            profileFragment.mIsNeedRefresh = true;
            if (profileFragment.mCallbacks != null) {
                profileFragment.mCallbacks.onRefreshStateChanged(profileFragment.mUser, true);
            }
        }
    }

    @Override
    public void onResponse(final StateResponse<SurfUser> response) {
        // A null body is reported as an error.
        if (response == null) {
            onErrorResponse(new aa());
            return;
        }

        if ("error".equalsIgnoreCase(response.result)) {
            // The message carries the status code; the error is reported even if it can't be parsed.
            final NetworkResponse networkResponse;
            try {
                final int code = Integer.parseInt(response.message);
                networkResponse = new NetworkResponse(code, null, null, true);
            } catch (final Throwable t) {
                onErrorResponse(new aa(null));
                // After the error is reported, the parse failure still propagates to the caller.
                throw t;
            }
            onErrorResponse(new aa(networkResponse));
            return;
        }

        LogUtils.dt(ProfileFragment.TAG, "AnyUserResponse success: " + response.data);
        // Unlike the self-user path, the request is cleared before the refresh state and data are
        // handled.
        profileFragment.mInFlightUserRequest = null;
        if (profileFragment.mIsNeedRefresh) {
            profileFragment.mIsNeedRefresh = false;
            if (profileFragment.mCallbacks != null) {
                profileFragment.mCallbacks.onRefreshStateChanged(profileFragment.mUser, false);
            }
        }

        // Fields are copied into the existing mUser instead of replacing it, so anyone already
        // holding mUser, such as onRefreshStateChanged receivers, sees the new values. With no
        // data, mUser keeps its previous contents.
        if (response.data != null) {
            profileFragment.mUser.id = response.data.id;
            profileFragment.mUser.name = response.data.name;
            profileFragment.mUser.avatar = response.data.avatar;
            profileFragment.mUser.avatarMedium = response.data.avatarMedium;
            profileFragment.mUser.avatarSmall = response.data.avatarSmall;
            profileFragment.mUser.rating = response.data.rating;
            profileFragment.mUser.isDeleted = response.data.isDeleted;
            profileFragment.mUser.age = response.data.age;
            profileFragment.mUser.gender = response.data.gender;
            profileFragment.mUser.langs = response.data.langs;
            profileFragment.mUser.about = response.data.about;
            profileFragment.mUser.country = response.data.country;
            profileFragment.mUser.city = response.data.city;
            profileFragment.mUser.lastRequestTime = response.data.lastRequestTime;
            profileFragment.mUser.photosCount = response.data.photosCount;
            profileFragment.mUser.photos = response.data.photos;
            profileFragment.mUser.distance = response.data.distance;
            profileFragment.mUser.purpose = response.data.purpose;
            profileFragment.mUser.relationship = response.data.relationship;
            profileFragment.mUser.living = response.data.living;
            profileFragment.mUser.kids = response.data.kids;
            profileFragment.mUser.smoking = response.data.smoking;
            profileFragment.mUser.drinking = response.data.drinking;
            profileFragment.mUser.education = response.data.education;
            profileFragment.mUser.job = response.data.job;
            profileFragment.mUser.company = response.data.company;
            profileFragment.mUser.interests = response.data.interests;
            profileFragment.mUser.sexuality = response.data.sexuality;
            profileFragment.mUser.instagramId = response.data.instagramId;
            profileFragment.mUser.isChat = response.data.isChat;
            profileFragment.mUser.birthday = response.data.birthday;

            // The Instagram requests start only for a non-empty id, read after the copy.
            if (!TextUtils.isEmpty(profileFragment.mUser.instagramId)) {
                profileFragment.createInstagramUserRequest(profileFragment.mUser.instagramId);
                profileFragment.createInstagramMediaRequest(profileFragment.mUser.instagramId);
            }

            // Likes and dislikes made on this screen are applied on top of the server copy. The
            // isLiked guards keep the count from moving twice. For example, server likeCount 4
            // with isLiked 0 and the id in mLikedPhotos gives 5 with isLiked 1. If the server
            // already has isLiked 1, the photo is left unchanged.
            if (profileFragment.isSurfUser() && profileFragment.mUser.photos != null) {
                for (final Photo photo : profileFragment.mUser.photos) {
                    if (profileFragment.mLikedPhotos.contains(photo.id) && photo.isLiked == 0) {
                        photo.isLiked = 1;
                        photo.likeCount++;
                    } else if (profileFragment.mDislikedPhotos.contains(photo.id) && photo.isLiked == 1) {
                        photo.isLiked = 0;
                        photo.likeCount--;
                    }
                }
            }

            LogUtils.dt(ProfileFragment.TAG, "USER_REQUEST. Updated mUser=" + profileFragment.mUser);

            // The view update is posted, and skipped if the fragment has no view or is detached.
            if (profileFragment.getView() != null && profileFragment.isAdded()) {
                profileFragment.getView().post(new UpdateUserViewsRunnable(this));
            }
        }
    }

}
