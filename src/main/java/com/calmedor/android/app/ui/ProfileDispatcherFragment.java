/*
 * Sends a user's actions on other profiles to the server and turns the replies into UI: interest
 * and its cancellation, complaint reports and photo likes. Each entry point first passes canSend,
 * then queues a Volley request. Interest and cancel go through sendUserAction with an
 * ActionListener, which stores returned user state and routes error envelopes to showError.
 * handleMeetResponse then updates the app-wide touched-users map, may open the match or
 * first-interest dialog, and reports to a host implementing Callbacks. Pending interest users and
 * the single in-flight report are state shared across calls.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.model.LastWMTimeResponse;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.dialog.FirstCalmeDorDialogFragment;
import com.calmedor.android.app.ui.dialog.MatchDialogFragment;
import com.calmedor.android.app.ui.dialog.OneButtonDialogFragment;
import com.calmedor.android.app.ui.dialog.OutOfWMDialogFragment;
import com.calmedor.android.app.ui.dialog.WannaPowerDialogFragment;
import com.calmedor.android.app.util.AppRateUtil;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PowerHelper;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

/**
 * Sends the profile actions to the server: interest (CalmeDor) and its cancel, complaints and
 * photo likes. Outcomes go to the host through Callbacks; a match opens the match dialog, 606
 * asks to confirm the e-mail and 607 offers more requests.
 */
public class ProfileDispatcherFragment extends BaseFragment {

    private static final String TAG = LogUtils.makeLogTag("ProfileDispatcher");

    public interface Callbacks {
        void onCalmeDorResponse(boolean isCalmeDor, int userId, boolean isSuccess);
    }

    /**
     * Set only when the host activity implements Callbacks. It is cleared on detach so replies
     * reach no detached host.
     */
    private Callbacks mDispatcherCallbacks;

    /** Users with an interest request in flight, by id. */
    private final SparseArray<SurfUser> mMeetUsers = new SparseArray<>();

