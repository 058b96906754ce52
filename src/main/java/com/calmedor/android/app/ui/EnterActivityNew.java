/*
 * Runs the login screen. On creation it reads the saved social type from default SharedPreferences
 * and retries that login silently; if nothing was recognised, it may open the walkthrough on first
 * launch. Each login button wipes local messenger data, sets PREF_IS_USER_NEED_CREATE, and starts
 * a VK, Facebook or Odnoklassniki SDK flow or the email or SMS entry screen. Successful social
 * logins funnel into saveAuthDataAndStart, which either runs a Volley self-user request tagged TAG
 * or goes straight to startSurfActivity, and that opens the next screen and finishes this one.
 * mWasPaused and mShouldLoginOnResume defer the self-user request while the screen is paused, and
 * onPause cancels tagged requests, the progress dialog and the OK user task. A scroll-linked
 * header and the radar view are resized from layout, scroll and window-inset events.
 */
package com.calmedor.android.app.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.reflect.TypeToken;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.provider.MessengerContract;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.widget.ObservableScrollView;
import com.calmedor.android.app.ui.widget.OnScrollListener;
import com.calmedor.android.app.ui.widget.RadarView2;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.AppRateUtil;
import com.calmedor.android.app.util.Config;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PackageUtils;
import com.calmedor.android.app.util.UIUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;
import com.yandex.metrica.YandexMetrica;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.util.OkAuthType;
import android.widget.Toast;
import java.io.IOException;

/**
 * Entry screen with social, email and SMS login.
 */
public class EnterActivityNew extends AppCompatActivity{

	/**
	 * Serves as both the log tag and the Volley request tag, so cancelAll(TAG) in onPause and in
	 * the dialog cancel listener drops the requests this screen tagged.
	 */
	static final String TAG = LogUtils.makeLogTag("EnterActivityNew");

	/**
	 * Read with two meanings. On the launching intent, true suppresses the first-launch
	 * walkthrough. On email or SMS result data, true marks a new registration rather than a login.
	 */
	public static final String EXTRA_IS_AUTH_REQUIRED = "extra_is_auth_required";

	/**
	 * Request codes for startActivityForResult. onActivityResult matches them only after the VK,
	 * Facebook and OK SDKs have each declined the result.
	 */
	private static final int WALKTHROUGH_REQUEST = 5006;

	/**
	 * On RESULT_OK both the email and SMS codes lead to startSurfActivity; any other result code
	 * leaves the user on this screen.
	 */
	private static final int EMAIL_ENTER_REQUEST = 5004;
	private static final int SMS_ENTER_REQUEST = 5005;

	/**
	 * Created lazily by the interactive Facebook path. onActivityResult forwards to it only when
	 * it is non-null, so results arriving before then go to the other branches.
	 */
	private CallbackManager mFBCallbackManager;

	/**
	 * Created only by FBLogin(true) when a saved Facebook login has no current token. It continues
	 * the login once the SDK reports a token change. onStop stops it and onStart never restarts
	 * it.
	 */
	private AccessTokenTracker mAccessTokenTracker;

	/**
	 * VK permissions that VKSdk.login requests and that hasScope checks on a cached token. A
	 * cached token that fails this check forces a fresh interactive login.
	 */
	private static final String[] sMyScope = new String[] {
			"offline",
			"email",
			"wall"
	};

    /**
     * Pending GetCurrentUser task for OK. It is cancelled on pause, on dialog cancel and before a
     * new one starts; the task nulls it itself in onPostExecute.
     */
    AsyncTask mGetCurrentUserTask;

	private ObservableScrollView mScrollView;
	View mHeaderView;
	private View mSpaceView;

	/**
	 * mInsetTop caches the last stable top inset so the inset listener reacts only to changes.
	 * mMinHeaderHeight is the header's first measured height; it stays 0 until layout has run, and
	 * recomputeHeaderMetrics treats 0 as not yet measured.
	 */
	int mInsetTop = 0, mMinHeaderHeight = 0;

	private View mProgressView;

	RadarView2 mRadarView;

	/**
	 * Single authentication dialog shared by the self-user request and the OK check. Both creators
	 * dismiss any previous dialog first, and their completion paths dismiss it and set the field
	 * to null.
	 */
	ProgressDialog mProgressDialog;

	/**
	 * Non-null while the self-user request is queued. createSelfUserRequest cancels the previous
	 * one; both response callbacks, onPause and the dialog cancel listener clear it.
	 */
	Request<?> mInFlightSelfUserRequest;

	/**
	 * Odnoklassniki client kept per activity instance. OKLogin sets it, and GetCurrentUser uses it
	 * to clear tokens when no uid comes back.
	 */
	Odnoklassniki mOdnoklassniki;

	/**
	 * True from onPause until the next onResume or onActivityResult. While it is true,
	 * saveAuthDataAndStart queues no request and shows no dialog.
	 */
	private boolean mWasPaused = false;

	/**
	 * Set when a login succeeds while paused. onResume then reruns initSocial, which finds the
	 * social type just saved and repeats that login, so saveAuthDataAndStart runs again while
	 * resumed.
	 */
	private boolean mShouldLoginOnResume = false;

	/**
	 * Shows the app-update dialog. It is registered in onStart and unregistered in onStop.
	 */
	private BroadcastReceiver mBReceiver;

