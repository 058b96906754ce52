/*
 * Shows a list of store SKUs in a RecyclerView whose rows come from a StoreAdapter wrapped by a
 * HeaderRecyclerAdapter, with a header and footer chosen from the item type and subs kind stored
 * in the arguments. The host activity must implement Callbacks: it supplies the SKU collection on
 * every resume and receives SKU clicks, which the fragment forwards from the adapter. For non-subs
 * types, an active Config.sSale shows a sale header; when under a day remains, a countdown updates
 * it each second and swaps it for the plain refill header when it ends. The empty state switches
 * between a text view and a progress view depending on whether the host has received inventory.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.ui.adapter.HeaderRecyclerAdapter;
import com.calmedor.android.app.ui.adapter.StoreAdapter;
import com.calmedor.android.app.ui.widget.EmptyRecyclerView;
import com.calmedor.android.app.util.Config;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.TimeZone;

import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class StoreFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        StoreAdapter.OnSkuClickListener {

    private static final String TAG = LogUtils.makeLogTag("StoreFragment");

    public StoreFragment() {
    }

    /**
     * Packs both values into the arguments bundle, where getItemType and getSubsKind read them
     * back for the fragment's whole life.
     */
    public static StoreFragment getInstance(String itemType, int subsKind) {
        Bundle args = new Bundle();
        args.putString("extra_item_type", itemType);
        args.putInt("extra_subs_kind", subsKind);

        StoreFragment fragment = new StoreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passes -1 as the subs kind, which matches neither case of the subs switch in onCreateView,
     * so a "subs" fragment built this way gets no header or footer.
     */
    public static StoreFragment getInstance(String itemType) {
        return getInstance(itemType, -1);
    }

    /**
     * Starts as the no-op callbacks so calls before onAttach or after onDetach get a null SKU
     * collection and ignore clicks instead of reaching a missing host.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    private HeaderRecyclerAdapter mAdapter;
    private EmptyRecyclerView mRecyclerView;
    private ViewGroup mEmptyGroup;
    private View mEmptySimpleView;
    private View mEmptyProgressView;

    private ImageView mAvatarView;
    private TextView mTimeLeftView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        LogUtils.dt(TAG, "onAttach");
        FragmentActivity activity = getActivity();
        // Fails at attach time rather than later, because onResume and onSkuClick call the host
        // through this cast without further checks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance and its fields survive configuration changes while its views are rebuilt in
        // onCreateView, so view-bound state such as mTimer has to be released in onDestroyView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_store, container, false);
        final FragmentActivity activity = getActivity();
        final Resources res = getResources();

        // Setup empty state container
        mEmptyGroup = (ViewGroup) view.findViewById(android.R.id.empty);
        // Both children are added to the same container; updateEmptyView later shows exactly one
        // of them.
        mEmptySimpleView = inflater.inflate(R.layout.empty_simple, mEmptyGroup, false);
        mEmptyProgressView = inflater.inflate(R.layout.empty_progress, mEmptyGroup, false);
        mEmptyGroup.addView(mEmptySimpleView);
        mEmptyGroup.addView(mEmptyProgressView);

        // Fetch progress size
        int progressSize = (int) res.getDimension(R.dimen.progress_size);

        // Setup progress of empty view
        UIUtils.setupHeartBeatProgress(mEmptyGroup, progressSize);

        // Customize empty text after the blank line: 14dp size + secondary color
        String rawText = getString(R.string.balance_store_not_available);
        int emptyTextColor = UIUtils.fetchColor(activity, android.R.attr.textColorSecondary);
        // Only the part from the first blank line to the end is styled; if the string has no
        // "\n\n" it stays plain. For "A\n\nB", spanStart is 1 and the spans cover "\n\nB".
        int spanStart = rawText.indexOf("\n\n");
        int spanEnd = rawText.length();

        Spannable spannableText = new SpannableString(rawText);
        if (spanStart >= 0) {
            spannableText.setSpan(new ForegroundColorSpan(emptyTextColor),
                    spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spannableText.setSpan(new AbsoluteSizeSpan(14, true),
                    spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        TextView emptyTextView = (TextView) mEmptyGroup.findViewById(R.id.empty_text);
        emptyTextView.setText(spannableText);

        // Setup recycler view
        mRecyclerView = (EmptyRecyclerView) view.findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setEmptyView(mEmptyGroup);

        View headerView = null;
        ViewGroup footerView = null;

        String itemType = getItemType();

        if ("subs".equals(itemType)) {
            switch (getSubsKind()) {
                case 1:
                    // Header:
                    headerView = inflater.inflate(R.layout.header_store, mRecyclerView, false);
                    ((TextView) headerView.findViewById(R.id.text)).setText(R.string.store_requests_title);
                    break;

                case 2:
                    // Header:
                    headerView = inflater.inflate(R.layout.header_store, mRecyclerView, false);
                    ((TextView) headerView.findViewById(R.id.text)).setText(R.string.store_wannapower_title);

                    // Footer:
                    SharedPreferences prefs = PrefUtils.getPersistentPreferences(activity);
                    // Falls back to "male" when no gender is stored; any other value, compared
                    // ignoring case, selects the woman layout.
                    String gender = prefs.getString(WMApp.PREF_USER_GENDER, "male");
                    int layoutId = "male".equalsIgnoreCase(gender) ?
                            R.layout.layout_wp_stats_man : R.layout.layout_wp_stats_woman;
                    // Inflated without a parent, then given the store footer layout at index 0 so
                    // it sits above the stats content.
                    footerView = (ViewGroup) inflater.inflate(layoutId, null);
                    footerView.setBackgroundColor(Color.WHITE);
                    footerView.addView(inflater.inflate(R.layout.footer_wp_store, footerView, false), 0);

                    // Kept in a field so onSharedPreferenceChanged can reload the avatar when the
                    // local avatar preference changes.
                    mAvatarView = (ImageView) footerView.findViewById(R.id.avatar);
                    int avatarSize = res.getDimensionPixelSize(R.dimen.wp_avatar_size);
                    UIUtils.setMyProfileAvatar(mAvatarView, avatarSize);
                    break;
            }

        } else {
            // Header:
            if (Config.sSale != null && SystemClock.elapsedRealtime() < Config.sSale.endTime - 2000) {
                headerView = inflater.inflate(R.layout.header_store_sales, mRecyclerView, false);
                Picasso picasso = Picasso.with(activity);

                // The pattern loads at half the header height into the header view itself, which
                // is cast to a Picasso Target, so the header layout's root must implement Target;
                // a width of 0 lets Picasso keep the aspect ratio.
                int size = res.getDimensionPixelSize(R.dimen.info_sale_size);

                // Pattern, load remote or fall back to drawable
                (!TextUtils.isEmpty(Config.sSale.pattern) ?
                        picasso.load(Config.sSale.pattern) : picasso.load(R.drawable.sales_pattern))
                        .resize(0, size / 2).centerCrop().into((Target) headerView);

                // Image, load remote or fall back to drawable
                ImageView imageView = (ImageView) headerView.findViewById(R.id.image);
                (!TextUtils.isEmpty(Config.sSale.image) ?
                        picasso.load(Config.sSale.image) : picasso.load(R.drawable.sales_header))
                        .resize(0, size).centerCrop().into(imageView);

                final long timeLeft = Config.sSale.endTime - SystemClock.elapsedRealtime();
                // The countdown is shown only under a day, so HH:mm:ss covers the whole remaining
                // time. Formatting the duration as a UTC instant yields plain hours, minutes and
                // seconds, e.g. 3,723,000 ms gives "01:02:03".
                if (timeLeft < DateUtils.DAY_IN_MILLIS) {
                    mTimeLeftView = (TextView) headerView.findViewById(R.id.text);
                    final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    mTimeLeftView.setText(sdf.format(timeLeft));
                    mTimeLeftView.setVisibility(View.VISIBLE);

                    // Start timer:
                    mTimer = new CountDownTimer(timeLeft, DateUtils.SECOND_IN_MILLIS) {
                        /**
                         * Callback fired on regular interval.
                         * @param timeLeftInMillis The amount of time until onFinish() is called.
                         */
                        @Override
                        public void onTick(long timeLeftInMillis) {
                            // Runs about once per second until timeLeft runs out, rewriting the
                            // same view with the same formatter.
                            mTimeLeftView.setText(sdf.format(timeLeftInMillis));
                        }

                        /**
                         * Callback fired when the time is up.
                         */
                        @Override
                        public void onFinish() {
                            // Replaces the sale header at position 0 with the plain refill header;
                            // if the fragment no longer has a context the header is only removed,
                            // and the adapter is refreshed either way.
                            if (mAdapter != null) {
                                mAdapter.removeHeaderView(0);
                                Context context = getContext();
                                if (context != null) {
                                    View header = LayoutInflater.from(context)
                                            .inflate(R.layout.header_store, mRecyclerView, false);
                                    ((TextView) header.findViewById(R.id.text)).setText(R.string.refill_description);
                                    mAdapter.addHeaderView(header);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }.start();
                }

            } else {
                headerView = inflater.inflate(R.layout.header_store, mRecyclerView, false);
                ((TextView) headerView.findViewById(R.id.text)).setText(R.string.refill_description);
            }
        }

        // Setup adapter
        StoreAdapter storeAdapter = new StoreAdapter(this, getAppStoreName());
        // Wrapping lets header and footer rows sit around the SKU rows while updateSkuCollection
        // still reaches the StoreAdapter through getWrappedAdapter.
        mAdapter = new HeaderRecyclerAdapter(storeAdapter);
        if (headerView != null) {
            mAdapter.addHeaderView(headerView);
        }
        if (footerView != null) {
            // Divider of footer:
            View divider = inflater.inflate(R.layout.divider_horizontal, mRecyclerView, false);
            // Added before the footer, so the divider appears directly above it.
            mAdapter.addFooterView(divider);

            mAdapter.addFooterView(footerView);
        }
        // Set adapter to recycler view
        mRecyclerView.setAdapter(mAdapter);

        // Only an InAppBaseActivity host reports inventory status; with other hosts both empty
        // children keep their inflated visibility.
        if (activity instanceof InAppBaseActivity) {
            boolean isInventoryReceived = ((InAppBaseActivity) activity).isInventoryReceived();
            // While inventory has not arrived, isEmpty is true and the progress view shows instead
            // of the text.
            updateEmptyView(!isInventoryReceived);
        }

        return view;
    }

    @Override
    public void onResume() {
        LogUtils.dt(TAG, "onResume:");
        super.onResume();
        // Pulls a fresh collection from the host on every resume, so SKU data loaded while paused
        // is picked up here.
        updateSkuCollection(mCallbacks.getSkuCollection(getItemType(), getSubsKind()));

        // Only subs kind 2 builds the avatar footer, so only it listens for preference changes.
        if (2 == getSubsKind()) {
            PrefUtils.getSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (2 == getSubsKind()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    private CountDownTimer mTimer;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer writes into mTimeLeftView of the view being destroyed; cancelling stops onTick
        // and onFinish from running against it after the retained fragment gets a new view.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onDetach() {
        mCallbacks = sDummyCallbacks;
        super.onDetach();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the local avatar key triggers a reload; any exception, such as getResources failing
        // when the fragment is detached, is swallowed.
        if (key.equals(WMApp.PREF_USER_LOCAL_AVATAR_MEDIUM)) {
            try {
                Resources res = getResources();
                int avatarSize = res.getDimensionPixelSize(R.dimen.wp_avatar_size);
                UIUtils.setMyProfileAvatar(mAvatarView, avatarSize);
            } catch (Exception e){ /* do nothing */ }
        }
    }

    @Override
    protected void applyWindowsInsetInternal(int top, int bottom) {
        // Only the bottom inset is applied, to both the list and the empty state.
        applyWindowsInsetToView(mRecyclerView, bottom);
        applyWindowsInsetToView(mEmptyGroup, bottom);
    }

    @Override
    public void onSkuClick(SkuDetails sku) {
        mCallbacks.onSkuClick(sku);
    }

    String getItemType() {
        String itemType = getArguments() != null ? getArguments().getString("extra_item_type") : null;
        // A missing or empty item type falls back to "inapp", which takes the non-subs path in
        // onCreateView.
        return TextUtils.isEmpty(itemType) ? "inapp" : itemType;
    }

    int getSubsKind() {
        // Returns -1 when there are no arguments or the key is absent.
        return getArguments() != null ? getArguments().getInt("extra_subs_kind", -1) : -1;
    }

    void updateSkuCollection(Collection<SkuDetails> skuCol) {
        LogUtils.dt(TAG, "updateSkuCollection: skuCol=" + skuCol);
        // Before onCreateView builds the adapter the collection is dropped; the next onResume
        // fetches it again.
        if (mAdapter != null) {
            ((StoreAdapter) mAdapter.getWrappedAdapter()).replaceItems(skuCol);
        }
    }

    void updateEmptyView(boolean isEmpty) {
        if (mEmptySimpleView != null && mEmptyProgressView != null) {
            // True means still loading: the progress view shows and the text view hides; false
            // reverses that.
            mEmptySimpleView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            mEmptyProgressView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Used before attach and after detach so mCallbacks is never null.
     */
    private static Callbacks sDummyCallbacks= new Callbacks() {
        @Override
        public Collection<SkuDetails> getSkuCollection(String type, int subsKind) {
            return null;
        }

        @Override
        public void onSkuClick(SkuDetails sku) {
        }
    };

    /**
     * The host implements this to provide the SKUs for a given item type and subs kind and to
     * handle SKU clicks.
     */
    public interface Callbacks extends StoreAdapter.OnSkuClickListener {
        Collection<SkuDetails> getSkuCollection(String type, int subsKind);
    }
}
