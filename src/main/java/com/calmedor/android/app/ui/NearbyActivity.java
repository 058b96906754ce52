/*
 * Shows nearby users in a grid, fetched with one POST request that carries default, filter and
 * location parameters. The request location comes from getLocation at start and at each refresh,
 * or from saved state after recreation. parseResponse adds the returned users to the NearbyAdapter
 * and reads the response message to decide whether the email-confirmation butter bar should slide
 * in. The adapter's guest, wanna-powered, featured, rating and distance-unit settings come from
 * shared preferences at creation, on every resume and on each matching preference change. Adapter
 * callbacks open dialogs, profiles or the filter screen, and paging is off, so each refresh loads
 * a single page.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.NearbyUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.adapter.NearbyAdapter;
import com.calmedor.android.app.ui.adapter.WrapperRecyclerAdapter;
import com.calmedor.android.app.ui.dialog.FeaturedDialogFragment;
import com.calmedor.android.app.ui.dialog.RatingDialogFragment;
import com.calmedor.android.app.ui.dialog.WannaPowerGetDialogFragment;
import com.calmedor.android.app.ui.widget.RadarView;
import com.calmedor.android.app.util.Config;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Serves as the adapter's callback target; every dialog it opens is guarded by isFragmentsResumed
 * and a fragment-tag lookup, so repeated taps do not stack copies.
 */
