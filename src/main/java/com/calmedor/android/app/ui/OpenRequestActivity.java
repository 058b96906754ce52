/*
 * An activity, shown as a dialog-style window, that lets the user unlock requests in one of two
 * ways: spend coins through a POST request run by a retained AsyncFragment, or buy a subscription
 * through the billing flow in InAppBaseActivity. The payment options are built in onUpdateUI, but
 * only once checkReady reports that no coin request is in flight and the store inventory has
 * arrived. They are ranked by Config.REQUESTS_PAYMENT and shown in a ViewPager, where a page
 * listener restyles the action button and the indicator for the selected option. Results for the
 * coin request come back through onResponse or onErrorResponse, and onCreate replays them from the
 * retained fragment after a configuration change. Both success paths run showDoneView, which
 * animates a check mark and then finishes with RESULT_OK.
 */
package com.calmedor.android.app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.TextViewCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.TimeToRenew;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.StringRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.adapter.StoreAdapter;
import com.calmedor.android.app.ui.animation.DrawableColorAnimator;
import com.calmedor.android.app.ui.dialog.SimpleDFragment;
import com.calmedor.android.app.ui.view.AnimatedPathView;
import com.calmedor.android.app.ui.widget.CirclePageIndicator;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.Config;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.IABUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;
import com.yandex.metrica.YandexMetrica;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

/**
 * Coin-purchase results arrive through the AsyncFragment.Callbacks methods onResponse and
 * onErrorResponse. Subscription results arrive through onSubscribed, which overrides a method of
 * the billing base class.
 */
public class OpenRequestActivity extends InAppBaseActivity implements AsyncFragment.Callbacks {
    private static final String TAG = LogUtils.makeLogTag("OpenRequestActivity");
    /**
     * Coin price shown on the coins page when the "prices" preferences hold no "pref_requests"
     * value.
     */
    private static final int DEFAULT_PRICE_OPEN_REQUESTS = 50;

    /**
     * Serves two roles: the intent extra that picks the first page, and the key under which the
     * current page is saved across recreation.
     */
    public static final String EXTRA_PAGE = "extra_page";

    private ViewGroup mProgressView;
    private View mActionView;
    private TextView mActionTextView;
    private TextView mActionPriceView;
    private TextView mBalanceView;
    private ViewPager mViewPager;
    private CirclePageIndicator mCircleIndicator;
    private PaymentPagerAdapter mAdapter;
    private DrawableColorAnimator mColorAnimator;

