/*
 * Shows one of five purchase and rating dialogs, picked by the integer "type" argument (0 to 4),
 * together with a "rating" argument. onCreateView fills the chosen layout and wires buttons. The
 * get-top button sends a buy request through WMApi with this fragment as the listener, and the
 * top-up button opens another dialog of type 2. The responses update shared preferences, send
 * analytics events, play a done animation, then dismiss and open a follow-up dialog through
 * showResult. mResponseState and mBuyRequest are shared by the lifecycle callbacks and the
 * response handlers, and the instance is retained so a pending request survives recreation.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AppCompatDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ServerError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BalanceResponse;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.TopUpCoefficient;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.StoreActivity;
import com.calmedor.android.app.ui.text.CenteredImageSizeSpan;
import com.calmedor.android.app.ui.text.CustomTypefaceSpan;
import com.calmedor.android.app.ui.view.AnimatedPathView;
import com.calmedor.android.app.ui.widget.ProgressNetworkImageView;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.UIUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog fragment that also receives the buy-request responses itself. Create it through
 * getInstance so the "type" and "rating" arguments are set.
 */
public class BasicDialogFragment extends DialogFragment
        implements BaseRequest.ResponseListener<BaseResponse> {

    @SuppressWarnings("unused")
    private static final String TAG = LogUtils.makeLogTag("BasicDialogFragment");
    /**
     * Rating threshold for the top-up path. A stored rating below it shows the top-up button, the
     * top-up price is (100 - rating) times a coefficient, and showResult passes it as the rating
     * of the follow-up type-2 dialog.
     */
    public static final int BECOME_POPULAR_SHOWS_COUNT = 100;
    private static final int OPEN_VISITORS_HOURS = 24;
    private static final int DEFAULT_PRICE_OPEN_VISITORS = 49;
    /**
     * Price shown on the get-top button when the "prices" preferences have no "pref_popular"
     * entry.
     */
    private static final int DEFAULT_PRICE_BECOME_POPULAR = 99;
    /**
     * Fallback price bands used by trySetupTopUp: seven inclusive rating ranges from 0 to 100 with
     * coefficients 4 to 10. For example, rating 45 falls in 40–49, so the coefficient is 5.
     */
    private static final String DEFAULT_TOP_UP_COEFFICIENTS_JSON =
            "[{\"start\":0,\"end\":39,\"coefficient\":4},{\"start\":40,\"end\":49,\"coefficient\":5},{\"start\":50,\"end\":59,\"coefficient\":6},{\"start\":60,\"end\":69,\"coefficient\":7},{\"start\":70,\"end\":79,\"coefficient\":8},{\"start\":80,\"end\":89,\"coefficient\":9},{\"start\":90,\"end\":100,\"coefficient\":10}]";
    /**
     * Bundle key under which mResponseState is saved and restored.
     */
    private static final String STATE_RESPONSE_STATE = "state_response_state";

    /**
     * Progress container that is shown while a buy request is pending. addDoneView also inflates
     * the done icon into it, so it must be a ViewGroup.
     */
    View mProgressView;

    /**
     * Outcome of the last request: 0 idle, 2 server answered 511, 3 success. onCreate, onResume
     * and onDestroy act on it.
     */
    int mResponseState = 0;
    /**
     * Pending buy request, or null when none is in flight. A non-null value blocks a second click
     * and makes onResume show the progress overlay again.
     */
    Request<?> mBuyRequest;

    /**
     * Promo image load started for type 3, kept so onDestroyView can cancel it.
     */
    private AsyncTask mAsyncTask;

    /**
     * Builds a dialog with no rating argument, so getRating returns 0 for it.
     */
    public static BasicDialogFragment getInstance(int type) {
        final BasicDialogFragment dialogFragment = new BasicDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("type", type);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Builds a dialog carrying both the type and the rating that the layout displays.
     */
    public static BasicDialogFragment getInstance(int type, int rating) {
        final BasicDialogFragment dialogFragment = new BasicDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("rating", rating);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Falls back to 0 when no arguments were set, which the layouts show as "NEW".
     */
    private int getRating() {
        return getArguments() != null ? getArguments().getInt("rating", 0) : 0;
    }

    /**
     * Falls back to type 1 when no arguments were set.
     */
    private int getType() {
        return getArguments() != null ? getArguments().getInt("type", 1) : 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.dt(TAG, "onCreate: savedInstanceState=" + savedInstanceState);
        // With the instance retained, mBuyRequest and mResponseState stay in memory across
        // configuration changes, and the pending request keeps this same object as its listener.
        setRetainInstance(true);

        // mResponseState is restored from saved state. 0 means idle, 2 means the server answered
        // 511, and 3 means the purchase succeeded. States 1 and 3 close the dialog at once. State
        // 2 replays the funds message and opens the store once, then returns to 0.
        if (savedInstanceState != null) {
            mResponseState = savedInstanceState.getInt(STATE_RESPONSE_STATE, 0);
            LogUtils.dt(TAG, "onCreate: mResponseState=" + mResponseState);

            final Context context = getContext();
            switch (mResponseState) {
                case 1:
                case 3:
                    safeDismiss();
                    break;

                case 2:
                    Toast.makeText(context, R.string.msg_not_enough_funds,
                            Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(context, StoreActivity.class));
                    mResponseState = 0;
                    break;
            }
        } else {
            LogUtils.dt(TAG, "onCreate: mResponseState=" + mResponseState);
        }
    }

    /**
     * Only logs, then delegates to the default inflater.
     */
    @Override
    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
        LogUtils.dt(TAG, "getLayoutInflater: mResponseState=" + mResponseState);
        return super.getLayoutInflater(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any request still in flight so that its listener is not called on a destroyed
        // fragment.
        cancelRequest();

        LogUtils.dt(TAG, "onDestroy: mResponseState=" + mResponseState);

        // Only state 1 raises the need-update flag. The application context is used so the write
        // does not depend on the fragment's host.
        if (mResponseState == 1) {
            PreferenceManager.getDefaultSharedPreferences(WMApp.getApp()).edit()
                    .putBoolean(WMApp.PREF_IS_USER_NEED_UPDATE, true).apply();
        }
    }

    /**
     * Picks the layout by type (type 4 uses the "what's new" layout, all others share one), then
     * fills title, summary, rating label and buttons for that type.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.dt(TAG, "onCreateView: mResponseState=" + mResponseState);
        LogUtils.dt(TAG, "onCreateView: savedInstanceState=" + savedInstanceState);
        LogUtils.dt(TAG, "onCreateView: dialog=" + getDialog());

        final int type = getType();
        final int rating = getRating();
        final Context context = getContext();
        final Resources resources = getResources();

        final int res;
        switch (type) {
            case 4:
                res = R.layout.pref_dialog_whats_new;
                break;

            default:
                res = R.layout.pref_dialog;
                break;
        }
        final View view = inflater.inflate(res, container, false);
        // An empty listener makes the root clickable, so it consumes taps on its own area.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nothing
            }
        });

        mProgressView = view.findViewById(R.id.progress_container);

        final TextView tvRating = (TextView) view.findViewById(R.id.tv_rating);
        final TextView tvTitle = (TextView) view.findViewById(R.id.title);
        final TextView tvSummary = (TextView) view.findViewById(R.id.tv_summary);
        View btnBuy = view.findViewById(R.id.btn_buy);

        // Star icon size is the rating text size times 1.1. For example, 20px text gives a 22px
        // icon.
        final float ratEmojiChar = tvRating.getTextSize() * 1.1F;

        switch (type) {
            case 0:
                tvTitle.setText(R.string.pref_hint_top_up_summary);
                tvSummary.setText(R.string.pref_dialog_top_up_summary);
                // The two leading spaces leave room for the icon: the span replaces the first
                // character and the second one acts as the gap. Rating 7 becomes "  7" and rating
                // 0 becomes "  NEW".
                Spannable sp = new SpannableString("  " + (rating >= 1 ? String.valueOf(rating) : "NEW"));
                sp.setSpan(new CenteredImageSizeSpan(context, R.drawable.ic_stars_green_18dp, ratEmojiChar), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                tvRating.setText(sp);
                tvRating.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));

                // Type 0 sets up no buy button and shows the stored rating in the tv_balance slot.
                setupRatingView(view);
                break;

            case 1:
                tvTitle.setText(R.string.pref_figure_rating_title);
                // The summary switches at the threshold. A rating of 99 gets the top-rating text
                // and 100 or more gets the top-up text.
                tvSummary.setText(rating < BECOME_POPULAR_SHOWS_COUNT ? R.string.pref_dialog_top_rating_summary : R.string.pref_dialog_top_up_summary);
                sp = new SpannableString("  " + (rating >= 1 ? String.valueOf(rating) : "NEW"));
                sp.setSpan(new CenteredImageSizeSpan(context, R.drawable.ic_stars_green_18dp, ratEmojiChar), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                tvRating.setText(sp);
                tvRating.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));

                // The done view must be in the progress container before any response arrives,
                // because showDoneView looks it up by id.
                addDoneView(((ViewGroup) mProgressView));
                trySetupTopUp(btnBuy);

                setupBalanceView(view);
                break;

            case 2:
                tvTitle.setText(R.string.pref_hint_top_up2_summary);
                tvSummary.setText(R.string.pref_dialog_top_up_empty_summary);
                sp = new SpannableString("  " + (rating >= 1 ? String.valueOf(rating) : "NEW"));
                sp.setSpan(new CenteredImageSizeSpan(context, R.drawable.ic_stars_red_18dp, ratEmojiChar), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                tvRating.setText(sp);
                // Type 2 repeats the top-up flow with a red star and a blue button, and shows the
                // stored rating instead of the balance.
                btnBuy.setBackgroundResource(R.drawable.round_buttom_blue_normal);

                addDoneView(((ViewGroup) mProgressView));
                trySetupTopUp(btnBuy);

                setupRatingView(view);
                break;

            case 3:
                tvTitle.setText(R.string.pref_dialog_become_popular_title);
                tvSummary.setText(getString(R.string.pref_dialog_become_popular_summary, BECOME_POPULAR_SHOWS_COUNT));
                // Type 3 hides the rating line and shows the promo block with the user's avatar
                // and a picture.
                tvRating.setVisibility(View.GONE);

                View promoContainer = view.findViewById(R.id.promo_container);
                promoContainer.setVisibility(View.VISIBLE);

                final ImageView imageView = (ImageView) view.findViewById(R.id.picture);
                final int width = resources.getDimensionPixelSize(R.dimen.profile_avatar_width);
                final int height = resources.getDimensionPixelSize(R.dimen.profile_avatar_height);

                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                setProfileAvatar((ProgressNetworkImageView) view.findViewById(R.id.progress_view), pref);

                // A gender value other than "male" (compared ignoring case) picks the woman image,
                // and a missing value counts as male. The task is kept so onDestroyView can cancel
                // it.
                mAsyncTask = UIUtils.loadBitmap(imageView,
                        "male".equalsIgnoreCase(pref.getString(WMApp.PREF_USER_GENDER, "male"))
                                ? R.drawable.img_promo_popular_man_color
                                : R.drawable.img_promo_popular_woman_color, Bitmap.Config.RGB_565, width, height, true);

                btnBuy.setBackgroundResource(R.drawable.round_buttom_blue_normal);

                addDoneView(((ViewGroup) mProgressView));
                setupGetPopular(btnBuy);
                setupBalanceView(view);
                setupCancelView(view);
                break;

            case 4:
                tvTitle.setText(R.string.pref_dialog_become_forever_popular_title);
                tvSummary.setText(getString(R.string.pref_dialog_become_popular_summary_many, rating));

                // Builds "  <rating> /100". For rating 42 that is "  42 /100": s = 2, e = 4, the
                // slash sits at index 5 and the length is 9. Characters 5–9 get the 20dp light
                // font, characters 2–4 get the bold or medium face, and character 0 gets the icon.
                final Typeface font = Typeface.createFromAsset(resources.getAssets(), "fonts/Roboto-Light.ttf");
                sp = new SpannableString("  " + String.valueOf(rating) + " /100");
                final int s = 2;
                final int e = s + String.valueOf(rating).length();
                final int index = sp.toString().indexOf("/");
                final int length = sp.length();
                sp.setSpan(new AbsoluteSizeSpan(20, true), index, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                sp.setSpan(new CustomTypefaceSpan("sans-serif", font), index, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                // Lollipop and later use the sans-serif-medium family for the digits. Older
                // versions fall back to a bold style.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    sp.setSpan(new TypefaceSpan("sans-serif-medium"), s, e, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                } else {
                    sp.setSpan(new StyleSpan(Typeface.BOLD), s, e, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                sp.setSpan(new CenteredImageSizeSpan(context, R.drawable.ic_stars_popular_18dp, ratEmojiChar), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                tvRating.setText(sp);

                final ProgressBar progressBar = ((ProgressBar) view.findViewById(R.id.progressbar));
                // The bar runs 0–100, so the rating reads directly as a percentage of the
                // threshold.
                progressBar.setMax(100);
                progressBar.setProgress(rating);

                // Only at 100 or more does type 4 offer a button. Its title is set after
                // setupGetPopular so it replaces the get-top title that method writes.
                if (rating >= 100) {
                    btnBuy.setBackgroundResource(R.drawable.round_buttom_blue_normal);

                    addDoneView(((ViewGroup) mProgressView));
                    setupGetPopular(btnBuy);
                    ((TextView) btnBuy.findViewById(R.id.tv_title)).setText(R.string.pref_dialog_go_to_top_title);

                    final SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // A positive stored in-top flag, set to 1 by onResponse after a type 3 or 4
                    // purchase, is cleared here. OperationIntentService gets the change is_in_top
                    // 1 → 0 as old and new values, marked as preference data, with operation code
                    // 2.
                    final boolean isInTop = pref2.getInt(WMApp.PREF_USER_IS_IN_TOP, 0) > 0;
                    if (isInTop) {
                        pref2.edit().putInt(WMApp.PREF_USER_IS_IN_TOP, 0).apply();

                        final ContentValues oldValues = new ContentValues();
                        oldValues.put("is_in_top", 1);

                        final ContentValues values = new ContentValues();
                        values.put("is_in_top", 0);

                        final Intent opIntent = new Intent(getContext(), OperationIntentService.class);
                        opIntent.putExtra(OperationIntentService.EXTRA_VALUES, values);
                        opIntent.putExtra(OperationIntentService.EXTRA_OLD_VALUES, oldValues);
                        opIntent.putExtra(OperationIntentService.EXTRA_IS_PREF_DATA, true);
                        opIntent.putExtra(OperationIntentService.EXTRA_OPERATION, 2);
                        getContext().startService(opIntent);
                    }
                }
                break;
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        LogUtils.dt(TAG, "onDestroyView: mResponseState=" + mResponseState);

        // Clearing the dismiss message stops the dialog teardown that super.onDestroyView performs
        // from sending a dismiss that would remove this retained fragment. It must run before the
        // super call.
        final Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();

        // cancel(false) does not interrupt a running load, but the task's post-execute step is
        // skipped. Finished tasks are left alone.
        if (mAsyncTask != null && mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            mAsyncTask.cancel(false);
            mAsyncTask = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Only logs the attach.
        super.onAttach(activity);

        LogUtils.dt(TAG, "onAttach: mResponseState=" + mResponseState);
        LogUtils.dt(TAG, "onAttach: activity=" + activity);
    }

    @Override
    public void onDetach() {
        // Only logs the detach.
        super.onDetach();

        LogUtils.dt(TAG, "onDetach: mResponseState=" + mResponseState);
        LogUtils.dt(TAG, "onDetach: activity=" + getActivity());
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a title-less dialog with a transparent window background so only the inflated
        // layout is drawn. The background is dimmed to 0.7 on Ice Cream Sandwich and later.
        final AppCompatDialog dialog = new AppCompatDialog(getActivity(), getTheme());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.getWindow().setDimAmount(0.7F);
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A request that survived recreation has a fresh view whose overlay is hidden, so it is
        // shown again and made clickable to consume taps.
        if (mBuyRequest != null) {
            mProgressView.setVisibility(View.VISIBLE);
            mProgressView.setClickable(true);
        }

        final Context context = getContext();
        // Types 1 and 3 show the balance, so it is re-read from preferences on every resume to
        // pick up any value written while the dialog was not resumed. Guests get no update.
        switch (getType()) {
            case 3:
            case 1: {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                final boolean asGuest = pref.getBoolean(WMApp.PREF_USER_AS_GUEST, false);
                if (!asGuest) {
                    final View rootView = getView();
                    if (rootView != null) {
                        final int balance = pref.getInt(WMApp.PREF_USER_BALANCE, 0);
                        final TextView tvBalance = ((TextView) rootView.findViewById(R.id.tv_balance));
                        tvBalance.setText(String.valueOf(balance));
                    }
                }
                break;
            }
        }

        LogUtils.dt(TAG, "onResume: mResponseState=" + mResponseState);

        // State 2 reaches here when onErrorResponse had no activity or could not open the store.
        // It is reset to 0 after one replay. onCreate resets it first when it restores state 2, so
        // the replay runs once.
        switch (mResponseState) {
            case 2:
                Toast.makeText(context, R.string.msg_not_enough_funds,
                        Toast.LENGTH_SHORT).show();
                startActivity(new Intent(context, StoreActivity.class));
                mResponseState = 0;
                break;

            case 3:
                safeDismiss();
                break;
        }
    }

    /**
     * Dismissal cancels the pending request so its listener does not run afterwards.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        LogUtils.dt(TAG, "onDismiss: mResponseState=" + mResponseState);
        LogUtils.dt(TAG, "onDismiss: dialog=" + dialog);
        LogUtils.dt(TAG, "onDismiss: getDialog=" + getDialog());

        super.onDismiss(dialog);
        cancelRequest();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // cancelRequest nulls the field, so calling it again from onDismiss is harmless.
        super.onCancel(dialog);

        LogUtils.dt(TAG, "onCancel: mResponseState=" + mResponseState);
        cancelRequest();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that onCreate can replay a 511 or close a finished dialog after the fragment is
        // rebuilt.
        outState.putInt(STATE_RESPONSE_STATE, mResponseState);

        LogUtils.dt(TAG, "onSaveInstanceState: mResponseState=" + mResponseState);
    }

    /**
     * Handles network errors and "error" results forwarded by onResponse. Only status 511 moves
     * the state to 2, and every other failure leaves it unchanged until the reset below.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        final NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.statusCode == 511) {
            mResponseState = 2;
        }

        mBuyRequest = null;

        LogUtils.dt(TAG, "onErrorResponse: mResponseState=" + mResponseState);

        // INVISIBLE hides the overlay but keeps its space in the layout. Turning clickable off
        // lets taps reach the buttons again.
        mProgressView.setVisibility(View.INVISIBLE);
        mProgressView.setClickable(false);

        final Map<String, Object> params = new HashMap<>();
        // The status parameter is "error::" followed by the HTTP code, or just "error::" when
        // there is no network response.
        params.put("status", "error::" + (networkResponse != null ? networkResponse.statusCode : ""));
        switch (getType()) {
            case 2:
            case 0:
            case 1:
                AnalyticsManager.sendEventYandex("Billing::ForCoins::TopUpRating", params);
                break;

            case 3:
                params.put("IsBuyMore", "no");
                AnalyticsManager.sendEventYandex("Billing::ForCoins::Promotion", params);
                break;

            case 4:
                params.put("IsBuyMore", "yes");
                AnalyticsManager.sendEventYandex("Billing::ForCoins::Promotion", params);
                break;
        }

        // Without an activity the method stops here, so state 2 stays set and onCreate or onResume
        // replays the funds message and the store later.
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast.makeText(activity, VolleyErrorHelper.getMessage(error, activity), Toast.LENGTH_SHORT).show();

        final NetworkResponse networkResponse2 = error.networkResponse;
        // The state drops back to 0 only after the store opens. If startActivity throws, state 2
        // is kept for a later replay.
        if (networkResponse2 != null && networkResponse2.statusCode == 511) {
            try {
                startActivity(new Intent(activity, StoreActivity.class));
                mResponseState = 0;
            } catch (Exception ex) {
                // Ignore
            }
        } else {
            mResponseState = 0;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onResponse(BaseResponse response) {
        mBuyRequest = null;

        LogUtils.dt(TAG, "onResponse: mResponseState=" + mResponseState);

        // With no activity attached the response is dropped: no preference, analytics or state
        // change happens.
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (response == null) {
            Toast.makeText(activity, R.string.error_message_request, Toast.LENGTH_SHORT).show();
        } else if ("error".equalsIgnoreCase(response.result)) {
            // If message is not a number, the finally block reports the error with a null
            // network response.
            NetworkResponse networkResponse = null;
            // A numeric message is used as the status code. For example, "511" becomes a 511
            // ServerError, so onErrorResponse sets state 2 and opens the store.
            try {
                final int status = Integer.parseInt(response.message);
                networkResponse = new NetworkResponse(status, null, null, true);
            } catch (NumberFormatException ignored) {
                // networkResponse stays null
            } finally {
                final VolleyError error = new ServerError(networkResponse);
                onErrorResponse(error);
            }
        } else if (response.data == null) {
            Toast.makeText(activity, R.string.error_message_request, Toast.LENGTH_SHORT).show();
        } else {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WMApp.getApp());
            final SharedPreferences.Editor editor = pref.edit();

            // The data type decides what is stored. A Rating updates the user's rating and a
            // BalanceResponse.Balance updates the balance, and negative values are skipped.
            if (response.data instanceof Rating && ((Rating) response.data).rating >= 0) {
                editor.putInt(WMApp.PREF_USER_RATING, ((Rating) response.data).rating);
            }
            if (response.data instanceof BalanceResponse.Balance && ((BalanceResponse.Balance) response.data).balance >= 0) {
                editor.putInt(WMApp.PREF_USER_BALANCE, ((BalanceResponse.Balance) response.data).balance);
            }

            switch (getType()) {
                case 2:
                case 0:
                case 1:
                    AnalyticsManager.sendEventYandex("Billing::ForCoins::TopUpRating", null);
                    break;

                case 3: {
                    final Map<String, Object> params = new HashMap<>();
                    params.put("IsBuyMore", "no");
                    AnalyticsManager.sendEventYandex("Billing::ForCoins::Promotion", params);

                    // Marks the user as in the top list. A later type-4 dialog with rating 100 or
                    // more clears this flag again.
                    editor.putInt(WMApp.PREF_USER_IS_IN_TOP, 1);
                    break;
                }

                case 4: {
                    final Map<String, Object> params = new HashMap<>();
                    params.put("IsBuyMore", "yes");
                    AnalyticsManager.sendEventYandex("Billing::ForCoins::Promotion", params);

                    editor.putInt(WMApp.PREF_USER_IS_IN_TOP, 1);
                    break;
                }
            }

            // All preference changes for this response are written together in one apply.
            editor.apply();

            // State 3 makes onResume or onCreate close the dialog if the animation is interrupted
            // by recreation.
            mResponseState = 3;
            showDoneView();
        }
    }

    /**
     * Cancels and forgets the pending request. When none is pending it does nothing, so repeated
     * calls are harmless.
     */
    private void cancelRequest() {
        LogUtils.dt(TAG, "cancelRequest: mResponseState=" + mResponseState);

        if (mBuyRequest != null) {
            mBuyRequest.cancel();
            mBuyRequest = null;
        }
    }

    /**
     * dismiss() commits a transaction, which throws IllegalStateException once the host has saved
     * its state. The fallback dismisses while allowing that state loss.
     */
    final void safeDismiss() {
        try {
            dismiss();
        } catch (IllegalStateException ex) {
            dismissAllowingStateLoss();
        }
    }

    @SuppressWarnings("deprecation")
    private void trySetupTopUp(View btnTopUp) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final boolean asGuest = pref.getBoolean(WMApp.PREF_USER_AS_GUEST, false);
        if (!asGuest) {
            final int currentRating = pref.getInt(WMApp.PREF_USER_RATING, 0);
            if (currentRating < BECOME_POPULAR_SHOWS_COUNT) {
                btnTopUp.setVisibility(View.VISIBLE);
                btnTopUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens a type-2 dialog carrying this dialog's rating argument, then
                        // closes this one.
                        final BasicDialogFragment dialogFragment = BasicDialogFragment.getInstance(2, getRating());
                        dialogFragment.show(getFragmentManager(), "dialog_top_up");
                        dismiss();
                    }
                });

                final SharedPreferences pref2 = getActivity().getSharedPreferences("prices", Context.MODE_PRIVATE);
                final String json = pref2.getString("pref_top_up_coefficient", null);

                final Gson gson = new Gson();
                final Type type = new TypeToken<List<TopUpCoefficient>>() {
                }.getType();

                // Uses the stored bands unless they are missing, empty or fail to parse, and falls
                // back to the default table in those cases.
                List<TopUpCoefficient> coefficients = null;
                if (!TextUtils.isEmpty(json)) {
                    try {
                        coefficients = gson.fromJson(json, type);
                    } catch (Exception e) {
                        // Ignore
                    }
                }

                if (coefficients == null) {
                    coefficients = gson.fromJson(DEFAULT_TOP_UP_COEFFICIENTS_JSON, type);
                }

                // The first band containing the rating wins. A rating outside every band keeps
                // coefficient 0 and shows price 0.
                int coefficient = 0;
                for (TopUpCoefficient item : coefficients) {
                    if (currentRating >= item.start && currentRating <= item.end) {
                        coefficient = item.coefficient;
                        break;
                    }
                }

                // For example, rating 45 gives (100 - 45) × 5 = 275, and rating 0 gives 100 × 4 =
                // 400.
                final int price = (BECOME_POPULAR_SHOWS_COUNT - currentRating) * coefficient;
                final TextView tvPrice = ((TextView) btnTopUp.findViewById(R.id.tv_price));
                tvPrice.setText(String.valueOf(price));
            }
        }
    }

    /**
     * Shows the get-top button for non-guests, prices it from "pref_popular" (default 99), and on
     * click sends the buy request with this fragment as listener.
     */
    private void setupGetPopular(View v) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final boolean asGuest = pref.getBoolean(WMApp.PREF_USER_AS_GUEST, false);
        if (!asGuest) {
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A request already in flight makes further clicks do nothing.
                    if (mBuyRequest != null) {
                        return;
                    }

                    final Context context = getContext();
                    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    final WMApi api = WMApi.getInstance();

                    // The stored user id is sent, or 0 when none is stored.
                    mBuyRequest = api.getBuyPopular(pref.getInt(WMApp.PREF_USER_ID, 0),
                            BasicDialogFragment.this);

                    mProgressView.setVisibility(View.VISIBLE);
                    mProgressView.setClickable(true);

                    final Map<String, Object> params = new HashMap<>();
                    final int type = getType();

                    // The promotion event is sent on click as well as again when the response
                    // arrives. "IsBuyMore" is "yes" only for type 4.
                    if (type == 4) {
                        params.put("IsBuyMore", "yes");
                        AnalyticsManager.sendEventYandex("Billing::ForCoins::Promotion", params);
                    } else {
                        params.put("IsBuyMore", "no");
                        AnalyticsManager.sendEventYandex("Billing::ForCoins::Promotion", params);
                    }
                }
            });

            ((TextView) v.findViewById(R.id.tv_title))
                    .setText(R.string.pref_dialog_get_top_title);

            final SharedPreferences pref2 = getActivity().getSharedPreferences("prices", Context.MODE_PRIVATE);
            final int price = pref2.getInt("pref_popular", DEFAULT_PRICE_BECOME_POPULAR);
            final TextView tvPrice = ((TextView) v.findViewById(R.id.tv_price));
            tvPrice.setText(String.valueOf(price));
        }
    }

    /**
     * Adds the done icon to the container. Before Honeycomb it is a static image drawn from the
     * SVG. From Honeycomb on it is an AnimatedPathView that showDoneView can reveal.
     */
    private void addDoneView(ViewGroup container) {
        final LayoutInflater inflater = LayoutInflater.from(container.getContext());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            inflater.inflate(R.layout.pref_done_view, container, true);

            final ImageView imageView = (ImageView) container.findViewById(R.id.iv_done);
            final int width = getResources().getDimensionPixelSize(R.dimen.done_icon_width);
            final int height = getResources().getDimensionPixelSize(R.dimen.done_icon_height);
            // The SVG is sized to the icon's inner area. For example, a 48px dimension with 4px
            // padding on each side gives 40px.
            UIUtils.loadSvg(imageView, "svg/done.svg",
                    width - imageView.getPaddingLeft() - imageView.getPaddingRight(),
                    height - imageView.getPaddingTop() - imageView.getPaddingBottom());
        } else {
            inflater.inflate(R.layout.pref_done_view_ics, container, true);

            final AnimatedPathView doneView = (AnimatedPathView) container.findViewById(R.id.iv_done);
            doneView.setSvgFilename("svg/done.svg");
            doneView.setFillColor(Color.WHITE);
            doneView.setStrokeColor(Color.WHITE);
        }
    }

    /**
     * Shows the stored balance with a money icon for non-guests. onResume refreshes it later for
     * types 1 and 3.
     */
    private void setupBalanceView(View v) {
        final Context context = getContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean asGuest = pref.getBoolean(WMApp.PREF_USER_AS_GUEST, false);
        if (!asGuest) {
            final TextView tvBalance = ((TextView) v.findViewById(R.id.tv_balance));
            tvBalance.setVisibility(View.VISIBLE);
            tvBalance.setText(String.valueOf(pref.getInt(WMApp.PREF_USER_BALANCE, 0)));
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(tvBalance,
                    R.drawable.ic_attach_money_blue_18dp, 0, 0, 0);
        }
    }

    /**
     * Shows the stored rating in the same tv_balance slot, recolored and with a rating icon. It is
     * used by types 0 and 2.
     */
    private void setupRatingView(View v) {
        final Context context = getContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean asGuest = pref.getBoolean(WMApp.PREF_USER_AS_GUEST, false);
        if (!asGuest) {
            final TextView tvBalance = ((TextView) v.findViewById(R.id.tv_balance));
            tvBalance.setVisibility(View.VISIBLE);
            tvBalance.setText(String.valueOf(pref.getInt(WMApp.PREF_USER_RATING, 0)));
            tvBalance.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(tvBalance,
                    R.drawable.ic_rating_18dp, 0, 0, 0);
        }
    }

    private void setupCancelView(View rootView) {
        final Button btnCancel = ((Button) rootView.findViewById(R.id.btn_cancel));
        // Before Ice Cream Sandwich any transformation method on the label is dropped, so the text
        // appears as set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            btnCancel.setTransformationMethod(null);
        }
        btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog. Dismissal cancels any pending request through onDismiss.
                dismiss();
            }
        });
    }

    /**
     * Plays the success animation and calls showResult when it ends. If the view or the done icon
     * is missing, it dismisses at once and no follow-up dialog opens.
     */
    private void showDoneView() {
        final View rootView = getView();
        LogUtils.dt(TAG, "showDoneView: rootView=" + rootView);
        if (rootView == null) {
            safeDismiss();
        } else {
            final View doneView = rootView.findViewById(R.id.iv_done);
            LogUtils.dt(TAG, "showDoneView: doneView=" + doneView);
            if (doneView == null) {
                safeDismiss();
            } else {
                final View tvProgress = mProgressView.findViewById(R.id.tv_loading);
                // The loading label fades out over 100ms and is then hidden by HideRunnable.
                ViewCompat.animate(tvProgress).alpha(0).setDuration(100).withEndAction(new UIUtils.HideRunnable(tvProgress));
                doneView.setVisibility(View.VISIBLE);
                // The icon starts fully transparent so that the fade-in starts from zero.
                ViewCompat.setAlpha(doneView, 0);
                // An AnimatedPathView fades in over 200ms and traces its path, and showResult
                // waits for ANIMATION_FINISHED. A plain image fades over 300ms and calls
                // showResult at the end of the fade.
                if (doneView instanceof AnimatedPathView) {
                    final AnimatedPathView pathView = (AnimatedPathView) doneView;
                    ViewCompat.animate(doneView).alpha(1).setDuration(200);
                    pathView.setOnCallbackListener(new AnimatedPathView.OnCallbackListener() {
                        @Override
                        public void onStatus(int status) {
                            if (status == AnimatedPathView.ANIMATION_FINISHED) {
                                showResult();
                            }
                        }
                    });
                    pathView.reveal();
                } else {
                    ViewCompat.animate(doneView).alpha(1).setDuration(300).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            showResult();
                        }
                    });
                }
            }
        }
    }

    /**
     * Sets the avatar on the type-3 promo. A medium URI containing "/users/userpict_" is replaced
     * by a local male or female drawable with no network load. Any other URI is loaded through the
     * shared image loader, with a generic default image.
     */
    private void setProfileAvatar(ProgressNetworkImageView pivAvatar, SharedPreferences pref) {
        if (pivAvatar != null && pref != null) {
            final String avatarMediumURI = pref.getString(WMApp.PREF_USER_AVATAR_MEDIUM, "");

            int res = 0;
            if (!TextUtils.isEmpty(avatarMediumURI) && avatarMediumURI.contains("/users/userpict_")) {
                res = avatarMediumURI.contains("/users/userpict_female") ?
                        R.drawable.ic_profile_140dp_female :
                        R.drawable.ic_profile_140dp_male;
            }

            // res stays 0 when the medium URI is empty or lacks that path. The medium and small
            // URIs are then both passed to the loader.
            if (res == 0) {
                final String avatarSmallURI = pref.getString(WMApp.PREF_USER_AVATAR_SMALL, "");
                pivAvatar.setDefaultImageResId(R.drawable.ic_profile_140dp);
                pivAvatar.setImageUrl(avatarMediumURI, avatarSmallURI, WMApi.getInstance().getImageLoader());
            } else {
                pivAvatar.setDefaultImageResId(res);
                pivAvatar.setImageUrl(null, null, WMApi.getInstance().getImageLoader());
            }
        }
    }

    /**
     * Dismisses this dialog and opens at most one follow-up under the tag "dialog_result". Types 1
     * and 2 lead to a type-2 dialog rated 100, type 3 leads to a type-4 dialog rated 0, and other
     * types open nothing.
     */
    final void showResult() {
        safeDismiss();

        try {
            final FragmentManager manager = getFragmentManager();
            // The tag check avoids stacking a second follow-up if one is already showing. Any
            // exception from showing it is swallowed.
            if (manager != null && manager.findFragmentByTag("dialog_result") == null) {
                BasicDialogFragment dialog = null;
                switch (getType()) {
                    case 1:
                    case 2:
                        dialog = BasicDialogFragment.getInstance(2, BECOME_POPULAR_SHOWS_COUNT);
                        break;

                    case 3:
                        // A type-4 dialog rated 0 reads "  0 /100" with an empty bar and no
                        // button, since its rating is under 100.
                        dialog = BasicDialogFragment.getInstance(4, 0);
                        break;
                }

                if (dialog != null) {
                    dialog.show(getFragmentManager(), "dialog_result");
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Response data that carries the user's new rating.
     */
    public static class Rating {
        /**
         * New rating from the server. onResponse stores it only when it is 0 or more.
         */
        public int rating;
    }
}
