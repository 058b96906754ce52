package com.calmedor.android.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.view.AnimatedPathView;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * A {@link android.support.v4.app.DialogFragment} with built-in support
 * for performing async requests.
 *
 */
@SuppressWarnings ("unused")
public abstract class AsyncDialog extends DialogFragment implements
        View.OnClickListener,
        BaseRequest.ResponseListener<BaseResponse<?>> {

    private static final String TAG = LogUtils.makeLogTag("AsyncDialog");

    public interface State {

        /** No requests sent yet. */
        int NO_REQUEST = 0;

        /** Request represented by this dialog has been sent to the server. */
        int RUNNING = 1;

        /** Request represented by this dialog has been handled. */
        int HANDLED = 2;
    }

    private AsyncCallback mCallback;

    private int mState = State.NO_REQUEST;

    private int mErrorCode;

    private ViewGroup mProgressContainer;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // The host must implement AsyncCallback, or attaching fails.
            mCallback = (AsyncCallback) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement AsyncCallback");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.dt(TAG, "onCreate");
        setRetainInstance(true);
        if (savedInstanceState != null) {
            mState = savedInstanceState.getInt("state_state", 0);
            mErrorCode = savedInstanceState.getInt("state_error_code");
            // With a retained instance onCreate runs once per fragment object, so saved state here
            // means a recreated fragment. A request that was RUNNING reports to the old instance,
            // so the dialog closes rather than showing progress forever.
            if (mState == State.RUNNING) {
                safeDismiss();
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final ViewGroup container = (ViewGroup) inflater.inflate(
                R.layout.dialog_async, null);
        // Index 0 puts the content beneath the progress container from the layout, so the overlay
        // draws on top of it.
        container.addView(getContentView(), 0);
        mProgressContainer = (ViewGroup) container.findViewById(R.id.progress_container);
        if (useDoneView()) {
            addDoneView(inflater, mProgressContainer);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getTitle()).setView(container)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // do nothing
                    }
                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // cancel() runs onCancel as well as onDismiss.
                        getDialog().cancel();
                    }
                });
        final Dialog dialog = builder.create();
        // An outside tap must not close the dialog while a request runs.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Prevent a dialog from automatically close when OK is clicked.
     */
    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            final Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            // AlertDialog closes itself after a button's listener runs. Putting this fragment's
            // own listener on the button replaces that, so OK only reaches onClick and the dialog
            // stays open while the request runs. The button exists only once super.onStart() has
            // shown the dialog.
            okButton.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        switch (mState) {
            case State.NO_REQUEST:
                if (mErrorCode > 0 && mCallback != null) {
                    mCallback.onAsyncError(mErrorCode);
                    mErrorCode = 0;
                }
                break;

            case State.RUNNING:
                // The view was rebuilt, so the overlay is shown again for the request still in
                // flight.
                showProgress(true);
                break;

            case State.HANDLED:
                // A success that arrived while not resumed shows its done view now.
                showDoneView();
                break;

            default:
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // A retained fragment keeps its dialog across a configuration change, but the dialog's
            // dismiss message would still be sent when the old view is torn down and would close
            // the fragment. Clearing it keeps the dialog open.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state_state", mState);
        outState.putInt("state_error_code", mErrorCode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRequest();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        LogUtils.dt(TAG, "onCancel");
        hideKeyboard();
        cancelRequest();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        hideKeyboard();
        cancelRequest();
    }

    /**
     * Treats a response with result "error" as a failure whose
     * message holds the numeric error code.
     *
     * @param response The response returned from server.
     */
    @Override
    public void onResponse(final BaseResponse<?> response) {
        if (response == null) {
            onErrorResponse(new ServerError());
        } else if ("error".equalsIgnoreCase(response.result)) {
            NetworkResponse networkError = null;
            // The finally block reports the error even when the message is not a number; the error
            // object is then built from null.
            try {
                networkError = new NetworkResponse(Integer.parseInt(response.message), null, null, true);
            } catch (final NumberFormatException ignore) {
                // networkError stays null
            } finally {
                onErrorResponse(new ServerError(networkError));
            }
        } else {
            mState = State.HANDLED;
            showProgress(false);
            onSuccess(response);
        }
    }

    /**
     * Common error handling for Volley requests.
     *
     * @param error Error received by AsyncDialog.
     */
    @Override
    public void onErrorResponse(final VolleyError error) {
        VolleyErrorHelper.processAnalytics(error);
        // Back to NO_REQUEST so another click can retry.
        mState = State.NO_REQUEST;
        showProgress(false);
        onError(error);
    }

    /**
     * Called when dialog view is clicked if current state
     * allows that.
     *
     * @param v View that has been clicked.
     */
    @Override
    public void onClick(final View v) {
        // Clicks are ignored while a request runs or after it was handled, which blocks a second
        // submit.
        if (mState == State.NO_REQUEST) {
            performOnClick(v);
        }
    }

    /**
     * Called after successful async operation represented by this dialog,
     * before {@link #onShowDoneView()} is called.
     *
     * @param response The resulting BaseResponse object returned from server.
     */
    protected void onSuccess(final BaseResponse<?> response) {
        if (response instanceof StateResponse) {
            PrefUtils.putUserState(getContext(), ((StateResponse) response).state);
        }
        if (mCallback != null) {
            // The callback hears of success before the done animation, not when the dialog closes.
            mCallback.onAsyncSuccess();
        }
        // When not resumed, onResume shows the done view later, since mState is already HANDLED.
        if (isResumed()) {
            showDoneView();
        }
    }

    /**
     * Default error handler passes the error code to the callback,
     * or keeps it until the dialog is resumed if there is no callback.
     *
     * @param error Volley error object.
     */
    protected void onError(final VolleyError error) {
        int errorCode = -1;
        if (error.networkResponse != null) {
            errorCode = error.networkResponse.statusCode;
        }
        if (mCallback != null) {
            mCallback.onAsyncError(errorCode);
        } else {
            // Without a callback the code is kept for onResume. Only codes above zero are replayed
            // there, so the -1 fallback is not.
            mErrorCode = errorCode;
        }
    }

    /**
     * Called when the "done" animation has completed; dismisses the dialog
     * after a short delay.
     */
    protected void onShowDoneView() {
        // The 600 ms delay keeps the finished check mark visible before the dialog closes.
        mProgressContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                safeDismiss();
            }
        }, 600L);
    }

    /**
     * Dialog title for the {@link android.support.v7.app.AlertDialog}.
     *
     * @return Dialog title text.
     */
    protected abstract CharSequence getTitle();

    /**
     * Dialog view for the {@link android.support.v7.app.AlertDialog}'s content.
     *
     * @return The resulting View for the dialog's content.
     */
    @NonNull
    protected abstract View getContentView();

    /**
     * Whether or not this dialog should handle a successful result
     * by displaying a "done/check" {@link AnimatedPathView}
     * over the dialog contents.
     *
     * @return {@code true} to show "done/check" on success.
     *         Defaults to {@code true}.
     */
    protected boolean useDoneView() {
        return true;
    }

    /**
     * Implementers should handle user clicks on the dialog here.
     *
     * @param v View that has been clicked.
     */
    protected abstract void performOnClick(final View v);

    /**
     * Shortcut method for sending a request using {@link WMApi}.
     * Also starts the dialogs state machine.
     *
     * @param request Request to be sent.
     */
    protected final void sendRequest(final Request<?> request) {
        final Context context = getContext();
        if (context == null) {
            // Detached: nothing is sent and the state stays NO_REQUEST.
            return;
        }
        final RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();

        // Cancel all pending requests with same tag for AsyncDialogs
        requestQueue.cancelAll(TAG);

        if (request instanceof BaseRequest) {
            final BaseRequest<?> baseRequest = (BaseRequest<?>) request;
            WMApi.addDefaultParams(context, baseRequest);
            if (mCallback != null) {
                // Callback params are added after the defaults.
                baseRequest.addParam(mCallback.getAdditionalParams());
            }
        }
        request.setShouldCache(false);
        // TAG is static, so requests from every AsyncDialog carry the same tag.
        request.setTag(TAG);
        requestQueue.add(request);
        // RUNNING is set only after the request is queued.
        mState = State.RUNNING;
        showProgress(true);
    }

    /**
     * This method should be called to show or hide the progress animation.
     *
     * @param show {@code true} to show the progress animation and
     *             {@code false} to hide it.
     */
    protected final void showProgress(final boolean show) {
        // A clickable overlay takes the touches, so the content below can't be used while progress
        // shows.
        mProgressContainer.setClickable(show);
        mProgressContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows a done/check view over the dialog contents for a short
     * delay until dialog is automatically closed.
     */
    protected final void showDoneView() {
        final View doneView = mProgressContainer.findViewById(R.id.done_container);
        LogUtils.dt(TAG, "showDoneView: doneView=" + doneView);
        // There is no done view when useDoneView() returns false; the dialog then closes at once.
        if (doneView == null) {
            safeDismiss();
            return;
        }
        mProgressContainer.setVisibility(View.VISIBLE);
        mProgressContainer.setClickable(true);
        final View progressView = mProgressContainer.findViewById(R.id.progress);
        // The spinner fades over 100 ms and is then made invisible. The runnable holds the view
        // weakly, so a pending end action doesn't keep a closed dialog's view alive.
        ViewCompat.animate(progressView).alpha(0).setDuration(100L).withEndAction(new HideRunnable(progressView));
        doneView.setVisibility(View.VISIBLE);
        // Alpha starts at 0 so the done view fades in.
        ViewCompat.setAlpha(doneView, 0F);
        if (doneView instanceof AnimatedPathView) {
            final AnimatedPathView pathView = (AnimatedPathView) doneView;
            // The 200 ms fade runs while the path draws; dismissal follows onAnimationEnd, not the
            // fade.
            ViewCompat.animate(doneView).alpha(1).setDuration(200L);
            pathView.setOnCallbackListener(new AnimatedPathView.OnCallbackListener() {
                @Override
                public void onReady() {
                    //no-op
                }

                @Override
                public void onAnimationEnd() {
                    onShowDoneView();
                }
            });
            pathView.reveal();
        } else {
            // Other views fade in over 300 ms, then dismissal starts.
            ViewCompat.animate(doneView).alpha(1).setDuration(300L).withEndAction(new Runnable() {
                @Override
                public void run() {
                    onShowDoneView();
                }
            });
        }
    }

    private void hideKeyboard() {
        try {
            // getActivity() is null once detached. Any exception is ignored so that cancelling the
            // request below still runs.
            final InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mProgressContainer.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (final Exception ignore) {
        }
    }

    private void safeDismiss() {
        try {
            // dismiss() throws IllegalStateException once state is saved; the fallback still
            // closes the dialog and drops that state.
            dismiss();
        } catch (final IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }

    private void cancelRequest() {
        WMApi.getInstance().getRequestQueue().cancelAll(TAG);
    }

    private void addDoneView(final LayoutInflater inflater, final ViewGroup parent) {
        inflater.inflate(R.layout.done_path_view, parent, true);
        // The cast requires done_container in done_path_view to be an AnimatedPathView.
        final AnimatedPathView doneView = (AnimatedPathView) parent.findViewById(R.id.done_container);
        doneView.setSvgFilename("svg/done.svg");
        doneView.setFillColor(Color.WHITE);
        doneView.setStrokeColor(Color.WHITE);
    }

    static class HideRunnable implements Runnable {

        final WeakReference<View> viewRef;

        HideRunnable(final View view) {
            viewRef = new WeakReference<View>(view);
        }

        @Override
        public void run() {
            if (viewRef != null) {
                final View view = viewRef.get();
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Callback that can be implemented to react to dialog request results.
     */
    public interface AsyncCallback {

        /**
         * Callback for after a successful async result.
         */
        void onAsyncSuccess();

        /**
         * Callback for after an erroneous async result.
         *
         * @param code Error code, or -1 if unknown.
         */
        void onAsyncError(final int code);

        /**
         * In case the implementer provides additional parameters
         * that should be sent to server with every request.
         *
         * @return A map of String key-value pairs to pass to the server.
         */
        Map<String, String> getAdditionalParams();
    }
}
