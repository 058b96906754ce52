/*
 * Drives the settings screen. It shows four push-notification switches and, for users who signed
 * in by email, rows to change the email and password. It also offers log out, account deletion,
 * and links to the filter, store, rating and feedback screens. In guest mode it removes the push,
 * email and account sections and stops setup early. Otherwise each resume loads the switches from
 * shared preferences. Each pause diffs them against those preferences through checkForChanges,
 * saves any differences and passes both new and previous values to OperationIntentService. A
 * profile request may also run, and its non-cached response overwrites the stored user.
 */
package com.calmedor.android.app.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.MyUser;
import com.calmedor.android.app.model.ProfileUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.dialog.AsyncDialog;
import com.calmedor.android.app.ui.dialog.ChangeEmailDialog;
import com.calmedor.android.app.ui.dialog.ChangePasswordDialog;
import com.calmedor.android.app.ui.dialog.DeleteDialogFragment;
import com.calmedor.android.app.ui.dialog.LogoutDialogFragment;
import com.calmedor.android.app.ui.dialog.RateAppDialogFragment;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.Map;

/**
 * Acts as the response listener for its own profile request and as the callback target for the
 * async, delete and logout dialogs it opens.
 */
public class SettingsActivity extends BaseActivity implements BaseRequest.ResponseListener<BaseResponse<ProfileUser>>,
        AsyncDialog.AsyncCallback, DeleteDialogFragment.DeleteDialogListener, LogoutDialogFragment.LogoutDialogListener {
    private static final String TAG = "SettingsActivity";

    /**
     * The switches stay null in guest mode because onCreate returns before they are looked up,
     * which is why later code checks mSwitchAlerts for null.
     */
    private SwitchCompat mSwitchAlerts;
    private SwitchCompat mSwitchMatches;
    private SwitchCompat mSwitchMessages;
    private SwitchCompat mSwitchEvents;

    /**
     * These flags mirror the switch state. updateUserInfoViews loads them from preferences, and
     * checkForChanges recomputes them from the switches, forcing the three child flags off while
     * alerts is off.
     */
    private boolean mAlerts;
    private boolean mMatches;
    private boolean mMessages;
    private boolean mEvents;

    /**
     * Read once at creation and set to true on delete or logout, so onPause stops sending switch
     * changes after the user has left.
     */
    private boolean mIsAsGuest;

    /**
     * Holds the pending profile request and is cleared on success or error. onResponse uses it to
     * tell whether the answer came from cache.
     */
    private Request<?> mMyUserRequest;
    /**
     * Set only in onCreate when the sign-in type is email, so it stays null for other users.
     */
    private TextView mEmailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mIsAsGuest = PrefUtils.isAsGuest(this);

        findViewById(R.id.layout_search_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFinishing()) {
                    Intent intent = new Intent(SettingsActivity.this, FilterActivity.class);
                    intent.putExtra("extra_show_age", true);
                    intent.putExtra("extra_show_geolocation", true);
                    intent.putExtra("extra_show_distance", true);
                    intent.putExtra("extra_show_expanded", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });

        findViewById(R.id.rate_action_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isFragmentsResumed check keeps a DialogFragment from being shown after state
                // is saved, where a fragment transaction would throw.
                if (!isFinishing() && isFragmentsResumed()) {
                    new RateAppDialogFragment().show(getSupportFragmentManager(), "rateAppDialog");
                }
            }
        });

        findViewById(R.id.feedback_action_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFinishing()) {
                    startActivity(new Intent(SettingsActivity.this, FeedbackActivity.class));
                }
            }
        });

        // Init guest mode
        if (mIsAsGuest) {
            // The section is detached from its parent when it has one, so it takes no space, and
            // is only hidden otherwise.
            View pushSection = findViewById(R.id.push_section);
            ViewParent pushParent = pushSection.getParent();
            if (pushParent instanceof ViewGroup) {
                ((ViewGroup) pushParent).removeView(pushSection);
            } else {
                pushSection.setVisibility(View.GONE);
            }
            View emailSection = findViewById(R.id.email_auth_section);
            ViewParent emailParent = emailSection.getParent();
            if (emailParent instanceof ViewGroup) {
                ((ViewGroup) emailParent).removeView(emailSection);
            } else {
                emailSection.setVisibility(View.GONE);
            }
            findViewById(R.id.button_delete_account).setVisibility(View.GONE);
            findViewById(R.id.button_logout).setVisibility(View.GONE);
            findViewById(R.id.container_store).setVisibility(View.GONE);
            // Returning here skips every switch, account, store and email wiring below, so all
            // SwitchCompat fields and mEmailView remain null for guests.
            return;
        }

        // Runs only when preferences mark the user as outdated. An InvalidateCacheRequest built
        // from the queue's cache and the profile request's cache key is queued before the profile
        // request itself.
        if (PrefUtils.isUserNeedUpdate(this)) {
            BaseRequest request = WMApi.createMyUserRequest(this, TAG, this);
            final RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();

            requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, request.getCacheKey(), true));

            // The queued request is kept so it can be cancelled on pause or destroy and inspected
            // in onResponse.
            mMyUserRequest = requestQueue.add(request);
        }

        mSwitchAlerts = (SwitchCompat) findViewById(R.id.switch_alerts);
        mSwitchMatches = (SwitchCompat) findViewById(R.id.switch_mathes);
        mSwitchMessages = (SwitchCompat) findViewById(R.id.switch_messages);
        mSwitchEvents = (SwitchCompat) findViewById(R.id.switch_events);

        // The master switch only enables or disables the child switches and leaves their checked
        // state alone. checkForChanges then treats the children as off whenever alerts is off.
        mSwitchAlerts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                mSwitchMatches.setEnabled(checked);
                mSwitchMessages.setEnabled(checked);
                mSwitchEvents.setEnabled(checked);
            }
        });
        // Tapping the whole row toggles its switch. For the alerts row this also fires the enable
        // listener above.
        findViewById(R.id.layout_alerts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwitchAlerts.toggle();
            }
        });

        findViewById(R.id.layout_matches).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwitchMatches.toggle();
            }
        });

        findViewById(R.id.layout_messages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwitchMessages.toggle();
            }
        });

        findViewById(R.id.layout_events).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwitchEvents.toggle();
            }
        });

        findViewById(R.id.button_delete_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFinishing() && isFragmentsResumed()) {
                    new DeleteDialogFragment().show(getSupportFragmentManager(), "deleteDialog");
                }
            }
        });

        findViewById(R.id.button_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFinishing() && isFragmentsResumed()) {
                    new LogoutDialogFragment().show(getSupportFragmentManager(), "logoutDialog");
                }
            }
        });

        findViewById(R.id.store_action_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFinishing()) {
                    startActivity(new Intent(SettingsActivity.this, StoreActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });

        // The email section and its change dialogs are wired up only when the stored sign-in type
        // matches "email", compared case-insensitively here.
        if ("email".equalsIgnoreCase(PrefUtils.getSharedPreferences(this).
                getString(PrefUtils.PREF_USER_SOCIAL_TYPE, ""))) {
            findViewById(R.id.email_auth_section).setVisibility(View.VISIBLE);
            mEmailView = (TextView) findViewById(R.id.text_email);
            findViewById(R.id.container_email).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isFinishing() && isFragmentsResumed()) {
                        // The change-email dialog is seeded with the address currently shown in
                        // mEmailView.
                        ChangeEmailDialog.getInstance(mEmailView.getText().toString()).
                                show(getSupportFragmentManager(), "changeEmailDialog");
                    }
                }
            });
            findViewById(R.id.container_password).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isFinishing() && isFragmentsResumed()) {
                        new ChangePasswordDialog().show(getSupportFragmentManager(), "changePasswordDialog");
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Views are refreshed on every resume because the push preferences can change while
        // another screen is in front.
        if (!mIsAsGuest) {
            updateUserInfoViews();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (!mIsAsGuest) {
            // checkForChanges fills oldValues in place. Preferences are updated before the service
            // starts, so the screen reflects the change even before the server call completes.
            ContentValues oldValues = new ContentValues();
            ContentValues newValues = checkForChanges(oldValues);
            if (newValues.size() > 0) {
                PrefUtils.saveValuesToPreferences(this, newValues);
                Intent intent = new Intent(this, OperationIntentService.class);
                intent.putExtra(OperationIntentService.EXTRA_VALUES, newValues);
                intent.putExtra(OperationIntentService.EXTRA_OLD_VALUES, oldValues);
                intent.putExtra(OperationIntentService.EXTRA_OPERATION, 2);
                startService(intent);
            }
        }

        // A finishing activity cancels its pending profile request here. onDestroy repeats this
        // for destroys that pass through neither path.
        if (isFinishing() && mMyUserRequest != null) {
            mMyUserRequest.cancel();
            mMyUserRequest = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mMyUserRequest != null) {
            mMyUserRequest.cancel();
            mMyUserRequest = null;
        }
    }

    @Override
    protected void applyWindowsInset(int inTop, int inBottom) {
        // The toolbar gets the top inset as padding. The scroller gets the bottom inset as padding
        // and a top margin equal to the action bar height plus the inset, for example 56 + 24 =
        // 80. Layout params are reapplied only when that margin actually changes.
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            applyWindowsInsetToView(toolbar, inTop, toolbar.getPaddingBottom());
        }
        View scroller = findViewById(R.id.scroller);
        if (scroller != null) {
            applyWindowsInsetToView(scroller, scroller.getPaddingTop(), inBottom);
            int actionBarSize = UIUtils.calculateActionBarSize(this);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) scroller.getLayoutParams();
            int topMargin = params.topMargin;
            int targetMargin = actionBarSize + inTop;
            if (topMargin != targetMargin) {
                params.topMargin = targetMargin;
                scroller.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // Views are reloaded when any of the four push keys or the social id key changes, such as
        // after the service or a profile response writes them. Guests have no switches, so they
        // are skipped.
        if (!mIsAsGuest && (WMApp.PREF_USER_IS_PUSH.equals(key) || WMApp.PREF_USER_IS_PUSH_WANNA_MEET.equals(key) ||
                WMApp.PREF_USER_IS_PUSH_CHAT.equals(key) || WMApp.PREF_USER_IS_PUSH_NOTIFICATION.equals(key) ||
                PrefUtils.PREF_USER_ID_SOCIAL.equals(key))) {
            updateUserInfoViews();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed request only drops the handle, and nothing in preferences is changed.
        mMyUserRequest = null;
    }

    @Override
    public void onResponse(BaseResponse<ProfileUser> response) {
        // The response is stored only while its request is still tracked and has no cache entry
        // attached, so cached replies never overwrite preferences. The casts require the response
        // to be a StateResponse and its data a MyUser.
        if (mMyUserRequest != null && mMyUserRequest.getCacheEntry() == null) {
            StateResponse stateResponse = (StateResponse) response;
            PrefUtils.putUserState(this, stateResponse.state);
            PrefUtils.putUser(this, (MyUser) response.data);
        }

        mMyUserRequest = null;
    }

    @Override
    protected boolean canShowDialog() {
        return false;
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return 7;
    }

    @Override
    public void onDelete() {
        // Setting the guest flag first makes the following onPause skip diffing and sending switch
        // values for the deleted account.
        mIsAsGuest = true;
        performUserExit(true);
    }

    @Override
    public void onLogout() {
        // Setting the guest flag before the base logout stops onPause and onResume from touching
        // the switches afterwards.
        mIsAsGuest = true;
        super.onLogout();
    }

    @Override
    public void onAsyncSuccess() {
        // NO-OP
    }

    @Override
    public void onAsyncError(int code) {
        // NO-OP
    }

    @Override
    public Map<String, String> getAdditionalParams() {
        // Builds the same diff that onPause would send and converts the new and previous values
        // into a string map through WMApi.parseValues.
        ContentValues oldValues = new ContentValues();
        return WMApi.parseValues(checkForChanges(oldValues), oldValues);
    }

    /*package*/ ContentValues checkForChanges(ContentValues oldValues) {
        // Switch state is read only when the switches exist, so guests fall back to the flags last
        // loaded. A checked child switch counts as off while alerts is off: alerts off with
        // matches checked gives mMatches false.
        if (mSwitchAlerts != null) {
            mAlerts = mSwitchAlerts.isChecked();
            mMatches = mAlerts && mSwitchMatches.isChecked();
            mMessages = mAlerts && mSwitchMessages.isChecked();
            mEvents = mAlerts && mSwitchEvents.isChecked();
        }

        SharedPreferences sharedPreferences = PrefUtils.getSharedPreferences(this);

        ContentValues values = new ContentValues();
        // A null argument is replaced with a local bag, so the diff still works but the caller
        // receives no previous values.
        if (oldValues == null) {
            oldValues = new ContentValues();
        }

        // The XOR is true when the flag agrees with the stored value, and the negation adds an
        // entry only on a mismatch. Stored 1 with mAlerts false gives false ^ false, negated to
        // true, so is_push=0 is recorded with old value 1. Stored 1 with mAlerts true adds
        // nothing.
        if (!(mAlerts ^ (sharedPreferences.getInt(WMApp.PREF_USER_IS_PUSH, 0) == 0))) {
            values.put("is_push", mAlerts ? 1 : 0);
            // The old value is written as the opposite of the new one because an entry exists only
            // when the two differ. A stored nonzero value other than 1 is therefore recorded as 1.
            oldValues.put("is_push", !mAlerts ? 1 : 0);
        }

        if (!(mMatches ^ (sharedPreferences.getInt(WMApp.PREF_USER_IS_PUSH_WANNA_MEET, 0) == 0))) {
            values.put("is_push_calmedor", mMatches ? 1 : 0);
            oldValues.put("is_push_calmedor", !mMatches ? 1 : 0);
        }

        if (!(mMessages ^ (sharedPreferences.getInt(WMApp.PREF_USER_IS_PUSH_CHAT, 0) == 0))) {
            values.put("is_push_chat", mMessages ? 1 : 0);
            oldValues.put("is_push_chat", !mMessages ? 1 : 0);
        }

        if (!(mEvents ^ (sharedPreferences.getInt(WMApp.PREF_USER_IS_PUSH_NOTIFICATION, 0) == 0))) {
            values.put("is_push_notification", mEvents ? 1 : 0);
            oldValues.put("is_push_notification", !mEvents ? 1 : 0);
        }

        LogUtils.dt(TAG, "checkForChanges: old_values=" + oldValues);
        LogUtils.dt(TAG, "checkForChanges: new_values=" + values);
        return values;
    }
    
    private void updateUserInfoViews() {
        SharedPreferences sharedPreferences = PrefUtils.getSharedPreferences(this);

        // Any nonzero int counts as on, and a missing key counts as off.
        mAlerts = sharedPreferences.getInt(WMApp.PREF_USER_IS_PUSH, 0) != 0;
        mMatches = sharedPreferences.getInt(WMApp.PREF_USER_IS_PUSH_WANNA_MEET, 0) != 0;
        mMessages = sharedPreferences.getInt(WMApp.PREF_USER_IS_PUSH_CHAT, 0) != 0;
        mEvents = sharedPreferences.getInt(WMApp.PREF_USER_IS_PUSH_NOTIFICATION, 0) != 0;

        if (mSwitchAlerts != null) {
            // Changing the alerts switch here fires its listener, which enables or disables the
            // three child switches to match.
            mSwitchAlerts.setChecked(mAlerts);
            mSwitchMatches.setChecked(mMatches);
            mSwitchMessages.setChecked(mMessages);
            mSwitchEvents.setChecked(mEvents);
        }

        // The email text is filled only for a case-sensitive "email" sign-in type and defaults to
        // empty when no social id is stored.
        if (mEmailView != null &&
                "email".equals(sharedPreferences.getString(PrefUtils.PREF_USER_SOCIAL_TYPE, ""))) {
            mEmailView.setText(sharedPreferences.getString(WMApp.PREF_USER_ID_SOCIAL, ""));
        }
    }

}
