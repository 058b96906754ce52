/*
 * Shows a three-page tutorial pager for a paid chat feature, with a buy button that sends a
 * billing request and, on success, finishes with the resulting chat as the activity result. The
 * first two pages replay a scripted chat through a UIUtils.AnimateChatTask. Page changes reach
 * mListener, which posts a ChatRunnable to the matching page's scroller, and that runnable starts
 * the task. The request runs through a retained AsyncFragment tagged "async_fragment", which hands
 * results back via onResponse and onErrorResponse. Those callbacks, the click handler and the
 * lifecycle methods share mProgressView, mResumed and mChatTask.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseBalanceResponse;
import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.StringRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.dialog.SimpleDFragment;
import com.calmedor.android.app.ui.view.AnimatedPathView;
import com.calmedor.android.app.ui.widget.CirclePageIndicator;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;
import com.yandex.metrica.YandexMetrica;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class WannaChatTutorialActivity extends AppCompatActivity implements AsyncFragment.Callbacks, SimpleDFragment.Callbacks {

    private static final String TAG = LogUtils.makeLogTag("WannaChatTutorialActivity");

    /**
     * Timing base for the success transition: the progress spinner fades out in half of it (100
     * ms), the done view fades in over all of it (200 ms), or over 300 ms when it is not an
     * AnimatedPathView.
     */
    private static final int ANIMATION_DURATION = 200; // ms
    /**
     * Price shown on the buy button when the "prices" preferences hold no "pref_wannachat" entry.
     */
    private static final int DEFAULT_PRICE_WANNACHAT = 50;

    /**
     * Overlay container for the request spinner and the done check mark; addDoneView inflates the
     * check mark into it, so both live in the same overlay.
     */
    private ViewGroup mProgressView;
    /**
     * True only between onPostResume and onPause; buy clicks arriving outside that window are
     * ignored.
     */
    private boolean mResumed = false;

    private ViewPager mViewPager;
    /**
     * Kept as a field so the first page's fragment can fire it through invokeOnPageChangeListener
     * as well as through the indicator.
     */
    private ViewPager.OnPageChangeListener mListener; // invoke on each page select

    /**
     * The one chat animation currently running, if any; it is replaced in ChatRunnable and
     * cancelled on page change and in onPause.
     */
    private UIUtils.AnimateChatTask mChatTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wannachat_tutorial_dialog);

        mProgressView = (ViewGroup) findViewById(R.id.progress_container);
        // Must run before any showDoneView call, which looks up R.id.done_container and otherwise
        // finishes at once without the animation.
        addDoneView(mProgressView);

        HolderPagerAdapter adapter = new HolderPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(adapter);

        mListener = new ViewPager.SimpleOnPageChangeListener() {

            // Builds three fresh Message objects on every call, so an animation that is still
            // running never shares its array with a new one.
            UIUtils.AnimateChatTask.Message[] createMessages() {
                return new UIUtils.AnimateChatTask.Message[] {
                        new UIUtils.AnimateChatTask.Message(),
                        new UIUtils.AnimateChatTask.Message(),
                        new UIUtils.AnimateChatTask.Message()
                };
            }

            @Override
            public void onPageSelected(int position) {
                if (mChatTask != null) {
                    // Cancels without interrupting; the task is dropped here so a stale one cannot
                    // keep writing into a page that is being replayed.
                    mChatTask.cancel(false);
                    mChatTask = null;
                }

                int scrollerId = 0;
                UIUtils.AnimateChatTask.Message[] messages = null;

                // Only positions 0 and 1 have a scripted chat; any other position leaves messages
                // null and returns below.
                switch (position) {
                    case 0:
                        scrollerId = R.id.scroller;

                        messages = createMessages();

                        // On the first page every bubble is the user's own; the first message
                        // keeps its default sleepTime, the other two get 500.
                        for (UIUtils.AnimateChatTask.Message message : messages)
                            message.isOwn = true;

                        messages[0].text = getString(R.string.chat_hello_message);
                        messages[1].text = getString(R.string.tutorial_message0);
                        messages[2].text = getString(R.string.tutorial_message1);

                        messages[1].sleepTime = 500;
                        messages[2].sleepTime = 500;

                        break;

                    case 1:
                        scrollerId = R.id.scroller2;

                        messages = createMessages();

                        // On the second page the last message comes from the other side, with
                        // sleepTime 100 for the second message and 500 for the third.
                        messages[0].isOwn = true;
                        messages[1].isOwn = true;
                        messages[2].isOwn = false;

                        messages[0].text = getString(R.string.tutorial_message0);
                        messages[1].text = getString(R.string.tutorial_message1);
                        messages[2].text = getString(R.string.tutorial_message2);

                        messages[1].sleepTime = 100;
                        messages[2].sleepTime = 500;

                        break;

                    default:
                        break;
                }

                if (messages == null || scrollerId == 0)
                    return;

                // The pager keeps neighbouring pages attached, so each child is searched; only the
                // selected page holds a view with scrollerId, because page 0 renames its scroller2
                // to scroller.
                for (int i = 0, count = mViewPager.getChildCount(); i < count; i++) {
                    View view = mViewPager.getChildAt(i);
                    if (view == null)
                        continue;

                    NestedScrollView scroller = (NestedScrollView) view.findViewById(scrollerId);
                    if (scroller == null)
                        continue;

                    ViewGroup container = (ViewGroup) scroller.findViewById(R.id.container);
                    // Clears earlier bubbles so returning to a page replays the chat from an empty
                    // container.
                    container.removeAllViews();

                    // Delays the start by 100 ms; the runnable holds the scroller weakly, so a
                    // page destroyed in the meantime is skipped.
                    scroller.postDelayed(new ChatRunnable(scroller, messages), 100);
                }
            }
        };

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(mViewPager);
        // The listener is registered on the indicator, which is bound to the pager, rather than
        // directly on the pager.
        indicator.setOnPageChangeListener(mListener);

        View actionContainer = findViewById(R.id.action_container);
        setupWannaChat(actionContainer);
        // Called again in onResume, because the stored balance can change while this activity is
        // in the background.
        setupBalanceView();

        // The fragment outlives recreation, so after a rotation it may still be running the
        // request or may hold a result that was never delivered.
        AsyncFragment fragment = (AsyncFragment) getSupportFragmentManager().findFragmentByTag("async_fragment");
        if (savedInstanceState != null && fragment != null) {
            // A running request keeps the overlay up and blocks dismissal; a finished one replays
            // its stored error or response through the normal callbacks.
            if (fragment.isInProgress()) {
                setFinishOnTouchOutside(false);
                UIUtils.showHideClickableView(mProgressView, true, false);
            } else if (fragment.getError() != null) {
                onErrorResponse(fragment.getUrl(), fragment.getError());
            } else if (fragment.getResponse() != null) {
                onResponse(fragment.getUrl(), fragment.getResponse());
            }
        }
        // Created only once; later lookups in onPause and the click handler rely on the same tag.
        if (fragment == null) {
            fragment = new AsyncFragment();
            getSupportFragmentManager().beginTransaction().add(fragment, "async_fragment").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WMApp.getApp().setCurrentActivity(this);
        YandexMetrica.onResumeActivity(this);
        setupBalanceView();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mResumed = true;

        // The window background is made transparent only after the first resume completes.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onPause() {
        YandexMetrica.onPauseActivity(this);
        super.onPause();
        // Cleared after super.onPause so clicks arriving while pausing are dropped.
        mResumed = false;

        // The request is cancelled only when the activity is really closing; a configuration
        // change keeps it alive inside the retained fragment.
        if (isFinishing()) {
            AsyncFragment fragment = (AsyncFragment) getSupportFragmentManager().findFragmentByTag("async_fragment");
            if (fragment != null)
                fragment.cancelRequest();
        }

        if (mChatTask != null) {
            // Unlike a page change, pausing interrupts the task.
            mChatTask.cancel(true);
            mChatTask = null;
        }
    }

    @Override
    public void onErrorResponse(String url, VolleyError error) {
        // Restores dismissal and hides the overlay before deciding which error feedback to show.
        setFinishOnTouchOutside(true);
        UIUtils.showHideClickableView(mProgressView, false, true);

        boolean handled = false;

        // Null when there is no error object or the error carries no network response; the status
        // switch below is then skipped.
        NetworkResponse response = error != null ? error.networkResponse : null;

        if (!TextUtils.isEmpty(url)) {
            Map<String, Object> params = new HashMap<>();
            // The analytics status is "error::" plus the HTTP code, or just "error::" when there
            // is no response.
            params.put("status", "error::" + (response != null ? response.statusCode : ""));

            switch (url) {
                case "https://api.service.example/v6/billing/wannachat":
                    AnalyticsManager.sendEvent("Billing::ForCoins::WannaChat", params);
                    break;
            }
        }
        if (response != null) {
            switch (response.statusCode) {
                // Shows the confirm-email dialog once; the tag check keeps a second error from
                // stacking another copy. When PrefUtils allows a resend, the resend button is
                // passed and the email-auth button is not, and the reverse otherwise.
                case 606:
                    try {
                        FragmentManager fm = getSupportFragmentManager();
                        if (fm != null) {
                            if (fm.findFragmentByTag("confirm_email_dialog") == null) {
                                boolean showResend = PrefUtils.shouldShowResendEmail(this);
                                // Dialog id 0 is the value onNegativeClicked and onNeutralClicked
                                // check for.
                                SimpleDFragment f = SimpleDFragment.getInstance(0,
                                        null,
                                        getString(R.string.confirm_email_message2),
                                        getString(R.string.button_ok),
                                        showResend ? null : getString(R.string.auth_with_email),
                                        showResend ? getString(R.string.confirm_email_resend) : null
                                );
                                f.show(fm, "confirm_email_dialog");
                                handled = true;
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.et(TAG, "Can't show email verification dialog.", e);
                    }
                    break;

                // Opens the store but leaves handled false, so the auth check and the toast below
                // still run.
                case 511:
                    try {
                        Intent intent = new Intent(this, StoreActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {}
                    break;
            }
        }

        // Auth handling runs only when no earlier case claimed the error, and it replaces the
        // generic toast.
        if (!handled && handle401ErrorResponse(error))
            handled = true;

        if (!handled)
            Toast.makeText(this, VolleyErrorHelper.getMessage(error, this), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(String url, String response) {
        // A null body is treated like a server failure: the UI is reset and an internal-error
        // toast is shown.
        if (response == null) {
            setFinishOnTouchOutside(true);
            UIUtils.showHideClickableView(mProgressView, false, true);
            Toast.makeText(this, R.string.error_internal_server, Toast.LENGTH_SHORT).show();
            return;
        }

        LogUtils.dt(TAG, "WannaChat purchase(or get free): response=" + response);

        BaseBalanceResponse<Chat> baseResponse = null;
        try {
            // Parse failures are logged and leave baseResponse null, which takes the next branch.
            baseResponse = SimpleGsonRequest.createGson().fromJson(response, new TypeToken<BaseBalanceResponse<Chat>>() {}.getType());
        } catch (Exception e) {
            LogUtils.et(TAG, "Can't parse JSON: " + response, e);
        }

        if (baseResponse == null) {
            setFinishOnTouchOutside(true);
            UIUtils.showHideClickableView(mProgressView, false, true);
            Toast.makeText(this, R.string.error_internal_server, Toast.LENGTH_SHORT).show();
            return;

        } else if ("error".equalsIgnoreCase(baseResponse.result)) {
            // An "error" result carries a status code in its message; wrapping it in a
            // NetworkResponse sends it through the status switch in onErrorResponse, so a message
            // of "606" shows the confirm-email dialog and "511" opens the store.
            final NetworkResponse netResponse;
            try {
                int code = Integer.parseInt(baseResponse.message);
                netResponse = new NetworkResponse(code, null, null, true);
            } catch (Throwable e) {
                // A non-numeric message still resets the UI and shows an error.
                onErrorResponse(url, new ServerError(null));
                return;
            }

            onErrorResponse(url, new ServerError(netResponse));
            return;

        } else if (baseResponse.data == null) {
            setFinishOnTouchOutside(true);
            UIUtils.showHideClickableView(mProgressView, false, true);
            Toast.makeText(this, R.string.error_internal_server, Toast.LENGTH_SHORT).show();
            return;
        }

        // A negative balance is not stored; zero is stored, so the balance view can show 0 coins.
        if (baseResponse.balance >= 0)
            PrefUtils.getSharedPreferences(this).edit().putInt(WMApp.PREF_USER_BALANCE, baseResponse.balance).apply();

        if (!TextUtils.isEmpty(url)) {
            switch (url) {
                case "https://api.service.example/v6/billing/wannachat":
                    AnalyticsManager.sendEvent("Billing::ForCoins::WannaChat");
                    // Purchase events go to the app events logger only in builds where
                    // FlavorHelper.isX() is false.
                    if (!FlavorHelper.isX()) {
                        AppEventsLogger logger = AppEventsLogger.newLogger(this);
                        logger.logEvent("Purchase_ForCoins");
                        logger.logEvent("Purchase_ForCoins_WannaChat");
                    }
                    break;
            }
        }

        LogUtils.dt(TAG, "WannaChat purchase(or get free): data=" + baseResponse.data);

        // Reached only with a non-null chat; the overlay stays up until the transition finishes
        // the activity.
        showDoneView(baseResponse.data);
    }

    @Override
    public void onNegativeClicked(int which) {
        // Button handlers for the confirm-email dialog created with id 0 in onErrorResponse.
        if (which == 0)
            HelpUtils.openMailApp(this);
    }

    @Override
    public void onNeutralClicked(int which) {
        if (which == 0) {
            if (!HelpUtils.isOnline(this)) {
                Toast.makeText(this, R.string.dialog_no_connection_message, Toast.LENGTH_SHORT).show();
            } else {
                // The reminder time is recorded only when online, right before the resend
                // operation is handed to the service.
                PrefUtils.getSharedPreferences(this).edit()
                        .putLong("last_show_remind_confirm_email", SystemClock.elapsedRealtime())
                        .apply();

                Intent intent = new Intent(getApplicationContext(), OperationIntentService.class);
                intent.putExtra(OperationIntentService.EXTRA_OPERATION, 4);
                startService(intent);
            }
        }
    }

    @Override
    public void onDialogCancel(int which) {}

    @Override
    public void onPositiveClicked(int which) {}

    /**
     * Fires the listener only when position is the pager's current item; for example, page 0
     * created while the pager shows page 1 starts no animation.
     */
    public void invokeOnPageChangeListener(int position) {
        int currentItem = mViewPager != null ? mViewPager.getCurrentItem() : 0;
        if (mListener != null && currentItem == position)
            mListener.onPageSelected(position);
    }

    // *********************** Private Methods **************************

    private boolean isInProgress(AsyncFragment fragment) {
        // Besides reporting a running request, re-shows the overlay and blocks dismissal, so a
        // repeated tap leaves the UI consistent.
        if (fragment != null && fragment.isInProgress()) {
            setFinishOnTouchOutside(false);
            UIUtils.showHideClickableView(mProgressView, true, true);
            return true;
        }

        return false;
    }

    /**
     * Starts the request, then locks dismissal and shows the overlay until a callback resets them.
     */
    private void sendRequest(@NonNull AsyncFragment fragment, Request<?> request) {
        fragment.attemptRequest(request);
        setFinishOnTouchOutside(false);
        UIUtils.showHideClickableView(mProgressView, true, true);
    }

    /**
     * Builds an uncached request with the default API params; the fragment is passed as listener
     * so the reply reaches it rather than this activity instance.
     */
    private Request<?> createRequest(String url, BaseRequest.ResponseListener<String> listener) {
        SurfUser chatUser = getChatUser();
        BaseRequest<String> request = new StringRequest(1, url, listener);
        WMApi.addDefaultParams(this, request);
        // "user_id" is added only when the launching intent carried a user.
        if (chatUser != null)
            request.addParam("user_id", chatUser.id);
        request.setShouldCache(false);

        return request;
    }

    private void setupBalanceView() {
        TextView balanceView = (TextView) findViewById(R.id.balance);
        boolean isAsGuest = PrefUtils.isAsGuest(this);
        // Guests and launches without a user see no balance; otherwise the stored balance is shown
        // with 0 as fallback.
        if (isAsGuest || getChatUser() == null) {
            balanceView.setVisibility(View.GONE);

        } else {
            balanceView.setVisibility(View.VISIBLE);
            int balance = PrefUtils.getSharedPreferences(this).getInt(WMApp.PREF_USER_BALANCE, 0);
            balanceView.setText(String.valueOf(balance));

            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(balanceView, R.drawable.profile_icon_coins, 0, 0, 0);
        }
    }

    private void setupWannaChat(View buyContainer) {
        boolean isAsGuest = PrefUtils.isAsGuest(this);
        // Guests and launches without a user get no click handler and no price, so the container
        // keeps its layout visibility.
        if (isAsGuest || getChatUser() == null) {
            return;

        } else {
            buyContainer.setVisibility(View.VISIBLE);
            buyContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are accepted only while resumed, online and with no request already
                    // running, in that order.
                    if (!mResumed)
                        return;

                    if (!HelpUtils.isOnline(view.getContext())) {
                        Toast.makeText(view.getContext(), R.string.dialog_no_connection_message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AsyncFragment fragment = (AsyncFragment) getSupportFragmentManager().findFragmentByTag("async_fragment");
                    if (isInProgress(fragment))
                        return;

                    AnalyticsManager.sendEvent("Tap::WannaChatTutorial::Buy");

                    sendRequest(fragment,
                            createRequest("https://api.service.example/v6/billing/wannachat", fragment)
                    );

                }
            });

            // The price comes from the private "prices" preferences, falling back to
            // DEFAULT_PRICE_WANNACHAT (50).
            SharedPreferences preferences = getSharedPreferences("prices", MODE_PRIVATE);
            int price = preferences.getInt("pref_wannachat", DEFAULT_PRICE_WANNACHAT);
            TextView priceView = (TextView) buyContainer.findViewById(R.id.price);
            priceView.setText(String.valueOf(price));
        }
    }

    private void addDoneView(ViewGroup parent) {
        // Inflates into the overlay with attachToRoot true, so the done view is looked up from the
        // parent afterwards.
        LayoutInflater.from(parent.getContext()).inflate(R.layout.done_path_view, parent, true);
        AnimatedPathView animatedPathView = (AnimatedPathView) parent.findViewById(R.id.done_container);
        // The check mark is drawn from an SVG asset and painted white in both fill and stroke.
        animatedPathView.setSvgFilename("svg/done.svg");
        animatedPathView.setFillColor(Color.WHITE);
        animatedPathView.setStrokeColor(Color.WHITE);
    }

    /**
     * Runs the success transition and then opens the chat. The spinner fades out over 100 ms; the
     * done view fades in over 200 ms and reveals its path, or fades in over 300 ms when it is a
     * plain view; either ending leads to onShowDoneView.
     */
    private void showDoneView(final Chat chat) {
        final View done = findViewById(R.id.done_container);
        // Without the done view there is nothing to animate, so the chat opens at once.
        if (done == null) {
            openChat(chat);
            return;
        }

        // Keeps the overlay visible so the done view, which lives inside it, can be seen.
        UIUtils.showHideClickableView(mProgressView, true, false);

        final View progress = mProgressView.findViewById(R.id.progress);

        long duration = ANIMATION_DURATION;

        ViewCompat.animate(progress)
                .alpha(0f)
                .setDuration(ANIMATION_DURATION / 2)
                .withEndAction(new UIUtils.HideRunnable(progress));

        done.setVisibility(View.VISIBLE);
        // Starts transparent so the following animation fades it in from 0 to 1.
        ViewCompat.setAlpha(done, 0f);

        if (done instanceof AnimatedPathView) {
            AnimatedPathView animatedPathView = (AnimatedPathView) done;

            ViewCompat.animate(done)
                    .alpha(1)
                    .setDuration(duration);

            animatedPathView.setOnCallbackListener(new AnimatedPathView.OnCallbackListener() {
                @Override
                public void onReady() {
                    // do nothing
                }

                @Override
                public void onAnimationEnd() {
                    // For the path view, the chat opens only after the path animation reports its
                    // end, not after the fade.
                    onShowDoneView(chat);
                }
            });

            animatedPathView.reveal();

        } else {
            ViewCompat.animate(done)
                    .alpha(1)
                    .setDuration((int) (duration * 1.5))
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            onShowDoneView(chat);
                        }
                    });
        }
    }

    /**
     * Waits 400 ms after the check mark finishes so it stays visible; a failure while opening is
     * logged instead of crashing.
     */
    private void onShowDoneView(final Chat chat) {
        mProgressView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    openChat(chat);
                } catch (Exception e) {
                    LogUtils.et(TAG, "Can't open chat: " + chat, e);
                }
            }
        }, 400);
    }

    private void openChat(Chat chat) {
        // The chat is returned to the caller only when present; a null chat still finishes,
        // without setting a result.
        if (chat != null) {
            Intent intent = new Intent();
            intent.putExtra(BaseActivity.EXTRA_CHAT, chat);
            setResult(RESULT_OK, intent);
        }

        finish();
    }

    /**
     * Null when the launching intent has no user extra; setupWannaChat, setupBalanceView and
     * createRequest all branch on that.
     */
    private SurfUser getChatUser() {
        return getIntent().getParcelableExtra(BaseActivity.EXTRA_USER);
    }

    private boolean handle401ErrorResponse(VolleyError error) {
        // On an auth problem the stored login is reset to a guest with "0" id and token and
        // flagged for re-login; returning true suppresses the generic error toast.
        if (VolleyErrorHelper.isAuthProblem(error)) { // force logout user
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putString(WMApp.PREF_USER_SOCIAL_TYPE, "guest")
                    .putString(WMApp.PREF_USER_ID_SOCIAL, "0")
                    .putString(WMApp.PREF_USER_TOKEN_SOCIAL, "0")
                    .putBoolean(WMApp.PREF_IS_USER_NEED_RE_LOGIN, true)
                    .apply();
            Toast.makeText(this, R.string.error_invalid_token_re_login, Toast.LENGTH_LONG).show();

            return true;
        }

        return false;
    }

    // *********************** Inner classes **************************

    public static class HolderFragment extends Fragment {

        private AsyncTask mAsyncTask;
        private CountDownTimer mTimerSwitcher;

        /**
         * Position and user go into the arguments, so they survive fragment recreation by the
         * pager.
         */
        public static HolderFragment getInstance(int position, SurfUser user) {
            HolderFragment f = new HolderFragment();

            Bundle b = new Bundle();
            b.putInt("position", position);
            b.putParcelable("user", user);
            f.setArguments(b);

            return f;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_wannachat_tutorial, container, false);

            // Pages 0 and 1 keep the chat drawable on a colored background; page 2 switches to the
            // meet drawable with no background color.
            String title = null;
            int bgColor = R.color.wannapower_status_background, drawableId = R.drawable.wannachat_popup_chat;

            Resources res = getResources();
            SurfUser user = getUser();

            switch (getPosition()) {
                case 0:
                    // The first title is formatted with the argument 3.
                    title = getString(R.string.wannachat_tutorial_title01, 3);

                    ViewStub stub = (ViewStub) view.findViewById(R.id.stub_chat);
                    View chatView = stub.inflate();

                    TextView nameView = (TextView) chatView.findViewById(R.id.text_name);
                    setProfileName(nameView, user);

                    View scroller = chatView.findViewById(R.id.scroller2);
                    // Pages 0 and 1 inflate the same chat stub; renaming page 0's scroller gives
                    // each page a distinct id, which is how the page listener finds the right
                    // page.
                    scroller.setId(R.id.scroller);

                    break;

                case 1:
                    title = getString(R.string.wannachat_tutorial_title02);

                    stub = (ViewStub) view.findViewById(R.id.stub_chat);
                    chatView = stub.inflate();

                    nameView = (TextView) chatView.findViewById(R.id.text_name);
                    setProfileName(nameView, user);

                    break;

                case 2:
                    title = getString(R.string.tutorial_title03);

                    bgColor = 0;
                    drawableId = R.drawable.wannachat_popup_meet;

                    break;

                default:
                    // Unknown positions clear both the color and the drawable.
                    bgColor = 0;
                    drawableId = 0;

                    break;
            }

            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(title);

            ImageView icon = (ImageView) view.findViewById(R.id.popup_icon);
            // A background color pairs with FIT_CENTER; without one the icon is transparent and
            // center-cropped.
            if (bgColor != 0) {
                icon.setBackgroundColor(ContextCompat.getColor(getActivity(), bgColor));
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                icon.setBackgroundColor(Color.TRANSPARENT);
                icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            int width = res.getDimensionPixelSize(R.dimen.wannapower_tutorial_image_width);
            int height = res.getDimensionPixelSize(R.dimen.wannapower_tutorial_image_height);

            // The drawable is decoded at the tutorial image size and center-cropped before
            // display.
            Picasso.with(getContext())
                    .load(drawableId)
                    .resize(width, height)
                    .centerCrop()
                    .into(icon);

            // Older platforms get the light font from assets.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                textView.setTypeface(Typeface.createFromAsset(res.getAssets(), "fonts/robotolight.ttf"));

            return view;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Only a freshly created page 0 starts the first animation; restored fragments skip
            // it.
            if (savedInstanceState == null && getPosition() == 0)
                ((WannaChatTutorialActivity) getActivity()).invokeOnPageChangeListener(0);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // Both references are cleared after cancelling so nothing here stays attached to the
            // destroyed view.
            if (mAsyncTask != null && mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                mAsyncTask.cancel(false);
                mAsyncTask = null;
            }

            if (mTimerSwitcher != null) {
                mTimerSwitcher.cancel();
                mTimerSwitcher = null;
            }
        }

        /**
         * Returns -1 when arguments are missing, which falls into the default branch of
         * onCreateView.
         */
        private int getPosition() {
            return getArguments() != null ? getArguments().getInt("position", -1) : -1;
        }

        private SurfUser getUser() {
            return getArguments() != null ? (SurfUser) getArguments().getParcelable("user") : null;
        }

        private void setProfileName(TextView textView, SurfUser user) {
            // A missing name view or user leaves the view as inflated.
            if (textView == null || user == null)
                return;

            textView.setText(user.name);

            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(textView, 0, 0, R.drawable.online_sign, 0);
        }
    }

    /**
     * Non-static so it can read the chat user and replace mChatTask on the activity.
     */
    class ChatRunnable implements Runnable {

        /**
         * The view is held weakly so a pending post does not keep a destroyed page alive.
         */
        final WeakReference<NestedScrollView> viewRef;
        final UIUtils.AnimateChatTask.Message[] messages;

        ChatRunnable(NestedScrollView view, UIUtils.AnimateChatTask.Message[] messages) {
            viewRef = new WeakReference<>(view);
            this.messages = messages;
        }

        @Override
        public void run() {
            try {
                NestedScrollView view = viewRef.get();
                if (view == null)
                    return;

                int bubbleMargin = view.getResources().getDimensionPixelSize(R.dimen.margin_tiny);
                // Each run builds a new task configured from the scroller's resources and the chat
                // user's small avatar, which may be null.
                float bubbleTextSize = UIUtils.getChatMessageTextSize(view, 3);
                SurfUser user = getChatUser();
                String avatar = user != null ? user.avatarSmall : null;
                mChatTask = new UIUtils.AnimateChatTask(view, bubbleTextSize, avatar);
                mChatTask.setOwnBubbleImage(R.drawable.bubble_right_tutorial_wp);
                mChatTask.setBubbleMargin(bubbleMargin);

                // From Honeycomb on, the thread pool lets the animation run alongside other
                // AsyncTasks instead of waiting on the serial executor.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    mChatTask.execute(messages);
                else
                    mChatTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, messages);

            } catch (Exception e) {
            }
        }
    }

    /**
     * Three pages, each built with the same chat user from the launching intent.
     */
    private class HolderPagerAdapter extends FragmentPagerAdapter {

        HolderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return HolderFragment.getInstance(position, getChatUser());
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
