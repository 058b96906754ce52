package com.calmedor.android.app.ui;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.android.a.aa;
import com.android.a.ac;
import com.android.a.m;
import com.google.a.k;
import com.google.a.w;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.LastWMTimeResponse;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.ui.dialog.OneButtonDialogFragment;
import com.calmedor.android.app.ui.dialog.OutOfRequestsDialog;
import com.calmedor.android.app.ui.dialog.WannaPowerDialogFragment;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PowerHelper;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

/**
 * Handles the reply to a meet request. Every outcome ends in profileFragment.handleMeetResponse,
 * whether or not a dialog or toast was shown.
 */
class MeetResponseListener implements BaseRequest.ResponseListener<StateResponse<w>> {

    final ProfileFragment profileFragment;
    final boolean isCalmeDor;
    final int userId;

    MeetResponseListener(ProfileFragment profileFragment, boolean isCalmeDor, int userId) {
        this.profileFragment = profileFragment;
        this.isCalmeDor = isCalmeDor;
        this.userId = userId;
    }

    @Override
    public void onErrorResponse(ac error) {
        LogUtils.dt(ProfileFragment.TAG, "Meet Response error: " + error);
        final FragmentActivity activity = profileFragment.getActivity();
        boolean errorHandled = false;
        // Dialogs and toasts are shown only while attached and with a live activity.
        // handleMeetResponse below still runs either way.
        if (profileFragment.isAdded() && activity != null) {
            if (error != null && error.a != null) {
                if (error.a.a == 606) { // email not verified
                    try {
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        // The tag check stops repeated failures from stacking a second copy of the
                        // dialog.
                        if (fragmentManager != null && fragmentManager.findFragmentByTag("confirm_email_dialog") == null) {
                            OneButtonDialogFragment dialog = OneButtonDialogFragment.getInstance(0, profileFragment.getString(R.string.dialog_title_confirm_email), profileFragment.getString(R.string.dialog_message_confirm_email));
                            dialog.show(fragmentManager, "confirm_email_dialog");
                            errorHandled = true;
                        }
                    } catch (Exception e) {
                        LogUtils.et(ProfileFragment.TAG, "Can't show email verification dialog.", e);
                    }
                } else if (error.a.a == 607) { // out of requests
                    // Stays 0 when the body cannot be read or parsed, so the dialog then receives
                    // 0 ms.
                    long timeLeftMillis = 0;
                    try {
                        final String responseString = BaseRequest.getResponseString(error.a);
                        final LastWMTimeResponse lastWTimeResponse = new k().a(responseString, LastWMTimeResponse.class);
                        // timeLeft is scaled from seconds to milliseconds. The long literal keeps
                        // the product from overflowing int, e.g. 3600 becomes 3600000.
                        timeLeftMillis = ((LastWMTimeResponse.LastWTime) lastWTimeResponse.data).timeLeft * 1000L;
                    } catch (Exception e) {
                    }
                    // Powered users get the renew dialog instead. timeLeftMillis is used only by
                    // the out-of-requests dialog.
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
                                OutOfRequestsDialog dialog = OutOfRequestsDialog.getInstance(timeLeftMillis);
                                dialog.show(fragmentManager, "out_of_requests_dialog");
                                errorHandled = true;
                            }
                        } catch (Exception e) {
                            LogUtils.et(ProfileFragment.TAG, "Can't show out of requests dialog.", e);
                        }
                    }
                }
            }
            // Any error not turned into a dialog falls back to a toast. This includes 606 and 607
            // when that dialog was already showing or could not be shown.
            if (!errorHandled) {
                Toast.makeText(activity, VolleyErrorHelper.getMessage(error, activity), Toast.LENGTH_SHORT).show();
            }
        }
        // handle calmedor response
        profileFragment.handleMeetResponse(isCalmeDor, userId, false, false, 0);
    }

    @Override
    public void onResponse(StateResponse<w> response) {
        if (response == null) {
            onErrorResponse(new aa());
        } else if ("error".equalsIgnoreCase(response.result)) {
            int statusCode;
            m networkResponse;
            try {
                statusCode = Integer.parseInt(response.message);
                networkResponse = new m(statusCode, null, null, true);
            } catch (Throwable th) {
                onErrorResponse(new aa(null));
                throw th;
            }
            onErrorResponse(new aa(networkResponse));
        } else {
            LogUtils.dt(ProfileFragment.TAG, "Meet Response success: " + response);
            // The user state is saved before handleMeetResponse runs, so it is already stored when
            // that handler is called.
            PrefUtils.putUserStateToPreferences(profileFragment.getContext(), response.state);
            // Only a result of "chat" counts as success, and then message holds the chat id.
            final boolean success = "chat".equalsIgnoreCase(response.result);
            int chatId = 0;
            if (success) {
                try {
                    // A non-numeric id leaves chatId at 0 while success stays true.
                    chatId = Integer.parseInt(response.message);
                } catch (NumberFormatException e) {
                    LogUtils.et(LogUtils.makeLogTag(ProfileFragment.TAG), "Can't take chat id from response. " + e.toString());
                }
            }
            // handle calmedor response
            profileFragment.handleMeetResponse(isCalmeDor, userId, true, success, chatId);
        }
    }

}
