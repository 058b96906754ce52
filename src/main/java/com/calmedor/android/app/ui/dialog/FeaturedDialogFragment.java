/*
 * Shows a promotion dialog whose mode is chosen by the showsCount argument: a negative count, also
 * the default, gives a promo view with the user's avatar and a gender-specific picture, while zero
 * or more gives a statistics view of shows out of FEATURED_MAX_SHOWS_COUNT. The promo mode and a
 * statistics count that has reached the maximum expose a buy button; its click sends a purchase
 * request through AsyncDialogFragment's sendRequest, and the success and error callbacks log
 * analytics before delegating to the base class. Once the base class shows its done view, the
 * dialog dismisses itself and opens a statistics instance with a count of 0. When statistics mode
 * reaches the maximum while the user is stored as featured, the flag is reset, the own-user cache
 * entry is invalidated and a service is started to update is_in_top.
 */
package com.calmedor.android.app.ui.dialog;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.text.CenteredImageSizeSpan;
import com.calmedor.android.app.ui.text.CustomTypefaceSpan;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.HashMap;
import java.util.Map;

public class FeaturedDialogFragment extends AsyncDialogFragment implements View.OnClickListener {

    /**
     * Price shown on the buy button when the "prices" preferences have no pref_featured entry.
     */
    private static final int DEFAULT_FEATURED_PRICE = 50;

    /**
     * Maximum of the progress bar, and the count at which statistics mode shows the buy button
     * again and clears the featured flag.
     */
    public static final int FEATURED_MAX_SHOWS_COUNT = 100;

    /**
     * Any count of 0 or more selects the statistics layout; pass a negative count for the promo
     * layout.
     */
    public static FeaturedDialogFragment getInstance(int showsCount) {
        FeaturedDialogFragment fragment = new FeaturedDialogFragment();
        Bundle args = new Bundle();
        args.putInt("showsCount", showsCount);
        fragment.setArguments(args);
        return fragment;
    }

    private int mShowsCount;

    public FeaturedDialogFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing argument becomes -1, which selects promo mode.
        mShowsCount = args != null ? args.getInt("showsCount", -1) : -1;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView textView = (TextView) view.findViewById(R.id.message);
        Context context = getContext();
        Resources res = getResources();


