/*
 * Shows the dialog that appears when the user has no requests left: a countdown until more become
 * available, the prices of three top-up packs and a title with the per-gender limit. A tap on a
 * pack checks connectivity, stores the chosen good id in mGoodId and sends a POST through the
 * inherited sendRequest, and the onSuccess and onError overrides later read that same field to tag
 * analytics events. The remaining time and the chosen good both go into the saved state, so a
 * recreated dialog resumes the countdown and still logs the right pack.
 */
package com.calmedor.android.app.ui.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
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
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.PrefUtils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class OutOfWMDialogFragment extends AsyncDialogFragment implements View.OnClickListener {
    private static final String GOOD_WM_10 = "com.calmedor.int.wm_10";
    private static final String GOOD_WM_50 = "com.calmedor.int.wm_50";
    private static final String GOOD_WM_UNLIMITED = "com.calmedor.int.wm_999";

    /**
     * Fallback price table; the keys "10", "50" and "0" are read for the few, normal and unlimited
     * price views respectively.
     */
    private static final String DEFAULT_WANNAMEETS_PRICES_JSON = "{\"10\":10,\"50\":30,\"0\":299}";
    /**
     * Shown as the denominator in the title, e.g. "(0/20)" for male users and "(0/50)" otherwise.
     */
    private static final int LIMIT_MALE = 20;
    private static final int LIMIT_FEMALE = 50;

    private static final String ARG_TIME_LEFT = "time_left";
    private static final String STATE_TIME_LEFT = "state_time_left";
    private static final String STATE_GOOD_ID = "state_good_id";


    /**
     * Remaining countdown in milliseconds, overwritten on every tick so a state save records how
     * much time is actually left rather than the starting value.
     */
    private long mTimeLeft;
    private CountDownTimer mTimer;
    private TextView mTimeLeftView;
    /**
     * Good id of the last tapped pack, or null; it outlives the click so the asynchronous success
     * and error callbacks can name the pack in analytics.
     */
    private String mGoodId;


    public static OutOfWMDialogFragment getInstance(long timeLeft) {
        Bundle args = new Bundle();
        args.putLong(ARG_TIME_LEFT, timeLeft);
        OutOfWMDialogFragment d = new OutOfWMDialogFragment();
        d.setArguments(args);
        return d;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mTimeLeft = savedInstanceState.getLong(STATE_TIME_LEFT, 0);
            mGoodId = savedInstanceState.getString(STATE_GOOD_ID);
        } else {
            // Without arguments the time is 0, which makes the view show the "available now" text
            // at once.
            mTimeLeft = getArguments() != null ? getArguments().getLong(ARG_TIME_LEFT, 0) : 0;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get time-left view
        mTimeLeftView = (TextView) view.findViewById(R.id.info);
        if (mTimeLeft > 0) {
            // Formatting a millisecond count in UTC as a clock time renders a duration, e.g.
            // 3725000 ms becomes 01:02:05.
            final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            mTimeLeftView.setText(sdf.format(mTimeLeft));

            // Ticks once per second, rewriting the label and mTimeLeft; onFinish resets the time
            // to 0 so a later recreation skips the countdown.
            mTimer = new CountDownTimer(mTimeLeft, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    mTimeLeftView.setText(sdf.format(millisUntilFinished));
                    mTimeLeft = millisUntilFinished;
                }

                @Override
                public void onFinish() {
                    mTimeLeft = 0;
                    onTimerFinish();
                }
            }.start();
        } else {

            // Nothing left to wait for, so the label goes straight to the finished text.
            onTimerFinish();
        }

        // Prices come from a private "prices" preference file, falling back to the built-in JSON
        // when the key is absent.
        final SharedPreferences prefs = getContext().getSharedPreferences("prices", Context.MODE_PRIVATE);
        final String pricesJson = prefs.getString("pref_wannameets",
                DEFAULT_WANNAMEETS_PRICES_JSON);
        final Gson gson = new Gson();
        final Type type = new TypeToken<Map<String, Integer>>() {}.getType();
        Map<String, Integer> prices = null;
        // Any parse failure is swallowed and turned into null so the defaults below take over.
        if (!TextUtils.isEmpty(pricesJson)) {
            try {
                prices = gson.fromJson(pricesJson, type);
            } catch (Exception e) {
                prices = null;
            }
        }

        // Also covers a stored JSON literal null, which Gson returns as null rather than throwing.
        if (prices == null) {
            prices = gson.fromJson(DEFAULT_WANNAMEETS_PRICES_JSON, type);
        }
        ((TextView) view.findViewById(R.id.price_few)).setText(String.valueOf(prices.get("10")));
        ((TextView) view.findViewById(R.id.price_normal)).setText(String.valueOf(prices.get("50")));
        ((TextView) view.findViewById(R.id.price_unlimited)).setText(String.valueOf(prices.get("0")));

        view.findViewById(R.id.get_few).setOnClickListener(this);
        view.findViewById(R.id.get_normal).setOnClickListener(this);
        view.findViewById(R.id.get_unlimited).setOnClickListener(this);

        // set title with limit value
        final boolean male = "male".equals(PrefUtils.getSharedPreferences(getContext()).getString(PrefUtils.PREF_USER_GENDER, "male"));
        // Gender defaults to male when the preference is unset.
        final String limitText = "(0/" + (male ? LIMIT_MALE : LIMIT_FEMALE) + ")";
        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.out_of_requests_title, limitText));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persist the live countdown and chosen good so onCreate can restore them after
        // recreation.
        outState.putLong(STATE_TIME_LEFT, mTimeLeft);
        outState.putString(STATE_GOOD_ID, mGoodId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer writes into mTimeLeftView, so it must stop when the view goes away; cancelling
        // also prevents onFinish from running later.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Offline taps only show a toast; mGoodId keeps its previous value.
        if (!HelpUtils.isOnline(v.getContext())) {
            Toast.makeText(v.getContext(), R.string.dialog_no_connection_message, Toast.LENGTH_SHORT).show();
            return;
        }

        switch (v.getId()) {
            case R.id.get_few: {
                mGoodId = GOOD_WM_10;
                break;
            }
            case R.id.get_normal: {
                mGoodId = GOOD_WM_50;
                break;
            }
            case R.id.get_unlimited: {
                mGoodId = GOOD_WM_UNLIMITED;
                break;
            }
            // Unknown views clear the good id, which the check below treats as "send nothing".
            default: {
                mGoodId = null;
                break;
            }
        }


        if (!TextUtils.isEmpty(mGoodId)) {
            final Type type = new com.google.gson.reflect.TypeToken<StateResponse<JsonElement>>() {}.getType();
            // method 1 is POST
            final BaseRequest request = new SimpleGsonRequest(type,
                    1,
                    "https://api.dating.example/v6/billing/topUpWannaMeets",
                    this);
            request.addParam("good_id", mGoodId);
            sendRequest(request);
        }
    }


    @Override
    protected void onSuccess(BaseResponse<?> response) {
        super.onSuccess(response);
        if (mGoodId != null) {
            AnalyticsManager.sendEvent("Billing::ForCoins::"+mGoodId);
        }
        // Falls back to the application context when the fragment is already detached by the time
        // the response arrives.
        final Context context = getContext() != null ? getContext() : WMApp.getApp();
        if (!FlavorHelper.isX()) {
            final AppEventsLogger logger = AppEventsLogger.newLogger(context);
            logger.logEvent("Purchase_ForCoins");
            logger.logEvent("Purchase_ForCoins_Wannameets");
        }
    }

    @Override
    protected void onError(VolleyError volleyError) {
        if (mGoodId != null) {
            NetworkResponse networkResponse = volleyError.networkResponse;
            Map<String, Object> map = new HashMap<>();
            // The status code is present only when the server answered; pure network failures log
            // an empty string instead.
            map.put("status", networkResponse != null
                    ? networkResponse.statusCode
                    : "");
            AnalyticsManager.sendEvent("Billing::ForCoins::"+mGoodId+"::Error", map);
        }
        // Analytics run before the base class handles the error.
        super.onError(volleyError);
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.content_out_of_wannameets;
    }

    private void onTimerFinish() {
        mTimeLeftView.setText(R.string.out_of_requests_available_now);
    }
}
