/*
 * Handles the server's reply to a single-user request for one of two screens. On a chat screen the
 * result refreshes the conversation partner and the subtitle. On a profile screen it refreshes the
 * shown user, the refresh flag and the views. The screen is fixed at construction, since exactly
 * one of the two fragment fields is non-null. Null replies and replies whose result is "error"
 * become a ServerError and go through onErrorResponse, which dispatches to that screen's error
 * path. Every outcome clears the fragment's in-flight request field.
 */
package com.calmedor.android.app.ui;

import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

class AnyUserResponseListener implements BaseRequest.ResponseListener<BaseResponse<SurfUser>> {
    /**
     * Chat screen target; null when the listener was built for a profile screen.
     */
    final MessageListFragment fragment;
    /**
     * Profile screen target; null when built for a chat screen. Whichever of the two is non-null
     * decides every dispatch below.
     */
    final ProfileFragment profileFragment;

    AnyUserResponseListener(MessageListFragment fragment) {
        this.fragment = fragment;
        this.profileFragment = null;
    }

    AnyUserResponseListener(final ProfileFragment fragment) {
        this.fragment = null;
        this.profileFragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The profile check comes first, so a profile listener never touches the null chat
        // fragment field.
        if (profileFragment != null) {
            onProfileErrorResponse(error);
            return;
        }
        LogUtils.dt("MessageListFragment", "AnyUserResponse error: " + error);
        // On a chat error, clearing the in-flight reference is the only state change; mFriendUser
        // keeps its previous values.
        fragment.mInFlightUserRequest = null;
    }

    @Override
    public void onResponse(BaseResponse<SurfUser> response) {
        if (profileFragment != null) {
            onProfileResponse(response);
            return;
        }
        // A null body is treated as a server failure with no status code.
        if (response == null) {
            onErrorResponse(new ServerError());
        } else {
            // A reply can arrive at transport level yet carry the result "error", compared
            // case-insensitively; the message then holds a status code, so "404" becomes
            // NetworkResponse(404, ...).
            if ("error".equalsIgnoreCase(response.result)) {
                NetworkResponse networkResponse;
                try {
                    // If the message is not a number, the error handler still runs without a
                    // status code. The in-flight request is therefore cleared either
                    // way.
                    int errorCode = Integer.parseInt(response.message);
                    networkResponse = new NetworkResponse(errorCode, null, null, true);
                } catch (NumberFormatException e) {
                    onErrorResponse(new ServerError(null));
                    return;
                }
                onErrorResponse(new ServerError(networkResponse));
            } else {
                LogUtils.dt("MessageListFragment", "AnyUserResponse success: " + response);
                fragment.mInFlightUserRequest = null;
                // Fields are copied one by one into the existing mFriendUser object rather than
                // replacing it, so code holding that same object sees the new values. A null data
                // leaves it untouched, but the request is still cleared.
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

                    // The subtitle is refreshed only after every field has been copied, so it
                    // receives the fully updated user.
                    fragment.updateSubtitle(fragment.mFriendUser);
                }
            }
        }
    }

    /**
     * Error path for the profile screen: shows a short toast built from the Volley error, clears
     * the in-flight request and marks the profile as needing a refresh.
     */
    private void onProfileErrorResponse(final VolleyError error) {
        LogUtils.dt(ProfileFragment.TAG, "AnyUserResponse error: " + error);
        Toast.makeText(WMApp.getApp(), VolleyErrorHelper.getMessage(error, WMApp.getApp()), Toast.LENGTH_SHORT).show();
        profileFragment.mInFlightUserRequest = null;
        // The callback fires only on the false-to-true transition, so repeated errors notify the
        // host once until a success resets the flag.
        if (!profileFragment.mIsNeedRefresh) {
            profileFragment.mIsNeedRefresh = true;
            if (profileFragment.mCallbacks != null) {
                profileFragment.mCallbacks.onRefreshStateChanged(profileFragment.mUser, true);
            }
        }
    }

    private void onProfileResponse(final BaseResponse<SurfUser> response) {
        if (response == null) {
            // Goes through onErrorResponse, which sends it back to onProfileErrorResponse because
            // profileFragment is set.
            onErrorResponse(new ServerError());
            return;
        }

        if ("error".equalsIgnoreCase(response.result)) {
            // The message carries the status code; the error is reported even if it can't be parsed.
            final NetworkResponse networkResponse;
            try {
                final int code = Integer.parseInt(response.message);
                networkResponse = new NetworkResponse(code, null, null, true);
            } catch (final NumberFormatException e) {
                onErrorResponse(new ServerError(null));
                return;
            }
            onErrorResponse(new ServerError(networkResponse));
            return;
        }

        LogUtils.dt(ProfileFragment.TAG, "AnyUserResponse success: " + response.data);
        profileFragment.mInFlightUserRequest = null;
        // Mirrors the error path: the flag is cleared and the host notified only on the
        // true-to-false transition.
        if (profileFragment.mIsNeedRefresh) {
            profileFragment.mIsNeedRefresh = false;
            if (profileFragment.mCallbacks != null) {
                profileFragment.mCallbacks.onRefreshStateChanged(profileFragment.mUser, false);
            }
        }

        // As on the chat path, values are written into the existing mUser object rather than a new
        // one; this copy also takes isChat.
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

            // A non-empty Instagram id starts two more requests, one for the account and one for
            // its media; a null or empty id skips both.
            if (!TextUtils.isEmpty(profileFragment.mUser.instagramId)) {
                profileFragment.createInstagramUserRequest(profileFragment.mUser.instagramId);
                profileFragment.createInstagramMediaRequest(profileFragment.mUser.instagramId);
            }

            // Applies likes and dislikes recorded locally to the server's like state, only when
            // isSurfUser() holds. A photo in mLikedPhotos that arrives with isLiked 0 and
            // likeCount 4 becomes isLiked 1 and likeCount 5. A photo in mDislikedPhotos that
            // arrives with isLiked 1 is set to 0 and loses one like. A photo the server already
            // reports in the local state is left as is, so it is not counted again.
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

            // View updates are posted to the fragment's root view to run later on its UI thread;
            // without a view, or when detached, the data changes but nothing is redrawn.
            if (profileFragment.getView() != null && profileFragment.isAdded()) {
                profileFragment.getView().post(new UpdateUserViewsRunnable(this));
            }
        }
    }
}
