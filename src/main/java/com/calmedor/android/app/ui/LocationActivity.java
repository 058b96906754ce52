package com.calmedor.android.app.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationServices;
import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.GoogleApiErrorDialogFragment;
import com.calmedor.android.app.ui.dialog.LocationSourceDialogFragment;

import java.util.List;

/**
 * This is the abstract base for activities that need the device location. The geolocation flag
 * lives in the default preferences. The cached fix and the explained and requested flags live in
 * the "location" preferences file. Subclasses supply the explanation dialog and the two location
 * callbacks.
 */
public abstract class LocationActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>,
        com.google.android.gms.location.LocationListener,
        ExplainLocationCallback, LocationSourceSettingsCallback,
        GoogleApiErrorDialogFragment.CloseCallback {

    private static final String TAG = LocationActivity.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Request code for handling GooglePlay errors
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Request code for handling location
     * settings errors
     */
    private static final int LOCATION_SOURCE_SETTINGS_REQUEST = 9001;

    /**
     * Request code for handling Android API
     * sources failures
     */
    private static final int API_LOCATION_SOURCE_SETTINGS_REQUEST = 9002;

    /**
     * Request code for handling Android API
     * app permissions settings option
     */
    private static final int LOCATION_PERMISSIONS_SETTINGS_REQUEST = 9003;

    /**
     * Request code for location permission
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 1;

    /**
     * Define on GooglePlay SDK location update interval
     * on milliseconds. It's consider to have low interval
     * for update frequency.
     */
    private static final long INTERVAL_LOCATION_UPDATE = 20 * 60 * 1000;

    /**
     * Define on GooglePlay SDK the fastest location update interval
     * on milliseconds. It's consider to have low interval
     * for update frequency.
     */
    private static final long FASTEST_INTERVAL_LOCATION_UPDATE = 2 * 60 * 1000;

    /**
     * Define on GooglePlay SDK the minimum change on location
     * to be consider new location.
     */
    private static final float MIN_DISPLACEMENT_LOCATION_UPDATE = 500;

    /**
     * Preferences name for location cached preferences
     */
    private static final String PREFERENCES_NAME = "location";

    /**
     * Preference name used for geolocation key
     */
    public static final String PREF_GEOLOCATION_ENABLED = "pref_geolocation_enabled";

    /**
     * Preference name used for persist on location flag about
     * if location is explained by user.
     */
    private static final String PREF_LOCATION_EXPLAINED = "is_location_explained";

    /**
     * Preference name used for persist on location flag about
     * if location has been requested by the user.
     */
    private static final String PREF_LOCATION_REQUESTED = "is_location_requested";

    /**
     * Preference name used in location preferences
     * for location values.
     */
    private static final String PREF_LATITUDE = "latitude";
    /**
     * These keys live in the "location" preferences file. Latitude and longitude are stored as
     * strings.
     */
    private static final String PREF_LONGITUDE = "longitude";
    private static final String PREF_ACCURACY = "accuracy";
    private static final String PREF_TIME = "time";
    private static final String PREF_PROVIDER = "provider";

    /**
     * Key used in activity's bundle for store resolving state of errors
     */
    private static final String STATE_RESOLVING_ERROR = "state_resolving_error";

    /**
     * Key used in activity's bundle for store resolving state of settings errors
     */
    private static final String STATE_RESOLVING_SETTINGS_ERROR = "state_resolving_settings_error";

    /**
     * Key used in activity's bundle for store the last fetched location
     * from Location manager
     */
    private static final String STATE_LOCATION = "state_location";

    /**
     * Key used in activity's bundle for store the first time requested
     * location was made.
     */
    private static final String STATE_LOCATION_REQUEST_TIME = "state_first_location_request_time";

    /**
     * Google api client for requesting location to Google Play API
     * and add callback for listening location change events.
     *
     * <p>This will be used if Google Play Services is supported.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Last location from Google Api (or Android Api)
     * or discarded if new location found is better than the last.
     *
     * <p>Used for store last cached value in SharedPreferences.
     */
    private Location mLocation;

    /**
     * Handler used for delay actions or request for updates
     * if Android API is used.
     *
     * <p>Remember that GooglePlay is preferred API but
     * can support Android API for location requests
     */
    protected Handler mHandler;

    /**
     * Runnable used in conjunction with Handler
     * and has position in this class
     * by saving allocations on heap.
     */
    final Runnable mLocationUpdateRunnable = new Runnable() {
        // This single instance is reused so removeCallbacks in tryStopLocationUpdates can cancel
        // any pending poll.
        @Override
        public void run() {
            setUpLocationManagerIfNeeded();
        }
    };

    /**
     * Android location listener used to listen
     * for location changes.
     *
     * <p>This listener is used in conjunction with
     * {@link #mLocationUpdateRunnable}
     */
    private LocationListener mLocationListener;

    /**
     * Flag to check if on activity resume should
     * create again the location provider dialog
     * or google api errors dialog
     */
    private boolean mResolvingError = false;
    /**
     * mResolvingSettingsError is true while the location settings resolution is open.
     * mNeedSettingsResolution forces that resolution once after the user enables geolocation.
     */
    private boolean mResolvingSettingsError = false;
    private boolean mNeedSettingsResolution = false;

    /**
     * This holds the elapsedRealtime of the pending first-location request, or 0 when none is
     * pending.
     */
    private long mLocationRequestTime;

    /**
     * These hold dialogs whose show() failed after state was saved. onPostResume shows them and
     * clears them.
     */
    private DialogFragment mGoogleApiErrorDFragment;
    private DialogFragment mLocationExplanationDFragment;
    private DialogFragment mLocationSourceDFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is bound to the main looper, since onCreate runs on it. Scheduled location
        // polls therefore run there too.
        mHandler = new Handler();

        if (savedInstanceState == null) {
            // On a fresh start the cache comes from the location preferences file. After
            // recreation the saved state wins, including pending flags and the first-location
            // request time.
            mLocation = getDeviceLocation();
        } else {
            mLocation = savedInstanceState.getParcelable(STATE_LOCATION);
            mResolvingError = savedInstanceState.getBoolean(STATE_RESOLVING_ERROR);
            mResolvingSettingsError = savedInstanceState.getBoolean(STATE_RESOLVING_SETTINGS_ERROR);
            mLocationRequestTime = savedInstanceState.getLong(STATE_LOCATION_REQUEST_TIME);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        final SharedPreferences sharedPreferences = getDefaultSharedPreferences();
        // The listener is registered only between onStart and onStop, so preference changes while
        // stopped are picked up on the next onStart.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        if (isGeolocationEnabled()) {
            tryStartLocationUpdates();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Show dialogs that could not be shown while state was saved
        if (mResolvingError && mGoogleApiErrorDFragment != null) {
            mGoogleApiErrorDFragment.show(getSupportFragmentManager(), "resolvingError");
            mGoogleApiErrorDFragment = null;
        }

        if (mLocationExplanationDFragment != null) {
            mLocationExplanationDFragment.show(getSupportFragmentManager(), "explainLocation");
            mLocationExplanationDFragment = null;
        }

        if (mLocationSourceDFragment != null) {
            // Case of Android API
            mLocationSourceDFragment.show(getSupportFragmentManager(), "sourceLocation");
            mLocationSourceDFragment = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        final SharedPreferences sharedPreferences = getDefaultSharedPreferences();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        // Stopping updates in onStop pairs with starting them in onStart.
        tryStopLocationUpdates();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Every value is written only when set, and the restore defaults (null, false, 0) match
        // the unset state.
        if (mLocation != null) {
            outState.putParcelable(STATE_LOCATION, mLocation);
        }

        if (mResolvingError) {
            outState.putBoolean(STATE_RESOLVING_ERROR, true);
        }

        if (mResolvingSettingsError) {
            outState.putBoolean(STATE_RESOLVING_SETTINGS_ERROR, true);
        }

        if (mLocationRequestTime > 0) {
            outState.putLong(STATE_LOCATION_REQUEST_TIME, mLocationRequestTime);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case CONNECTION_FAILURE_RESOLUTION_REQUEST:
                mResolvingError = false;
                // Try to connect again to client if it's disconnected.
                // If user allows to make changes to settings then is possible
                // to start request for updates. Google api connectivity is handled
                // by connection callbacks.
                if (resultCode == AppCompatActivity.RESULT_OK
                        && !mGoogleApiClient.isConnecting()
                        && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
                break;
            case LOCATION_SOURCE_SETTINGS_REQUEST:
                LocationManager locationManager =
                        (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                boolean isGpsProviderEnabled = false;
                try {
                    isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (SecurityException e) {
                    // permission could be removed asynchronously,
                    // ignore this behavior
                }
                boolean isNetProviderEnabled = false;
                try {
                    isNetProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (SecurityException e) {
                    // permission could be removed asynchronously,
                    // ignore this behavior
                }

                // The settings screen returns no useful result code, so the providers are read
                // directly. A SecurityException leaves a provider counted as disabled.
                if (!isGpsProviderEnabled && !isNetProviderEnabled) {
                    setGeolocationEnabled(false);
                }
                break;
            case API_LOCATION_SOURCE_SETTINGS_REQUEST:
                mResolvingSettingsError = false;

                // Only a cancelled dialog can turn geolocation off. Geolocation stays on if the
                // returned states still show a usable source in either check.
                if (resultCode == RESULT_CANCELED) {
                    if (data != null) {
                        final LocationSettingsStates settingsStates = LocationSettingsStates.fromIntent(data);
                        if (settingsStates != null) {
                            if (settingsStates.isGpsUsable()) {
                                // ignore next steps, GPS is enabled allows to request location manager
                                break;
                            }

                            if (settingsStates.isNetworkLocationUsable()) {
                                // ignore next steps, network is enabled allows to request location manager
                                break;
                            }
                        }
                    }

                    setGeolocationEnabled(false);
                }
                break;
            case LOCATION_PERMISSIONS_SETTINGS_REQUEST:
                // hasLocationPermissions may open the explanation dialog or request permissions
                // again if the user came back without granting them.
                if (hasLocationPermissions()) {
                    mLocationRequestTime = SystemClock.elapsedRealtime();
                    setGeolocationEnabled(true);
                }
                break;
            default:
                // unknown
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_LOCATION:
                // This is recorded before the result is checked, so a later denial without
                // rationale leads to the app-settings explanation instead of a new system prompt.
                setLocationRequested(true);

                // An empty result array, seen when the request is interrupted, counts as a denial.
                // Only the first entry, fine location, is checked.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    mLocationRequestTime = SystemClock.elapsedRealtime();
                    // Writing true to the preference notifies onSharedPreferenceChanged, which
                    // starts the updates. The timestamp is set first, so the first fix is reported
                    // with its delay.
                    setGeolocationEnabled(true);
                } else {
                    // one of permissions has been denied
                    onFirstLocationObtained(null, -1);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (NullPointerException ex) {
            // ignored
        }
    }

    @Override
    public final void onLocationChanged(Location newLocation) {
        if (newLocation != null) {
            if (isBetterLocation(newLocation, mLocation)) {
                setDeviceLocation(newLocation);
                // A copy is cached so later changes by the provider or a subclass do not alter it.
                mLocation = new Location(newLocation);
            }

            // Subclasses get every non-null fix, even one that was not better than the cached
            // location and was not stored.
            onCurrentLocationChanged(newLocation);
        }

        // Check for first location, notify about
        // and clear it to stop receiving next updates
        if (newLocation != null && mLocationRequestTime > 0) {
            final long locationObtainedTime = SystemClock.elapsedRealtime() - mLocationRequestTime;
            mLocationRequestTime = 0;
            onFirstLocationObtained(newLocation, locationObtainedTime);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Pause updates if user does not want to listen to them
        if (isGeolocationEnabled()) {
            final LocationRequest locationRequest = createLocationRequest();
            requestGoogleApiLocationUpdates(locationRequest);
            requestGoogleApiLocationSettings(createLocationSettingsRequest(locationRequest));
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // on ConnectionSuspended, connection will retry
        // automatically
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // If already resolving error don't try again
        if (mResolvingError) {
            return;
        }

        if (connectionResult.hasResolution()) {
            try {
                // The flag is set before the resolution starts, so further failures during it
                // return early. It is cleared in onActivityResult or onDialogDismissed.
                mResolvingError = true;
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                // Resetting the flag lets a later failure start a new resolution if this reconnect
                // fails as well.
                mResolvingError = false;
                // There was an error with the resolution intent. Try again.
                mGoogleApiClient.connect();
            }
        } else {
            // Show error if can't resolve issue with google play
            mResolvingError = true;
            showPlayServiceErrorDialog(connectionResult.getErrorCode(),
                    CONNECTION_FAILURE_RESOLUTION_REQUEST);
        }
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        final LocationSettingsStates locationSettingsStates = locationSettingsResult.getLocationSettingsStates();
        switch (status.getStatusCode()) {
            case 0:
                // Success: settings are enabled
                break;
            case 6:
                // Resolution required: location settings are not satisfied. But could be fixed
                // by showing the user a dialog.

                // First try to call startResolutionForResult check status
                // of resolving state, then try show dialog manually to select
                // settings again from status
                if (mResolvingSettingsError) {
                    return;
                }

                // If need to start or user has temporal closed the resolution
                if (!mNeedSettingsResolution && !shouldStartSettingsResolution(locationSettingsStates)) {
                    return;
                }

                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult().
                    status.startResolutionForResult(this, API_LOCATION_SOURCE_SETTINGS_REQUEST);

                    // Both flags change only once the resolution has launched. If it throws, the
                    // next result can try again.
                    mNeedSettingsResolution = false;
                    mResolvingSettingsError = true;
                } catch (IntentSender.SendIntentException e) {
                    // Ignore the error.
                }

                break;
            default:
                // Other status codes are not handled
                break;
        }
    }

    /**
     * Set that user cancelled and ignore error if needed
     */
    @Override
    public final void onDialogDismissed() {
        mResolvingError = false;
    }

    @Override
    @CallSuper
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Ensure that this is executed in main loop.
        final Looper looper = Looper.myLooper();
        // The preference listener may be called on another thread. Starting or stopping updates
        // touches the handler, fragments and the location client, so the call is reposted to the
        // main looper.
        if (looper != Looper.getMainLooper()) {
            final Handler onMainHandler = new Handler(Looper.getMainLooper());
            onMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSharedPreferenceChanged(sharedPreferences, key);
                }
            });
            return;
        }


        final String prefLocationKey = getGeolocationPrefKey();
        // The default preferences hold other keys too. Only the geolocation key starts or stops
        // updates.
        if (key.equals(prefLocationKey)) {
            if (sharedPreferences.getBoolean(key, false)) {
                mNeedSettingsResolution = true;
                tryStartLocationUpdates();
            } else {
                // If location has been disabled
                tryStopLocationUpdates();
            }
        }
    }

    @Override
    public final void onAllowGeolocation() {
        final String[] requestedPermissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        if (!hasPermissions(requestedPermissions)) {
            // Request for fresh permissions
            ActivityCompat.requestPermissions(this, requestedPermissions, PERMISSIONS_REQUEST_LOCATION);
        } else {
            // Permissions already allowed in past try to enable
            // geolocation just in case its off and can be re-enabled
            mLocationRequestTime = SystemClock.elapsedRealtime();
            setGeolocationEnabled(true);
        }

        // Callback to ensure that explanation will not show again
        setLocationExplained(true);
    }

    @Override
    public final void onDisableGeolocation() {
        // Callback to disable geolocation from dialog
        setGeolocationEnabled(false);
        setLocationExplained(true);

        // Notify that location is disabled by per-callback
        onFirstLocationObtained(null, -1);
    }

    @Override
    public final void onAppDetailsSettings() {
        // Go to the app's details settings to change permissions
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));

        if (isIntentAvailable(this, intent)) {
            startActivityForResult(intent, LOCATION_PERMISSIONS_SETTINGS_REQUEST);
        } else {
            // Notify user that app info is not available
            Toast.makeText(this, R.string.toast_app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onLocationSourceSettings() {
        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (isIntentAvailable(this, intent)) {
            // Show Android settings for sources
            startActivityForResult(intent, LOCATION_SOURCE_SETTINGS_REQUEST);
        } else {
            // Notify user that location settings are not available
            Toast.makeText(this, R.string.toast_app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onLocationSourceCanceled() {
        // Case handled when user has clicked on "Cancel"
        // suggested solution on show dialog for changes on settings
        setGeolocationEnabled(false);
    }

    //
    //  Extendable methods for specific map services
    //

    /**
     * Show on dialog digged by this activity the reason
     * why geolocation is needed to run.
     *
     * @param locationRequestedPersisted true if location is already persisted
     */
    protected final void showExplainLocationDialog(final boolean locationRequestedPersisted) {
        // Ensure that we are not recreating the dialog
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag check prevents a second copy after recreation or repeated calls, and reuses the
        // same tag as the deferred show in onPostResume.
        final Fragment explainLocationFragment = fragmentManager.findFragmentByTag("explainLocation");
        if (explainLocationFragment != null) {
            return;
        }

        final DialogFragment explainLocationDialog = createExplainLocationDialog(locationRequestedPersisted);
        try {
            explainLocationDialog.show(fragmentManager, "explainLocation");
        } catch (IllegalStateException e) {
            // State may already be saved; remember to show this dialog fragment
            // on next onPostResume.
            mLocationExplanationDFragment = explainLocationDialog;
        }
    }

    /**
     * Determine if for criteria provider a
     * newLocation is a better location than
     * previous location.
     *
     * @param newLocation new location from provider to evaluate
     * @param currentLocation cached location
     * @return true if the {@code newLocation} is a more accurate
     *          than {@code currentLocation}, false if not
     */
    protected boolean isBetterLocation(Location newLocation, Location currentLocation) {
        if (currentLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = newLocation.getTime() - currentLocation.getTime();
        // The fastest update interval also serves as the significance window. With 120,000 ms, a
        // fix taken 3 min after the cached one wins whatever its accuracy, and one taken 3 min
        // before loses.
        boolean isSignificantlyNewer = timeDelta > getFastestIntervalLocationUpdate();
        boolean isSignificantlyOlder = timeDelta < -getFastestIntervalLocationUpdate();
        boolean isNewer = timeDelta > 0;

        // If it's been more than {@link #getFastestIntervalLocationUpdate()}
        // then use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than {@link #getFastestIntervalLocationUpdate()}
            // older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() - currentLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Allows to have significant miss accuracy ~200 meters accuracy
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), currentLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    //
    //  Critical methods to implement by
    //  all services
    //

    /**
     * Dialog fragment to show user an explanation
     * about geolocation permission.
     *
     * @param isLocationRequestedPersisted true if user has allow
     *                                     to request location before.
     *                                     This value is persisted across sessions.
     *
     * @return a dialog fragment to show as permission explanation
     *         to the user. It will never return null.
     */
    @NonNull
    protected abstract DialogFragment createExplainLocationDialog(boolean isLocationRequestedPersisted);

    /**
     * Called by {@link #onLocationChanged(android.location.Location)}
     *
     * <p>It returns the location found on provider's callback which is the
     * current location of the user.
     *
     * @param currentLocation current user's location
     */
    protected abstract void onCurrentLocationChanged(@NonNull Location currentLocation);

    /**
     * Callback used to notify first location after request was done.
     * This is called from request callback {@link #onLocationChanged(android.location.Location)}
     *
     * @param location new location
     * @param locationObtainedTime the elapsed time in milliseconds since location was requested,
     *                             measured with {@link SystemClock#elapsedRealtime()}.
     *                             If request is cancelled or permission is denied it is -1
     */
    protected abstract void onFirstLocationObtained(@Nullable Location location, long locationObtainedTime);

    //
    //  Default implementation of protected methods
    //

    /**
     * FastestInterval on location update in {@link com.google.android.gms.location.LocationRequest}
     *
     * @return the minimum interval update value on
     *         milliseconds.
     */
    protected long getFastestIntervalLocationUpdate() {
        // isBetterLocation also uses this value as its time threshold, and the Android fallback
        // uses it as its retry delay. Overriding it changes all three.
        return FASTEST_INTERVAL_LOCATION_UPDATE;
    }

    /**
     * Get the preference key used to enable geolocation
     *
     * @return the preference key used for geolocation
     */
    @NonNull
    protected String getGeolocationPrefKey() {
        return PREF_GEOLOCATION_ENABLED;
    }

    /**
     * Interval on location update in {@link com.google.android.gms.location.LocationRequest}
     *
     * @return the interval update value on
     *         milliseconds.
     */
    protected long getIntervalLocationUpdate() {
        // The Android fallback polls every half of this value.
        return INTERVAL_LOCATION_UPDATE;
    }

    /**
     * Smallest Displacement in {@link com.google.android.gms.location.LocationRequest}
     * for a location to be considered new.
     *
     * @return the smallest displacement value in
     *         meters.
     */
    protected float getSmallestDisplacement() {
        return MIN_DISPLACEMENT_LOCATION_UPDATE;
    }

    /**
     * Set on shared preferences that geolocation
     * is enabled
     *
     * @param isEnabled true if location is enabled
     */
    protected void setGeolocationEnabled(boolean isEnabled) {
        final SharedPreferences sharedPreferences = getDefaultSharedPreferences();
        // When geolocation is enabled while the activity is started, the preference listener
        // reacts and starts or stops updates.
        sharedPreferences.edit()
                .putBoolean(getGeolocationPrefKey(), isEnabled)
                .apply();
    }

    /**
     * Check if location is enabled for polling updates
     * from this application
     *
     * @return true if location is enabled
     */
    protected boolean isGeolocationEnabled() {
        final SharedPreferences sharedPreferences = getDefaultSharedPreferences();
        return sharedPreferences.getBoolean(getGeolocationPrefKey(), false);
    }

    /**
     * Determine if start resolution is needed after
     * {@link #onResult(LocationSettingsResult)} result is concluded
     * with the resolution required status code.
     *
     * @param locationSettingsStates requested location settings
     * @return true if should start resolution and show user dialog
     */
    protected boolean shouldStartSettingsResolution(final LocationSettingsStates locationSettingsStates) {
        // Check if at least one of the sources is already enabled and allows us to use it
        // so ignore dialog
        return  locationSettingsStates != null
                && !locationSettingsStates.isGpsUsable() && !locationSettingsStates.isNetworkLocationUsable();
    }

    /**
     * Set location that it has been explained and requested at least once
     *
     * @param isExplained true if location has been explained
     */
    protected final void setLocationExplained(boolean isExplained) {
        final SharedPreferences sharedPreferences = getLocationPreferences();
        sharedPreferences.edit()
                .putBoolean(PREF_LOCATION_EXPLAINED, isExplained)
                .apply();
    }

    /**
     * Is Location explained
     *
     * @return true if location has been explained
     *         to the user
     */
    protected final boolean isLocationExplained() {
        final SharedPreferences sharedPreferences = getLocationPreferences();
        return sharedPreferences.getBoolean(PREF_LOCATION_EXPLAINED, false);
    }

    /**
     * Create a location request to fire updates
     * for location managers and providers
     *
     * @return creates an {@link LocationRequest} instance
     *         to be applied on location settings, providers
     *         and managers.
     */
    protected LocationRequest createLocationRequest() {
        return LocationRequest.create()
                .setInterval(getIntervalLocationUpdate())
                .setFastestInterval(getFastestIntervalLocationUpdate())
                .setSmallestDisplacement(getSmallestDisplacement())
                .setPriority(102); // balanced power accuracy priority
    }

    /**
     * Create a location settings request for location manager
     * to check if location is enabled and verify if settings can show a dialog
     * that allows to improve location accuracy.
     *
     * @param locationRequest the location request to be checked
     * @return location settings request
     */
    protected LocationSettingsRequest createLocationSettingsRequest(LocationRequest locationRequest) {
        return new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setNeedBle(false)
                .setAlwaysShow(true)
                .build();
    }

    /**
     * Check location settings through Google Api,
     * result is delivered to {@link #onResult(LocationSettingsResult)}.
     */
    protected final void requestGoogleApiLocationSettings(LocationSettingsRequest locationSettingsRequest) {
        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, locationSettingsRequest)
                .setResultCallback(this);
    }

    /**
     * Current cached location of the user.
     *
     * @return a copy of the current user's location. It may be null
     */
    @Nullable
    public final Location getLocation() {
        // A copy is returned so callers cannot change the cached fix.
        return mLocation != null ? new Location(mLocation) : null;
    }

    /**
     * Determine if this device supports Google Play Services
     * and can use it for runnable entries.
     *
     * @param cancelable {@code true} to show an error dialog or
     *                   a toast when services are not available,
     *                   {@code false} to check silently
     * @return {@code true} if device support
     *         Google Play Services or {@code false}
     *         if not.
     */
    public final boolean checkPlayServices(boolean cancelable) {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }

        // Show dialog only if cancelable is true
        if (cancelable) {
            // With cancelable true this can finish the activity when the error cannot be resolved.
            // With false it only reports availability.
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                mResolvingError = true;
                showPlayServiceErrorDialog(resultCode,
                        CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } else {
                // Show dialog does not support google play services
                Toast.makeText(this, R.string.gplay_device_not_support_toast,
                        Toast.LENGTH_LONG)
                        .show();
                finish();
            }
        }

        return false;
    }

    /**
     * Determine if intent is available and can be executed
     * by starActivity. This will be a <b>synchronous</b>
     * execution
     *
     * @param intent the intent to try be resolve, never null
     * @return true if intent will be executed
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // An empty match list means no activity can handle the intent.
        return activities.size() > 0;
    }

    //
    //  Helper methods and final implementations
    //

    /**
     * Setup activity Google Api Client
     */
    private void setUpGoogleApiClientIfNeeded() {
        // Create an instance of GoogleAPIClient.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Setup Location manager if {@code GooglePlay} can not be use it
     * <b>or if is not supported!</b>.
     *
     * <p>Updates are requested once and re-scheduled through
     * {@link #mLocationUpdateRunnable}.
     */
    private void setUpLocationManagerIfNeeded() {
        final LocationManager locationManager
                = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Decide on location provider priority by availability
        String locationProvider = LocationManager.NETWORK_PROVIDER;
        boolean isLocationProviderEnabled = false;
        try {
            isLocationProviderEnabled = locationManager.isProviderEnabled(locationProvider);
        } catch (SecurityException e) {
            // Permission could be disabled we catch this exception
            // to ensure that this code has been triggered
        }

        if (!isLocationProviderEnabled) {
            // Tries by GPS provider
            locationProvider = LocationManager.GPS_PROVIDER;
            try {
                isLocationProviderEnabled = locationManager.isProviderEnabled(locationProvider);
            } catch (SecurityException e) {
                // Permission could be disabled we catch this exception
                // to ensure that this code has been triggered
            }
        }

        if (!isLocationProviderEnabled) {
            // Tries by passive provider
            locationProvider = LocationManager.PASSIVE_PROVIDER;
            try {
                isLocationProviderEnabled = locationManager.isProviderEnabled(locationProvider);
            } catch (SecurityException e) {
                // Permission could be disabled we catch this exception
                // to ensure that this code has been triggered
            }
        }

        // Case of not found providers on the device
        if (!isLocationProviderEnabled) {
            // When no provider is enabled, nothing is scheduled and no listener is registered, so
            // updates stay stopped until something calls this method again.
            return;
        }

        // The listener is created once and reused, so tryStopLocationUpdates can remove exactly
        // the registered instance.
        if (mLocationListener == null) {
            // Listener has not been instantiated before
            // then do it
            mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Remove request on each fired update
                    final LocationManager locationManager
                            = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    try {
                        // The listener removes itself after every fix, so each registration
                        // delivers only one update. The next one comes from the handler, which
                        // runs setUpLocationManagerIfNeeded again after half the update interval:
                        // 20 min / 2 = 600,000 ms, about 10 minutes.
                        locationManager.removeUpdates(this);
                    } catch (SecurityException e) {
                        // Permission could be disabled we catch this exception
                        // to ensure that this code has been triggered
                    }

                    // Notify location change
                    LocationActivity.this.onLocationChanged(location);

                    // Schedule next update
                    mHandler.postDelayed(mLocationUpdateRunnable, getIntervalLocationUpdate() / 2);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                    final LocationManager locationManager
                            = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    try {
                        locationManager.removeUpdates(this);
                    } catch (SecurityException e) {
                        // Permission could be disabled we catch this exception
                        // to ensure that this code has been triggered
                    }

                    // Retry later
                    mHandler.postDelayed(mLocationUpdateRunnable, getFastestIntervalLocationUpdate());
                }
            };
        }

        try {
            if (!LocationManager.PASSIVE_PROVIDER.equals(locationProvider)) {
                try {
                    locationManager.requestLocationUpdates(locationProvider,
                            0L, 0f,
                            mLocationListener);
                } catch (SecurityException e) {
                    // Permissions could change while running
                }
            } else {
                // Passive provider case needs extra step to trigger update
                // because there are not providers to listen to. Just check now for last location
                // and set this on update interval.
                mHandler.postDelayed(mLocationUpdateRunnable, getFastestIntervalLocationUpdate());
            }

            Location lastLocation = null;
            try {
                lastLocation = locationManager.getLastKnownLocation(locationProvider);
            } catch (SecurityException e) {
                // Permissions could change while running
            }

            // Use location criteria if location is available
            // and return the acceptable location
            final Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            final String bestProviderName = locationManager.getBestProvider(criteria, true);
            if (!TextUtils.isEmpty(bestProviderName)) {
                Location criteriaLocation = null;
                try {
                    criteriaLocation = locationManager.getLastKnownLocation(bestProviderName);
                } catch (SecurityException e) {
                    // Permissions could change while running
                }

                // The last fix from the best enabled provider for medium accuracy and low power
                // replaces the chosen provider's fix only when isBetterLocation prefers it. The
                // result may still be null.
                if (criteriaLocation != null && isBetterLocation(criteriaLocation, lastLocation)) {
                    // Override last location only if criteria location is better
                    lastLocation = criteriaLocation;
                }
            }

            // Allows to return last cached location
            onLocationChanged(lastLocation);
        } catch (Exception e) {
            // SecurityException for permission denied
            // but also locationProvider could crash.
        }
    }

    private void requestGoogleApiLocationUpdates(LocationRequest locationRequest) {
        Location lastLocation = null;
        try {
            // Request updates and get last location given by Google Api
            final GoogleApiClient googleApiClient = mGoogleApiClient;
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        } catch (SecurityException e) {
            // Permissions could change while running
        }

        // Allows to return last cached location
        onLocationChanged(lastLocation);
    }

    /**
     * Initialize this activity's client and play services
     * and start flow to request location updates.
     *
     * <p>This will try to create Google Api Client and then
     * the flow continues on connection listener.
     *
     * <p>If Google Play Services is not supported by the device
     * it falls back to Location manager.
     */
    private void tryStartLocationUpdates() {
        // hasLocationPermissions is not a pure check: when permissions are missing it shows a
        // dialog or starts a permission request itself. Turning the preference off notifies
        // onSharedPreferenceChanged, which calls tryStopLocationUpdates.
        if (!hasLocationPermissions()) {
            // If not enabled disable geolocation to avoid revert fail and re-enable
            setGeolocationEnabled(false);
            return;
        }

        // This call will not trigger notifications or show dialogs
        if (checkPlayServices(false)) {
            setUpGoogleApiClientIfNeeded();
            // This connects only when the client is not already connecting and no error resolution
            // is open. onConnected then requests updates.
            if (mGoogleApiClient.isConnected()) {
                // if connected, try request updates
                final LocationRequest locationRequest = createLocationRequest();
                requestGoogleApiLocationUpdates(locationRequest);
                requestGoogleApiLocationSettings(createLocationSettingsRequest(locationRequest));
            } else if (!mGoogleApiClient.isConnecting() && !mResolvingError){
                // If api is not connected and not tried to resolve error
                // then connect
                mGoogleApiClient.connect();
            }
        } else {
            // Google Play Services is not supported
            // Try with location manager
            setUpLocationManagerIfNeeded();

            final LocationManager locationManager
                    = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            boolean isGpsProviderEnabled = false;
            try {
                isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (SecurityException e) {
                // permission could be removed asynchronously,
                // ignore this behavior
            }
            boolean isNetProviderEnabled = false;
            try {
                isNetProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException e) {
                // permission could be removed asynchronously,
                // ignore this behavior
            }

            // Only GPS and network sources count here. A device left with just the passive
            // provider is still asked to enable a source.
            if (!isGpsProviderEnabled && !isNetProviderEnabled) {
                // Ask user to enable location sources
                showConfirmLocationSettingsDialog();
            }
        }
    }

    /**
     * Stop flow to request location updates either
     * if {@link com.google.android.gms.common.api.GoogleApiClient}
     * group by GooglePlay SDK or if {@link android.location.LocationManager}
     * from Android API.
     *
     * <p>Removing updates from Google Api is done only if
     * {@code GooglePlay} client is already connected
     */
    private void tryStopLocationUpdates() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }

            // The client object is kept after disconnecting and reused by
            // setUpGoogleApiClientIfNeeded on the next start.
            mGoogleApiClient.disconnect();
        }

        // Pending runs are removed before the listener, so a queued runnable cannot register the
        // listener again after stopping.
        mHandler.removeCallbacks(mLocationUpdateRunnable);

        if (mLocationListener != null) {
            final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                locationManager.removeUpdates(mLocationListener);
            } catch (SecurityException e) {
                // Permissions could change while running
            }
        }
    }

    public final boolean hasPermissions(@NonNull String[] permissions) {
        // An empty array counts as granted. The first missing permission returns false.
        for (String permission: permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    private boolean hasLocationPermissions() {
        final String[] requestedPermissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        if (!hasPermissions(requestedPermissions)) {
            // The system offers no rationale for either permission here. If they were requested
            // before, the user has refused without a prompt, so the dialog with a path to app
            // settings is shown. Otherwise this is the first request.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (isLocationRequested()) {
                    // Permission has been requested before and denied,
                    // explain and let user go to app settings
                    showExplainLocationDialog(true);
                } else {
                    // Request for permissions
                    ActivityCompat.requestPermissions(this, requestedPermissions, PERMISSIONS_REQUEST_LOCATION);
                }
            } else {
                // Show rationale to the user
                showExplainLocationDialog(false);
            }

            return false;
        }

        return true;
    }

    /**
     * Show the error dialog with code parameter to fetch
     * dialog error that Google Play Services provides
     * as information to resolve the error by user action.
     *
     * @param connectionResult the error code from Google Play Services
     * @param requestCode the request code from {@code onActivityResult}
     *                    that has been thrown
     *
     */
    private void showPlayServiceErrorDialog(int connectionResult, int requestCode) {
        // Ensure that we are not recreating the dialog
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // This uses the same tag rule as the other dialogs: one instance at a time, deferred to
        // onPostResume if state is already saved.
        final Fragment resolvingErrorFragment = fragmentManager.findFragmentByTag("resolvingError");
        if (resolvingErrorFragment != null) {
            return;
        }

        // Creates a dialog for the error message
        DialogFragment errorDialog = GoogleApiErrorDialogFragment.getInstance(connectionResult, requestCode);
        try {
            // Show the error dialog in the DialogFragment
            errorDialog.show(fragmentManager, "resolvingError");
        } catch (IllegalStateException e) {
            // State may already be saved; remember to show this dialog fragment
            // on next onPostResume.
            mGoogleApiErrorDFragment = errorDialog;
        }
    }

    private void showConfirmLocationSettingsDialog() {
        // Ensure that we are not recreating the dialog
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // This uses the same tag rule as the other dialogs: one instance at a time, deferred to
        // onPostResume if state is already saved.
        final Fragment locationSourceFragment = fragmentManager.findFragmentByTag("sourceLocation");
        if (locationSourceFragment != null) {
            return;
        }

        DialogFragment explainDialog = new LocationSourceDialogFragment();
        try {
            explainDialog.show(fragmentManager, "sourceLocation");
        } catch (IllegalStateException e) {
            // State may already be saved; remember to show this dialog fragment
            // on next onPostResume.
            mLocationSourceDFragment = explainDialog;
        }
    }

    /**
     * Check if provider is the same as current
     *
     * @param locationProvider provider to be checked
     * @param currentProvider provider name installed normally the
     *                        current provided used to refresh location
     * @return true if both provider names are equal or both are null
     */
    private boolean isSameProvider(String locationProvider, String currentProvider) {
        // Two null providers count as the same provider.
        if (locationProvider == null) {
            return currentProvider == null;
        }

        return locationProvider.equals(currentProvider);
    }

    protected final void setLocationRequested(boolean isLocationRequested) {
        final SharedPreferences sharedPreferences = getLocationPreferences();
        sharedPreferences.edit()
                .putBoolean(PREF_LOCATION_REQUESTED, isLocationRequested)
                .apply();
    }

    protected final boolean isLocationRequested() {
        final SharedPreferences sharedPreferences = getLocationPreferences();
        return sharedPreferences.getBoolean(PREF_LOCATION_REQUESTED, false);
    }

    /**
     * Valid default shared preferences always for the application
     */
    protected SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private SharedPreferences getLocationPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, AppCompatActivity.MODE_PRIVATE);
    }

    private void setDeviceLocation(Location location) {
        if (location == null) {
            // Keep the previously stored location
            return;
        }

        final SharedPreferences locationPrefs = getLocationPreferences();
        // Coordinates are stored as strings because SharedPreferences has no double type, and a
        // float would lose precision. A null provider removes the key, so it reads back as the
        // "SharedPreferences" default.
        locationPrefs.edit()
                .putString(PREF_LATITUDE, String.valueOf(location.getLatitude()))
                .putString(PREF_LONGITUDE, String.valueOf(location.getLongitude()))
                .putString(PREF_PROVIDER, location.getProvider())
                .putFloat(PREF_ACCURACY, location.getAccuracy())
                .putLong(PREF_TIME, location.getTime())
                .apply();
    }

    private Location getDeviceLocation() {
        final SharedPreferences locationPrefs = getLocationPreferences();

        // Defaults describe a weak fix: accuracy 5000 m and time 0. Any live fix with a positive
        // time more than 120,000 ms later counts as significantly newer in isBetterLocation and
        // replaces it.
        final String locationProvider = locationPrefs.getString(PREF_PROVIDER, "SharedPreferences");
        final String locationLatitude = locationPrefs.getString(PREF_LATITUDE, null);
        final String locationLongitude = locationPrefs.getString(PREF_LONGITUDE, null);
        final float locationAccuracy = locationPrefs.getFloat(PREF_ACCURACY, 5000f);
        final long locationTime = locationPrefs.getLong(PREF_TIME, 0);

        // Both coordinates are required. A partial or missing record gives no cached location.
        if (TextUtils.isEmpty(locationLatitude) || TextUtils.isEmpty(locationLongitude)) {
            return null;
        }

        double latitude = 0, longitude = 0;
        Location location = null;
        boolean isSuccess = false;

        // location stays null when either coordinate fails to parse, so a corrupt record gives
        // null, never a location at 0,0.
        try {
            latitude = Double.parseDouble(locationLatitude);
            longitude = Double.parseDouble(locationLongitude);

            location = new Location(locationProvider);
            isSuccess = true;
        } catch (NumberFormatException nfe) {
            // Invalid stored coordinates, no location available
        }

        try {
            if (isSuccess) {
                location.setLatitude(latitude);
                location.setLongitude(longitude);

                location.setAccuracy(locationAccuracy);
                location.setTime(locationTime);
            }
        } catch (NumberFormatException nfe) {
            // ignored
        }

        return location;
    }
}