    /**
     * Last selected page index. It is re-applied after onUpdateUI rebuilds the list, because when
     * it is first set the list may still be empty.
     */
    private int mPosition;
    /**
     * The adapter holds this exact list instance, so the list is always changed in place with
     * clear and addAll and never reassigned; a new list would not reach the pager.
     */
    private List<Payment> mPayments = new ArrayList<Payment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_requests);

        // setFinishOnTouchOutside only exists from API 11. Turning it off keeps a tap outside the
        // window from dismissing the activity while a purchase is running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        }

        mProgressView = (ViewGroup) findViewById(R.id.progress_container);
        mActionView = findViewById(R.id.action_container);
        mActionTextView = (TextView) mActionView.findViewById(R.id.txt_action);
        mActionPriceView = (TextView) mActionView.findViewById(R.id.txt_price);
        mBalanceView = (TextView) findViewById(R.id.balance);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mCircleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        int size = (int) getResources().getDimension(R.dimen.progress_size);
        // The progress container shows a heartbeat indicator sized from a dimension resource.
        // setWaitScreen and checkReady later show and hide the same container.
        UIUtils.setupHeartBeatProgress(mProgressView, size);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The check-mark view is inflated into the progress container, so it appears on the same
        // overlay. showDoneView finds it again by R.id.done_container.
        inflater.inflate(R.layout.done_path_view, mProgressView, true);
        AnimatedPathView doneView = (AnimatedPathView) mProgressView.findViewById(R.id.done_container);
        doneView.setSvgFilename("svg/done.svg");
        doneView.setFillColor(Color.WHITE);
        doneView.setStrokeColor(Color.WHITE);

        mActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while the activity is already closing, for example after a purchase
                // has succeeded.
                if (isFinishing()) {
                    return;
                }
                Context context = v.getContext();
                if (!HelpUtils.isOnline(context)) {
                    Toast.makeText(context, R.string.dialog_no_connection_message, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reads the pager's current item at tap time instead of mPosition. An index
                // outside the list does nothing.
                int position = mViewPager.getCurrentItem();
                Payment payment = position >= 0 && position < mPayments.size() ? mPayments.get(position) : null;
                if(payment != null && payment.type != null) {
                    switch (payment.type) {
                        case "coins":
                            AnalyticsManager.sendEvent("Tap::OpenRequests::Coins");
                            // The fragment added under this tag in onCreate. It runs the request
                            // and reports back through the Callbacks methods, which lets the
                            // result outlive a configuration change.
                            AsyncFragment asyncFragment = (AsyncFragment) getSupportFragmentManager().findFragmentByTag("async_fragment");
                            // method 1 is POST
                            BaseRequest<String> request = new StringRequest(1,
                                    "https://api.service.example/v6/billing/openRequests", asyncFragment);
                            WMApi.addDefaultParams(context, request);
                            request.setShouldCache(false);
                            asyncFragment.attemptRequest(request);
                            // The overlay stays up until onResponse or onErrorResponse handles the
                            // result.
                            setWaitScreen(true);
                            break;
                        case "subscription":
                            // A subscription page without wrapped SKU details does nothing when
                            // tapped.
                            if (payment.skuWrapper != null) {
                                AnalyticsManager.sendEvent("Tap::OpenRequests::Subscription");
                                onSkuClick(payment.skuWrapper.mSkuDetails);
                            }
                            break;
                    }
                }
            }
        });

        mAdapter = new PaymentPagerAdapter(mPayments);
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mAdapter);
        mCircleIndicator.setViewPager(mViewPager);

        mCircleIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Both colours are resolved once, when the listener is created, and reused on every
            // page change.
            int red = ContextCompat.getColor(OpenRequestActivity.this,  R.color.red);
            int yellow = ContextCompat.getColor(OpenRequestActivity.this,  R.color.yellow);
            @Override
            public void onPageSelected(int position) {
                mPosition = position;

                Payment payment = position >= 0 && position < mPayments.size() ? mPayments.get(position) : null;
                if(payment != null && payment.type != null) {
                    mActionView.setVisibility(View.VISIBLE);
                    switch (payment.type) {
                        case "coins":
                            // The coin price shown on the button comes from the "prices"
                            // preferences and falls back to DEFAULT_PRICE_OPEN_REQUESTS.
                            SharedPreferences prices = getSharedPreferences("prices", Context.MODE_PRIVATE);
                            int priceOpenRequests = prices.getInt("pref_requests", DEFAULT_PRICE_OPEN_REQUESTS);
                            mActionTextView.setGravity(Gravity.NO_GRAVITY);
                            mActionTextView.setText(R.string.open_requests_action_coins);
                            mActionPriceView.setVisibility(View.VISIBLE);
                            mActionPriceView.setText(String.valueOf(priceOpenRequests));
                            // The coin balance is only relevant when paying with coins, so it
                            // fades in here and fades out on the subscription page.
                            UIUtils.fadeIn(mBalanceView, false, false);
                            setBackgroundResource(mActionView, R.drawable.dialog_btn_yellow);
                            mCircleIndicator.setFillColor(yellow);
                            break;
                        case "subscription":
                            mActionTextView.setGravity(Gravity.CENTER);
                            mActionTextView.setText(R.string.open_requests_action_subs);
                            mActionPriceView.setVisibility(View.GONE);
                            UIUtils.fadeOut(mBalanceView, false, false);
                            setBackgroundResource(mActionView, R.drawable.dialog_btn_red);
                            mCircleIndicator.setFillColor(red);
                            break;
                    }
                } else {
                    // No valid page, for example before onUpdateUI has filled the list: the button
                    // and the balance are hidden.
                    mActionView.setVisibility(View.INVISIBLE);
                    mBalanceView.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The intent extra decides the page on first launch. After recreation, the page saved in
        // onSaveInstanceState is used instead.
        if (savedInstanceState == null) {
            mPosition = getIntent().getIntExtra(EXTRA_PAGE, 0);
        } else {
            mPosition = savedInstanceState.getInt(EXTRA_PAGE);
        }
        // setCurrentItem only fires the page listener when the page actually changes. When it is
        // already current, onPageSelected is called directly so the button is still styled or
        // hidden.
        if (mPosition != mViewPager.getCurrentItem()) {
            mViewPager.setCurrentItem(mPosition);
        } else {
            mCircleIndicator.onPageSelected(mPosition);
        }

        // Balance cached in preferences, shown as 0 when nothing is stored.
        int balanceValue = PrefUtils.getSharedPreferences(this).getInt(WMApp.PREF_USER_BALANCE, 0);
        mBalanceView.setText(String.valueOf(balanceValue));
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(mBalanceView, R.drawable.profile_icon_coins, 0, 0, 0);

        AsyncFragment asyncFragment = (AsyncFragment) getSupportFragmentManager().findFragmentByTag("async_fragment");

        // If the Fragment is non-null, then it is currently being retained across a configuration change.
        if (asyncFragment == null) {
            asyncFragment = new AsyncFragment();
            getSupportFragmentManager().beginTransaction().add(asyncFragment, "async_fragment").commit();
        } else {
            // A retained fragment that has finished holds either an error or a response that
            // arrived while no activity was attached. It is delivered here so the wait screen and
            // done animation match the outcome.
            if (!asyncFragment.isInProgress()) {
                if (asyncFragment.getError() != null) {
                    onErrorResponse(asyncFragment.getUrl(), asyncFragment.getError());
                } else if (asyncFragment.getResponse() != null) {
                    onResponse(asyncFragment.getUrl(), asyncFragment.getResponse());
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        YandexMetrica.onResumeActivity(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The window background is cleared after resume so only the layout's own content is drawn
        // behind the dialog.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Shows the progress overlay while a coin request is in flight or the inventory is still
        // missing, and hides it otherwise.
        checkReady();
    }

    @Override
    protected void onPause() {
        YandexMetrica.onPauseActivity(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back on recreation.
        outState.putInt(EXTRA_PAGE, mViewPager.getCurrentItem());
    }

    @Override
    protected void onSubscribed(Purchase purchase) {
        // A completed subscription purchase ends the activity the same way a coin purchase does.
        showDoneView();
    }

    @Override
    protected void onUpdateUI() {
        // The list is only rebuilt once no request is in flight and the inventory has arrived.
        // Otherwise the current pages are left alone.
        if (checkReady()) {
            List<Payment> payments = new ArrayList<Payment>();
            Payment payment;

            // The coin option is always added and always grants one day; it sets no price, so its
            // price label stays hidden.
            payment = new Payment();
            payment.type = "coins";
            payment.color = ContextCompat.getColor(this, R.color.yellow);
            payment.imageResId = R.drawable.ic_coins_2;
            payment.title = getString(R.string.open_requests_title_coins);
            payment.message = getString(R.string.open_requests_access_for,
                    "1 " + getString(R.string.day).toLowerCase());
            payments.add(payment);

            // If any subscription SKUs come back, exactly one is picked and offered as the second
            // option.
            Collection<SkuDetails> skuDetails = getSkuCollection("subs", 1);
            if (skuDetails != null && skuDetails.size() > 0) {
                List<SkuDetails> details = new ArrayList<SkuDetails>(skuDetails);
                // Sorts by period length, except that a 1-day period ranks after everything else.
                // With 1 and 30 days, compare gives 30 - 1 = 29, so the 1-day SKU goes later. With
                // 7 and 30 days it gives -23, so 7 goes first. Element 0 is therefore the shortest
                // period other than one day, and a 1-day SKU is only picked when every SKU is
                // 1-day.
                Collections.sort(details, new Comparator<SkuDetails>() {
                    @Override
                    public int compare(SkuDetails skuDetails, SkuDetails skuDetails2) {
                        int days1 = IABUtils.getSubscriptionPeriodDays(skuDetails.getSku());
                        int days2 = IABUtils.getSubscriptionPeriodDays(skuDetails2.getSku());

                        if (days1 == 1 || days2 == 1) {
                            return days2 - days1;
                        }
                        return days1 - days2;
                    }
                });
                SkuDetails skuDetail = details.get(0);
                payment = new Payment();
                payment.type = "subscription";
                payment.color = ContextCompat.getColor(this, R.color.red);
                payment.imageResId = R.drawable.ic_renew;
                payment.title = getString(R.string.open_requests_title_subs);
                payment.message = skuDetail.getDescription();
                payment.skuWrapper = new StoreAdapter.WrappedSkuDetails(skuDetail);
                String dayPrice = null;
                try {
                    // Formats the wrapper's per-day price in the SKU's currency. Any exception
                    // here, such as an unknown currency code, leaves dayPrice null, and the price
                    // then falls back to the store's own price string.
                    Currency currency = Currency.getInstance(payment.skuWrapper.mCurrencyCode);
                    NumberFormat format = NumberFormat.getCurrencyInstance();
                    format.setCurrency(currency);
                    if (payment.skuWrapper.mDayPrice > 0) {
                        dayPrice = format.format(payment.skuWrapper.mDayPrice);
                    }
                } catch (Exception e) {
                }
                if (!TextUtils.isEmpty(dayPrice)) {
                    String price = dayPrice + " / " + getString(R.string.day).toLowerCase();
                    SpannableString string = new SpannableString(price);
                    // The " / day" suffix is drawn at 12dp while the amount keeps its normal size.
                    // For dayPrice "$0.33" (5 chars) and text "$0.33 / day", the span runs from
                    // index 5 to the end.
                    string.setSpan(new AbsoluteSizeSpan(12, true), dayPrice.length(),
                            string.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    payment.price = string;
                } else {
                    payment.price = payment.skuWrapper.mSkuDetails.getPrice();
                }
                payments.add(payment);
            }

            // Ranks options by their value in Config.REQUESTS_PAYMENT, smallest first; a type
            // missing from the map goes last. For example, if the map gave subscription 1 and
            // coins 2, the subscription page would come first.
            Collections.sort(payments, new Comparator<Payment>() {
                @Override
                public int compare(Payment item1, Payment item2) {
                    Integer value1 = Config.REQUESTS_PAYMENT.get(item1.type);
                    Integer value2 = Config.REQUESTS_PAYMENT.get(item2.type);
                    if (value1 == null || value2 == null) {
                        return value1 == null ? (value2 == null ? 0 : 1) : -1;
                    }
                    return value1 - value2;
                }
            });

            // Updated in place because the adapter keeps this list. The indicator is then
            // refreshed, and the listener is run again for the saved position so the button
            // matches the new pages.
            mPayments.clear();
            mPayments.addAll(payments);
            mAdapter.notifyDataSetChanged();
            mCircleIndicator.notifyDataSetChanged();
            mCircleIndicator.onPageSelected(mPosition);
        }
    }

    @Override
    void setWaitScreen(boolean set) {
        // The progress background is attached the first time the wait screen is shown and kept
        // from then on. This gives the overlay a solid backing while a purchase runs.
        if (set && mProgressView.getBackground() == null) {
            LogUtils.dt(TAG, "setWaitScreen: set progress background");
            mProgressView.setBackgroundResource(R.drawable.dialog_progress_bg);
        }
        UIUtils.showHideClickableView(mProgressView, set, true);
    }

    @Override
    protected void applyWindowsInset(int inset, int systemUiVisibility) {
        // do not apply windows insets
    }

    @Override
    public void onResponse(String url, String response) {
        LogUtils.dt(TAG, "Open requests for coins: response=" + response);
        // A null body is treated as a server error, so the overlay is dismissed and the user gets
        // a message.
        if (response == null) {
            onErrorResponse(url, new ServerError());
            return;
        }

        StateResponse<TimeToRenew> data;
        try {
            // Parses the body into a StateResponse holding TimeToRenew data. Any parse failure
            // falls through to the same generic server error as a null body.
            data = (StateResponse<TimeToRenew>) SimpleGsonRequest.createGson().fromJson(response,
                    new TypeToken<StateResponse<TimeToRenew>>() {
            }.getType());
        } catch (Exception e) {
            data = null;
            LogUtils.et(TAG, "Can't parse JSON: " + response, e);
        }

        if (data == null) {
            onErrorResponse(url, new ServerError());
            return;
        }

        // When result is "error", the message field carries a status code as text. It is wrapped
        // in a NetworkResponse so onErrorResponse handles it like an HTTP status; for example
        // "606" opens the confirm-email dialog. A message that is not a number gives a ServerError
        // with no response, which ends in a toast.
        if ("error".equalsIgnoreCase(data.result)) {
            com.android.volley.NetworkResponse networkResponse;
            try {
                int errorStatusCode = Integer.parseInt(data.message);
                networkResponse = new com.android.volley.NetworkResponse(errorStatusCode, null, null, true);
            } catch (NumberFormatException e) {
                onErrorResponse(url, new ServerError(null));
                return;
            }
            onErrorResponse(url, new ServerError(networkResponse));
            return;
        }

        LogUtils.dt(TAG, "Open requests for coins: data=" + data.data);

        // Remaining access time in seconds. It defaults to one day, 86400 seconds, when the
        // response has no data.
        long timeLeft = data.data != null ? data.data.timeLeft : TimeUnit.DAYS.toSeconds(1);
        PrefUtils.getSharedPreferences(this).edit().putLong(PrefUtils.PREF_REQUESTS_TIME_LEFT, timeLeft).apply();
        // The user state is stored only when the response includes one.
        if (data.state != null) {
            PrefUtils.putUserState(this, data.state);
        }

        AnalyticsManager.sendEvent("Billing::ForCoins::Requests");
        // The Facebook purchase events are logged only when FlavorHelper.isX() is false. The
        // analytics event above is sent in every case.
        if (!FlavorHelper.isX()) {
            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            logger.logEvent("Purchase_ForCoins");
            logger.logEvent("Purchase_ForCoins_OpenRequests");
        }

        showDoneView();
    }

    @Override
    public void onErrorResponse(String url, VolleyError error) {
        // The overlay is hidden first, so every error path, including those that open a dialog or
        // another screen, leaves the window usable again.
        setWaitScreen(false);

        boolean handled = false;
        com.android.volley.NetworkResponse networkResponse = error != null ? error.networkResponse : null;

        Map<String,Object> params = new HashMap<String,Object>();
        // Analytics status looks like "error::606", or just "error::" when the error has no
        // network response.
        params.put("status", "error::" + (networkResponse != null ? networkResponse.statusCode : ""));
        AnalyticsManager.sendEvent("Billing::ForCoins::Requests", params);

        if (networkResponse != null) {
            switch (networkResponse.statusCode) {
                // Status 511 opens StoreActivity. handled stays false, so the 401 handler and the
                // toast below still run afterwards.
                case 511:
                    try {
                        startActivity(new Intent(this, StoreActivity.class));
                    } catch (Exception e) {}
                    break;
                case 606:
                    try {
                        FragmentManager fm = getSupportFragmentManager();
                        // Shows at most one confirm-email dialog. If it is already showing,
                        // handled stays false and the generic error path runs. The buttons offer
                        // either resending the email or signing in with email, depending on
                        // PrefUtils.shouldShowResendEmail.
                        if (fm != null && fm.findFragmentByTag("confirm_email_dialog") == null) {
                            boolean isShowResend = PrefUtils.shouldShowResendEmail(this);
                            SimpleDFragment.getInstance(0, null,
                                    getString(R.string.confirm_email_message2),
                                    getString(R.string.button_ok),
                                    isShowResend ? null : getString(R.string.auth_with_email),
                                    isShowResend ? getString(R.string.confirm_email_resend) : null)
                                    .show(fm, "confirm_email_dialog");
                            handled = true;
                        }
                    } catch (Exception e) {
                        LogUtils.et(TAG, "Can't show email verification dialog.", e);
                    }
                    break;
            }
        }

        // Falls back to the 401 handler from the base class, then to a toast with a message taken
        // from the error.
        if (!handled && !handle401ErrorResponse(error)) {
            Toast.makeText(this, VolleyErrorHelper.getMessage(error, this), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only when the retained fragment is idle and the inventory has been received;
     * otherwise the progress overlay is shown. onPostResume and onUpdateUI both depend on it.
     */
    private boolean checkReady() {
        AsyncFragment asyncFragment = (AsyncFragment) getSupportFragmentManager().findFragmentByTag("async_fragment");
        // A coin request in flight keeps the full wait screen, with its background, and blocks the
        // list from being rebuilt.
        if (asyncFragment.isInProgress()) {
            setWaitScreen(true);
            LogUtils.dt(TAG, "checkReady: false");
            return false;
        }
        boolean show = !isInventoryReceived();
        UIUtils.showHideClickableView(mProgressView, show, false);
        LogUtils.dt(TAG, "checkReady: " + !show);
        return !show;
    }

    private void showDoneView() {
        final View doneView = findViewById(R.id.done_container);
        // Without a done view there is nothing to animate, so the activity reports success and
        // closes at once.
        if (doneView == null) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        // Keeps the overlay up, since it also hosts the check mark.
        setWaitScreen(true);
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        final View progressView = mProgressView.findViewById(R.id.progress);
        // The heartbeat indicator fades out over half the short animation time and is then hidden,
        // making room for the check mark.
        ViewCompat.animate(progressView).alpha(0).setDuration(shortAnimTime / 2).withEndAction(new UIUtils.HideRunnable(progressView));

        doneView.setVisibility(View.VISIBLE);
        // The check mark starts fully transparent so it can fade in.
        ViewCompat.setAlpha(doneView, 0f);

        // A path view fades in and draws its SVG outline. Closing is deferred to the path view's
        // onAnimationEnd callback.
        if (doneView instanceof AnimatedPathView) {
            AnimatedPathView pathView = (AnimatedPathView) doneView;
            ViewCompat.animate(doneView).alpha(1).setDuration(shortAnimTime);
            pathView.setOnCallbackListener(new AnimatedPathView.OnCallbackListener() {
                @Override
                public void onReady() {
                }

                @Override
                public void onAnimationEnd() {
                    onShowDoneView();
                }
            });
            pathView.reveal();
        } else {
            // A plain view just fades in over 1.5 times the short animation time before the
            // delayed close starts.
            ViewCompat.animate(doneView).alpha(1).setDuration((int) (1.5f * shortAnimTime)).withEndAction(new Runnable() {
                @Override
                public void run() {
                    onShowDoneView();
                }
            });
        }
    }

    private void onShowDoneView() {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Leaves the finished check mark on screen for twice the platform short animation time
        // before returning RESULT_OK and finishing.
        mProgressView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    setResult(Activity.RESULT_OK);
                    finish();
                } catch (Exception e) {}
            }
        }, 2 * shortAnimTime);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setBackgroundResource(View view, @DrawableRes int resId) {
        // Before API 11 the drawable is set directly, with no colour transition.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            view.setBackgroundResource(resId);
            return;
        }
        // The animator is created once and reused for later page changes. Its onColorChanged
        // pushes each in-between colour to the indicator fill, so the indicator changes colour
        // along with the button.
        if (mColorAnimator == null) {
            mColorAnimator = new DrawableColorAnimator() {
                @Override
                protected void onColorChanged(int color) {
                    if (mCircleIndicator != null) {
                        mCircleIndicator.setFillColor(color);
                    }
                }
            };
        }
        // The newly chosen button drawable and the target view are handed to the animator.
        Drawable fromDrawable = ContextCompat.getDrawable(this, resId);
        mColorAnimator.animate(view, fromDrawable);
    }

    /**
     * Data for one pager page. type is "coins" or "subscription" and picks the action in both the
     * click listener and the page listener. skuWrapper is set only for the subscription option.
     */
    private static class Payment {
        String type;
        CharSequence title;
        CharSequence message;
        CharSequence price;
        @ColorInt
        int color;
        @DrawableRes
        int imageResId;
        StoreAdapter.WrappedSkuDetails skuWrapper;
    }

    /**
     * Builds one page view per Payment from the activity's shared list, so the list contents alone
     * decide the pages.
     */
    private static class PaymentPagerAdapter extends PagerAdapter {
        private final List<Payment> payments;

        PaymentPagerAdapter(List<Payment> informationList) {
            this.payments = informationList;
        }

        @Override
        public int getCount() {
            return payments.size();
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            // Inflated without attaching; the view is added to the container by hand below.
            View rootView = inflater.inflate(R.layout.item_open_request_payment, container, false);

            Payment payment = payments.get(position);

            TextView textView = (TextView) rootView.findViewById(R.id.txt_title);
            textView.setText(payment.title);
            textView.setTextColor(payment.color);

            textView = (TextView) rootView.findViewById(R.id.txt_message);
            textView.setText(payment.message);

            ImageView imageView = (ImageView) rootView.findViewById(R.id.img_icon);
            imageView.setImageResource(payment.imageResId);
            imageView.setColorFilter(payment.color);

            textView = (TextView) rootView.findViewById(R.id.txt_price);
            textView.setText(payment.price);
            // The price label is hidden when the price is empty, which is always the case for the
            // coin option because it never sets a price.
            textView.setVisibility(TextUtils.isEmpty(payment.price) ? View.GONE : View.VISIBLE);

            container.addView(rootView, 0);
            return rootView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public void startUpdate(@NonNull ViewGroup container) {
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged destroy and recreate every page.
            // That is needed because onUpdateUI replaces the whole list.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key object is its root view, so a view matches only itself.
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // Do not save state
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved; see restoreState.
            return null;
        }
    }
}
