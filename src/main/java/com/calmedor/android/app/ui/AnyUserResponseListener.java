package com.calmedor.android.app.ui;

import com.android.a.aa;
import com.android.a.ac;
import com.android.a.m;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.util.LogUtils;

/**
 * Handles the reply to the request for the chat partner's profile. On every path the fragment's
 * in-flight user request is cleared, either directly or through onErrorResponse.
 */
class AnyUserResponseListener implements BaseRequest.ResponseListener<BaseResponse<SurfUser>> {
    final MessageListFragment fragment;

    AnyUserResponseListener(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(ac error) {
        LogUtils.dt("MessageListFragment", "AnyUserResponse error: " + error);
        fragment.mInFlightUserRequest = null;
    }

    @Override
    public void onResponse(BaseResponse<SurfUser> response) {
        // A null response is treated as a failure, so the in-flight request is still cleared.
        if (response == null) {
            onErrorResponse(new aa());
        } else {
            // A result of "error" in any letter case goes to the error path, with the message read
            // as a numeric error code.
            if ("error".equalsIgnoreCase(response.result)) {
                m networkResponse;
                try {
                    // If the message is not a number, the error handler still runs before the
                    // exception is rethrown. The in-flight request is therefore cleared either
                    // way.
                    int errorCode = Integer.parseInt(response.message);
                    networkResponse = new m(errorCode, null, null, true);
                } catch (Throwable t) {
                    onErrorResponse(new aa(null));
                    throw t;
                }
                onErrorResponse(new aa(networkResponse));
            } else {
                LogUtils.dt("MessageListFragment", "AnyUserResponse success: " + response);
                fragment.mInFlightUserRequest = null;
                // Fields are copied onto the existing mFriendUser object instead of replacing it,
                // so every holder of that reference sees the new values. Null data leaves both the
                // user and the subtitle unchanged.
                if (response.data != null) {
                    fragment.mFriendUser.id = response.data.id;
                    fragment.mFriendUser.name = response.data.name;
                    fragment.mFriendUser.avatar = response.data.avatar;
                    fragment.mFriendUser.avatarMedium = response.data.avatarMedium;
                    fragment.mFriendUser.avatarSmall = response.data.avatarSmall;
                    fragment.mFriendUser.rating = response.data.rating;
                    fragment.mFriendUser.age = response.data.age;
                    fragment.mFriendUser.gender = response.data.gender;
                    fragment.mFriendUser.langs = response.data.langs;
                    fragment.mFriendUser.about = response.data.about;
                    fragment.mFriendUser.country = response.data.country;
                    fragment.mFriendUser.city = response.data.city;
                    fragment.mFriendUser.lastRequestTime = response.data.lastRequestTime;
                    fragment.mFriendUser.photosCount = response.data.photosCount;
                    fragment.mFriendUser.photos = response.data.photos;
                    fragment.mFriendUser.isDeleted = response.data.isDeleted;
                    fragment.mFriendUser.distance = response.data.distance;
                    fragment.mFriendUser.purpose = response.data.purpose;
                    fragment.mFriendUser.relationship = response.data.relationship;
                    fragment.mFriendUser.living = response.data.living;
                    fragment.mFriendUser.kids = response.data.kids;
                    fragment.mFriendUser.smoking = response.data.smoking;
                    fragment.mFriendUser.drinking = response.data.drinking;
                    fragment.mFriendUser.education = response.data.education;
                    fragment.mFriendUser.job = response.data.job;
                    fragment.mFriendUser.company = response.data.company;
                    fragment.mFriendUser.sexuality = response.data.sexuality;
                    fragment.mFriendUser.interests = response.data.interests;
                    fragment.mFriendUser.instagramId = response.data.instagramId;
                    fragment.mFriendUser.birthday = response.data.birthday;

                    // The subtitle is refreshed only after every field has been copied.
                    fragment.updateSubtitle(fragment.mFriendUser);
                }
            }
        }
    }
}