	/**
	 * Order matters here: the portrait lock is requested before super.onCreate, and initSocial
	 * runs before setContentView. A saved email or SMS login can therefore start the next screen
	 * at once, while the rest of setup still runs on this finishing activity.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		LogUtils.dt(TAG, "Lifecycle. onCreate");

		boolean isScreenPortrait = getResources().getBoolean(R.bool.is_screen_portrait);
		if(isScreenPortrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);

		AnalyticsManager.initializeAnalyticsTracker(getApplication());

		// Compared below with the stored PREF_LAST_APP_VERSION; a stored value of 0 means no
		// version was saved yet.
		int     prevVersion     = PackageUtils.getAppVersion(this);
		int     savedVersion    = 0;
		boolean isLoggedIn      = false;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		savedVersion = prefs.getInt(WMApp.PREF_LAST_APP_VERSION, 0);

        prefs.edit().putBoolean(WMApp.PREF_IS_WAIT_UPDATE, false).apply();

        // initSocial may already start a silent login or even open the next screen. Its result
        // only says a saved social type was recognised; for email and SMS, it also requires a
        // non-empty saved id and token.
        isLoggedIn = initSocial();
        if(isLoggedIn) {
            prefs.edit().putBoolean(WMApp.PREF_IS_FIRST_LAUNCH, false).apply();
        }

        setContentView(R.layout.enter_activity);

		// Init "views"
        mRadarView = ((RadarView2) findViewById(R.id.radars));

		// Initialize scrollable elements
		mHeaderView = findViewById(R.id.header);
		mSpaceView = findViewById(R.id.space);
		mScrollView = (ObservableScrollView) findViewById(R.id.scroll_view);
		// Every scroll recomputes header size and radar focus, because the header height follows
		// the space view inside the scroll content.
		mScrollView.setOnScrollListener(new OnScrollListener.SimpleOnScrollListener() {
			@Override
			public void onScrollChanged(int scrollX, int scrollY) {
				recomputeHeaderMetrics();
			}
		});

		mProgressView = mHeaderView.findViewById(R.id.progress_image);
		mProgressView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before Jelly Bean, the current drawable is stopped by hand before a new
				// AnimatedHeartDrawable replaces it. This assumes the button's drawable is an
				// AnimatedHeartDrawable at that point.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					v.removeCallbacks(null);
					((AnimatedHeartDrawable) ((ImageButton) v).getDrawable()).stop();
				}
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				UIUtils.playSoundEffect(R.raw.sfx_welcome);
				((ImageButton) v).setImageDrawable(new AnimatedHeartDrawable(mProgressView));
			}
		});

		// Converts 80 dp to pixels; for example, at display density 2.0 this is 160 px, truncated
		// to int.
		final int heartSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 80,
				getResources().getDisplayMetrics());
		UIUtils.setupProgressHeart(mProgressView, heartSize);
		// Set the part of the program's title before Meet/WM in bold, since some of the languages have different order of Meet/WM words
		final TextView programTV = (TextView) mHeaderView.findViewById(R.id.header_title);
		if (null != programTV) {
			final String appTitle = getString(R.string.app_title);
			int p = appTitle.indexOf("Meet");
			if (-1 == p) {
				p = appTitle.indexOf("WM");
			}
			// Example: for the title "Hello Meet", p is 6 and characters 0 to 5 become bold. If
			// the title starts with either word, p is 0 and no span is set. If neither word
			// occurs, p stays -1 and the layout's own text is kept.
			if (p > 0) {
				final Spannable spanDarkGray = new SpannableString(appTitle);
				spanDarkGray.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, p, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				programTV.setText(spanDarkGray);
			}
		}

		// Each login button is optional in the layout, and a missing one is skipped. The same
		// variable is reused for every button.
		View tvOk = findViewById(R.id.facebook);
		if (null != tvOk) {
            tvOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFBLoginClick();
                }
            });
		}

		tvOk = findViewById(R.id.vk);
		if (null != tvOk) {
            tvOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVKLoginClick();
                }
            });
		}

	    tvOk = findViewById(R.id.od);
		if (null != tvOk) {
			tvOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    onOKLoginClick();
				}
			});
		}

		tvOk = findViewById(R.id.email);
		if (null != tvOk) {
			tvOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    onEmailLoginClick();
				}
			});
		}

		tvOk = findViewById(R.id.sms);
		if (null != tvOk) {
			tvOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    onSMSLoginClick();
				}
			});
		}

		final TextView agreementTV = (TextView) findViewById(R.id.text_help);
		if (null != agreementTV) {
			// Makes the links inside the agreement text respond to taps.
			agreementTV.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// On Lollipop and later, the radar view gets an insets listener that re-lays out and
		// recomputes the header whenever the stable top inset changes.
		applySystemWindowsInset(mRadarView);

		// Runs only on a fresh start, not on recreation. A first run stores the current version. A
		// later run with a different stored version below 110 calls
		// TutorialActivity.setPassedIfNeeded; the stored version is written here only when none
		// existed.
		if (savedInstanceState == null) {
			if (savedVersion == 0) {
				prefs.edit().putInt(WMApp.PREF_LAST_APP_VERSION, prevVersion).apply();
			} else if (savedVersion != prevVersion && savedVersion < 110) {
				TutorialActivity.setPassedIfNeeded(this);
			}
		}

        // The walkthrough shows only when no saved login was recognised, the first-launch flag is
        // still true (its default), and the launching intent didn't set EXTRA_IS_AUTH_REQUIRED.
        // Its result clears the flag in onActivityResult.
        if(!isLoggedIn && prefs.getBoolean(WMApp.PREF_IS_FIRST_LAUNCH, true) &&
                !getIntent().getBooleanExtra(EXTRA_IS_AUTH_REQUIRED, false)) {
            final Intent startIntent = new Intent(this, WalkthroughActivity.class);
            startActivityForResult(startIntent, WALKTHROUGH_REQUEST);
            overridePendingTransition(0, 0);
        }

		// One-shot listener: mGlobalLayoutListener sizes the header after the first layout, when
		// heights are known, and then removes itself.
		final ViewTreeObserver vto = mScrollView.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(mGlobalLayoutListener);
		}

        // Created once here but registered only between onStart and onStop.
        mBReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent i) {
                UIUtils.showAppUpdateDialog(EnterActivityNew.this);
            }
        };
	}

	@Override
	protected void onStart() {
		LogUtils.dt(TAG, "Lifecycle. onStart");

        super.onStart();

        // Registered on each start to listen for the update broadcast; onStop unregisters it and
        // ignores any failure.
        IntentFilter filter = new IntentFilter(OperationIntentService.ACTION_APP_VERSION_NEED_UPDATE);
        this.registerReceiver(mBReceiver, filter);

        BaseActivity.checkAppVersionIfNeeded(EnterActivityNew.this);
	}

	@Override
	protected void onResume() {
		LogUtils.dt(TAG, "Lifecycle. onResume");

		super.onResume();
		// Cleared before the deferred login below, so saveAuthDataAndStart reached through
		// initSocial queues the request instead of deferring again.
		mWasPaused = false;

		YandexMetrica.onResumeActivity(this);

        LogUtils.dt(TAG, "onResume: mShouldLoginOnResume=" + mShouldLoginOnResume);
		if (mShouldLoginOnResume) {
            // The flag is reset before initSocial so that a rerun that happens while paused can
            // set it again.
            mShouldLoginOnResume = false;
            initSocial();
		}
	}

	@Override
	protected void onPostResume() {
		LogUtils.dt(TAG, "Lifecycle. onPostResume");

		super.onPostResume();
	}

	@Override
	protected void onPause() {
		LogUtils.dt(TAG, "Lifecycle. onPause");

		YandexMetrica.onPauseActivity(this);
		super.onPause();

		// Set after super.onPause. Any login callback arriving before the next onResume defers its
		// self-user request.
		mWasPaused = true;

		final WMApi wmApi = WMApi.getInstance();
		// Cancels every request tagged TAG, including the self-user request. Volley delivers no
		// callback for cancelled requests, so the field is cleared here instead.
		wmApi.getRequestQueue().cancelAll(TAG);
        mInFlightSelfUserRequest = null;

		if (null != mProgressDialog) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		// cancel(false) lets doInBackground finish, but AsyncTask then skips onPostExecute, so the
		// field is cleared here rather than by the task.
		if (mGetCurrentUserTask != null) {
			mGetCurrentUserTask.cancel(false);
			mGetCurrentUserTask = null;
		}
	}

	@Override
	protected void onStop() {
		LogUtils.dt(TAG, "Lifecycle. onStop");

		super.onStop();
        // Unregistering a receiver that isn't registered throws; that exception, and any other, is
        // swallowed so onStop always reaches the tracker cleanup.
        try {
            EnterActivityNew.this.unregisterReceiver(mBReceiver);
        } catch (Exception ingore) {
        }
        // Stops the Facebook token tracker that FBLogin(true) may have started.
        if (mAccessTokenTracker != null) {
			mAccessTokenTracker.stopTracking();
		}
	}

	@Override
	protected void onDestroy() {
		LogUtils.dt(TAG, "Lifecycle. onDestroy");

		// mGlobalLayoutListener normally removes itself after one layout; this removal covers the
		// case where no layout ever ran. Pre-Jelly Bean uses the older method name.
		if (null != mScrollView) {
			mScrollView.setOnScrollListener(null);
			final ViewTreeObserver vto = mScrollView.getViewTreeObserver();
			if (vto.isAlive()) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					vto.removeGlobalOnLayoutListener(mGlobalLayoutListener);
				} else {
					vto.removeOnGlobalLayoutListener(mGlobalLayoutListener);
				}
			}
		}

		super.onDestroy();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		LogUtils.dt(TAG, "Lifecycle. onActivityResult");
        LogUtils.dt(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        mWasPaused = false;

        // The result is offered to VK, then Facebook, then OK, and the first that claims it
        // consumes it. Facebook is asked only if its SDK is initialized and a callback manager
        // exists. Only unclaimed results reach the request-code switch.
        if (VKSdk.onActivityResult(requestCode, resultCode, data, mVKCallback)) {
        } else if (FacebookSdk.isInitialized() && mFBCallbackManager != null && mFBCallbackManager.onActivityResult(requestCode, resultCode, data)) {
		} else if (Odnoklassniki.hasInstance() && Odnoklassniki.getInstance().onAuthActivityResult(requestCode, resultCode, data, mOkListener)) {
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            String eventTitle;
            final Map<String, Object> eventData = new HashMap<String, Object>();

            switch (requestCode) {
				case   EMAIL_ENTER_REQUEST:       	// Click submit in email enter activity
	        		switch (resultCode) {
					case RESULT_OK:
						// Successful logged in with email/sms
						final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
						final String gender = preferences.getString(WMApp.PREF_USER_GENDER, "");
						// Maps the saved gender, case-insensitively, to 1 for male, 0 for female
						// and -1 otherwise; -1 adds no suffix to the event title. Example:
						// "Female" on a registration yields Event::User::Register::Female.
						final int userGender = "male".equalsIgnoreCase(gender) ? 1 : ("female".equalsIgnoreCase(gender) ? 0 : -1);
						// Here EXTRA_IS_AUTH_REQUIRED on the result means the email screen
						// registered a new user.
						final boolean isRegisterNeeded = null != data && data.getBooleanExtra(EXTRA_IS_AUTH_REQUIRED, false);
						if (isRegisterNeeded) {
							AnalyticsManager.sendEventGoogle("Auth", "Registration", "User.gender", userGender);
							eventTitle = "Event::User::Register";
						} else {
							AnalyticsManager.sendEventGoogle("Auth", "Login", "User.gender", userGender);
							eventTitle = "Event::User::LogIn";
						}
		        		eventData.put("authType", "email");
		        		if (userGender == 1) {
							eventTitle += "::Male";
						} else if (userGender == 0) {
							eventTitle += "::Female";
						}
						AnalyticsManager.sendEventYandex(eventTitle, eventData);
						// An email registration requests the questionnaire but not the main
						// personal info.
						startSurfActivity(isRegisterNeeded, false);
					    break;
					}
		            break;
				case   SMS_ENTER_REQUEST:       	// Click submit in sms enter activity
	        		switch (resultCode) {
					case RESULT_OK:
						// Successful logged in with email/sms
						final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						final String gend = prefs.getString(WMApp.PREF_USER_GENDER, "");
						final int smsUserGender = "male".equalsIgnoreCase(gend) ? 1 : ("female".equalsIgnoreCase(gend) ? 0 : -1);
						final boolean smsIsRegisterNeeded = null != data && data.getBooleanExtra(EXTRA_IS_AUTH_REQUIRED, false);
						if (smsIsRegisterNeeded) {
							AnalyticsManager.sendEventGoogle("Auth", "Registration", "User.gender", smsUserGender);
							eventTitle = "Event::User::Register";
						} else {
							AnalyticsManager.sendEventGoogle("Auth", "Login", "User.gender", smsUserGender);
							eventTitle = "Event::User::LogIn";
						}
		        		eventData.put("authType", "sms");
		        		if (smsUserGender == 1) {
							eventTitle += "::Male";
						} else if (smsUserGender == 0) {
							eventTitle += "::Female";
						}
						AnalyticsManager.sendEventYandex(eventTitle, eventData);
						// An SMS registration requests both the questionnaire and the main
						// personal info; an SMS login requests neither.
						startSurfActivity(smsIsRegisterNeeded, smsIsRegisterNeeded);
					    break;
					}
					break;
                // Any walkthrough result clears the first-launch flag. Only RESULT_OK enters as a
                // guest; other results leave the login buttons on screen.
                case WALKTHROUGH_REQUEST:
                    final SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                    defPrefs.edit().putBoolean(WMApp.PREF_IS_FIRST_LAUNCH, false).apply();
                    if (resultCode == RESULT_OK) {
                        skipLogin();
                        overridePendingTransition(0, 0);
                    }
                    break;
	        }
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed can throw IllegalStateException, for example after the state was
		// saved; in that case the screen just finishes.
		try {
			super.onBackPressed();
		} catch (final IllegalStateException e) {
			finish();
		}
	}

	/**
	 * Header height is the larger of the space view's height and the header's first measured
	 * height. Example: a header first measured at 300 px with a space view 420 px tall gives 420;
	 * with a 200 px space view it stays 300. The first measurement also becomes the space view's
	 * minimum height.
	 */
	final void recomputeHeaderMetrics() {
		if (mMinHeaderHeight == 0) {
			mMinHeaderHeight = mHeaderView.getHeight();
			mSpaceView.setMinimumHeight(mMinHeaderHeight);
		}
		// Still 0 means the header hasn't been laid out, so nothing can be sized yet.
		if (mMinHeaderHeight == 0) return;
		final int headerHeight = Math.max(mSpaceView.getHeight(), mMinHeaderHeight);

		// Layout params are set only when the height changes, avoiding a layout request on every
		// scroll step.
		if (mHeaderView.getHeight() != headerHeight) {
			final ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
			lp.height = headerHeight;
			mHeaderView.setLayoutParams(lp);
		}

		// The focus x is the radar's horizontal centre. The focus y adds the header's top to the
		// heart's top inside the header, plus half the heart's height, giving the heart's vertical
		// centre.
		mRadarView.setFocus(mRadarView.getWidth() / 2, mHeaderView.getTop() + mProgressView.getTop() + mProgressView.getHeight() / 2);

		// The max radius is the radar's smaller side; for example, 1080 by 1500 gives 1080.
		mRadarView.setMaxRadius(Math.min(mRadarView.getWidth(), mRadarView.getHeight()));
	}

