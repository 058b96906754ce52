/*
 * Shows a rating from 0 to 100 on a progress wheel and, when allowed, offers to buy rating points
 * for coins. getInstance packs the rating and an own-rating flag, onCreate unpacks them, and
 * onViewCreated picks the texts and either the purchase buttons or a plain own-rating label. A
 * button click sends a buyRating request through the superclass's sendRequest. The onSuccess,
 * onError and onShowDoneView overrides report analytics, refresh from the stored user rating and
 * then close or chain to an own-rating dialog. The user rating stored in shared preferences is
 * treated as the current value throughout.
 */
package com.calmedor.android.app.ui.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.ui.widget.ProgressWheel;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.PrefUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class RatingDialogFragment extends AsyncDialogFragment implements View.OnClickListener {

    /**
     * Fallback price table, keyed by the amount as a string. The "10" entry prices the +10 button
     * and the "100" entry prices the 100 button.
     */
    private static final String DEFAULT_RATING_PRICES_JSON = "{\"10\":20,\"100\":100}";
    private ProgressWheel mWheelView;
    /**
     * Set only when the balance view is not used and the user is not a guest. Otherwise it stays
     * null and updateOwnRatingView does nothing.
     */
    private TextView mRatingView;

    private int mRating;
    /**
     * Set on each click to 10 or 100 and used in the success and error analytics event names.
     */
    private int mAmount;
    private int mRedColor;
    private int mGreenColor;
    private int mYellowColor;
    private boolean mIsOwn;

    /**
     * The rating and flag travel in the arguments bundle, so they survive the fragment being
     * recreated.
     */
    public static RatingDialogFragment getInstance(final int rating, final boolean isOwn) {
        RatingDialogFragment fragment = new RatingDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("rating", rating);
        bundle.putBoolean("is_own", isOwn);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.content_rating;
    }

    @Override
    protected boolean useHeartProgress() {
        return true;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // Missing arguments give a non-own rating of 0.
        mIsOwn = args != null && args.getBoolean("is_own", false);
        mRating = args != null ? args.getInt("rating", 0) : 0;
        final Context context = getContext();
        // Colors are resolved once here, so updateWheelView can run before any view exists.
        mRedColor = ContextCompat.getColor(context, R.color.red);
        mGreenColor = ContextCompat.getColor(context, R.color.green);
        mYellowColor = ContextCompat.getColor(context, R.color.yellow);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mWheelView = (ProgressWheel) view.findViewById(R.id.rating_wheel);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView messageView = (TextView) view.findViewById(R.id.message);

        // Shows the passed-in rating first. onResume may replace it with the stored one when
        // mIsOwn is set.
        updateWheelView(mRating);

        // 90 is the same boundary used for the yellow wheel color and in useBalanceView.
        boolean popular = mRating >= 90;

        // Own rating: a fixed title, with the message depending on popularity. Someone else's
        // rating: the title and message both depend on popularity.
        if (mIsOwn) {
            titleView.setText(R.string.rating_title);
            if (popular) {
                messageView.setText(R.string.rating_message_other);
            } else {
                messageView.setText(R.string.rating_message);
            }
        } else {
            if (popular) {
                titleView.setText(R.string.rating_title_popular);
                messageView.setText(R.string.rating_message_popular);
            } else {
                titleView.setText(R.string.rating_title_other);
                messageView.setText(R.string.rating_message_other);
            }
        }

        final Context context = getContext();

        if (useBalanceView()) {
            setupTopUpRating(view);
        } else {
            // Guests get neither the purchase buttons nor the own-rating label.
            if (!PrefUtils.isAsGuest(context)) {
                mRatingView = (TextView) view.findViewById(R.id.balance);
                mRatingView.setVisibility(View.VISIBLE);
                mRatingView.setTextColor(ContextCompat.getColor(context, R.color.red));
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(mRatingView, R.drawable.profile_icon_rating, 0, 0, 0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final Context context = getContext();
        final SharedPreferences pref = PrefUtils.getSharedPreferences(context);
        // Re-read on every resume, so a purchase made while the fragment was paused is reflected.
        final int rating = pref.getInt(WMApp.PREF_USER_RATING, 0);
        if (mIsOwn) {
            mRating = rating;
            updateWheelView(mRating);
        }
        // The label always shows the user's own stored rating, even when the wheel shows someone
        // else's.
        updateOwnRatingView(rating);
    }

    @Override
    protected boolean useBalanceView() {
        final Context context = getContext();
        // Without a context the own rating defaults to 90, which makes the second condition false,
        // so mIsOwn alone decides.
        final int rating = context != null ?  PrefUtils.getSharedPreferences(context).getInt(WMApp.PREF_USER_RATING, 0) : 90;
        // && binds before ||. Example: viewing a rating of 95 with a stored rating of 40 gives
        // true, but a stored rating of 92 gives false.
        return mIsOwn || mRating >= 90 && rating < 90;
    }

    @Override
    protected void onShowDoneView() {
        final View view = getView();
        if (view != null) {
            // The 400 ms pause leaves the done state visible briefly before the dialog closes or
            // chains.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mIsOwn) {
                        // Viewing someone else's rating: after a purchase, this dialog is replaced
                        // by one showing the user's own rating.
                        showOwnRating();
                    } else {
                        safeDismiss();
                    }
                }
            }, 400L);
        } else {
            // With no view there is nothing to post on, so the same choice runs at once.
            if (!mIsOwn) {
                showOwnRating();
            } else {
                safeDismiss();
            }
        }
    }

    @Override
    protected void onSuccess(final BaseResponse<?> result) {
        super.onSuccess(result);
        AnalyticsManager.sendEvent("Billing::ForCoins::Rating[" + mAmount + "]");
        // Falls back to the application object when detached, so the preference read below still
        // works.
        final Context context = getContext() != null ? getContext() : WMApp.getApp();
        if (!FlavorHelper.isX()) {
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            logger.logEvent("Purchase_ForCoins");
            logger.logEvent("Purchase_ForCoins_Rating");
        }
        final SharedPreferences pref = PrefUtils.getSharedPreferences(context);
        final int rating = pref.getInt(PrefUtils.PREF_USER_RATING, 0);
        // Only the own-rating wheel follows the stored value. A wheel showing someone else's
        // rating is left unchanged.
        if (mIsOwn) {
            mRating = rating;
            updateWheelView(mRating);
        }
        updateOwnRatingView(rating);
    }

    @Override
    protected void onError(final VolleyError error) {
        final NetworkResponse response = error.networkResponse;
        final Map<String, Object> params = new HashMap<>();
        // The status code is sent when a network response exists. Otherwise, as after a timeout,
        // an empty string is sent.
        params.put("status", response != null ? Integer.valueOf(response.statusCode) : "");
        AnalyticsManager.sendEvent("Billing::ForCoins::Rating[" + mAmount + "]::Error", params);
        super.onError(error);
    }

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        if (!HelpUtils.isOnline(context)) {
            Toast.makeText(v.getContext(), R.string.dialog_no_connection_message, Toast.LENGTH_SHORT).show();
            return;
        }
        // action_container2 is the +10 button. Any other clicked view buys 100.
        mAmount = v.getId() == R.id.action_container2 ? 10 : 100;

        final Type type = new TypeToken<StateResponse<JsonElement>>() {}.getType();
        // Method 1 with this fragment as the listener. The response is parsed as StateResponse
        // wrapping a raw JsonElement.
        final BaseRequest request = new SimpleGsonRequest<>(type, 1, "https://api.calmedor.com/v6/billing/buyRating", this);
        request.addParam("amount", Integer.valueOf(mAmount));

        sendRequest(request);
    }

    private void updateOwnRatingView(final int rating) {
        if (mRatingView != null) {
            // Zero or negative ratings are shown as NEW instead of a number.
            mRatingView.setText(rating >= 1 ? String.valueOf(rating) : "NEW");
        }
    }

    private void updateWheelView(final int rating) {
        int ratingColor;
        // Below 30 is red, 30 to 89 is green, and 90 and above is yellow.
        if (rating < 30) {
            ratingColor = mRedColor;
        } else if (rating < 90) {
            ratingColor = mGreenColor;
        } else {
            ratingColor = mYellowColor;
        }
        mWheelView.setBarColor(ratingColor);
        mWheelView.setTextColor(ratingColor);
        // Each point is 3.6 degrees of the 360-degree wheel. A rating of 50 gives 180, and 75
        // gives 270.
        mWheelView.setProgress(Math.round(360 / 100f * rating));
        mWheelView.setText(rating >= 1 ? String.valueOf(rating) : "NEW");

    }

    private void setupTopUpRating(final View view) {
        final Context context = view.getContext();

        if (PrefUtils.isAsGuest(context)) {
            return;
        }
        final SharedPreferences pref = PrefUtils.getSharedPreferences(context);

        final int rating = pref.getInt(WMApp.PREF_USER_RATING, 0);
        // At the maximum rating of 100 there is nothing to buy, so neither button is shown.
        if (rating == 100) {
            return;
        }

        final View containerView = view.findViewById(R.id.action_container);
        final View containerView2 = view.findViewById(R.id.action_container2);

        final SharedPreferences prefPrices = context.getSharedPreferences("prices", Context.MODE_PRIVATE);
        // Prices come from the "prices" preferences file and fall back to the built-in table when
        // none are stored.
        final String json = prefPrices.getString("pref_rating", DEFAULT_RATING_PRICES_JSON);
        final Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Integer>>() {}.getType();
        Map<String, Integer> prices = null;
        // An empty string, unparsable JSON or a null parse result all end with prices null, which
        // falls through to the default below.
        if (!TextUtils.isEmpty(json)) {
            try {
                prices = (Map<String, Integer>) gson.fromJson(json, type);
            } catch (Exception e) {
                //ignore
            }
        }
        if (prices == null) {
            prices = (Map<String, Integer>) gson.fromJson(DEFAULT_RATING_PRICES_JSON, type);
        }

        containerView.setVisibility(View.VISIBLE);
        containerView.setOnClickListener(this);
        ((TextView) containerView.findViewById(R.id.price)).setText(String.valueOf(prices.get("100")));
        ((TextView) containerView.findViewById(R.id.action)).setText(getString(R.string.rating_action_mask, "100"));

        // The +10 option is offered only below 50. From 50 to 99 only the 100 option is shown.
        if (rating < 50) {
            containerView2.setVisibility(View.VISIBLE);
            containerView2.setOnClickListener(this);
            ((TextView) containerView2.findViewById(R.id.price2)).setText(String.valueOf(prices.get("10")));
            ((TextView) containerView2.findViewById(R.id.action2)).setText(getString(R.string.rating_action_mask, "+10"));
        }
    }

    private void showOwnRating() {
        // This dialog is dismissed before the replacement is shown, so the two never stack.
        safeDismiss();
        final Context context = getContext();
        if (context == null) {
            return;
        }
        try {
            FragmentManager fm = getFragmentManager();
            if (fm == null) {
                return;
            }
            Fragment fr = fm.findFragmentByTag("dialog_result");
            // The dialog_result tag prevents a second own-rating dialog when one is already
            // attached.
            if (fr == null) {
                RatingDialogFragment.getInstance(PrefUtils.getSharedPreferences(context).getInt(WMApp.PREF_USER_RATING, 0), true)
                        .show(getFragmentManager(), "dialog_result");
            }
        } catch (Exception e) {
            // ignore
        }
    }
}
