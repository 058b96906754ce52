/*
 * A dialog fragment that places a subclass's content layout under a progress overlay and runs one
 * Volley request at a time through the shared WMApi queue. sendRequest moves the state from
 * NO_REQUEST to RUNNING; onResponse and onErrorResponse then move it to HANDLED or back to
 * NO_REQUEST. Success plays a "done" animation, dismisses the dialog and then notifies the host's
 * AsyncCallback. An error either shows a Toast right away or, if the dialog is not resumed, is
 * kept as a status code and replayed in onResume. State and error code survive configuration
 * changes through setRetainInstance and process death through the saved Bundle.
 */
package com.calmedor.android.app.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.LayoutRes;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.StoreActivity;
import com.calmedor.android.app.ui.view.AnimatedPathView;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

import java.lang.ref.WeakReference;

/**
 * A {@link android.support.v4.app.DialogFragment} with built-in support
 * for performing async requests.
 *
 */
@SuppressWarnings ("unused")
public abstract class AsyncDialogFragment extends NoTitleDialogFragment
        implements ViewTreeObserver.OnGlobalLayoutListener,
        BaseRequest.ResponseListener<BaseResponse<?>> {

    // Also used as the request tag, so cancelAll(TAG) drops every pending request tagged by any
    // instance of this class, since the field is static.
    private static final String TAG = LogUtils.makeLogTag("AsyncDialogFragment");

    // Holds the subclass content; onGlobalLayout sizes mProgressContainer to match it so the
    // overlay covers exactly the content.
    private ViewGroup mContainer;
    private ViewGroup mProgressContainer;

    // Stays null when useBalanceView returns false or the user is a guest, which is why onResume
    // checks it.
    private TextView mBalanceView;

    // Set only when the host implements AsyncCallback and cleared in onDetach, so every use checks
    // for null.
    private AsyncDialog.AsyncCallback mCallback;

    // Holds one of the AsyncDialog.State values and drives what onResume restores.
    private int mState = AsyncDialog.State.NO_REQUEST;
    // Status code of an error that arrived while the dialog was not resumed. Only values above
    // zero are replayed in onResume, so a stored -1 is never shown.
    private int mErrorCode;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        LogUtils.dt(TAG, "onAttach: mState = " + mState);
        LogUtils.dt(TAG, "onAttach: activity = " + context);
        // A host that does not implement the callback is accepted; the dialog then simply notifies
        // no one.
        if (context instanceof AsyncDialog.AsyncCallback) {
            mCallback = (AsyncDialog.AsyncCallback) context;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.dt(TAG, "onCreate: savedInstanceState = " + savedInstanceState);
        //Do not destroy on configuration changes
        setRetainInstance(true);
        if (savedInstanceState != null) {
            mState = savedInstanceState.getInt("state_state", 0);
            mErrorCode = savedInstanceState.getInt("state_error_code");
            LogUtils.dt(TAG, "onCreate: mState = " + mState);
            // A restored RUNNING state means the request belonged to an earlier instance whose
            // response this one will not receive, so the dialog closes instead of showing progress
            // forever.
            if (mState == AsyncDialog.State.RUNNING) {
                safeDismiss();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        LogUtils.dt(TAG, "onCreateView: mState = " + mState);
        final View view = inflater.inflate(R.layout.dialog_async_base, container, false);
        mContainer = (ViewGroup) view.findViewById(R.id.container);
        final View content = inflater.inflate(getContentLayoutRes(), mContainer, false);
        // Index 0 draws the content first, beneath any views the layout already puts in the
        // container.
        mContainer.addView(content, 0);
        mProgressContainer = (ViewGroup) view.findViewById(R.id.progress_container);
        // Subclasses can return true from noProgressBackground to make the overlay transparent.
        if (noProgressBackground()) {
            UIUtils.setBackgroundDrawable(mProgressContainer, null);
        }
        if (useHeartProgress()) {
            // getDimension returns a float; the cast truncates it to whole pixels.
            final int size = (int) getResources().getDimension(R.dimen.progress_size);
            UIUtils.setupHeartBeatProgress(mProgressContainer, size);
        }
        if (useDoneView()) {
            addDoneView(inflater, mProgressContainer);
        }
        if (useBalanceView()) {
            setupBalanceView(view);
        }
        // Keeps the overlay matched to the content size on every layout pass; onDestroyView
        // removes it again.
        final ViewTreeObserver observer = mContainer.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(this);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.dt(TAG, "onResume: mState = " + mState);
        final Context context = getContext();
        if (mBalanceView != null) {
            final SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // The balance is reread on each resume, so it shows changes made while the dialog was
            // paused, or 0 if the key is absent.
            mBalanceView.setText(String.valueOf(sp.getInt(WMApp.PREF_USER_BALANCE, 0)));
        }
        switch (mState) {
            case AsyncDialog.State.NO_REQUEST:
                // Rebuilds a ServerError from the stored code so handleVolleyError shows the same
                // Toast and store redirect a live error would. The code is cleared first so the
                // error is reported only once.
                if (mErrorCode > 0) {
                    final NetworkResponse
                            networkError = new NetworkResponse(mErrorCode, null, null, true);
                    mErrorCode = 0;
                    handleVolleyError(context, new ServerError(networkError));
                }
                break;

            case AsyncDialog.State.RUNNING:
                showProgress(true);
                break;

            case AsyncDialog.State.HANDLED:
                // Posting defers the animation until the overlay's view is attached; any failure
                // there is ignored.
                mProgressContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showDoneView();
                        } catch (final Exception ignore) {
                        }
                    }
                });
                break;

            default:
        }
    }

    @Override
    public void onDestroyView() {
        LogUtils.dt(TAG, "onDestroyView: mState = " + mState);
        // Clearing the dismiss message stops the retained fragment's dialog from being dismissed
        // when its view is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        final ViewTreeObserver observer = mContainer.getViewTreeObserver();
        if (observer.isAlive()) {
            // removeOnGlobalLayoutListener exists only from API 16; older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                observer.removeOnGlobalLayoutListener(this);
            } else {
                observer.removeGlobalOnLayoutListener(this);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.dt(TAG, "onSaveInstanceState: mState = " + mState);
        outState.putInt("state_state", mState);
        outState.putInt("state_error_code", mErrorCode);
    }

    @Override
    public void onDestroy() {
        LogUtils.dt(TAG, "onDestroy: mState = " + mState);
        cancelRequest();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        LogUtils.dt(TAG, "onDetach: mState=" + mState);
        LogUtils.dt(TAG, "onDetach: activity=" + getActivity());
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        LogUtils.dt(TAG, "onCancel: mState = " + mState);
        super.onCancel(dialog);
        cancelRequest();
        // Cancelling after a successful response still reports success, because the result was
        // already applied.
        if (mState == AsyncDialog.State.HANDLED && mCallback != null) {
            mCallback.onAsyncSuccess();
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        LogUtils.dt(TAG, "onDismiss: mState = " + mState);
        super.onDismiss(dialog);
        cancelRequest();
    }

    /**
     * Common error handling for Volley requests.
     *
     * @param error Error received by AsyncDialogFragment.
     */
    @Override
    public void onErrorResponse(final VolleyError error) {
        // Going back to NO_REQUEST hides the overlay and lets the content be used again for
        // another attempt.
        mState = AsyncDialog.State.NO_REQUEST;
        showProgress(false);
        onError(error);
    }

    @Override
    public void onResponse(final BaseResponse<?> response) {
        if (response == null) {
            onErrorResponse(new ServerError());
        } else if ("error".equalsIgnoreCase(response.result)) {
            NetworkResponse networkError = null;
            try {
                networkError = new NetworkResponse(Integer.parseInt(response.message), null, null, true);
            } catch (final NumberFormatException ignore) {
            } finally {
                onErrorResponse(new ServerError(networkError));
            }
        } else {
            // HANDLED is set before onSuccess so that, if the dialog is not resumed, onResume
            // shows the done view later. The progress view is not hidden here; showDoneView fades
            // it out.
            mState = AsyncDialog.State.HANDLED;
            // Results getter from an implementer class
            onSuccess(response);
        }
    }

    @Override
    public void onGlobalLayout() {
        // setLayoutParams triggers another layout pass and so another call here, so parameters
        // change only when sizes differ. For example, content of 600x400 with an overlay of 0x0 is
        // resized once, and the next pass finds them equal and stops.
        if (mProgressContainer.getWidth() != mContainer.getWidth()
                || mProgressContainer.getHeight() != mContainer.getHeight()) {
            final ViewGroup.LayoutParams params = mProgressContainer.getLayoutParams();
            params.width = mContainer.getWidth();
            params.height = mContainer.getHeight();
            mProgressContainer.setLayoutParams(params);
        }
    }

    @SuppressWarnings ("unused")
    protected void onSuccess(final BaseResponse<?> response) {
        // The callback is not told here; it hears of success only after the done view finishes, or
        // at once when there is no done view.
        if (response instanceof StateResponse) {
            PrefUtils.putUserState(getContext(), ((StateResponse) response).state);
        }
        if (isResumed()) {
            showDoneView();
        }
    }

    /**
     * Default error handler pops a Toast if the dialog is resumed,
     * otherwise keeps the error code for later, and notifies the callback.
     *
     * @param error Volley error object.
     */
    protected void onError(final VolleyError error) {
        final Context context = getContext();
        // The callback is notified in both branches; only the Toast waits until the dialog is
        // resumed.
        if (context != null && isResumed()) {
            handleVolleyError(context, error);
        } else {
            mErrorCode = error.networkResponse != null ? error.networkResponse.statusCode : -1;
        }
        if (mCallback != null) {
            mCallback.onAsyncError(error.networkResponse != null ? error.networkResponse.statusCode : -1);
        }
    }

    /**
     * Shortcut to add a request to the {@link WMApi} request queue.
     * Also starts the dialogs state machine.
     *
     * @param request Request to be sent.
     */
    protected final void sendRequest(final Request<?> request) {
        // Sends without invalidating the user cache.
        sendRequest(request, false);
    }

    /**
     * Shortcut to add a request to the {@link WMApi} request queue.
     * Will also start the dialogs state machine.
     *
     * @param request         Request to be sent.
     * @param invalidateCache Invalidate MyUserRequest if {@code true}.
     */
    protected final void sendRequest(final Request<?> request,
                                     final boolean invalidateCache) {
        final Context context = getContext();
        if (context == null) {
            LogUtils.dt(TAG, "sendRequest: context is null");
            return;
        }
        final RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
        // Only the latest request from these dialogs can deliver a response, because earlier ones
        // with this tag are dropped first.
        requestQueue.cancelAll(TAG);    // Cancel all pending requests with same tag for AsyncDialogs
        if (invalidateCache) {
            // The invalidation is queued ahead of the main request and targets the cache key of
            // the user request built by WMApi.createMyUserRequest.
            requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null,
                    WMApi.createMyUserRequest(context, null, null).getCacheKey(), false));
        }
        // Default parameters and the host's extra parameters are added only to BaseRequest
        // instances; other request types are sent unchanged.
        if (request instanceof BaseRequest) {
            final BaseRequest<?> requestImpl = (BaseRequest<?>) request;
            WMApi.addDefaultParams(context, requestImpl);
            if (mCallback != null) {
                requestImpl.addParam(mCallback.getAdditionalParams());
            }
        }
        // Caching is turned off and the tag is set so that cancelRequest can cancel this request.
        request.setShouldCache(false);
        request.setTag(TAG);
        requestQueue.add(request);
        mState = AsyncDialog.State.RUNNING;
        showProgress(true);
    }

    /**
     * This method should be called to show or hide the progress animation.
     *
     * @param show {@code true} to show the progress animation and
     *             {@code false} to hide it.
     */
    protected final void showProgress(final boolean show) {
        // While progress is showing, a touch outside the dialog does not cancel it, on API 11 and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final Dialog dialog = getDialog();
            if (dialog != null) dialog.setCanceledOnTouchOutside(!show);
        }
        // A clickable overlay absorbs touches, so the content underneath cannot be used while a
        // request runs.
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
        // No done view exists when useDoneView returns false; the dialog then closes and reports
        // success immediately.
        if (doneView == null) {
            safeDismiss();
            if (mCallback != null) mCallback.onAsyncSuccess();
            return;
        }
        mProgressContainer.setVisibility(View.VISIBLE);
        mProgressContainer.setClickable(true);
        final View progressView = mProgressContainer.findViewById(R.id.progress);
        // The progress view fades out over 100 ms and is then made invisible. HideRunnable holds
        // it weakly so the pending end action does not keep it in memory.
        ViewCompat.animate(progressView).alpha(0).setDuration(100L)
                .withEndAction(new HideRunnable(progressView));
        doneView.setVisibility(View.VISIBLE);
        // The done view starts fully transparent and fades in. An AnimatedPathView continues when
        // its path reveal ends; any other view continues when its 300 ms fade ends.
        ViewCompat.setAlpha(doneView, 0F);
        if (doneView instanceof AnimatedPathView) {
            final AnimatedPathView pathView = (AnimatedPathView) doneView;
            ViewCompat.animate(doneView).alpha(1).setDuration(200L);
            pathView.setOnCallbackListener(new AnimatedPathView.OnCallbackListener() {
                @Override
                public void onReady() {
                    // no-op
                }

                @Override
                public void onAnimationEnd() {
                    onShowDoneView();
                }
            });
            pathView.reveal();
        } else {
            ViewCompat.animate(doneView).alpha(1).setDuration(300L).withEndAction(new Runnable() {
                @Override
                public void run() {
                    onShowDoneView();
                }
            });
        }
    }

    /**
     * Called after successful async operation and "done" animation are completed.
     */
    protected void onShowDoneView() {
        // Waits 400 ms after the animation so the check mark stays visible. Without a view the
        // dialog closes at once. In both cases the callback runs after dismissal.
        final View parentView = getView();
        if (parentView != null) {
            parentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    safeDismiss();
                    if (mCallback != null) mCallback.onAsyncSuccess();
                }
            }, 400L);
        } else {
            safeDismiss();
            if (mCallback != null) mCallback.onAsyncSuccess();
        }
    }

    /**
     * Derived classes should provide the layout res of their content.
     *
     * @return The layout resource id of this dialog's content.
     */
    protected abstract
    @LayoutRes
    int getContentLayoutRes();

    /**
     * Context aware Volley error handler.
     *
     * @param context Current app context.
     * @param error   Volley error object.
     */
    private void handleVolleyError(final Context context, final VolleyError error) {
        // Status code is -1 when the error has no network response; the Toast text comes from
        // VolleyErrorHelper.
        final int code = error.networkResponse != null ? error.networkResponse.statusCode : -1;
        Toast.makeText(context, VolleyErrorHelper.getMessage(error, context), Toast.LENGTH_SHORT).show();
        // Error code 511 opens the store
        if (code == 511) {
            startActivity(new Intent(context, StoreActivity.class));
        }
    }

    /**
     * Whether or not this dialog should handle a successful result
     * by displaying a "done/check" {@link AnimatedPathView}
     * over the dialog contents.
     *
     * @return {@code true} to show "done/check" on success.
     * Defaults to {@code true}.
     */
    protected boolean useDoneView() {
        return true;
    }

    /**
     * Cancels all pending requests sent by this dialog.
     */
    private void cancelRequest() {
        WMApi.getInstance().getRequestQueue().cancelAll(TAG);
    }

    // dismiss throws IllegalStateException once the host's state has been saved;
    // dismissAllowingStateLoss then closes the dialog anyway.
    protected void safeDismiss() {
        try {
            dismiss();
        } catch (final IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * @return Whether to use a heart beat progress animation.
     */
    protected boolean useHeartProgress() {
        return false;
    }

    // Subclasses return true to clear the overlay's background drawable.
    protected boolean noProgressBackground() {
        return false;
    }

    // Holds only a weak reference so a pending animation end action does not keep the view alive;
    // if the view is gone, run does nothing.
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

    private void addDoneView(final LayoutInflater inflater, final ViewGroup parent) {
        // The done layout is attached directly to the overlay, then found by id and set up to draw
        // the bundled SVG asset in white.
        inflater.inflate(R.layout.done_path_view, parent, true);
        final AnimatedPathView doneView = (AnimatedPathView) parent.findViewById(R.id.done_container);
        doneView.setSvgFilename("svg/done.svg");
        doneView.setFillColor(Color.WHITE);
        doneView.setStrokeColor(Color.WHITE);
    }

    @SuppressLint ("NewApi")
    private void setupBalanceView(final View parent) {
        final Context context = getContext();
        final SharedPreferences preferences = PrefUtils.getSharedPreferences(context);
        // For guests the balance field stays null, so onResume leaves it alone.
        if (PrefUtils.isAsGuest(context)) {
            return;
        }

        mBalanceView = (TextView) parent.findViewById(R.id.balance);
        mBalanceView.setVisibility(View.VISIBLE);
        mBalanceView.setText(String.valueOf(preferences.getInt(WMApp.PREF_USER_BALANCE, 0)));
        // The relative start-side drawable puts the coin icon before the number, switching sides
        // in right-to-left layouts.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                mBalanceView, R.drawable.profile_icon_coins, 0, 0, 0);
    }

    // Subclasses return false to leave the balance view out.
    protected boolean useBalanceView() {
        return true;
    }
}