        if (mShowsCount >= 0) {
            textView.setText(getString(R.string.become_popular_message_shows, mShowsCount));
            Typeface typeface = Typeface.createFromAsset(res.getAssets(), "fonts/robotolight.ttf");
            String showsCountString = String.valueOf(mShowsCount);
            // The text is two spaces, the count, a space and "/100". For 42 that gives "  42
            // /100", nine characters with "/" at index 5, so the 20dp light font covers indices 5
            // to 9.
            SpannableString spannableString = new SpannableString("  " + showsCountString + " /100");
            int start = spannableString.toString().indexOf("/");
            int end = spannableString.length();
            spannableString.setSpan(new AbsoluteSizeSpan(20, true), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new CustomTypefaceSpan("sans-serif", typeface), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // The count always starts at index 2, after the two leading spaces; for 42 the
            // emphasis covers indices 2 to 4, i.e. "42".
            start = 2;
            end = start + showsCountString.length();
            // The medium sans-serif family is used from Lollipop on, and older versions get a bold
            // StyleSpan on the same range instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                spannableString.setSpan(new TypefaceSpan("sans-serif-medium"), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            TextView info = (TextView) view.findViewById(R.id.info);
            // The first leading space is replaced visually by the visitors icon, sized to 1.1
            // times the info text size.
            spannableString.setSpan(new CenteredImageSizeSpan(
                    context, R.drawable.statistics_visitors_l, info.getTextSize() * 1.1f
            ), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            info.setText(spannableString);

            ProgressBar progressBar = ((ProgressBar) view.findViewById(R.id.progress_shows));
            progressBar.setMax(FEATURED_MAX_SHOWS_COUNT);
            // Counts above the maximum show as a full bar because the progress bar's maximum is
            // 100.
            progressBar.setProgress(mShowsCount);

            // This runs only while the stored flag is positive, and the flag is written back to 0
            // first, so later views at the threshold skip the reset.
            if (mShowsCount >= FEATURED_MAX_SHOWS_COUNT) {
                SharedPreferences preferences = PrefUtils.getSharedPreferences(context);
                if (preferences.getInt(PrefUtils.PREF_USER_IS_FEATURED, 0) > 0) {
                    preferences.edit().putInt(PrefUtils.PREF_USER_IS_FEATURED, 0).apply();
                    RequestQueue queue = WMApi.getInstance().getRequestQueue();
                    Request request = WMApi.createMyUserRequest(context, null, null);
                    // The invalidation is keyed by the cache key of a freshly built own-user
                    // request, so it targets that user's cached response.
                    queue.add(new InvalidateCacheRequest(queue.getCache(), null, request
                            .getCacheKey(), true)); // cache invalidate
                    // The new value is is_in_top 0 in oldCvs, passed as EXTRA_VALUES. The previous
                    // value 1 is in currentCvs, passed as EXTRA_OLD_VALUES.
                    ContentValues currentCvs = new ContentValues();
                    currentCvs.put("is_in_top", 1);
                    ContentValues oldCvs = new ContentValues();
                    oldCvs.put("is_in_top", 0);
                    // Then start OperationIntentService to apply the change
                    Intent intent = new Intent(context, OperationIntentService.class);
                    intent.putExtra(OperationIntentService.EXTRA_VALUES, oldCvs);
                    intent.putExtra(OperationIntentService.EXTRA_OLD_VALUES, currentCvs);
                    intent.putExtra(OperationIntentService.EXTRA_IS_PREF_DATA, true);
                    intent.putExtra(OperationIntentService.EXTRA_OPERATION, 2);

                    context.startService(intent);
                }
            }

        } else {
            // In promo mode the message is formatted with the maximum count of 100.
            textView.setText(getString(R.string.become_popular_message, FEATURED_MAX_SHOWS_COUNT));
            SharedPreferences preferences = PrefUtils.getSharedPreferences(context);
            // A missing gender preference defaults to "male", so the man picture is used.
            boolean isMale = "male".equals(
                    preferences.getString(PrefUtils.PREF_USER_GENDER, "male")
            );

            // Converts 40dp to pixels for the current screen density before loading the avatar.
            int avatarSize = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 40, res.getDisplayMetrics());
            ImageView avatar = (ImageView) view.findViewById(R.id.riv_avatar);
            UIUtils.setMyProfileAvatar(avatar, avatarSize);

            ImageView featuredImage = ((ImageView) view.findViewById(R.id.popup_icon));
            int imageWidth = res.getDimensionPixelSize(R.dimen.featured_promo_image_width);
            int imageHeight = res.getDimensionPixelSize(R.dimen.featured_promo_image_height);
            Picasso.with(context)
                    .load(isMale ? R.drawable.featured_promo_man : R.drawable.featured_promo_woman)
                    .resize(imageWidth, imageHeight)
                    .centerCrop().into(featuredImage);
        }

        // Only the promo mode and a count at or above the maximum get the buy button, which
        // matches useBalanceView below.
        if (useBalanceView())
            setupActionView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * False only for counts 0 to 99, i.e. statistics shown while still working toward the
     * threshold.
     */
    @Override
    protected boolean useBalanceView() {
        return mShowsCount < 0 || mShowsCount >= FEATURED_MAX_SHOWS_COUNT;
    }

    @Override
    protected void onShowDoneView() {
        // The switch to statistics waits 400 ms while the view exists, so the done view is visible
        // briefly; with no view it switches at once.
        final View view = getView();
        if (view != null) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showStatistic();
                }
            }, 400);
        } else {
            showStatistic();
        }
    }

    @Override
    protected int getContentLayoutRes() {
        // The same count test as in onViewCreated, so the inflated layout always matches the
        // branch that fills it.
        return mShowsCount >= 0 ? R.layout.content_featured_statistics : R.layout.content_featured;
    }

    @Override
    protected void onSuccess(BaseResponse<?> response) {
        super.onSuccess(response);
        Map<String,Object> params = new HashMap<>();
        // "yes" marks a purchase made from the statistics view, "no" one made from the promo view.
        params.put("IsBuyMore", mShowsCount >= 0 ? "yes" : "no");
        AnalyticsManager.sendEvent("Billing::ForCoins::Promotion", params);

        // Falls back to the application context because the response may arrive after the fragment
        // has detached.
        Context context = getContext() != null ? getContext() : WMApp.getApp();

        if (!FlavorHelper.isX()) {
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            logger.logEvent("Purchase_ForCoins");
            logger.logEvent("Purchase_ForCoins_Featured");
        }
    }

    @Override
    protected void onError(VolleyError volleyError) {
        NetworkResponse response = volleyError.networkResponse;
        Map<String,Object> params = new HashMap<>();
        // With no network response, for example on a timeout, the status is sent as an empty
        // string.
        params.put("status", response != null ? response.statusCode : "");
        params.put("IsBuyMore", mShowsCount >= 0 ? "yes" : "no");
        AnalyticsManager.sendEvent("Billing::ForCoins::Promotion::Error", params);
        super.onError(volleyError);
    }

    @Override
    public void onClick(View v) {
        AnalyticsManager.sendEvent("Tap::Featured::BuyPromotion");
        // Method 1 is Volley's POST; when offline, a toast is shown and no request is sent.
        if (HelpUtils.isOnline(v.getContext())) {
            SimpleGsonRequest purchaseRequest = new SimpleGsonRequest(
                    new TypeToken<StateResponse<com.google.gson.JsonElement>>() {}.getType(),
                    1, "https://api.service.example/v6/billing/addToTop", this);
            sendRequest(purchaseRequest);
        } else {
            Toast.makeText(v.getContext(), R.string.dialog_no_connection_message, Toast.LENGTH_SHORT).show();
        }
    }

    private void setupActionView(View view) {
        Context context = view.getContext();
        // Guests get an early return, so the action container keeps whatever visibility the layout
        // gives it and has no click handler.
        if (PrefUtils.isAsGuest(context))
            return;

        View actionView = view.findViewById(R.id.action_container);
        SharedPreferences preferences = context.getSharedPreferences(
                "prices", Context.MODE_PRIVATE);

        int featuredPrice = preferences.getInt("pref_featured", DEFAULT_FEATURED_PRICE);

        // The container itself is the click target, with this fragment's onClick handling the
        // purchase.
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(this);
        ((TextView) actionView.findViewById(R.id.price)).setText(String.valueOf(featuredPrice));
    }

    /**
     * Dismisses this dialog first, then shows a statistics instance with a count of 0. The tag
     * lookup prevents a second result dialog, and any exception from showing, such as after state
     * has been saved, is swallowed.
     */
    private void showStatistic() {
        safeDismiss();
        try {
            FragmentManager manager = getFragmentManager();
            if (manager != null && manager.findFragmentByTag("featured_dialog_result") == null) {
                FeaturedDialogFragment.getInstance(0)
                        .show(getFragmentManager(), "featured_dialog_result");
            }
        } catch (Exception any) {
            // ignore
        }
    }

    @Override
    protected boolean useHeartProgress() {
        return true;
    }
}