public class NearbyActivity extends EndlessRecyclerActivity<List<NearbyUser>>
        implements NearbyAdapter.Callbacks {

    private static final String TAG = LogUtils.makeLogTag("NearbyActivity");
    /**
     * Location sent with the latest request; it is saved under "state_request_location" so a
     * recreated activity repeats the same position instead of querying a new one.
     */
    Location mLocation;
    View mButterBar;
    /**
     * Starts true so the butter bar stays hidden until a response says "email_not_verified"; the
     * resend and dismiss buttons set it back to true.
     */
    boolean mIsEmailVerified = true;
    /**
     * Read once in onCreate; a guest gets every adapter feature switched on and a rating of 100.
     */
    private boolean mIsAsGuest;
    /**
     * Last bottom window inset; it restores the list's padding when the butter bar hides.
     */
    private int mInsetBottom;

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_nearby;
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the saved location is reused; it stays null if none was saved, because
        // onSaveInstanceState only stores a non-null value.
        if (savedInstanceState == null) {
            mLocation = getLocation();
        } else {
            mLocation = savedInstanceState.getParcelable("state_request_location");
        }
        mIsAsGuest = PrefUtils.isAsGuest(this);
        mButterBar = findViewById(R.id.butter_bar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final SharedPreferences sp = PrefUtils.getSharedPreferences(this);
        // The adapter can still be null here; the same four settings are also applied in
        // createAdapter and onSharedPreferenceChanged, so all three places must stay in step.
        final NearbyAdapter adapter = (NearbyAdapter) getAdapter();
        if (adapter != null) {
            adapter.setWannaPowered(mIsAsGuest || PrefUtils.isWannaPowered(this));
            adapter.setFeatured(mIsAsGuest || sp.getInt(PrefUtils.PREF_USER_IS_FEATURED, 0) > 0);
            // A non-guest with no stored rating gets 0.
            adapter.setMyRating(mIsAsGuest ? 100 : sp.getInt(PrefUtils.PREF_USER_RATING, 0));
            adapter.setDistanceUnit(PrefUtils.getUserDistanceUnit(this));
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Until location use is explained, the explanation dialog comes first, and canShowDialog
        // returns false to hold back other dialogs.
        if (!isLocationExplained()) {
            showExplainLocationDialog(false);
            setOneDialogShown(true);
        }
        // Re-checks the email prompt on each resume using the last known mIsEmailVerified.
        checkShowButterBar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mLocation != null) {
            outState.putParcelable("state_request_location", mLocation);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending requests carrying the tag set in createDataRequest, so Volley delivers
        // no response to this destroyed activity.
        WMApi.getInstance().getRequestQueue().cancelAll(TAG);
        RecyclerView rv = getRecyclerView();
        if (rv != null) {
            // Removes the NearbyGeolocationScrollListener added in onSetupRecyclerView, along with
            // any other scroll listeners.
            rv.clearOnScrollListeners();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.filter_menu, menu);
        // Tints the filter icon with the toolbar theme's colorControlNormal so it matches the
        // other toolbar icons.
        int iconColor = UIUtils.fetchColor(getActionBarToolbar().getContext(),
                R.attr.colorControlNormal);
        UIUtils.tintMenuItemIcon(iconColor, menu.findItem(R.id.action_filter));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_filter:
                startFilterActivity();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        super.onSharedPreferenceChanged(sp, key);
        // Each branch updates only the adapter setting tied to the changed key; for
        // PREF_WP_TIME_LEFT the flag is recomputed through isWannaPowered rather than read from
        // the changed value, and the distance unit defaults to "kilometer".
        if (key.equals(PrefUtils.PREF_DISTANCE_UNIT)) {
            ((NearbyAdapter) getAdapter()).setDistanceUnit(
                    sp.getString(key, "kilometer"));
        } else if (key.equals(PrefUtils.PREF_WP_TIME_LEFT)) {
            ((NearbyAdapter) getAdapter()).setWannaPowered(
                    mIsAsGuest || PrefUtils.isWannaPowered(this));
        } else if (key.equals(PrefUtils.PREF_USER_IS_FEATURED)) {
            ((NearbyAdapter) getAdapter()).setFeatured(
                    mIsAsGuest || sp.getInt(key, 0) > 0);
        } else if (key.equals(PrefUtils.PREF_USER_RATING)) {
            ((NearbyAdapter) getAdapter()).setMyRating(mIsAsGuest ? 100 : sp.getInt(key, 0));
        }
    }

    @Override
    public SharedPreferences getPreferences(int mode) {
        // Returns the shared file named "nearby" instead of the per-activity default;
        // onReceiveBroadcast writes "is_need_update" through this method.
        return getSharedPreferences("nearby", mode);
    }

    @Override
    protected boolean canShowDialog() {
        // Holds back the base class's dialogs until location use has been explained.
        return super.canShowDialog() && isLocationExplained();
    }

    /**
     * Shows the banner only when the stored social type is "email",
     * PrefUtils.shouldShowConfirmEmail is true and the last response marked the email unverified.
     * Otherwise a visible banner slides down and is hidden. The view's tag holds the last isResend
     * value, so listeners are rebuilt only when the button's role changes.
     */
    void checkShowButterBar() {
        if (mButterBar == null) {
            return;
        }
        final SharedPreferences sp = PrefUtils.getSharedPreferences(this);
        final boolean isEmailAccount = "email".equals(
                sp.getString(WMApp.PREF_USER_SOCIAL_TYPE, ""));
        final boolean showConfirmEmail = PrefUtils.shouldShowConfirmEmail(this) && !mIsEmailVerified;
        final boolean needShowButterBar = showConfirmEmail && isEmailAccount;
        // termY is the banner's height and serves as the off-screen offset; if the bar has not
        // been laid out yet it is 0, and the bar appears without sliding.
        final int termY = mButterBar.getHeight();
        if (needShowButterBar) {
            final boolean isResend = PrefUtils.shouldShowResendEmail(this);
            final String butterBarButtonText = getString(isResend
                    ? R.string.confirm_email_resend : R.string.auth_with_email);
            // A hidden bar is first pushed down by its own height so the later animation to 0
            // slides it up into place.
            if (mButterBar.getVisibility() != View.VISIBLE) {
                ViewCompat.setTranslationY(mButterBar, termY);
            }
            final Object isResendTag = mButterBar.getTag();
            // The first call sees a null tag and takes the full setup branch; later calls with the
            // same mode only refresh the button text, hiding the button if that text is empty.
            if (isResendTag != null && ((Boolean) isResendTag) == isResend) {
                Button butterBarButton = (Button) mButterBar.findViewById(
                        R.id.butter_bar_button);
                butterBarButton.setText(butterBarButtonText);
                butterBarButton.setVisibility(TextUtils.isEmpty(butterBarButtonText)
                        ? View.GONE : View.VISIBLE);
            } else {
                final View.OnClickListener listener;
                // Resend mode: when online it starts OperationIntentService with operation 4,
                // records the elapsed-realtime timestamp and sets mIsEmailVerified so the
                // recursive check hides the bar; when offline only a toast appears and the bar
                // stays.
                if (isResend) {
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isFinishing()) {
                                return;
                            }
                            if (HelpUtils.isOnline(v.getContext())) {
                                Intent intent = new Intent(v.getContext(),
                                        OperationIntentService.class);
                                intent.putExtra(OperationIntentService.EXTRA_OPERATION, 4);
                                startService(intent);
                                PreferenceManager.getDefaultSharedPreferences(v.getContext())
                                        .edit().putLong("last_show_remind_confirm_email",
                                        SystemClock.elapsedRealtime()).apply();
                                mIsEmailVerified = true;
                                checkShowButterBar();
                            } else {
                                Toast.makeText(v.getContext(),
                                        R.string.dialog_no_connection_message,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                } else {
                    // Open-mail mode: records the timestamp and opens a mail app, but leaves
                    // mIsEmailVerified unchanged, so the bar stays unless shouldShowConfirmEmail
                    // now returns false.
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isFinishing()) {
                                return;
                            }
                            PrefUtils.getSharedPreferences(v.getContext())
                                    .edit().putLong("last_show_remind_confirm_email",
                                    SystemClock.elapsedRealtime()).apply();
                            HelpUtils.openMailApp(v.getContext());
                            checkShowButterBar();
                        }
                    };
                }
                // The last listener acts as a dismiss button: it hides the bar for now, but the
                // next parseResponse recomputes mIsEmailVerified, so a later response can show it
                // again.
                UIUtils.setUpButterBar(mButterBar,
                        getString(R.string.confirm_email_message2),
                        butterBarButtonText,
                        R.drawable.ic_content_mail, listener, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (isFinishing()) {
                                    return;
                                }
                                PrefUtils.getSharedPreferences(v.getContext())
                                        .edit().putLong("last_show_remind_confirm_email",
                                        SystemClock.elapsedRealtime()).apply();
                                mIsEmailVerified = true;
                                checkShowButterBar();
                            }
                        });
            }
            // Stores the mode so the next call can tell whether the current listeners still fit.
            mButterBar.setTag(isResend);
            // The start action makes the bar visible and sets the list's padding to termY before
            // the slide, so the last items are not left under the bar.
            ViewCompat.animate(mButterBar).translationY(0f).
                    withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            if (mButterBar != null) {
                                mButterBar.setVisibility(View.VISIBLE);
                            }
                            final RecyclerView rv = getRecyclerView();
                            if (rv != null) {
                                int paddingTop = rv.getPaddingTop();
                                applyWindowsInsetToView(rv, paddingTop, termY);
                            }
                        }
                    });
        } else if (mButterBar.getVisibility() == View.VISIBLE) {
            // Slides the bar down by its height, then hides it and recomputes the list's padding
            // from its top padding plus the saved bottom inset.
            ViewCompat.animate(mButterBar).translationY(termY).
                    withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (mButterBar != null) {
                                mButterBar.setVisibility(View.GONE);
                            }
                            final RecyclerView rv = getRecyclerView();
                            if (rv != null) {
                                int paddingTop = rv.getPaddingTop();
                                applyWindowsInsetToView(rv, paddingTop, paddingTop + mInsetBottom);
                            }
                        }
                    });
        }
    }

    @Override
    protected int getSpanCount() {
        // Column count is a resource, so it can differ by configuration.
        return getResources().getInteger(R.integer.nearby_num_columns);
    }

    @Override
    protected int getLimit() {
        // Fifteen rows per page; for example, 3 columns request 45 users.
        return getSpanCount() * 15;
    }

    @Override
    protected RecyclerView.Adapter<? super RecyclerView.ViewHolder> createAdapter(Context context) {
        // The last argument is Config.sSurfAdsPeriod times the page size; with 3 columns and a
        // period of 2 that is 2 * 45 = 90.
        NearbyAdapter adapter =
                new NearbyAdapter(this, this, getSpanCount(), Config.sSurfAdsPeriod * getLimit());
        final SharedPreferences sp = PrefUtils.getSharedPreferences(this);
        adapter.setWannaPowered(mIsAsGuest || PrefUtils.isWannaPowered(this));
        adapter.setFeatured(mIsAsGuest || sp.getInt(PrefUtils.PREF_USER_IS_FEATURED, 0) > 0);
        adapter.setMyRating(mIsAsGuest ? 100 : sp.getInt(PrefUtils.PREF_USER_RATING, 0));
        // Native ads are always switched off here, whatever the rest of the adapter supports.
        boolean isNativeAdVisible = false;
        adapter.setNativeAdVisible(isNativeAdVisible);
        return adapter;
    }

    @Override
    protected void applyWindowsInset(int left, int bottom) {
        super.applyWindowsInset(left, bottom);
        // Kept for checkShowButterBar, which restores the list padding when the bar hides.
        mInsetBottom = bottom;
        if (mButterBar != null) {
            View container = mButterBar.findViewById(R.id.container);
            int expectedPadding = getResources().getDimensionPixelOffset(R.dimen.margin_tiny);
            // The bar's inner container keeps its top padding and gets the bottom inset plus
            // margin_tiny, so its content clears the system bar.
            applyWindowsInsetToView(container, container != null ? container.getPaddingTop() : 0,
                    bottom + expectedPadding);
        }
    }

    @Override
    protected void requestDataRefresh() {
        // Takes a fresh location before the base class builds the request, so createDataRequest
        // sends it.
        mLocation = getLocation();
        super.requestDataRefresh();
    }

    @Override
    protected boolean shouldClearDataOnRefresh() {
        // A refresh replaces the list instead of appending to it.
        return true;
    }

    /**
     * Data loading also waits while PrefUtils reports a pending update.
     */
    @Override
    protected boolean shouldWaitForUpdate() {
        // If location not explained, no need to load data yet
        return PrefUtils.isWaitForUpdate(this) || !isLocationExplained();
    }

    @NonNull
    @Override
    protected BaseRequest<?> createDataRequest() {
        // The anonymous TypeToken subclass keeps the full generic type for Gson, which would
        // otherwise lose List<NearbyUser> to erasure.
        Type typeOfT = new TypeToken<StateResponse<List<NearbyUser>>>() {
        }.getType();
        // method 1 is POST
        BaseRequest<?> request = new SimpleGsonRequest<>(
                typeOfT, 1, "https://api.meetapp.example/v6/surf/nearby", this);
        // Parameters are added in this order: defaults, filters, extra filters, then the current
        // mLocation.
        WMApi.addDefaultParams(this, request);
        WMApi.addFilterParams(this, request);
        WMApi.addExFilterParams(this, request);
        WMApi.addLocationParams(this, request, mLocation);
        request.setCacheSoftTtl(10);
        // This tag is the one cancelAll uses in onDestroy.
        request.setTag(TAG);
        return request;
    }

    @Override
    public boolean shouldLoadMore(int lastVisibleItem) {
        // Always false, so no second page is requested and getLimit only sizes the single request.
        return false;
    }

    @NonNull
    @Override
    protected ParsedResponse parseResponse(@NonNull BaseResponse<List<NearbyUser>> response,
                                           @Nullable Cache.Entry source) {
        // Reports the location used for this request once its response has arrived.
        if (mLocation != null) {
            updateUserLocation(mLocation);
        }
        // Only the message "email_not_verified", in any letter case, gives false; any other
        // message, including null, counts as verified.
        mIsEmailVerified = !"email_not_verified".equalsIgnoreCase(response.message);
        // Null data counts as 0, so nothing is added and the result is ParsedResponse(0, false).
        int count = response.data != null ? response.data.size() : 0;
        if (count > 0) {
            NearbyAdapter adapter = (NearbyAdapter) getAdapter();
            if (adapter != null) {
                if (adapter.isNativeAdVisible()) {
                    adapter.getItemCount();
                }
                RecyclerView rv = getRecyclerView();
                // The layout manager is null when the recycler view is missing.
                adapter.addItems(response.data,
                        rv != null ? rv.getLayoutManager() : null);
            }
        }
        checkShowButterBar();
        // The second argument is true only when at least one user arrived.
        return new ParsedResponse(count, count > 0);
    }

    @Override
    protected GridLayoutManager.SpanSizeLookup createSpanSizeLookup(
            final RecyclerView.Adapter<?> adapter, final int spanCount) {
        final GridLayoutManager.SpanSizeLookup origSpanSizeLookup
                = super.createSpanSizeLookup(adapter, spanCount);
        // Sizes wrapped view types itself and leaves every other position to the base lookup; for
        // example, with 3 columns, wrapped type 5 takes 2 spans and types 6 to 8 take all 3.
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The cast assumes the base class always passes a WrapperRecyclerAdapter; any
                // other adapter throws ClassCastException on the first lookup.
                WrapperRecyclerAdapter wrapperAdapter = (WrapperRecyclerAdapter) adapter;
                final int viewType = adapter.getItemViewType(position);
                if (wrapperAdapter.isWrappedViewType(viewType)) {
                    switch (wrapperAdapter.wrappedViewTypeToViewType(viewType)) {
                        case 5:
                            return 2;
                        case 6:
                        case 7:
                        case 8:
                            return spanCount;
                    }
                }
                return origSpanSizeLookup.getSpanSize(position);
            }
        };
        // Span index caching relies on each position's span size staying fixed until the adapter
        // reports a change.
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        return spanSizeLookup;
    }

    @Override
    protected void onSetupRecyclerView(RecyclerView recyclerView, int spanCount) {
        // The listener gets this activity; onDestroy clears it again.
        recyclerView.addOnScrollListener(new NearbyGeolocationScrollListener(this));
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater, ViewGroup container) {
        View emptyView = inflater.inflate(R.layout.empty_action_new,
                container, false);
        ImageView image = (ImageView) emptyView.findViewById(R.id.image);
        image.setImageResource(R.drawable.ic_nearby_filled);
        Button actionButton = (Button) emptyView.findViewById(R.id.btn_action);
        // Below Ice Cream Sandwich the transformation method is cleared, so the label shows
        // exactly as set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            actionButton.setTransformationMethod(null);
        }
        actionButton.setText(R.string.filter_title);
        actionButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startFilterActivity();
                    }
                }
        );
        // Show the part after the blank line in a smaller, secondary-colored text
        String emptyViewText = getString(R.string.surf_no_data_text);
        // indexOf gives -1 when there is no blank line and 0 when the text starts with one, and
        // both skip styling; for "No users\n\nTry filters" the span runs from 8 to 21.
        int highlightStart = emptyViewText.indexOf("\n\n");
        int highlightEnd = emptyViewText.length();
        int highlightColor = UIUtils.fetchColor(this, android.R.attr.textColorSecondary);
        SpannableString highlightedText = new SpannableString(emptyViewText);
        if (highlightStart > 0) {
            highlightedText.setSpan(new ForegroundColorSpan(highlightColor),
                    highlightStart, highlightEnd,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // The true flag makes 14 a dip size rather than pixels.
            highlightedText.setSpan(new AbsoluteSizeSpan(14, true),
                    highlightStart, highlightEnd,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        ((TextView) emptyView.findViewById(R.id.empty_text)).setText(highlightedText);
        return emptyView;
    }

    @Nullable
    @Override
    protected View createProgressView(LayoutInflater inflater, ViewGroup container) {
        View progressView;
        int minimumHeight;
        // Honeycomb and later get the radar layout with an 80dp minimum height, and older devices
        // get 56dp; at density 2.0, 80dp becomes 160px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            progressView = inflater.inflate(
                    R.layout.empty_radar_progress, container, false);
            minimumHeight = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 80,
                    getResources().getDisplayMetrics());
        } else {
            progressView = inflater.inflate(
                    R.layout.empty_progress, container, false);
            minimumHeight = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 56,
                    getResources().getDisplayMetrics());
        }
        UIUtils.setupHeartBeatProgress(progressView, minimumHeight);
        // A ripple on tap is wired only when the inflated root is a RadarView, through the
        // ProgressBar inside it with id progress.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && progressView instanceof RadarView) {
            final View pv = progressView;
            ((ProgressBar) progressView.findViewById(R.id.progress)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isFinishing()) {
                                return;
                            }
                            ((RadarView) pv).startSingleRipple();
                        }
                    }
            );
        }
        return progressView;
    }

    @Override
    protected void onReceiveLocalBroadcast(Context context, Intent intent) {
        super.onReceiveLocalBroadcast(context, intent);
    }

    @Override
    protected void onReceiveBroadcast(Context context, Intent intent) {
        super.onReceiveBroadcast(context, intent);
        // Only user updates that are not profile data clear "is_need_update" in the "nearby" file
        // and reload, passing on whether the update succeeded.
        if (OperationIntentService.ACTION_USER_UPDATE.equals(intent.getAction())) {
            final boolean success = intent.getBooleanExtra(
                    OperationIntentService.EXTRA_RESULT, false);
            if (!intent.getBooleanExtra(OperationIntentService.EXTRA_IS_PROFILE_DATA, false)) {
                getPreferences(Context.MODE_PRIVATE).edit().
                        putBoolean("is_need_update", false).apply();
                reloadData(success);
            }
        }
    }

    @Override
    protected void onFirstLocationObtained(Location loc, long timeElapsed) {
        super.onFirstLocationObtained(loc, timeElapsed);
        // Only a first fix whose timeElapsed is under 3000 triggers a reload; a slower fix leaves
        // the current list unchanged.
        if (timeElapsed < 3 * 1000) {
            reloadData(true);
        }
    }

    @Override
    public void showWannaPowerDialog() {
        // Dialogs are shown only while fragments are resumed, since committing a fragment after
        // state has been saved throws IllegalStateException.
        if (!isFragmentsResumed()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("wannapower_get_dialog") == null) {
            DialogFragment fragment = new WannaPowerGetDialogFragment();
            fragment.show(fm, "wannapower_get_dialog");
        }
    }

    @Override
    public void showFeaturedDialog() {
        if (!isFragmentsResumed()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("featured_dialog") == null) {
            final SharedPreferences sp = PrefUtils.getSharedPreferences(this);
            // Stays -1 when the user is not featured or no view count is stored.
            int views = -1;
            if (sp.getInt(PrefUtils.PREF_USER_IS_FEATURED, 0) > 0) {
                views = sp.getInt(PrefUtils.PREF_USER_FEATURED_VIEWS, -1);
            }
            DialogFragment fragment = FeaturedDialogFragment.getInstance(views);
            fragment.show(fm, "featured_dialog");
        }
    }

    @Override
    public void showRatingDialog(int rating) {
        if (!isFragmentsResumed()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("rating_dialog") == null) {
            DialogFragment fragment = RatingDialogFragment.getInstance(rating, true);
            fragment.show(fm, "rating_dialog");
        }
    }

    @Override
    public void showUser(@NonNull SurfUser item) {
        if (isFinishing()) {
            return;
        }
        startProfileActivity(item);
    }

    @Override
    public void showNativeAd() {
        // Only shows a no-ads toast, and only while fragments are resumed.
        if (isFragmentsResumed()) {
            Toast.makeText(this, R.string.fan_no_available_ads, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used by both the menu filter item and the empty-view button; the extras ask FilterActivity
     * to show its age, geolocation and expanded sections, and the screen slides in from the right.
     */
    void startFilterActivity() {
        Intent intent = new Intent(this, FilterActivity.class);
        intent.putExtra("extra_show_age", true);
        intent.putExtra("extra_show_geolocation", true);
        intent.putExtra("extra_show_expanded", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
