/*
 * Handles the outcome of a meet request for one of two callers: a profile fragment created with a
 * user id, or a RequestActivity created with a SurfUser. Each callback checks whether the activity
 * is set and uses the fragment only when it is not. Replies whose result is "error" become a
 * ServerError carrying the status code parsed from the message, so they follow the same handling
 * as transport failures. Status 606 (fragment path only) and 607 lead to dialogs, other errors to
 * a toast, and each caller learns the outcome through its own handleMeetResponse.
 */
package com.calmedor.android.app.ui;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.LastWMTimeResponse;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.ui.dialog.OneButtonDialogFragment;
import com.calmedor.android.app.ui.dialog.OutOfWMDialogFragment;
import com.calmedor.android.app.ui.dialog.WannaPowerDialogFragment;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PowerHelper;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

class MeetResponseListener implements BaseRequest.ResponseListener<StateResponse<JsonElement>> {

    final ProfileFragment profileFragment;
    final boolean isCalmeDor;
    final int userId;
    /**
     * Set only by the activity constructor. Whether it is null picks the activity or fragment path
     * in both callbacks.
     */
    final RequestActivity activity;
    final SurfUser user;

    /**
     * Fragment-path constructor: activity and user stay null, so the callbacks use profileFragment
     * and userId.
     */
    MeetResponseListener(ProfileFragment profileFragment, boolean isCalmeDor, int userId) {
        this.profileFragment = profileFragment;
        this.isCalmeDor = isCalmeDor;
        this.userId = userId;
        this.activity = null;
        this.user = null;
    }

    /**
     * Activity-path constructor: profileFragment is null and userId is 0, so only the activity
     * methods can run on this instance.
     */
    MeetResponseListener(final RequestActivity activity, final boolean isCalmeDor, final SurfUser user) {
        this.profileFragment = null;
        this.activity = activity;
        this.isCalmeDor = isCalmeDor;
        this.userId = 0;
        this.user = user;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (activity != null) {
            onActivityErrorResponse(error);
            return;
        }
        LogUtils.dt(ProfileFragment.TAG, "Meet Response error: " + error);
        final FragmentActivity activity = profileFragment.getActivity();
        boolean errorHandled = false;
        // Feedback appears only while the fragment is attached, but handleMeetResponse below is
        // called either way to report failure, with chat id 0.
        if (profileFragment.isAdded() && activity != null) {
            if (error != null && error.networkResponse != null) {
                if (error.networkResponse.statusCode == 606) { // email not verified
                    try {
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        // The tag check keeps a single verification dialog. If the dialog already
                        // exists or showing it fails, errorHandled stays false and a toast appears
                        // instead.
                        if (fragmentManager != null && fragmentManager.findFragmentByTag("confirm_email_dialog") == null) {
                            OneButtonDialogFragment dialog = OneButtonDialogFragment.getInstance(0, profileFragment.getString(R.string.dialog_title_confirm_email), profileFragment.getString(R.string.dialog_message_confirm_email));
                            dialog.show(fragmentManager, "confirm_email_dialog");
                            errorHandled = true;
                        }
                    } catch (Exception e) {
                        LogUtils.et(ProfileFragment.TAG, "Can't show email verification dialog.", e);
                    }
                } else if (error.networkResponse.statusCode == 607) { // out of requests
                    // Stays 0 when the body cannot be read or parsed, because the empty catch
                    // swallows the failure. A parsed timeLeft is multiplied by 1000; for example,
                    // 90 gives 90000.
                    long timeLeftMillis = 0;
                    try {
                        final String responseString = BaseRequest.getResponseString(error.networkResponse);
                        final LastWMTimeResponse lastWTimeResponse = new Gson().fromJson(responseString, LastWMTimeResponse.class);
                        timeLeftMillis = ((LastWMTimeResponse.LastWTime) lastWTimeResponse.data).timeLeft * 1000L;
                    } catch (Exception e) {
                    }
                    // A powered user gets the renew dialog and the computed time left goes unused;
                    // others get the out-of-requests dialog with that time.
                    if (PowerHelper.isPowered()) {
                        // WannaPower renew dialog
                        try {
                            FragmentManager fragmentManager = activity.getSupportFragmentManager();
                            if (fragmentManager != null && fragmentManager.findFragmentByTag("wannapower_dialog") == null) {
                                WannaPowerDialogFragment dialog = WannaPowerDialogFragment.getInstancePowerRenew();
                                dialog.show(fragmentManager, "wannapower_dialog");
                                errorHandled = true;
                            }
                        } catch (Exception e) {
                            LogUtils.et(ProfileFragment.TAG, "Can't show out of wannapower renew dialog.", e);
                        }
                    } else {
                        // Out of requests dialog
                        try {
                            FragmentManager fragmentManager = activity.getSupportFragmentManager();
                            if (fragmentManager != null && fragmentManager.findFragmentByTag("out_of_requests_dialog") == null) {
                                OutOfWMDialogFragment dialog = OutOfWMDialogFragment.getInstance(timeLeftMillis);
                                dialog.show(fragmentManager, "out_of_requests_dialog");
                                errorHandled = true;
                            }
                        } catch (Exception e) {
                            LogUtils.et(ProfileFragment.TAG, "Can't show out of requests dialog.", e);
                        }
                    }
                }
            }
            // Any error that did not become a dialog falls back to a toast, including other codes
            // and a missing network response.
            if (!errorHandled) {
                Toast.makeText(activity, VolleyErrorHelper.getMessage(error, activity), Toast.LENGTH_SHORT).show();
            }
        }
        // handle calmedor response
        profileFragment.handleMeetResponse(isCalmeDor, userId, false, false, 0);
    }

