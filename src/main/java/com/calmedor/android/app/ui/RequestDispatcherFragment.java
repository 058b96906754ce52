/*
 * Sends accept and reject actions for incoming requests through the inherited sendUserAction and
 * passes each answer to the host activity through Callbacks. Accepting also shows an
 * AcceptRequestDialogFragment tagged "acceptDialog" plus the user id, and the network listener
 * finds that dialog by the same tag to hand it the chat or close it. The chat id is read from the
 * response message or, if that is not positive, from a chat_id field in the data; a positive id is
 * also put into WMApp's touched users under the user id. The callback reference follows attach and
 * detach, so answers that arrive with no host only update the dialog.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.model.RequestUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.ui.dialog.AcceptRequestDialogFragment;
import com.calmedor.android.app.ui.dialog.RejectRequestDialogFragment;
import com.calmedor.android.app.util.AppRateUtil;

/**
 * Headless fragment of the request screens: accepts and rejects incoming requests, besides the
 * profile actions of ProfileDispatcherFragment. It is retained, so answers arriving during a
 * configuration change still reach the new host.
 */
public class RequestDispatcherFragment extends ProfileDispatcherFragment {

    /**
     * Implemented by the host activity and picked up in onAttach. The chat passed to
     * onAcceptResponse is null whenever no positive chat id was found, even on success.
     */
    public interface Callbacks {
        void onAcceptResponse(int userId, boolean isSuccess, Chat chat);

        void onRejectResponse(int userId, boolean isSuccess);
    }

    /**
     * Null while detached or when the host does not implement Callbacks; every use checks for null
     * first.
     */
    private Callbacks mRequestCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its pending listeners across recreation, and onAttach binds
        // them to the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mRequestCallbacks = context instanceof Callbacks ? (Callbacks) context : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mRequestCallbacks = null;
    }

    /**
     * Accepts the request and shows the match dialog, which gets the chat once the server answers.
     * With isLastUser the dialog closes the screen when dismissed. Returns true when sent.
     */
    public boolean onAcceptRequest(SurfUser user, boolean isLastUser) {
        // canSend is inherited; when it fails, nothing is sent, no dialog is shown and false is
        // returned.
        if (user == null || !canSend()) {
            return false;
        }
        // The same RequestUser goes into the dialog arguments and into createChat, so both
        // describe the same user.
        final RequestUser requestUser = toRequestUser(user);
        final int userId = user.id;
        sendUserAction("https://api.service.example/v6/surf/acceptRequest", userId, new ActionListener() {
            @Override
            void onResult(boolean isSuccess, StateResponse<JsonElement> response) {
                Chat chat = null;
                if (response != null) {
                    // Example: a message of "42" gives chat 42 and skips the data lookup; a
                    // message that parses to 0 or less falls back to data.chat_id.
                    int chatId = parseInt(response.message);
                    if (chatId <= 0 && response.data != null && response.data.isJsonObject()
                            && response.data.getAsJsonObject().has("chat_id")) {
                        chatId = response.data.getAsJsonObject().get("chat_id").getAsInt();
                    }
                    // With no positive id the chat stays null, and on success setChat still
                    // receives that null.
                    if (chatId > 0) {
                        chat = createChat(requestUser, chatId);
                        WMApp.getTouchedUsers().put(userId, chatId);
                    }
                }
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // A quick answer may come before the dialog's add has run.
                    activity.getSupportFragmentManager().executePendingTransactions();
                    // This tag must match the one passed to showDialog further down, or neither
                    // setChat nor the dismiss happens.
                    Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("acceptDialog" + userId);
                    if (dialog instanceof AcceptRequestDialogFragment) {
                        // Failure closes the dialog with state loss allowed, since the answer can
                        // arrive after the activity saved its state.
                        if (isSuccess) {
                            ((AcceptRequestDialogFragment) dialog).setChat(chat);
                        } else {
                            ((AcceptRequestDialogFragment) dialog).dismissAllowingStateLoss();
                        }
                    }
                }
                if (mRequestCallbacks != null) {
                    mRequestCallbacks.onAcceptResponse(userId, isSuccess, chat);
                }
            }
        });

        // The dialog is shown after the request is queued; the flush in the listener covers an
        // answer that comes first.
        AcceptRequestDialogFragment dialog = new AcceptRequestDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(AcceptRequestDialogFragment.ARG_REQUEST, requestUser);
        args.putBoolean(AcceptRequestDialogFragment.ARG_IS_LAST_USER, isLastUser);
        dialog.setArguments(args);
        // A match is counted for app rating only when showDialog reports the dialog shown, yet
        // true is returned either way because the request was already sent.
        if (showDialog(dialog, "acceptDialog" + userId)) {
            AppRateUtil.increaseMatches(getActivity());
        }
        return true;
    }

    /**
     * Rejects the request. Returns true when sent.
     */
    public boolean onRejectRequest(SurfUser user) {
        if (user == null || !canSend()) {
            return false;
        }
        final int userId = user.id;
        // Only the host callback reacts to a rejection; no dialog is touched here.
        sendUserAction("https://api.service.example/v6/surf/rejectRequest", userId, new ActionListener() {
            @Override
            void onResult(boolean isSuccess, StateResponse<JsonElement> response) {
                if (mRequestCallbacks != null) {
                    mRequestCallbacks.onRejectResponse(userId, isSuccess);
                }
            }
        });
        return true;
    }

    /**
     * Asks to confirm the rejection; the answer goes to the activity's
     * RejectRequestDialogListener.
     */
    public void showRejectDialog(FragmentActivity activity, SurfUser user) {
        // Only the confirmation is shown here and nothing is sent; a null activity or user shows
        // nothing.
        if (activity == null || user == null) {
            return;
        }
        RejectRequestDialogFragment dialog = new RejectRequestDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(RejectRequestDialogFragment.ARG_REQUEST, toRequestUser(user));
        dialog.setArguments(args);
        // One tag per user id, so confirmations for different users are told apart.
        showDialog(dialog, "rejectDialog" + user.id);
    }

    private static RequestUser toRequestUser(SurfUser user) {
        // A RequestUser is passed through as is; any other SurfUser is wrapped in a new
        // RequestUser.
        return user instanceof RequestUser ? (RequestUser) user : new RequestUser(user);
    }
}
