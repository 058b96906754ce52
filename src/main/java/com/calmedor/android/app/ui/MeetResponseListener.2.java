package com.calmedor.android.app.ui;

import android.widget.Toast;

import com.android.a.aa;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.a.w;
import com.google.gson.Gson;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.LastWMTimeResponse;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.ui.dialog.OutOfRequestsDialog;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

/**
 * Handles the reply to a meet request for user. handleMeetResponse always hears the outcome before
 * any message is shown.
 */
class MeetResponseListener implements BaseRequest.ResponseListener<BaseResponse<w>> {

    final RequestActivity activity;
    final boolean isCalmeDor;
    final SurfUser user;

    MeetResponseListener(final RequestActivity activity, final boolean isCalmeDor, final SurfUser user) {
        this.activity = activity;
        this.isCalmeDor = isCalmeDor;
        this.user = user;
    }

    public void onErrorResponse(VolleyError error) {
        LogUtils.dt(RequestActivity.TAG, "Meet Response error: " + error);

        // Runs first so the UI is updated even when the 607 branch returns early.
        activity.handleMeetResponse(isCalmeDor, user, false);
        //проверим, если это 607 ошибка, то сообщим пользователю, 
        //что он не может больше создавать запросов - нет лимита запросов
        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 607) {
            long timeLeftMs = 0;
            try {
                String responseString = BaseRequest.getResponseString(error.networkResponse);
                Gson gsonInst = new Gson();
                // The body gives the remaining wait in seconds, so timeLeft 90 becomes 90000 ms.
                // If the body can't be read, the dialog gets 0.
                final LastWMTimeResponse.LastWTime responseBase = gsonInst.fromJson(responseString, LastWMTimeResponse.class).data;
                timeLeftMs = responseBase.timeLeft * 1000L;
            } catch (Exception ignored) {
                //do nothing
            }
            try {
                // The tag check keeps repeated 607 errors from stacking dialogs. Once the dialog
                // is shown, no toast follows.
                if (activity.getSupportFragmentManager().findFragmentByTag("out_of_requests_dialog") == null) {
                    final OutOfRequestsDialog instance = OutOfRequestsDialog.getInstance(timeLeftMs);
                    instance.show(activity.getSupportFragmentManager(), "out_of_requests_dialog");
                }
                return;
            } catch (Exception stateException) {
                // If the dialog can't be shown, execution falls through to the usual error toast.
                LogUtils.et(RequestActivity.TAG, "Can't show out of requests dialog.", stateException);
            }
        }

        //перехват 401 ошибки
        if (!activity.handle401ErrorResponse(error)) {
            Toast.makeText(WMApp.getApp(), VolleyErrorHelper.getMessage(error, WMApp.getApp()), Toast.LENGTH_SHORT).show();
        }
    }

    public void onResponse(BaseResponse<w> response) {
        if (response == null) {
            onErrorResponse(new aa());
        } else {

            //Нужно проверить result на "error" и если ничего нет, то смотреть message. Там может быть код сообщения.
            if ("error".equalsIgnoreCase(response.result)) {
                NetworkResponse response1 = null;
                try {
                    // A numeric message becomes the status code, so a 607 here also opens the
                    // out-of-requests dialog. That response carries no body, so the parse above is
                    // caught and the wait is 0.
                    int errorCode = Integer.parseInt(response.message);
                    response1 = new NetworkResponse(errorCode, null, null, true);
                } catch (NumberFormatException e) {
                    //в message нет кода
                }
                onErrorResponse(new aa(response1));

            } else {
                LogUtils.dt(RequestActivity.TAG, "Meet Response success: " + response);
                activity.handleMeetResponse(isCalmeDor, user, true);
            }
        }
    }
}