    /**
     * Non-null while a report is pending, so only one report runs at a time.
     */
    Request<?> mInFlightReportRequest;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mDispatcherCallbacks = context instanceof Callbacks ? (Callbacks) context : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mDispatcherCallbacks = null;
    }

    /**
     * Guests are asked to sign in and offline users get a toast; both return false, as does a
     * request for the same user still in flight.
     */
    protected final boolean canSend() {
        // A fragment not attached cannot show dialogs or toasts, so nothing is sent.
        FragmentActivity activity = getActivity();
        if (!isAdded() || activity == null) {
            return false;
        }
        if (PrefUtils.isAsGuest(activity)) {
            UIUtils.showConfirmAuthDialog(activity);
            return false;
        }
        if (!HelpUtils.isOnline(activity)) {
            Toast.makeText(activity, R.string.notify_offline, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Sends an interest in the user (isCalmeDor) or cancels it. Returns true when sent.
     */
    public boolean onCalmeDor(SurfUser user, final boolean isCalmeDor) {
        // A second tap on the same user while their request is pending is refused. The entry is
        // removed in handleMeetResponse whatever the outcome.
        if (user == null || mMeetUsers.get(user.id) != null || !canSend()) {
            return false;
        }
        final int userId = user.id;
        // The user is kept so the match dialog can be built from their name and avatars when the
        // reply arrives.
        mMeetUsers.put(userId, user);
        sendUserAction(isCalmeDor ? "https://api.service.example/v6/surf/calmedor"
                : "https://api.service.example/v6/surf/cancelMeet", userId, new ActionListener() {
            @Override
            void onResult(boolean isSuccess, StateResponse<JsonElement> response) {
                // A match reply carries the chat result and the chat id in its message. After an
                // error the response is null, so isChat is false and chatId is 0.
                handleMeetResponse(isCalmeDor, userId, isSuccess,
                        response != null && BaseResponse.RESULT_CHAT.equalsIgnoreCase(response.result),
                        response != null ? parseInt(response.message) : 0);
            }
        });
        return true;
    }

    /**
     * isSuccess: the server took the request; isChat: it made a match with chat chatId.
     */
    void handleMeetResponse(boolean isCalmeDor, int userId, boolean isSuccess, boolean isChat, int chatId) {
        SurfUser user = mMeetUsers.get(userId);
        // The entry is removed first, so the user can be acted on again even when the dialogs
        // below are not shown.
        mMeetUsers.remove(userId);
        FragmentActivity activity = getActivity();
        // Example: a successful interest that returns the chat result with message "42" stores 42
        // for the user. It then opens the match dialog under tag "match_dialog" plus the user id
        // and counts one match.
        if (isSuccess && isChat && chatId > 0) {
            WMApp.getTouchedUsers().put(userId, chatId);
            if (activity != null && user != null) {
                showDialog(MatchDialogFragment.getInstance(createChat(user, chatId)), "match_dialog" + userId);
                AppRateUtil.increaseMatches(activity);
            }
        } else if (isSuccess && !isCalmeDor) {
            // A successful cancel forgets the user.
            WMApp.getTouchedUsers().remove(userId);
        } else if (isSuccess) {
            // -1: interest sent, no chat yet (as the outgoing requests list records it)
            WMApp.getTouchedUsers().put(userId, -1);
        }
        // Only a successful interest that is not a match reaches this prompt. The flag is set to 1
        // before the checks below, so later interests skip the prompt even when it was not shown.
        if (isSuccess && isCalmeDor && !(isChat && chatId > 0) && activity != null) {
            SharedPreferences prefs = PrefUtils.getSharedPreferences(activity);
            if (prefs.getInt(WMApp.PREF_USER_IS_FIRST_WANNA_MEET_SENT, 0) == 0) {
                prefs.edit().putInt(WMApp.PREF_USER_IS_FIRST_WANNA_MEET_SENT, 1).apply();
                // The prompt appears only when the push flag is 0 and the host implements the
                // dialog's listener.
                if (prefs.getInt(WMApp.PREF_USER_IS_PUSH_WANNA_MEET, 0) == 0
                        && activity instanceof FirstCalmeDorDialogFragment.FirstCalmeDorDialogListener) {
                    showDialog(new FirstCalmeDorDialogFragment(), "first_calmedor_dialog");
                }
            }
        }
        // The host hears every outcome, success or failure.
        if (mDispatcherCallbacks != null) {
            mDispatcherCallbacks.onCalmeDorResponse(isCalmeDor, userId, isSuccess);
        }
    }

    /**
     * Reports the user with the chosen complaint reason. Returns true when sent.
     */
    public boolean onChooseComplaintReason(int userId, String reason) {
        // Taps while a report is pending return false.
        if (mInFlightReportRequest != null || !canSend()) {
            return false;
        }
        SimpleGsonRequest<BaseResponse<JsonElement>> request = new SimpleGsonRequest<>(
                new TypeToken<BaseResponse<JsonElement>>() {}.getType(), Request.Method.POST,
                "https://api.service.example/v6/user/report",
                new BaseRequest.ResponseListener<BaseResponse<JsonElement>>() {
                    @Override
                    public void onResponse(BaseResponse<JsonElement> response) {
                        // An error envelope is turned into an error and goes through
                        // onErrorResponse, which clears the pending request.
                        if (response == null || "error".equalsIgnoreCase(response.result)) {
                            onErrorResponse(toError(response));
                            return;
                        }
                        mInFlightReportRequest = null;
                        // The application context lets the toast show even after the fragment is
                        // detached.
                        Toast.makeText(WMApp.getApp(), R.string.report_sent, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mInFlightReportRequest = null;
                        Toast.makeText(WMApp.getApp(), VolleyErrorHelper.getMessage(error, WMApp.getApp()),
                                Toast.LENGTH_SHORT).show();
                    }
                });
        request.setShouldCache(false);
        WMApi.addDefaultParams(getContext(), request);
        WMApi.addReportParams(request, reason, userId, 0);
        mInFlightReportRequest = WMApi.getInstance().getRequestQueue().add(request);
        return true;
    }

    /**
     * Likes or unlikes a photo of another user. Returns true when sent.
     */
    public boolean onLike(int photoId, boolean isLike) {
        // Likes have no pending guard, so each tap sends its own request.
        if (!canSend()) {
            return false;
        }
        SimpleGsonRequest<BaseResponse<JsonElement>> request = new SimpleGsonRequest<>(
                new TypeToken<BaseResponse<JsonElement>>() {}.getType(), Request.Method.POST,
                isLike ? "https://api.service.example/v6/user/photoLike"
                        : "https://api.service.example/v6/user/photoDislike",
                new PhotoLikeListener());
        request.setShouldCache(false);
        WMApi.addDefaultParams(getContext(), request);
        request.addParam("photo_id", photoId);
        // The reply matters only on error, and PhotoLikeListener toasts it.
        WMApi.getInstance().getRequestQueue().add(request);
        return true;
    }

    /**
     * Posts a user action with the meet params; the listener gets success or the error handled.
     */
    protected final void sendUserAction(String url, int userId, ActionListener listener) {
        SimpleGsonRequest<StateResponse<JsonElement>> request = new SimpleGsonRequest<>(
                new TypeToken<StateResponse<JsonElement>>() {}.getType(), Request.Method.POST, url, listener);
        // Caching is off so each action reaches the server.
        request.setShouldCache(false);
        // The meet params carry the target user id.
        WMApi.addMeetParams(getContext(), request, userId);
        WMApi.getInstance().getRequestQueue().add(request);
    }

    /**
     * Shows 606 (e-mail not verified) and 607 (out of requests) as dialogs, other errors as a
     * toast.
     */
    protected final void showError(VolleyError error) {
        FragmentActivity activity = getActivity();
        if (!isAdded() || activity == null) {
            return;
        }
        // A 401 is left to the activity, which returns true when it handled it.
        if (activity instanceof BaseActivity && ((BaseActivity) activity).handle401ErrorResponse(error)) {
            return;
        }
        // Code 0 stands for no network response, the same value toError produces for an unusable
        // code.
        int code = error != null && error.networkResponse != null ? error.networkResponse.statusCode : 0;
        if (code == 606) {
            if (showDialog(OneButtonDialogFragment.getInstance(OneButtonDialogFragment.Type.EMAIL_CONFIRM,
                    getString(R.string.dialog_title_confirm_email), getString(R.string.dialog_message_confirm_email),
                    getString(R.string.button_ok)), "confirm_email_dialog")) {
                return;
            }
        } else if (code == 607) {
            DialogFragment dialog;
            // Powered users get the renew offer; others get the wait dialog with the time left.
            if (PowerHelper.isPowered()) {
                dialog = WannaPowerDialogFragment.getInstancePowerRenew();
            } else {
                long timeLeftMillis = 0;
                try {
                    LastWMTimeResponse response = new Gson().fromJson(
                            BaseRequest.getResponseString(error.networkResponse), LastWMTimeResponse.class);
                    // The error body gives the seconds left, so 90 becomes 90000 ms. An unreadable
                    // body leaves 0.
                    timeLeftMillis = response.data.timeLeft * 1000L;
                } catch (Exception ignored) {
                }
                dialog = OutOfWMDialogFragment.getInstance(timeLeftMillis);
            }
            // If a dialog with the same tag is already up or showing fails, the error still ends
            // as the toast below; the same holds for 606.
            if (showDialog(dialog, "out_of_requests_dialog")) {
                return;
            }
        }
        Toast.makeText(activity, VolleyErrorHelper.getMessage(error, activity), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the dialog unless one with the tag is already shown; false when not shown.
     */
    protected final boolean showDialog(DialogFragment dialog, String tag) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        // A dialog already shown under the same tag blocks a duplicate, such as a second match
        // dialog for one user.
        if (fm.findFragmentByTag(tag) != null) {
            return false;
        }
        try {
            dialog.show(fm, tag);
            return true;
        } catch (IllegalStateException e) {
            LogUtils.et(TAG, "Can't show dialog " + tag, e);
            return false;
        }
    }

    /**
     * Builds the chat the match dialog opens, using the user kept in mMeetUsers.
     */
    static Chat createChat(SurfUser user, int chatId) {
        Chat chat = new Chat();
        chat.id = chatId;
        chat.friendId = user.id;
        chat.friendName = user.name;
        chat.friendAvatar = user.avatarSmall;
        chat.friendAvatarMedium = user.avatar;
        return chat;
    }

    /**
     * Null or non-numeric text yields 0: "12" gives 12, "abc" gives 0.
     */
    static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * An error envelope as the error it stands for: its message is the code.
     */
    static VolleyError toError(BaseResponse<?> response) {
        int code = response != null ? parseInt(response.message) : 0;
        // Example: message "607" yields a response with status 607, which showError turns into the
        // out-of-requests dialog. Code 0 leaves no response, so readers compute 0, as for a
        // network failure.
        return new ServerError(code != 0 ? new NetworkResponse(code, null, null, true) : null);
    }

    /**
     * Stores the user state of a success, turns error envelopes into errors (shown by showError)
     * and reports the outcome.
     */
    abstract class ActionListener implements BaseRequest.ResponseListener<StateResponse<JsonElement>> {

        abstract void onResult(boolean isSuccess, StateResponse<JsonElement> response);

        @Override
        public void onResponse(StateResponse<JsonElement> response) {
            // An error envelope goes down the error path, so showError and then onResult(false,
            // null) run for it too.
            if (response == null || BaseResponse.RESULT_ERROR.equalsIgnoreCase(response.result)) {
                onErrorResponse(toError(response));
                return;
            }
            if (response.state != null) {
                // The application context keeps this working after the fragment is detached.
                PrefUtils.putUserState(WMApp.getApp(), response.state);
            }
            onResult(true, response);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // showError does nothing once detached, but onResult still runs so the pending user is
            // cleared.
            showError(error);
            onResult(false, null);
        }
    }

    private class PhotoLikeListener implements BaseRequest.ResponseListener<BaseResponse<JsonElement>> {
        @Override
        public void onResponse(BaseResponse<JsonElement> response) {
            if (response == null || BaseResponse.RESULT_ERROR.equalsIgnoreCase(response.result)) {
                onErrorResponse(toError(response));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // After detach the error is dropped.
            if (isAdded()) {
                Toast.makeText(getActivity(), VolleyErrorHelper.getMessage(error, getActivity()), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