	/**
	 * Runs once after the first global layout, when view heights are known, and then unregisters
	 * itself so later layouts don't call it.
	 */
	private final ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			recomputeHeaderMetrics();

			final ViewTreeObserver vto = mScrollView.getViewTreeObserver();
			if (vto.isAlive()) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					vto.removeGlobalOnLayoutListener(this);
				} else {
					vto.removeOnGlobalLayoutListener(this);
				}
			}
		}
	};

	/**
	 * Result of the interactive Facebook login. Success saves the token and continues, cancel does
	 * nothing, and errors are only logged, leaving the user on this screen.
	 */
	private FacebookCallback<LoginResult> mFBCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			final AccessToken accessToken = loginResult.getAccessToken();
			LogUtils.dt(TAG, "FBLogin: onSuccess: token=" + accessToken);
			saveAuthDataAndStart("facebook", accessToken.getUserId(), accessToken.getToken());
			overridePendingTransition(0, 0);
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onError(FacebookException e) {
			LogUtils.et(TAG, "FBLogin: ", e);
		}
	};

	/**
	 * Receives VKSdk.login results through onActivityResult. Success continues the login; failure
	 * shows a generic error toast.
	 */
	private VKCallback<VKAccessToken> mVKCallback = new VKCallback<VKAccessToken>() {
		@Override
		public void onResult(VKAccessToken res) {
			// User passed Authorization
			LogUtils.dt(TAG, "VKLogin: onResult: token=" + res);

			saveAuthDataAndStart("vk", res.userId, res.accessToken);
			overridePendingTransition(0, 0);
		}

		@Override
		public void onError(VKError error) {
			// User didn't pass Authorization
			LogUtils.dt(TAG, "VKLogin: onError: " + error);

			UIUtils.showToast(EnterActivityNew.this, getString(R.string.error));
		}
	};

	// OK auth via webview
	private OkListener mOkListener = new OkListener() {
		// Receives the result of requestAuthorization through Odnoklassniki.onAuthActivityResult.
		// Success passes access_token to checkOKToken; a JSON object without that key is only
		// logged.
		@Override
		public void onSuccess(final JSONObject json) {
			try {
				checkOKToken(json.getString("access_token"));
			} catch (JSONException e) {
				LogUtils.et(TAG, "OKLogin: onSuccess: ", e);
			}
		}

		@Override
		public void onError() {
			LogUtils.dt(TAG, "OKLogin: onError");
		}

		@Override
		public void onCancel() {
			LogUtils.dt(TAG, "OKLogin: onCancel");
		}
	};

    /**
     * Reuses the cached VK token only when its access token is set and hasScope confirms sMyScope.
     * Otherwise, including when the scope check throws NullPointerException, it starts the
     * interactive VKSdk.login, whose result arrives through onActivityResult.
     */
    private void VKLogin() {
        LogUtils.dt(TAG, "VKLogin: ");
        if (VKSdk.isLoggedIn()) {
            final VKAccessToken token = VKAccessToken.currentToken();
			LogUtils.dt(TAG, "VKLogin: token=" + token);
            if (token.accessToken != null) {
				boolean alreadyAuthorised = false;
				try {
					alreadyAuthorised = token.hasScope(sMyScope);
				} catch (final NullPointerException e) {
					LogUtils.et(TAG, "VKLogin: can't check scope=" + token, e);
				}
                if (alreadyAuthorised) {
                    saveAuthDataAndStart("vk", token.userId, token.accessToken);
					overridePendingTransition(0, 0);
                    return;
                }
            }
        }
        VKSdk.login(EnterActivityNew.this, sMyScope);
    }

	/**
	 * Does nothing when the Facebook SDK isn't initialized. A current token without the re-login
	 * flag is used, or refreshed if near expiry. With checkState and no token, it waits for one
	 * through AccessTokenTracker. Otherwise it runs the interactive login.
	 */
	private void FBLogin(final boolean checkState) {
		LogUtils.dt(TAG, "FBLogin: ");
		if (FacebookSdk.isInitialized()) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			final boolean isNeedReLogin = prefs.getBoolean(WMApp.PREF_IS_USER_NEED_RE_LOGIN, false);
			final AccessToken accessToken = AccessToken.getCurrentAccessToken();
			LogUtils.dt(TAG, "FBLogin: token=" + accessToken);
			if (accessToken != null && !isNeedReLogin) {
				LogUtils.dt(TAG, "savedUserSocialType: facebook" + ", savedUserId: " + accessToken.getUserId());

				final boolean isExpired = accessToken.isExpired();
				// 259200000 ms is 3 × 24 × 60 × 60 × 1000, or three days. Example: a token
				// expiring in two days has 172800000 ms left, below the limit, so it is refreshed
				// rather than used; an expired token is always refreshed.
				if (isExpired || (accessToken.getExpires() != null && accessToken.getExpires().getTime() - System.currentTimeMillis() < 259200000L)) {
					// Refresh token because it will be expired in 3 days
					LogUtils.dt(TAG, "onStart: Facebook AccessToken should refreshed");
					AccessToken.refreshCurrentAccessTokenAsync();
				} else {
					saveAuthDataAndStart("facebook", accessToken.getUserId(), accessToken.getToken());
					overridePendingTransition(0, 0);
				}
			} else if (checkState && !isNeedReLogin) {
				if (mAccessTokenTracker == null) {
					mAccessTokenTracker = new AccessTokenTracker() {
						@Override
						protected void onCurrentAccessTokenChanged(final AccessToken oldAccessToken, final AccessToken newAccessToken) {
							LogUtils.dt(TAG, "FBLogin: mAccessTokenTracker");
							LogUtils.dt(TAG, "FBLogin: oldToken=" + oldAccessToken);
							LogUtils.dt(TAG, "FBLogin: newToken=" + newAccessToken);
							if (oldAccessToken != null && newAccessToken == null) {
								saveAuthDataAndStart("facebook", oldAccessToken.getUserId(), oldAccessToken.getToken());
								overridePendingTransition(0, 0);
							} else if (oldAccessToken == null && newAccessToken != null) {
								saveAuthDataAndStart("facebook", newAccessToken.getUserId(), newAccessToken.getToken());
								overridePendingTransition(0, 0);
							} else if (oldAccessToken != null && newAccessToken != null) {
								saveAuthDataAndStart("facebook", newAccessToken.getUserId(), newAccessToken.getToken());
								overridePendingTransition(0, 0);
							}
						}
					};
				}
				mAccessTokenTracker.startTracking();
			} else {
				// Interactive path, also taken when the re-login flag is set. The tracker is
				// stopped so it can't also continue the login, and the callback manager is created
				// and registered once per activity.
				if (mAccessTokenTracker != null) {
					mAccessTokenTracker.stopTracking();
				}
				final LoginManager loginManager = LoginManager.getInstance();
                if (mFBCallbackManager == null) {
                    mFBCallbackManager = CallbackManager.Factory.create();
                    loginManager.registerCallback(mFBCallbackManager, mFBCallback);
                }
				loginManager.logInWithReadPermissions(EnterActivityNew.this, Arrays.asList("public_profile", "email"));
			}
		}
	}

	final void OKLogin() {
		LogUtils.dt(TAG, "OKLogin: ");
		// The OK client is created once per activity. Odnoklassniki.hasInstance() decides which factory overload is
		// used.
		if(mOdnoklassniki == null){
			if (Odnoklassniki.hasInstance()) {
				mOdnoklassniki = Odnoklassniki.getInstance(getApplicationContext());
			} else {
				mOdnoklassniki = Odnoklassniki.createInstance(getApplicationContext(), getString(R.string.OK_APP_ID), getString(R.string.OK_APP_KEY));
			}
		}
		// Validates the SDK's stored tokens first. Success passes access_token to checkOKToken; an
		// error falls back to interactive authorization, whose result returns through
		// onActivityResult to mOkListener.
		mOdnoklassniki.checkValidTokens(new OkListener() {
			@Override
			public void onSuccess(final JSONObject json) {
				// Check the social token and open app
				try {
					checkOKToken(json.getString("access_token"));
				} catch (JSONException e) {
					LogUtils.et(TAG, "OKLogin: onSuccess: ", e);
				}
			}

			@Override
			public void onError() {
				LogUtils.dt(TAG, "OKLogin: onAuthFailed");
				mOdnoklassniki.requestAuthorization(EnterActivityNew.this,
						"okauth://ok" + getString(R.string.OK_APP_ID), OkAuthType.ANY, (String) null);
			}

			@Override
			public void onCancel() {
				LogUtils.dt(TAG, "OKLogin: onCancel");
			}
		});
	}

	private void startSurfActivity() {
		startSurfActivity(false, false);
	}

	/**
	 * Returns early once finishing, so a second success path can't open the next screen twice.
	 * surf_representation, saved from the self-user response and defaulting to 1, picks
	 * NearbyActivity for 0 and BrowseActivity for any other value. NEW_TASK plus CLEAR_TASK
	 * (Honeycomb and later) leaves the new screen alone in its task.
	 */
	final void startSurfActivity(boolean isQuestionnaireNeeded, boolean isMainPersonalInfoNeeded) {
		if (isFinishing()) {
			return;
		}

		AppRateUtil.onAppStart(this);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		LogUtils.dt(TAG, "Authenticated user id: " + prefs.getInt(WMApp.PREF_USER_ID, 0));

		Intent intent;
		final int hasSurfRep = prefs.getInt("surf_representation", 1);
		if (hasSurfRep == 0) {
			intent = new Intent(this, NearbyActivity.class);
		} else {
			intent = new Intent(this, BrowseActivity.class);
		}
		intent.putExtra("extra_is_questionnaire_needed", isQuestionnaireNeeded);
		intent.putExtra("extra_is_main_info_needed", isMainPersonalInfoNeeded);
		intent.putExtra("extra_is_navdrawer_item", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.jump_to_top_in, R.anim.jump_to_top_out);
		finish();
	}

    /**
     * Saves the social id, type and token, and clears the guest and re-login flags. If
     * PREF_IS_USER_NEED_CREATE is set, which every login button does, the self-user request runs
     * now, or after onResume if paused. Otherwise the next screen opens directly and the app-wide
     * last self-request time is reset to 0.
     */
    final void saveAuthDataAndStart(final String socialType, final String userId, final String socialToken) {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        sharedPref.edit().putString(WMApp.PREF_USER_ID_SOCIAL, userId)
                .putString(WMApp.PREF_USER_SOCIAL_TYPE, socialType)
                .putString(WMApp.PREF_USER_TOKEN_SOCIAL, socialToken)
                .putBoolean(WMApp.PREF_USER_AS_GUEST, false)
                .remove(WMApp.PREF_IS_USER_NEED_RE_LOGIN)
                .apply();


        LogUtils.dt(TAG, "saveAuthDataAndStart: isUserNeedCreate=" + sharedPref.getBoolean(WMApp.PREF_IS_USER_NEED_CREATE, false) +
                " mLastSelfUserRequestTime = " + WMApp.getApp().mLastSelfUserRequestTime);

        if (sharedPref.getBoolean(WMApp.PREF_IS_USER_NEED_CREATE, false)) {

            LogUtils.dt(TAG, "saveAuthDataAndStart: mWasPaused=" + mWasPaused);
            if (mWasPaused) {
                mShouldLoginOnResume = true;
            } else {
                mInFlightSelfUserRequest = createSelfUserRequest();
                // createSelfUserRequest returns null when the activity is finishing, and in that
                // case nothing is queued.
                if (mInFlightSelfUserRequest != null) {
                    WMApi.getInstance().getRequestQueue().add(mInFlightSelfUserRequest);
                }
            }
        } else {
            WMApp.getApp().mLastSelfUserRequestTime = 0;
            LogUtils.dt(TAG, "saveAuthDataAndStart startSurfActivity from: " + this);
            startSurfActivity();
        }
    }

    /**
     * Each login button first deletes local messenger data, then marks that a self-user request is
     * needed. commit writes synchronously, so the flag is stored before the SDK flow starts.
     */
    public void onVKLoginClick() {

        deleteLocalDB();

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(EnterActivityNew.this);

        sharedPref.edit().putBoolean(WMApp.PREF_IS_USER_NEED_CREATE, true).commit();
        VKLogin();
    }

    public void onFBLoginClick() {

        deleteLocalDB();

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(EnterActivityNew.this);

        sharedPref.edit().putBoolean(WMApp.PREF_IS_USER_NEED_CREATE, true).commit();
        // With false, FBLogin uses a valid current token if one exists and otherwise goes
        // interactive; it never waits on the token tracker.
        FBLogin(false);
    }

    public void onOKLoginClick() {

        deleteLocalDB();

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(EnterActivityNew.this);

        sharedPref.edit().putBoolean(WMApp.PREF_IS_USER_NEED_CREATE, true).commit();
        OKLogin();
    }

    public void onEmailLoginClick() {

        deleteLocalDB();

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(EnterActivityNew.this);

        sharedPref.edit().putBoolean(WMApp.PREF_IS_USER_NEED_CREATE, true).commit();

        final Intent intent = new Intent(EnterActivityNew.this, EmailEnterActivity.class);
        // The entry screen's result is handled in onActivityResult under EMAIL_ENTER_REQUEST.
        startActivityForResult(intent, EMAIL_ENTER_REQUEST);
    }

    public void onSMSLoginClick() {

        deleteLocalDB();

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(EnterActivityNew.this);

        sharedPref.edit().putBoolean(WMApp.PREF_IS_USER_NEED_CREATE, true).commit();

        final Intent intent = new Intent(EnterActivityNew.this, SmsEnterActivity.class);
        startActivityForResult(intent, SMS_ENTER_REQUEST);
    }

	/**
	 * Builds the request but doesn't queue it, and returns null once finishing. Any previous
	 * in-flight request is cancelled, and a cancellable progress dialog replaces the old one;
	 * cancelling it cancels every TAG request. Dialog failures are reported to Yandex analytics
	 * and don't stop the request.
	 */
	private Request<?> createSelfUserRequest() {
		if (isFinishing()) return null;

		if (mInFlightSelfUserRequest != null) {
			mInFlightSelfUserRequest.cancel();
			mInFlightSelfUserRequest = null;
		}

		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				AnalyticsManager.sendExceptionYandex(e);
			}
			mProgressDialog = null;
		}

		try {
			mProgressDialog = ProgressDialog.show(EnterActivityNew.this, null, getString(R.string.authentication), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					final WMApi wmApi = WMApi.getInstance();
					wmApi.getRequestQueue().cancelAll(TAG);
					mInFlightSelfUserRequest = null;
				}
			});
		} catch (Exception e) {
			AnalyticsManager.sendExceptionYandex(e);
		}

		// The anonymous TypeToken subclass keeps the generic WMApi.Self type so Gson can parse
		// into it.
		final Type responseType = new TypeToken<WMApi.Self>() {
		}.getType();
		final String requestUrl = "https://api2.example/v4/user";
		final SimpleGsonRequest<WMApi.Self> request = new SimpleGsonRequest<WMApi.Self>(responseType, 1, requestUrl, new SimpleGsonRequest.Listener<WMApi.Self>() {
			@Override
			public void onResponse(final WMApi.Self response) {
				mInFlightSelfUserRequest = null;
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// A null body shows an alert and saves nothing, so the user stays here with the
				// need-create flag still set.
				if (response == null) {
					// Probably database error
					UIUtils.createAlertDialog(EnterActivityNew.this,
							R.string.connection_error,
							R.string.could_not_get_user_info,
							com.calmedor.android.app.R.string.button_ok,
							null, null).show();
				} else {
					// Save user id, wama, email to preferences
					LogUtils.dt(TAG, "Self parameter: " + response);
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EnterActivityNew.this);

					// Stores the server's id, image, wama, code and surf_representation. It
					// removes the need-create and re-login flags and the cached profile and survey
					// keys, so a later saveAuthDataAndStart goes straight to startSurfActivity.
					prefs.edit()
							.putInt(WMApp.PREF_USER_ID, response.userId)
							.putString(WMApp.PREF_USER_IMAGE_URL, response.picture)
							.putInt(WMApp.PREF_USER_WANNA, response.wama)
							.putInt("surf_representation", response.surf_representation)
							.putBoolean(WMApp.PREF_USER_AS_GUEST, false)
							.putString(WMApp.PREF_USER_CODE, response.code)

							.remove(WMApp.PREF_IS_USER_NEED_CREATE)
							.remove(WMApp.PREF_IS_USER_NEED_RE_LOGIN)

							.remove(WMApp.PREF_USER_MAIN_IMG)
							.remove(WMApp.PREF_USER_NIC)
							.remove(WMApp.PREF_USER_TEXT_ABOUT)

							.remove(WMApp.PREF_USER_SURVEY_SHOWN_IN_LIST)
							.remove(WMApp.PREF_USER_SURVEY_SHOWN_COUNT)
							.remove(WMApp.PREF_USER_PASSED_MAIN_INFO)

							.apply();
					// apply updates the in-memory preferences at once, so Config.init and
					// startSurfActivity already see the new values.
					WMApp.getApp().mLastSelfUserRequestTime = System.currentTimeMillis();
					Config.init(EnterActivityNew.this);

					// Go to browse screen
					LogUtils.dt(TAG, "startSurfActivity from: " + this);
					startSurfActivity();
				}
			}

			@Override
			public void onErrorResponse(final Exception error) {
				// The request encountered an error and all retries have been exhausted
				mInFlightSelfUserRequest = null;

				String errorText = error != null ? VolleyErrorHelper.getMessage(error, EnterActivityNew.this)
						: getString(R.string.could_not_get_user_info);
				// The message reads error_getting_self_user, a newline, then the error text,
				// or could_not_get_user_info when none is found.
				errorText = getString(R.string.error_getting_self_user) + "\n" + errorText;

				// The dialog is dismissed before the alert, so the failed login leaves only the
				// error message on screen.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				UIUtils.createAlertDialog(EnterActivityNew.this,
						R.string.connection_error,
						errorText,
						com.calmedor.android.app.R.string.button_ok,
						null, null).show();
			}
		});
		// Attaches device and version metadata and disables caching. The filter parameters come
		// from preferences, defaulting to ages 18 to 30, distance 0 and both gender flags 1. The
		// TAG tag lets onPause and the dialog cancel the request.
		request.setCountryCode(HelpUtils.getUserCountryCode(EnterActivityNew.this));
		request.setAppVersion(PackageUtils.getAppVersionName(this));
		request.setDeviceId(HelpUtils.getDeviceId(this));
		request.setShouldCache(false);
		request.setTag(TAG);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EnterActivityNew.this);
		request.addParam("wanna_age_min", prefs.getInt(WMApp.PREF_USER_WANNA_AGE_MIN, 18));
		request.addParam("wanna_age_max", prefs.getInt(WMApp.PREF_USER_WANNA_AGE_MAX, 30));
		request.addParam("wanna_distance", prefs.getInt(WMApp.PREF_USER_WANNA_DISTANCE, 0));
		request.addParam("wanna_male", prefs.getInt(WMApp.PREF_USER_WANNA_MALE, 1));
		request.addParam("wanna_female", prefs.getInt(WMApp.PREF_USER_WANNA_FEMALE, 1));
		request.addParam(WMApi.getSelfUserParams(EnterActivityNew.this, true));
		return request;
	}

	/**
	 * Below Lollipop nothing is installed. Above it, only a change of the stable top inset re-lays
	 * out the view and header and recomputes the header; every call consumes the system window
	 * insets.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void applySystemWindowsInset(final View v) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			v.setFitsSystemWindows(true);
			v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
					if (mInsetTop != windowInsets.getStableInsetTop()) {
						mInsetTop = windowInsets.getStableInsetTop();
						v.requestLayout();
						if (mHeaderView != null) {
							mHeaderView.requestLayout();
						}
						recomputeHeaderMetrics();
					}
					return windowInsets.consumeSystemWindowInsets();
				}
			});
		}
	}

	/**
	 * Asks the content provider to delete at MessengerContract.BASE_CONTENT_URI with no selection.
	 * Any exception is ignored, so the login proceeds even if the delete fails.
	 */
	private void deleteLocalDB() {
		try {
			EnterActivityNew.this.getContentResolver().delete(MessengerContract.BASE_CONTENT_URI, null, null);
		} catch (Exception ignore) {}
	}

	/**
	 * Guest entry: deletes local data, stores social type guest with id and token "0" and the
	 * guest flag, then opens the next screen without a self-user request.
	 */
	private void skipLogin() {
		if (isFinishing()) {
			return;
		}
		deleteLocalDB();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putString(WMApp.PREF_USER_SOCIAL_TYPE, "guest")
				.putString(WMApp.PREF_USER_TOKEN_SOCIAL, "0")
				.putString(WMApp.PREF_USER_ID_SOCIAL, "0")
				.putBoolean(WMApp.PREF_USER_AS_GUEST, true).commit();

		startSurfActivity();
	}

	/**
	 * vk, facebook and ok (case-insensitive) start their SDK login and count as logged in whatever
	 * the outcome. email and sms count only with a non-empty saved id and token, and then open the
	 * next screen with no server call. Any other type, including none, returns false.
	 */
	private boolean initSocial() {
		boolean isLoggedIn = false;
		final SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(EnterActivityNew.this);
		final String savedUserSocialType = defPrefs.getString(WMApp.PREF_USER_SOCIAL_TYPE, "");
        LogUtils.dt(TAG, "socialType: " + savedUserSocialType);

		if ("vk".equalsIgnoreCase(savedUserSocialType)) {
            isLoggedIn = true;
            VKLogin();
        } else if ("facebook".equalsIgnoreCase(savedUserSocialType)) {
            isLoggedIn = true;
            FBLogin(true);
        } else if ("ok".equalsIgnoreCase(savedUserSocialType)) {
            isLoggedIn = true;
            OKLogin();
        } else if ("email".equalsIgnoreCase(savedUserSocialType)) {
			final String savedUserId = defPrefs.getString(WMApp.PREF_USER_ID_SOCIAL, "");
			final String savedToken = defPrefs.getString(WMApp.PREF_USER_TOKEN_SOCIAL, "");
			if (!TextUtils.isEmpty(savedUserId) && !TextUtils.isEmpty(savedToken)) {
				isLoggedIn = true;
				defPrefs.edit().putBoolean(WMApp.PREF_USER_AS_GUEST, false).commit();
                startSurfActivity();
                overridePendingTransition(0, 0);
			}
		} else  if ("sms".equalsIgnoreCase(savedUserSocialType)) {
			final String savedUserId = defPrefs.getString(WMApp.PREF_USER_ID_SOCIAL, "");
			final String savedToken = defPrefs.getString(WMApp.PREF_USER_TOKEN_SOCIAL, "");
			if (!TextUtils.isEmpty(savedUserId) && !TextUtils.isEmpty(savedToken)) {
				isLoggedIn = true;
				defPrefs.edit().putBoolean(WMApp.PREF_USER_AS_GUEST, false).commit();
				startSurfActivity();
				overridePendingTransition(0, 0);
			}
		}

		return isLoggedIn;
	}

	/**
	 * A token equal to the saved one, with a saved id and the type exactly "ok" (case-sensitive
	 * here), skips the uid lookup. Otherwise the new token and type are committed first, because
	 * GetCurrentUser reads the token back from preferences when it finishes.
	 */
	final void checkOKToken(final String token) {
		final SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		final String savedToken = defPrefs.getString(WMApp.PREF_USER_TOKEN_SOCIAL, "");
		final String savedUserId = defPrefs.getString(WMApp.PREF_USER_ID_SOCIAL, "");
		final String savedUserSocialType = defPrefs.getString(WMApp.PREF_USER_SOCIAL_TYPE, "");
		LogUtils.dt(TAG, "checkOKToken: savedUserSocialType: " + savedUserSocialType + ", savedUserId: " + savedUserId);
		if (savedToken.equals(token) && !TextUtils.isEmpty(savedUserId) && savedUserSocialType.equals("ok")) {
			saveAuthDataAndStart(savedUserSocialType, savedUserId, savedToken);
		} else {
			defPrefs.edit()
					.putString(WMApp.PREF_USER_TOKEN_SOCIAL, token)
					.putString(WMApp.PREF_USER_SOCIAL_TYPE, "ok")
					.putBoolean(WMApp.PREF_USER_AS_GUEST, false).commit();

			if (mGetCurrentUserTask != null) {
				mGetCurrentUserTask.cancel(false);
				mGetCurrentUserTask = null;
			}
			// Any previous task was cancelled just above, so at most one uid lookup is pending.
			mGetCurrentUserTask = new GetCurrentUser(this).execute();

			if (mProgressDialog != null) {
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
					AnalyticsManager.sendExceptionYandex(e);
				}
				mProgressDialog = null;
			}
			try {
				mProgressDialog = ProgressDialog.show(EnterActivityNew.this, null, getString(R.string.authentication), true, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (mGetCurrentUserTask != null) {
							mGetCurrentUserTask.cancel(false);
							mGetCurrentUserTask = null;
						}
					}
				});
			} catch (Exception e) {
				AnalyticsManager.sendExceptionYandex(e);
			}
		}
	}

    /**
     * Static nested task that holds the activity explicitly. doInBackground calls the OK
     * users.getCurrentUser method with fields user.uid and returns the raw response, or null if
     * the SDK has no instance or the call throws IOException.
     */
    static class GetCurrentUser extends AsyncTask<Void, Void, String>
    {
        final EnterActivityNew activity;

        @Override
        protected String doInBackground(Void... params)
        {
            if (Odnoklassniki.hasInstance())
            {
                Odnoklassniki odnoklassniki = Odnoklassniki.getInstance(WMApp.getApp());
                Map<String, String> map = new HashMap<>();
                map.put("fields", "user.uid");
                try
                {
                    // keeps the IOException catch valid
                    if (false)
                    {
                        throw (IOException)null;
                    }
                    return odnoklassniki.request("users.getCurrentUser", map, "get");
                }
                catch (IOException ioexception)
                {
                    LogUtils.dt(EnterActivityNew.TAG, "(Odnoklassniki) Can't get current user", ioexception);
                }
            }
            return null;
        }

        /**
         * Runs only if the task wasn't cancelled. A null or unparsable response leaves uid null.
         * With no uid, the dialog is dismissed and OK tokens are cleared. Example:
         * {"error_code":102} gives uid "" and restarts OKLogin; any other code, or no JSON, shows
         * a toast.
         */
        @Override
        protected void onPostExecute(String response)
        {
            LogUtils.dt(EnterActivityNew.TAG, (new StringBuilder()).append("(Odnoklassniki) Response on users.getCurrentUser: ").append(response).toString());
            activity.mGetCurrentUserTask = null;
            JSONObject json;
            String uid;
            try
            {
                json = new JSONObject(response);
                // optString returns an empty string when uid is missing, which the
                // TextUtils.isEmpty check below treats like a failure.
                uid = json.optString("uid");
            }
            catch (JSONException | NullPointerException exception)
            {
                LogUtils.et(EnterActivityNew.TAG, "Can't parse response on users.getCurrentUser", exception);
                uid = null;
                json = null;
            }
            if (TextUtils.isEmpty(uid))
            {
                if (activity.mProgressDialog != null)
                {
                    try
                    {
                        activity.mProgressDialog.dismiss();
                    }
                    catch (Exception exception)
                    {
                        AnalyticsManager.sendExceptionYandex(exception);
                    }
                    activity.mProgressDialog = null;
                }
                if (activity.mOdnoklassniki != null)
                {
                    activity.mOdnoklassniki.clearTokens();
                }
                int errorCode = 0;
                if (json != null)
                {
                    errorCode = json.optInt("error_code", 0);
                }
                switch (errorCode)
                {
                default:
                    Toast.makeText(activity, R.string.could_not_get_user_info, Toast.LENGTH_SHORT).show();
                    return;

                case 102:
                    activity.OKLogin();
                    return;
                }
            }
            // A uid was found, so the token that checkOKToken saved earlier is paired with it to
            // complete the login.
            String socialToken = PreferenceManager.getDefaultSharedPreferences(activity).getString(WMApp.PREF_USER_TOKEN_SOCIAL, "");
            activity.saveAuthDataAndStart("ok", uid, socialToken);
        }

        GetCurrentUser(EnterActivityNew activity)
        {
            super();
            this.activity = activity;
        }
    }
}
