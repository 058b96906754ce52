/*
 * Shows a star-rating prompt and records the user's answer. Each rating change reschedules the
 * shared RatingRunnable on the rating bar. When the runnable fires after a half-second pause, it
 * sets mIsPosted, stores and reports the rating, dismisses this dialog and opens either the
 * feedback dialog or the gratitude dialog. Tapping the root view, or cancelling the dialog, takes
 * a separate path through canceled(). That path stores a rating of 0, clears tracking data and
 * reports the cancellation instead. Once mIsPosted is set, further rating changes are ignored.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.AppRateUtil;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.PrefUtils;

import java.util.HashMap;
import java.util.Map;

public class RateAppDialogFragment extends DialogFragment {

    private final static String TAG = "RateAppDialogFragment";

    /**
     * A single instance is reused so that removeCallbacks can find and drop the pending submission
     * before a new one is posted.
     */
    final RatingRunnable mRunnable = new RatingRunnable();
    /**
     * Set only by the runnable when it runs. Nothing in this class resets it, so at most one
     * rating is submitted per fragment instance.
     */
    boolean mIsPosted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.dialog_rate_app, container, false);

        // A tap on the root area counts as a cancel. It runs the same bookkeeping as a back press
        // and then dismisses.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canceled();
                safeDismiss();
            }
        });

        final TextView titleView = (TextView) rootView.findViewById(R.id.text_title);
        // The title and the body both take the app name as their format argument.
        titleView.setText(getString(R.string.rate_app_title, getString(R.string.app_name)));

        final TextView textView = (TextView) rootView.findViewById(R.id.text_text);
        textView.setText(getString(R.string.rate_app_text, getString(R.string.app_name)));

        final RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(final RatingBar ratingBar, float rating, boolean fromUser) {
                // After a submission has fired, later changes, such as the bar settling, must not
                // schedule a second one.
                if (mIsPosted) {
                    return;
                }
                // Debounce rating changes before submitting
                ratingBar.removeCallbacks(mRunnable);
                // The float is truncated toward zero, so 3.5 stars becomes 3 and later routes to
                // the feedback dialog.
                mRunnable.setRating((int) rating);
                // Every change within 500 ms replaces the pending one. Dragging from 1 to 5 stars
                // therefore submits only 5.
                ratingBar.postDelayed(mRunnable, 500L);
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a title-less dialog with a transparent window background, so only the inflated
        // layout is visible. The window is dimmed to 0.7 on API 14 and later.
        final AppCompatDialog dialog = new AppCompatDialog(getActivity(), getTheme());

        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.getWindow().setDimAmount(0.7f);
        }

        return dialog;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or outside touch gets the same bookkeeping as tapping the root view.
        canceled();
    }

    /**
     * Reports a declined prompt. Without a context, for example once the fragment is detached,
     * only the analytics event is sent. The request has no listener, so its outcome is not handled
     * here.
     */
    void canceled() {
        AnalyticsManager.sendEvent("Event::AppRate::Rate[Cancel]");
        final Context context = getContext();
        if (context != null) {
            PrefUtils.setAppRating(context, 0);
            AppRateUtil.clearTrackingData(context);
            if (HelpUtils.isOnline(context)) {
                final BaseRequest request = new SimpleGsonRequest<>(BaseResponse.class, 1,
                        "https://api.calmedor.com/v6/user/showRatePopup", null);
                // Caching is off so that each cancel actually reaches the server.
                request.setShouldCache(false);
                WMApi.addDefaultParams(context, request);
                WMApi.getInstance().getRequestQueue().add(request);
            }
        }
    }

    /**
     * dismiss() throws IllegalStateException after the host has saved its state. The fallback
     * dismisses without that check.
     */
    void safeDismiss() {
        try {
            dismiss();
        } catch (final IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Carries the debounced rating from the listener to the submission. setRating must be called
     * before the runnable is posted.
     */
    class RatingRunnable implements Runnable {

        int rating;

        @Override
        public void run() {
            // Set first, so a rating change arriving while this runs is ignored.
            mIsPosted = true;
            try {
                final Map<String, Object> params = new HashMap<>();
                params.put("rating", rating);
                AnalyticsManager.sendEvent("Event::AppRate::Rate", params);
                final Context context = getContext();
                if (context != null) {
                    PrefUtils.setAppRating(context, rating);
                    AppRateUtil.markDone(context);
                    if (HelpUtils.isOnline(context)) {
                        final BaseRequest request = new SimpleGsonRequest<>(BaseResponse.class, 1,
                                "https://api.calmedor.com/v6/user/rateApp", null);
                        request.setShouldCache(false);
                        request.addParam("rate", Integer.valueOf(rating));
                        WMApi.addDefaultParams(context, request);
                        WMApi.getInstance().getRequestQueue().add(request);
                    }
                }
                safeDismiss();
                // Ratings 0 to 3 lead to the feedback dialog, and 4 or 5 to the gratitude dialog.
                // The follow-up is shown after this dialog is dismissed, so the two are not on
                // screen together.
                if (rating < 4) {
                    new RateFeedbackDialogFragment().show(getFragmentManager(), "rate_feedback_dialog");
                } else {
                    new RateGratitudeDialogFragment().show(getFragmentManager(), "rate_gratitude_dialog");
                }
            } catch (Exception e) {
                // ignore
            }

        }

        void setRating(int rating) {
            this.rating = rating;
        }
    }

}
