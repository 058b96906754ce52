package com.calmedor.android.app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ServerError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.SelfUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.dialog.ChangeEmailDialog;
import com.calmedor.android.app.ui.dialog.ChangePasswordDialog;
import com.calmedor.android.app.ui.dialog.DeleteDialogFragment;
import com.calmedor.android.app.ui.dialog.LogoutDialogFragment;
import com.calmedor.android.app.ui.dialog.RateAppDialogFragment;
import com.calmedor.android.app.util.AppRateUtil;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PackageUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

/**
 * Fragment that displays Settings plus some extra actions
 * like Delete account, Change password, Share this app with a friend,
 * Rate this app...
 */
public class SettingsFragment extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "SettingsFragment";

    // The word joiner character, which is an invisible character that prevents a line break.
    private static final String DOUBLE_BYTE_WORDJOINER = "\u2060";

    private static final String JSON_USER_URL = "https://api2.app.example/v4/user";

    // Pending request for the user's data from a server
    Request<?> mInFlightSelfUserRequest;

    // Switches
    SwitchCompat mSwitchAlerts;
    SwitchCompat mSwitchMatches;
    SwitchCompat mSwitchMessages;
    SwitchCompat mSwitchEvents;

    // User's E-mail text view
    TextView mEmailView;

    // State flags which reflect the user's settings
    private boolean mAlerts;
    private boolean mMatches;
    private boolean mMessages;
    private boolean mEvents;

    // State flag get from the Shared Preferences
    private boolean mIsUserAsGuest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mInFlightSelfUserRequest across configuration changes, so
        // onCreate does not run again and start a second fetch.
        setRetainInstance(true);

        // Read whether the user's data needs to be refreshed from a server
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isNeedUpdateUser = sharedPref.getBoolean(WMApp.PREF_IS_USER_NEED_UPDATE, false);
        mIsUserAsGuest = sharedPref.getBoolean(WMApp.PREF_USER_AS_GUEST, false);

        // Get the user's settings and profile options from a server only if a user has been registered
        if (!mIsUserAsGuest && isNeedUpdateUser && mInFlightSelfUserRequest == null) {

            RequestQueue reqQueue = WMApi.getInstance().getRequestQueue();
            Request<?> request = createSelfUserRequest();
            mInFlightSelfUserRequest = reqQueue.add(request);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling stops the callbacks from touching this fragment after it is destroyed.
        if (mInFlightSelfUserRequest != null) {
            mInFlightSelfUserRequest.cancel();
            mInFlightSelfUserRequest = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        mSwitchAlerts = (SwitchCompat) rootView.findViewById(R.id.switch_alerts);
        mSwitchMatches = (SwitchCompat) rootView.findViewById(R.id.switch_matches);
        mSwitchMessages = (SwitchCompat) rootView.findViewById(R.id.switch_messages);
        mSwitchEvents = (SwitchCompat) rootView.findViewById(R.id.switch_events);
        mEmailView = (TextView) rootView.findViewById(R.id.email);

        // This runs before the alerts listener is attached below, so this first setChecked does
        // not change the sub-switches' enabled state.
        updateUserInfoViews();

        // The view stays disabled until one of the request callbacks re-enables it.
        if (null != mInFlightSelfUserRequest) {
            rootView.setEnabled(false);
        }

        // Sub-switches can only be changed while alerts is on. The listener fires only when the
        // checked state actually changes.
        mSwitchAlerts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSwitchMatches.setEnabled(isChecked);
                mSwitchMessages.setEnabled(isChecked);
                mSwitchEvents.setEnabled(isChecked);
            }
        });
        mSwitchMatches.setEnabled(mSwitchAlerts.isChecked());
        mSwitchMessages.setEnabled(mSwitchAlerts.isChecked());
        mSwitchEvents.setEnabled(mSwitchAlerts.isChecked());

        // Setup list item clicks
        rootView.findViewById(R.id.item_alerts).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSwitchAlerts.toggle();
                    }
                });
        rootView.findViewById(R.id.item_matches).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSwitchMatches.toggle();
                    }
                });
        rootView.findViewById(R.id.item_messages).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSwitchMessages.toggle();
                    }
                });
        rootView.findViewById(R.id.item_events).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSwitchEvents.toggle();
                    }
                });

        // Feedback button
        Button shareButton = (Button) rootView.findViewById(R.id.btn_share);
        // Below Ice Cream Sandwich, a null transformation method shows the label exactly as
        // written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            shareButton.setTransformationMethod(null);
        }
        shareButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        HelpUtils.sendFeedback(getActivity());
                    }
                });

        // Invite Menu
        Button inviteButton = (Button) rootView.findViewById(R.id.btn_invite);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            inviteButton.setTransformationMethod(null);
        }
        inviteButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        HelpUtils.shareText(getActivity(),
                                "",
                                getString(R.string.check_app_invitation,
                                        getString(R.string.app_name),
                                        getString(R.string.app_download_google_play_url)));
                    }
                });

        // Rate Menu
        Button rateButton = (Button) rootView.findViewById(R.id.btn_rate);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            rateButton.setTransformationMethod(null);
        }
        String rateStr = getString(R.string.rate_description, getString(R.string.app_name));
        // On API levels 12 to 15 append a word joiner character to the button text
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            rateStr += DOUBLE_BYTE_WORDJOINER;
        }
        rateButton.setText(rateStr);
        rateButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            RateAppDialogFragment rateAppDialog = new RateAppDialogFragment();
                            rateAppDialog.show(getFragmentManager(), "rateAppDialog");
                        } catch (IllegalStateException e) {
                            // There's no way to avoid getting this if saveInstanceState has already been called.
                        }
                    }
                });
        // Show the rate prompt text while the app has not been rated yet.
        if (!AppRateUtil.isDone(getActivity())) {
            ((TextView) rootView.findViewById(R.id.rate_title)).setText(getString(R.string.rate_description_short, getString(R.string.app_name)));
        }

        // Setup logout buttons
        if (mIsUserAsGuest) {

            rootView.findViewById(R.id.user_info).setVisibility(View.GONE);
            rootView.findViewById(R.id.btn_delete).setVisibility(View.GONE);
            rootView.findViewById(R.id.btn_logout).setVisibility(View.GONE);

        } else {
            Button deleteButton = (Button) rootView.findViewById(R.id.btn_delete);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                deleteButton.setTransformationMethod(null);
            }
            deleteButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                DeleteDialogFragment deleteDialog = new DeleteDialogFragment();
                                deleteDialog.show(getFragmentManager(), "deleteDialog");
                            } catch (IllegalStateException e) {
                                // There's no way to avoid getting this if saveInstanceState has already been called.
                            }
                        }
                    });

            Button logoutButton = (Button) rootView.findViewById(R.id.btn_logout);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                logoutButton.setTransformationMethod(null);
            }
            logoutButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                LogoutDialogFragment logoutDialog = new LogoutDialogFragment();
                                logoutDialog.show(getFragmentManager(), "logoutDialog");
                            } catch (IllegalStateException e) {
                                // There's no way to avoid getting this if saveInstanceState has already been called.
                            }
                        }
                    });

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String socialTypeStr = pref.getString(WMApp.PREF_USER_SOCIAL_TYPE, "");
            // Check that user has been registered by e-mail to show the "Email" section
            boolean isCorrectSocialNetworkType = "email".equalsIgnoreCase(socialTypeStr);

            if (isCorrectSocialNetworkType) {

                // Get a container with the email section
                View emailLayout = rootView.findViewById(R.id.layout_email);
                emailLayout.setVisibility(View.VISIBLE);

                // Edit e-mail button
                View editEmailButton = rootView.findViewById(R.id.btn_edit_email);
                editEmailButton.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    // The dialog starts from the e-mail currently displayed, not
                                    // from the preferences.
                                    ChangeEmailDialog changeEmailDialog = ChangeEmailDialog.getInstance(mEmailView.getText().toString());
                                    changeEmailDialog.show(getFragmentManager(), "change_email");
                                } catch (IllegalStateException e) {
                                    // There's no way to avoid getting this if saveInstanceState has already been called.
                                }
                            }
                        });

                // Change Password button
                View changePasswordButton = rootView.findViewById(R.id.btn_change_password);
                changePasswordButton.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                try {

                                    ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog();
                                    changePasswordDialog.show(getFragmentManager(), "change_password");

                                } catch (IllegalStateException e) {
                                    // There's no way to avoid getting this if saveInstanceState has already been called.
                                }
                            }
                        });
            }
        }
        return rootView;
    }

    /**
     * Creates Request for getting the current user's profile data
     *
     * @return SimpleGsonRequest to get the current user's profile data
     */
    private Request<?> createSelfUserRequest() {

        TypeToken<?> typeToken = new TypeToken<StateResponse<SelfUser>>() {
        };

        BaseRequest simpleGsonRequest = new SimpleGsonRequest<StateResponse<SelfUser>>(typeToken.getType(),
                Request.Method.POST, JSON_USER_URL,
                new BaseRequest.ResponseListener<StateResponse<SelfUser>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.dt(TAG, "SelfUserResponse error: " + error);

                        Toast.makeText(WMApp.getApp(), VolleyErrorHelper.getMessage(error, WMApp.getApp()), Toast.LENGTH_SHORT).show();
                        // Clearing the field lets the next onCreate start a new request.
                        mInFlightSelfUserRequest = null;

                        // The view can be gone while a request is pending, because the retained
                        // fragment outlives its views.
                        if (null != getView() && !getView().isEnabled()) {
                            getView().setEnabled(true);
                        }
                    }

                    @Override
                    public void onResponse(StateResponse<SelfUser> response) {
                        if (null == response) {
                            onErrorResponse(new ServerError());
                        } else if ("error".equalsIgnoreCase(response.result)) {
                            NetworkResponse networkResponse = null;
                            try {
                                // The finally block makes the error callback run even when the
                                // message is not a number; networkResponse then stays null and the
                                // parse exception is caught and not rethrown.
                                int errorCode = Integer.parseInt(response.message);
                                networkResponse = new NetworkResponse(errorCode, null, null, true);
                            } catch (NumberFormatException e) {
                                // networkResponse stays null
                            } finally {
                                onErrorResponse(new ServerError(networkResponse));
                            }
                        } else {
                            LogUtils.dt(TAG, "SelfUserResponse success: " + response);

                            // Only a response fetched from the network, with no cache entry,
                            // updates the stored user state. The field is checked first because
                            // the request may already have been cleared or cancelled.
                            if (null != mInFlightSelfUserRequest && mInFlightSelfUserRequest.getCacheEntry() == null) {
                                // Get a user's state from a server and save it in the Shared Preferences
                                // if this server response isn't come from a cache of the requests queue
                                PrefUtils.putUserState(SettingsFragment.this.getContext(), response.state);
                            }

                            mInFlightSelfUserRequest = null;

                            if (null != getView() && !getView().isEnabled()) {
                                getView().setEnabled(true);
                            }

                            // A success with no data still clears the pending request and
                            // re-enables the view, but leaves the stored profile and switches
                            // unchanged.
                            if (response.data != null) {
                                // Save the latest user's profile data in the Shared Preferences
                                PrefUtils.putUserToPreferences(WMApp.getApp(), response.data);
                                if (null != getView()) {
                                    // Posting defers the refresh to the view's message queue,
                                    // after this callback returns.
                                    getView().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateUserInfoViews();
                                        }
                                    });
                                }
                            }

                        }
                    }
                });

        Context context = getContext();
        simpleGsonRequest.setCountryCode(HelpUtils.getUserCountryCode(context));
        simpleGsonRequest.setAppVersion(PackageUtils.getAppVersionName(context));
        simpleGsonRequest.setDeviceId(HelpUtils.getDeviceId(context));
        // Put request parameters
        simpleGsonRequest.addParam(WMApi.getSelfUserParams(context, false));

        // Invalidate the cached response for this request
        RequestQueue reqQueue = WMApi.getInstance().getRequestQueue();
        // The invalidation is queued here, before the caller adds the returned request, so it is
        // ahead of that request in the queue. It uses the request's own cache key, which is why
        // the parameters are set first.
        reqQueue.add(new InvalidateCacheRequest(reqQueue.getCache(), null,
                simpleGsonRequest.getCacheKey(), true));
        return simpleGsonRequest;
    }

    /**
     * Updates Alerts, Matches, Messages, Events switches and a user's E-mail view
     */
    final void updateUserInfoViews() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(WMApp.getApp());

        // Any nonzero stored value counts as on. A missing key reads as 0, so it shows as off.
        mAlerts = (sharedPref.getInt(WMApp.PREF_USER_IS_PUSH, 0) != 0) ? true : false;
        mMatches = (sharedPref.getInt(WMApp.PREF_USER_IS_PUSH_WANNA_MEET, 0) != 0) ? true : false;
        mMessages = (sharedPref.getInt(WMApp.PREF_USER_IS_PUSH_CHAT, 0) != 0) ? true : false;
        mEvents = (sharedPref.getInt(WMApp.PREF_USER_IS_PUSH_NOTIFICATION, 0) != 0) ? true : false;

        // Alerts is set first, so once the listener is attached the sub-switches are enabled or
        // disabled before their own values are set.
        mSwitchAlerts.setChecked(mAlerts);
        mSwitchMatches.setChecked(mMatches);
        mSwitchMessages.setChecked(mMessages);
        mSwitchEvents.setChecked(mEvents);

        // A missing e-mail shows as empty text.
        mEmailView.setText(sharedPref.getString(WMApp.PREF_USER_ID_SOCIAL, ""));

    }


    @Override
    public void onStart() {
        super.onStart();
        // Register this Fragment as a listener for changes to the shared prefs
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        // Unregister this Fragment as a listener for changes to the shared prefs
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Changes are sent on every pause, not only on leaving the screen. When nothing differs
        // from the preferences, nothing is written or sent.
        saveChanges(getActivity());
    }

    /**
     * Update the app's preferences and our server.
     *
     * @param context context used to access the preferences and to start the service
     */
    private void saveChanges(Context context) {

        LogUtils.dt(TAG, "saveChanges");

        ContentValues oldValues = new ContentValues();
        ContentValues newValues = checkChangedValues(context, oldValues);
        // Guests never write preferences or start the service, even though the switches were still
        // read above. After userLoggedOut this applies for the rest of this instance.
        if (!mIsUserAsGuest) {
            if (newValues != null && newValues.size() > 0) {
                // Save the new values to the preferences
                PrefUtils.saveValuesToPreferences(context, newValues);
                // Start the operation service to update the data on the server
                Intent operationIntent = new Intent(context, OperationIntentService.class);
                operationIntent.putExtra(OperationIntentService.EXTRA_VALUES, newValues);
                operationIntent.putExtra(OperationIntentService.EXTRA_OLD_VALUES, oldValues);
                // The service receives both the new and the previous values, so each changed key
                // travels with its prior 0 or 1.
                operationIntent.putExtra(OperationIntentService.EXTRA_OPERATION, 1);
                context.startService(operationIntent);
            }
        }
    }

    /**
     * Check current values which were changed by a user
     * and compose ContentValues instance with these changed data
     * which will be used for updating data in a server and local Shared Preferences
     * and also it fills out ContentValues instance with previous values (before changes)
     *
     * @param context context used to access the preferences
     * @param oldValues data which were stored before changes
     *
     * @return Content Values which contains new values
     */
    public ContentValues checkChangedValues(Context context, ContentValues oldValues) {

        mAlerts = mSwitchAlerts.isChecked();
        // The other flags are off while alerts are off
        mMatches = mAlerts && mSwitchMatches.isChecked();
        mMessages = mAlerts && mSwitchMessages.isChecked();
        mEvents = mAlerts && mSwitchEvents.isChecked();

        // Check changes using saved values
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        ContentValues newValues = new ContentValues();

        // A null argument gets a local replacement, so the caller never sees the old values; only
        // the returned new values are usable then.
        if (null == oldValues) {
            oldValues = new ContentValues();
        }
        // The switch differs from the stored flag exactly when mAlerts equals "stored is zero".
        // For example, stored 0 with the switch on gives true == true, so is_push becomes 1 and
        // the old value is recorded as 0. Any nonzero stored int counts as on, and the old value
        // is always written as the inverse 0 or 1, never the raw stored int.
        if (mAlerts == (sharedPref.getInt(WMApp.PREF_USER_IS_PUSH, 0) == 0)) {
            newValues.put("is_push", (mAlerts ? 1 : 0));
            // Remember the previous value
            oldValues.put("is_push", (mAlerts ? 0 : 1));
        }
        if (mMatches == (sharedPref.getInt(WMApp.PREF_USER_IS_PUSH_WANNA_MEET, 0) == 0)) {
            newValues.put("is_push_calmedor", (mMatches ? 1 : 0));
            oldValues.put("is_push_calmedor", (mMatches ? 0 : 1));
        }
        if (mMessages == (sharedPref.getInt(WMApp.PREF_USER_IS_PUSH_CHAT, 0) == 0)) {
            newValues.put("is_push_chat", (mMessages ? 1 : 0));
            oldValues.put("is_push_chat", (mMessages ? 0 : 1));
        }
        if (mEvents == (sharedPref.getInt(WMApp.PREF_USER_IS_PUSH_NOTIFICATION, 0) == 0)) {
            newValues.put("is_push_notification", (mEvents ? 1 : 0));
            oldValues.put("is_push_notification", (mEvents ? 0 : 1));
        }
        // The result is empty, never null, when nothing differs from the preferences.
        return newValues;
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Views may only be touched on the main thread, so a change reported on another thread is
        // re-posted there and handled by this same method.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-dispatch the change on the main thread
            LogUtils.dt(TAG, "Not in MAIN Looper: key = " + key);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onSharedPreferenceChanged(sharedPreferences, key);
                }
            });
            return;
        }

        // A change to the languages key also triggers a refresh, although updateUserInfoViews
        // reads only the push flags and the e-mail.
        if (WMApp.PREF_USER_IS_WANNA_LANGUAGES.equals(key) ||
                WMApp.PREF_USER_IS_PUSH.equals(key) ||
                    WMApp.PREF_USER_IS_PUSH_WANNA_MEET.equals(key) ||
                        WMApp.PREF_USER_IS_PUSH_CHAT.equals(key) ||
                            WMApp.PREF_USER_IS_PUSH_NOTIFICATION.equals(key) ||
                                WMApp.PREF_USER_ID_SOCIAL.equals(key)) {
            // No refresh happens when there is no view. The next onCreateView reads the
            // preferences anyway.
            if (null != getView()) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        updateUserInfoViews();
                    }
                });
            }
        }
    }

    /**
     * Marks the current user as a guest after logging out.
     */
    void userLoggedOut() {
        mIsUserAsGuest = true;
    }

}
