/*
 * Receives the result of VK authorization. A non-null token is saved through the SDK, and its user
 * id and access token go to saveAuthDataAndStart under the type "vk". An error shows its
 * errorMessage in an alert dialog, or "Error" when the error is null. Unlike the Facebook error
 * path, this clears no stored token.
 */
package com.calmedor.android.app.ui;

import android.app.AlertDialog;

import com.vk.sdk.api.VKError;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.calmedor.android.app.util.LogUtils;

    class EnterActivityNew$17
        implements VKCallback<VKAccessToken>
    {
        final EnterActivityNew this$0;

        @Override
        public void onError(VKError vkerror)
        {
            LogUtils.dt(EnterActivityNew.TAG, (new StringBuilder()).append("onError: error = ").append(vkerror).toString());
            (new AlertDialog.Builder(this$0)).setMessage(vkerror != null ? vkerror.errorMessage : "Error").show();
        }

        @Override
        public void onResult(VKAccessToken vkaccesstoken)
        {
            LogUtils.dt(EnterActivityNew.TAG, (new StringBuilder()).append("onResult: result token = ").append(vkaccesstoken).toString());
            // A null result does nothing.
            if (vkaccesstoken != null)
            {
                LogUtils.dt(EnterActivityNew.TAG, (new StringBuilder()).append("savedUserSocialType: vk, savedUserId: ").append(vkaccesstoken.userId).toString());
                vkaccesstoken.save();
                this$0.saveAuthDataAndStart("vk", vkaccesstoken.userId, vkaccesstoken.accessToken);
            }
        }

        EnterActivityNew$17(EnterActivityNew activity)
        {
            this$0 = activity;
        }
    }