    @Override
    public void onResponse(StateResponse<JsonElement> response) {
        if (activity != null) {
            onActivityResponse(response);
            return;
        }
        // A null response is reported as an error with no status code, so it ends in the generic
        // toast.
        if (response == null) {
            onErrorResponse(new ServerError());
        } else if ("error".equalsIgnoreCase(response.result)) {
            int statusCode;
            NetworkResponse networkResponse;
            try {
                // The message holds the server's error code. For example, "607" becomes a
                // NetworkResponse with status 607 and reaches the out-of-requests branch, while a
                // non-numeric message gives an error with no code.
                statusCode = Integer.parseInt(response.message);
                networkResponse = new NetworkResponse(statusCode, null, null, true);
            } catch (NumberFormatException e) {
                onErrorResponse(new ServerError(null));
                return;
            }
            onErrorResponse(new ServerError(networkResponse));
        } else {
            LogUtils.dt(ProfileFragment.TAG, "Meet Response success: " + response);
            // The returned user state is saved to preferences before the fragment is notified.
            PrefUtils.putUserState(profileFragment.getContext(), response.state);
            // Only a result of "chat" counts as success, and then the message is read as the chat
            // id. A bad id is logged and 0 is passed on.
            final boolean success = "chat".equalsIgnoreCase(response.result);
            int chatId = 0;
            if (success) {
                try {
                    chatId = Integer.parseInt(response.message);
                } catch (NumberFormatException e) {
                    LogUtils.et(LogUtils.makeLogTag(ProfileFragment.TAG), "Can't take chat id from response. " + e.toString());
                }
            }
            // handle calmedor response
            profileFragment.handleMeetResponse(isCalmeDor, userId, true, success, chatId);
        }
    }

    private void onActivityErrorResponse(VolleyError error) {
        LogUtils.dt(RequestActivity.TAG, "Meet Response error: " + error);

        // The activity is told about the failure before any dialog or toast, so this happens even
        // if showing a dialog fails later.
        activity.handleMeetResponse(isCalmeDor, user, false);
        //проверим, если это 607 ошибка, то сообщим пользователю, 
        //что он не может больше создавать запросов - нет лимита запросов
        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 607) {
            long timeLeftMs = 0;
            try {
                String responseString = BaseRequest.getResponseString(error.networkResponse);
                Gson gsonInst = new Gson();
                final LastWMTimeResponse.LastWTime responseBase = gsonInst.fromJson(responseString, LastWMTimeResponse.class).data;
                timeLeftMs = responseBase.timeLeft * 1000L;
            } catch (Exception ignored) {
                //do nothing
            }
            // Once the 607 dialog is shown or found already present, the method returns and skips
            // the 401 check and toast. Only an exception while showing falls through to them.
            try {
                if (activity.getSupportFragmentManager().findFragmentByTag("out_of_requests_dialog") == null) {
                    final OutOfWMDialogFragment instance = OutOfWMDialogFragment.getInstance(timeLeftMs);
                    instance.show(activity.getSupportFragmentManager(), "out_of_requests_dialog");
                }
                return;
            } catch (Exception stateException) {
                LogUtils.et(RequestActivity.TAG, "Can't show out of requests dialog.", stateException);
            }
        }

        //перехват 401 ошибки
        if (!activity.handle401ErrorResponse(error)) {
            // Shown only when handle401ErrorResponse returns false for this error.
            Toast.makeText(WMApp.getApp(), VolleyErrorHelper.getMessage(error, WMApp.getApp()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirrors onResponse for the activity path, with two differences. A non-numeric message
     * becomes a ServerError with a null network response. A success only notifies the activity,
     * without saving state or reading a chat id.
     */
    private void onActivityResponse(BaseResponse<JsonElement> response) {
        if (response == null) {
            onErrorResponse(new ServerError());
        } else {

            //Нужно проверить result на "error" и если ничего нет, то смотреть message. Там может быть код сообщения.
            if ("error".equalsIgnoreCase(response.result)) {
                NetworkResponse response1 = null;
                try {
                    int errorCode = Integer.parseInt(response.message);
                    response1 = new NetworkResponse(errorCode, null, null, true);
                } catch (NumberFormatException e) {
                    //в message нет кода
                }
                // onErrorResponse finds the activity set and routes this to
                // onActivityErrorResponse.
                onErrorResponse(new ServerError(response1));

            } else {
                LogUtils.dt(RequestActivity.TAG, "Meet Response success: " + response);
                activity.handleMeetResponse(isCalmeDor, user, true);
            }
        }
    }
}
