/*
 * Shows one sticker pack as a grid of sticker images, with a footer button that adds the pack:
 * free packs start a download at once, and paid packs ask for confirmation and then post a
 * purchase request. The footer flips between the add button and a download progress panel. The
 * progress comes from the "in_progress_stats" entry of the "stickers" preferences, which is read
 * in onStart and again whenever that key changes. mFamily holds the pack shown, and the click
 * handlers, the progress code and the purchase callbacks all read and update it. Flips go through
 * FlipAnimationCompatImpl, which is animated from Honeycomb on and is an instant visibility swap
 * before it.
 */
package com.calmedor.android.app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonElement;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.Sticker;
import com.calmedor.android.app.model.StickerFamily;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.provider.MessengerContract;
import com.calmedor.android.app.service.DownloadIntentService;
import com.calmedor.android.app.ui.dialog.ConfirmDialogFragment;
import com.calmedor.android.app.ui.widget.HeaderGridView;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The preference listener is registered only between onStart and onStop, so changes made while
 * stopped are picked up by the full reread in the next onStart.
 */
public class StickerDetailsFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = LogUtils.makeLogTag("StickerDetailsFragment");

    /**
     * Argument key holding the StickerFamily parcelable; invalidateStickers writes the same key,
     * so later reads see the replaced pack.
     */
    private static final String ARG_STICKER_FAMILY = "arg_sticker_family";

    private View mProgressContainer;
    private View mFooter;
    private View mActionContainer;

    private TextView mActionView;
    private TextView mPriceView;

    private ProgressBar mProgressView;

    private TextView mProgressText;

    /**
     * Never null after onCreate, because a missing argument or a null pack is replaced by an empty
     * StickerFamily. Its progress field is -2 when no download is tracked; otherwise it holds the
     * marker or percentage read from the preferences.
     */
    private StickerFamily mFamily;

    /**
     * Chosen in onCreateView by API level; switchProgress asks it whether a flip is running before
     * it starts another.
     */
    private FlipAnimationCompatImpl mFlipImpl;

    private StickerGridAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, and so mFamily with its local isAdded and progress changes, across
        // configuration changes; only the views are rebuilt in onCreateView.
        setRetainInstance(true);

        mFamily = getFamily();
        if (mFamily == null) mFamily = new StickerFamily();
        LogUtils.dt(TAG, "onCreate: mFamily.stickers = " + mFamily.stickers);

    }

    @Override
    public void onDestroy() {
        // Drops pending requests tagged with TAG, including the purchase request from buyStickers,
        // so Volley delivers none of their callbacks after the fragment is destroyed.
        WMApi.getInstance().getRequestQueue().cancelAll(TAG);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_sticker_details, container, false);
        HeaderGridView grid = (HeaderGridView) root.findViewById(R.id.grid_stickers);
        LogUtils.dt(TAG, "onCreateView: mFamily.stickers = " + mFamily.stickers);
        // The adapter copies the list, so later changes reach the grid only through changeDataSet.
        mAdapter = new StickerGridAdapter(mFamily.stickers);
        grid.setAdapter(mAdapter);

        mProgressContainer = root.findViewById(R.id.progress_container);
        mProgressView = (ProgressBar) mProgressContainer.findViewById(R.id.progress);
        mProgressText = (TextView) mProgressContainer.findViewById(R.id.text_progress);
        mFooter = root.findViewById(R.id.footer);
        mActionContainer = mFooter.findViewById(R.id.action_container);
        mPriceView = (TextView) mActionContainer.findViewById(R.id.price);
        mActionView = (TextView) mActionContainer.findViewById(R.id.action);
        mActionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                // Paid packs only open the confirmation dialog here; the purchase itself runs from
                // onConfirmResult when the answer is yes.
                if (mFamily.price > 0) {
                    ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.getInstance(5, "",
                            getString(R.string.dialog_confirm_message));
                    confirmDialog.show(getFragmentManager(), "dialogConfirmBuy");
                } else {
                    // Free pack: queue the download, register the pack with addOrRemoveStickers,
                    // mark it added locally, and flip the footer to the progress panel with
                    // animation because inOnStart is false.
                    if (HelpUtils.isOnline(activity)) {
                        StickerMarketFragment.downloadStickers(activity, mFamily);
                        StickerMarketFragment.addOrRemoveStickers(activity, TAG, mFamily.id, false);
                        mFamily.isAdded = 1;
                        switchProgress(true, false);

                        Map<String, Object> values = new HashMap<>();
                        values.put("stickerPackId", mFamily.id);
                        AnalyticsManager.sendEvent(
                                "Event::Stickers::StickerDownload", values);
                    } else {
                        Toast.makeText(activity, R.string.error_no_internet, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Sets the button for the current pack; applyInProgressStickers in onStart then decides
        // which panel is visible.
        updateViews();
        mProgressContainer.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks DownloadIntentService to stop this pack's download, then clears the local
                // marker and flips back to the button without waiting for the preference update.
                Intent intent = new Intent(getActivity(), DownloadIntentService.class);
                intent.putExtra(DownloadIntentService.EXTRA_CANCEL_ID, mFamily.id);
                getActivity().startService(intent);
                mFamily.progress = -2;
                switchProgress(false, false);
            }
        });

        // The animated flip needs the property animation API and the View rotation and scale
        // setters, which start at Honeycomb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mFlipImpl = new HCFlipAnimationCompatImpl();
        } else {
            mFlipImpl = new BaseFlipAnimationCompatImpl();
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With inOnStart true the panels are set directly, with no animation, because the view is
        // only just becoming visible.
        applyInProgressStickers(true);

        SharedPreferences prefs = getActivity().getSharedPreferences("stickers", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        SharedPreferences prefs = getActivity().getSharedPreferences("stickers", Context.MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // When called off the main thread, the same call is reposted to the main looper and runs
        // again there, because applyInProgressStickers changes views.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            LogUtils.dt(TAG, "Not in MAIN Looper: key = " + key);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onSharedPreferenceChanged(sharedPreferences, key);
                }
            });
        } else {
            LogUtils.dt(TAG, "onSharedPreferenceChanged: key = " + key);
            // Only the download progress key matters, and other keys in the file are ignored;
            // updates here animate because inOnStart is false.
            if (key.equals("in_progress_stats")) {
                applyInProgressStickers(false);
            }
        }
    }

    @Override
    protected void applyWindowsInsetInternal(int right, int bottom) {
        // Only the bottom inset is used, applied to the footer; the right inset is ignored.
        applyWindowsInsetToView(mFooter, bottom);
    }

    private void applyInProgressStickers(boolean inOnStart) {
        String inProgressString = WMApp.getApp().getSharedPreferences(
                "stickers", Context.MODE_PRIVATE).getString("in_progress_stats", "");
        LogUtils.dt(TAG, "applyInProgressStickers: inProgressString = " + inProgressString);
        // Maps a pack id to its download progress; a pack absent from the map has no download
        // tracked.
        Map<Integer, Integer> inProgressStickers = HelpUtils.parseIdStats(inProgressString, null);
        // For example, an entry of 37 for this pack's id makes the bar determinate at 37 with the
        // text 37%, and then the progress panel is shown.
        if (inProgressStickers.containsKey(mFamily.id)) {
            mFamily.progress = inProgressStickers.get(mFamily.id);
            // -1 means the download has started but its progress is not known yet
            if (mFamily.progress == -1) {
                mProgressView.setIndeterminate(true);
                mProgressView.setProgress(0);
                mProgressText.setText(R.string.loading);
            } else {
                mProgressView.setIndeterminate(false);
                mProgressView.setProgress(mFamily.progress);
                mProgressText.setText(mFamily.progress + "%");
            }
            switchProgress(true, inOnStart);
        } else {
            // No entry: clear the marker, show the button, and set it up the same way updateViews
            // does, so the button reflects isAdded once the entry is gone.
            mFamily.progress = -2;
            switchProgress(false, inOnStart);
            if (mFamily.isAdded != 0) {
                mActionContainer.setEnabled(false);
                mActionView.setText(R.string.sticker_installed);
                mActionView.setGravity(Gravity.CENTER);
                mPriceView.setVisibility(View.GONE);
            }
            else {
                if (mFamily.price > 0) {
                    mActionView.setGravity(Gravity.NO_GRAVITY);
                    mPriceView.setText(String.format("%.0f", mFamily.price));
                    mPriceView.setVisibility(View.VISIBLE);
                    mActionContainer.setBackgroundResource(R.drawable.btn_yellow);
                } else {
                    mActionView.setGravity(Gravity.CENTER);
                    mPriceView.setVisibility(View.GONE);
                    mActionContainer.setBackgroundResource(R.drawable.btn_green);
                }
                mActionView.setText(R.string.chat_add_stickers);
                mActionContainer.setEnabled(true);
            }
        }
    }

    /**
     * Flips the footer to the progress panel when enableProgress is true, and back to the button
     * otherwise. A running flip in the opposite direction is canceled first. With inOnStart the
     * views are set directly and the shown view's transform is reset. Otherwise an animation
     * starts only if no flip in the same direction is running and the target is not already
     * visible, so repeated progress updates start at most one flip.
     */
    private void switchProgress(boolean enableProgress, boolean inOnStart) {
        LogUtils.dt(TAG, "switchProgress: enabled=" + enableProgress + ", inOnStart=" +inOnStart);
        if (enableProgress) {
            if (mFlipImpl.isFlipInStarted()) {
                mFlipImpl.stopFlipIn();
            }
            if (inOnStart) {
                mActionContainer.setVisibility(View.INVISIBLE);
                // The hidden button is re-enabled so it works once it is shown again; it was
                // disabled when it flipped away.
                mActionContainer.setEnabled(true);
                mProgressContainer.setVisibility(View.VISIBLE);

                mFlipImpl.prepare(mProgressContainer);
            } else if (!mFlipImpl.isFlipOutStarted()
                    && mProgressContainer.getVisibility() != View.VISIBLE) {
                // Disabled so the button can't be clicked mid-flip; the flip re-enables it once it
                // is hidden.
                mActionContainer.setEnabled(false);
                mFlipImpl.startFlipOut(mActionContainer, mProgressContainer);
            }
        } else {
            if (mFlipImpl.isFlipOutStarted()) {
                mFlipImpl.stopFlipOut();
            }
            if (inOnStart) {
                mProgressContainer.setVisibility(View.INVISIBLE);
                mProgressContainer.setEnabled(true);
                mActionContainer.setVisibility(View.VISIBLE);

                mFlipImpl.prepare(mActionContainer);
            } else if (!mFlipImpl.isFlipInStarted()
                    && mActionContainer.getVisibility() != View.VISIBLE) {
                // Disabled for the same reason; the flip re-enables the panel once it is hidden.
                mProgressContainer.setEnabled(false);
                mFlipImpl.startFlipIn(mActionContainer, mProgressContainer);
            }
        }
    }

    /**
     * Requires the arguments bundle to be set; returns null when the bundle has no pack under
     * ARG_STICKER_FAMILY.
     */
    private StickerFamily getFamily() {
        Bundle args = getArguments();
        return args.getParcelable(ARG_STICKER_FAMILY);
    }

    /**
     * Only a confirmed answer buys; a null mFamily or a declined answer does nothing. The same
     * download event is sent as for free packs.
     */
    void onConfirmResult(boolean confirmed) {
        if (mFamily != null) {
            if (confirmed) {
                buyStickers(mFamily);

                Map<String, Object> values = new HashMap<>();
                values.put("stickerPackId", mFamily.id);
                AnalyticsManager.sendEvent(
                        "Event::Stickers::StickerDownload", values);
            }
        }
    }

    /**
     * Replaces the shown pack and refreshes the grid, the button and the progress. The pack is
     * stored in the arguments so that getFamily, and any instance recreated from these arguments,
     * reads it too.
     */
    void invalidateStickers(StickerFamily family) {
        Bundle args = getArguments();
        args.putParcelable(ARG_STICKER_FAMILY, family);
        mFamily = family != null ? family : new StickerFamily();
        if (mAdapter != null) {
            mAdapter.changeDataSet(mFamily.stickers);
        }
        // Before onCreateView the view fields are still null and these calls throw; the exception
        // is only logged, and onCreateView later builds the views from the new mFamily.
        try {
            updateViews();
            applyInProgressStickers(false);
        } catch (Exception e) {
            LogUtils.dt(TAG, "Can't invalidate stickers", e);
        }
    }

    /**
     * Added packs get a disabled, centered installed label with no price. Paid packs show the
     * price rounded to a whole number on yellow, so 49.5 shows as 50 and 12.0 as 12. Free packs
     * get a centered label on green. The installed branch keeps whatever background was set
     * before.
     */
    private void updateViews() {
        if (mFamily.isAdded != 0) {
            mActionContainer.setEnabled(false);
            mActionView.setText(R.string.sticker_installed);
            mActionView.setGravity(Gravity.CENTER);
            mPriceView.setVisibility(View.GONE);
        }
        else {
            if (mFamily.price > 0) {
                mActionView.setGravity(Gravity.NO_GRAVITY);
                mPriceView.setText(String.format("%.0f", mFamily.price));
                mPriceView.setVisibility(View.VISIBLE);
                mActionContainer.setBackgroundResource(R.drawable.btn_yellow);
            } else {
                mActionView.setGravity(Gravity.CENTER);
                mPriceView.setVisibility(View.GONE);
                mActionContainer.setBackgroundResource(R.drawable.btn_green);
            }
            mActionView.setText(R.string.chat_add_stickers);
            mActionContainer.setEnabled(true);
        }
    }

    /**
     * Buys a paid pack for coins: it marks the pack as downloading, posts the add request, and on
     * success records the pack as added, refreshes stored state and starts the download. A null
     * pack or a detached fragment does nothing, since getActivity is needed for the default
     * params.
     */
    private void buyStickers(final StickerFamily pack) {
        if (pack == null) return;
        if (!isAdded()) return;

        // Uses the same -1 marker that applyInProgressStickers checks for a started download, set
        // before the request is sent.
        HelpUtils.updateStickersDownloadStats(getActivity(), pack.id, -1);

        // Method 1 is POST in Volley; the body is parsed as a BaseResponse whose raw JSON payload
        // is not read further here.
        BaseRequest<BaseResponse<JsonElement>> request =
                new SimpleGsonRequest<>(
                        new TypeToken<BaseResponse<JsonElement>>(){}.getType(),
                        1, "https://api.sampleapp.example/v6/messenger/addStickers",
                        new BaseRequest.ResponseListener<BaseResponse<JsonElement>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Map<String, Object> values = new HashMap<>();
                        NetworkResponse resp = error.networkResponse;
                        // The status is the HTTP code when a response came back, or an empty
                        // string when there was none.
                        values.put("status", resp != null ? resp.statusCode : "");
                        values.put("stickerPackId", pack.id);
                        AnalyticsManager.sendEvent(
                                "Billing::ForCoins::Sticker::Error", values);

                        LogUtils.dt(TAG, "Add sticker Response error: " + error);
                        // Clears the marker with -2 before the isAdded check, using the
                        // application context, so the stored state is reset even when the fragment
                        // is gone.
                        HelpUtils.updateStickersDownloadStats(WMApp.getApp(), pack.id, -2);
                        FragmentActivity activity = getActivity();
                        if (!isAdded() || activity == null) return;
                        if (error.networkResponse != null) {
                            LogUtils.dt(TAG, "Add sticker Response error code: " + error.networkResponse.statusCode);
                            // 511: not enough coins, send the user to the store
                            if (error.networkResponse.statusCode == 511) {
                                startActivity(new Intent(activity, StoreActivity.class));
                                Toast.makeText(activity, R.string.balance_not_enough,
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        // Any other failure shows a message built from the error.
                        final String message = VolleyErrorHelper.getMessage(error, activity);
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(BaseResponse<JsonElement> response) {
                        // An error envelope names its code in message, e.g. "511" when the coins run short.
                        if (response == null || "error".equalsIgnoreCase(response.result)) {
                            // Error envelopes and null bodies reuse the error path, so they get
                            // the same analytics, marker reset and toast.
                            onErrorResponse(ProfileDispatcherFragment.toError(response));
                            return;
                        }
                        Map<String, Object> values = new HashMap<>();
                        values.put("stickerPackId", pack.id);
                        AnalyticsManager.sendEvent(
                                "Billing::ForCoins::Sticker", values);
                        // The callback may run after the fragment detaches, so the application
                        // context stands in.
                        Context context = getContext() != null ? getContext() : WMApp.getApp();
                        if (!FlavorHelper.isX()) {
                            AppEventsLogger logger = AppEventsLogger.newLogger(context);
                            logger.logEvent("Purchase_ForCoins");
                            logger.logEvent("Purchase_ForCoins_Sticker");
                        }
                        // The dummy request is built only for its cache key, which is passed with
                        // the queue's cache to InvalidateCacheRequest so it targets the cached
                        // sticker list entry.
                        Request fakeRequest = WMApi.createDummyRequest(WMApp.getApp(),
                                "https://api.sampleapp.example/v6/messenger/getStickers");
                        com.android.volley.RequestQueue queue = WMApi.getInstance().getRequestQueue();
                        queue.add(new InvalidateCacheRequest(queue.getCache(), null, fakeRequest.getCacheKey(), false));

                        LogUtils.dt(TAG, "Add sticker Response success: " + response);
                        // Marks the pack added locally and in its sticker pack row in the content
                        // provider; a failed batch is only logged and leaves the local flag set.
                        mFamily.isAdded = 1;
                        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                        operations.add(ContentProviderOperation.newUpdate(
                                MessengerContract.StickerPacks.buildStickerPackUri(String.valueOf(pack.id)))
                                .withValue("is_added", "1")
                                .build());
                        try {
                            WMApp.getApp().getContentResolver().applyBatch(
                                    "com.calmedor.android.app.calmedor.provider.Messenger", operations);
                        } catch (RemoteException | OperationApplicationException e) {
                            LogUtils.et(TAG, "Stickers update failed: " + e.toString(), e);
                        }

                        // Starts the download, flags the user data for an update and removes the
                        // stored "stickers_last_check" preference.
                        StickerMarketFragment.downloadStickers(WMApp.getApp(), pack);
                        PrefUtils.setUserNeedUpdate(WMApp.getApp(), true);
                        PreferenceManager.getDefaultSharedPreferences(WMApp.getApp())
                                .edit().remove("stickers_last_check").apply();
                        if (isAdded()) {
                            // An ImageSpan over index 2 of five spaces draws the done icon in the
                            // toast with two spaces on each side.
                            SpannableString sb = new SpannableString("     ");
                            ImageSpan span = new ImageSpan(WMApp.getApp(), R.drawable.ic_action_done_white);
                            sb.setSpan(span, 2, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            Toast.makeText(WMApp.getApp(), sb, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // Response caching is off, and the TAG tag lets onDestroy cancel the request; group_id
        // carries the pack id.
        request.setShouldCache(false);
        request.setTag(TAG);
        request.addParam("group_id", pack.id);
        WMApi.addDefaultParams(getActivity(), request);
        WMApi.getInstance().getRequestQueue().add(request);

    }

    /**
     * Holds its own copy of the stickers, filled in the constructor and replaced only by
     * changeDataSet, so changes to the caller's list can't put getCount out of step.
     */
    private class StickerGridAdapter extends BaseAdapter {
        private final List<Sticker> mItems = new ArrayList<>();

        StickerGridAdapter(List<Sticker> stickers) {
            if (stickers != null) {
                mItems.addAll(stickers);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            Context context = container.getContext();
            final Holder holder;
            // Recycled rows carry their Holder as the view tag, which the Holder constructor sets.
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.item_sticker_details, container, false);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }
            Sticker sticker = getItem(position);

            // Prefer the local file, fall back to the remote url
            RequestCreator requestCreator = null;
            // A path that is set but points to a missing file also falls back to the url.
            if (!TextUtils.isEmpty(sticker.path)) {
                File pic = new File(sticker.path);
                if (pic.exists()) {
                    requestCreator = Picasso.with(context).load(pic);
                }
            }
            if (requestCreator == null) {
                requestCreator = Picasso.with(context).load(sticker.url);
            }

            // Each image is resized to the square sticker_size dimension and center-cropped, with
            // a placeholder shown while it loads.
            requestCreator
                    .resizeDimen(R.dimen.sticker_size, R.dimen.sticker_size)
                    .centerCrop()
                    .placeholder(R.drawable.ic_photo_default)
                    .config(Bitmap.Config.ARGB_8888)
                    .into(holder.sticker);

            return convertView;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Sticker getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            Sticker item = getItem(position);
            // A null entry maps to id 0.
            return item != null ? item.id : 0;
        }

        /**
         * Clears before adding, so a null list leaves the grid empty, then tells the grid to
         * redraw.
         */
        void changeDataSet(List<Sticker> stickers) {
            mItems.clear();
            if (stickers != null) {
                mItems.addAll(stickers);
            }
            notifyDataSetChanged();
        }

        private final class Holder {
            final ImageView sticker;

            Holder(View convertView) {
                sticker = (ImageView) convertView.findViewById(R.id.iv_sticker);
                convertView.setTag(this);
            }

        }
    }

    /**
     * In switchProgress the back view is always the button container and the front view the
     * progress panel. Flip in brings the back view forward, flip out brings the front view
     * forward, and prepare resets a view's rotation and scale.
     */
    interface FlipAnimationCompatImpl {
        void startFlipIn(View backView, View frontView);

        void startFlipOut(View backView, View frontView);

        void stopFlipIn();

        void stopFlipOut();

        boolean isFlipInStarted();

        boolean isFlipOutStarted();

        void prepare(View view);
    }

    /**
     * Each flip swaps visibility at once, so no flip is ever reported as running, and stop and
     * prepare have nothing to do. The hidden view is re-enabled as in the animated version.
     */
    static class BaseFlipAnimationCompatImpl implements FlipAnimationCompatImpl {
        @Override
        public void startFlipIn(View backView, View frontView) {
            frontView.setEnabled(true);
            frontView.setVisibility(View.INVISIBLE);
            backView.setVisibility(View.VISIBLE);
        }

        @Override
        public void startFlipOut(View backView, View frontView) {
            backView.setVisibility(View.INVISIBLE);
            backView.setEnabled(true);
            frontView.setVisibility(View.VISIBLE);
        }

        @Override
        public void stopFlipIn() {

        }

        @Override
        public void stopFlipOut() {

        }

        @Override
        public boolean isFlipInStarted() {
            return  false;
        }

        @Override
        public boolean isFlipOutStarted() {
            return false;
        }

        @Override
        public void prepare(View view) {

        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static class HCFlipAnimationCompatImpl extends BaseFlipAnimationCompatImpl {
        /**
         * Replaced by a new set on each start, so isRunning and cancel refer to the latest flip;
         * the constructor creates empty sets so both work before any flip.
         */
        private AnimatorSet mFlipOutSet;
        private AnimatorSet mFlipInSet;

        HCFlipAnimationCompatImpl() {
            mFlipOutSet = new AnimatorSet();
            mFlipInSet = new AnimatorSet();
        }

        @Override
        public boolean isFlipInStarted() {
            return mFlipInSet.isRunning();
        }

        @Override
        public boolean isFlipOutStarted() {
            return mFlipOutSet.isRunning();
        }

        @Override
        public void startFlipIn(final View backView, final View frontView) {
            // Shrinks the outgoing panel toward the button's width. For example, a 200 px button
            // and a 400 px panel give 0.5, while a button wider than the panel gives more than 1,
            // which min caps at 1.
            float percentOut = Math.min(1.0f, (float) backView.getWidth() / frontView.getWidth());
            // Starts from the current rotation and scale, so a flip canceled midway continues from
            // where it stopped.
            ObjectAnimator outRotation = ObjectAnimator.ofFloat(frontView, "rotationX", frontView.getRotationX(), 90);
            ObjectAnimator outScaleX = ObjectAnimator.ofFloat(frontView, "scaleX", frontView.getScaleX(), percentOut);
            ObjectAnimator outScaleY = ObjectAnimator.ofFloat(frontView, "scaleY", frontView.getScaleY(), percentOut);

            AnimatorSet out = new AnimatorSet();
            out.setInterpolator(new AccelerateInterpolator());
            out.play(outRotation).with(outScaleX).with(outScaleY);

            // The button enters from -90 degrees at 0.9 scale, the values startFlipOut leaves it
            // at, so the two flips join without a jump.
            ObjectAnimator inRotation = ObjectAnimator.ofFloat(backView, "rotationX", -90, 0);
            ObjectAnimator inScaleX = ObjectAnimator.ofFloat(backView, "scaleX", 0.9f, 1);
            ObjectAnimator inScaleY = ObjectAnimator.ofFloat(backView, "scaleY", 0.9f, 1);

            AnimatorSet in = new AnimatorSet();
            in.setInterpolator(new DecelerateInterpolator());
            // Visibility swaps when the second half starts, while the outgoing panel is edge-on at
            // 90 degrees.
            in.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    frontView.setEnabled(true);
                    frontView.setVisibility(View.INVISIBLE);
                    backView.setVisibility(View.VISIBLE);
                }
            });
            in.play(inRotation).with(inScaleX).with(inScaleY);

            mFlipInSet = new AnimatorSet();
            // The first half runs to its end before the second half starts.
            mFlipInSet.play(out).before(in);
            mFlipInSet.start();
        }

        @Override
        public void startFlipOut(final View backView, final View frontView) {
            // Turns the button away to -90 degrees and 0.9 scale, speeding up as it goes.
            ObjectAnimator outRotation = ObjectAnimator.ofFloat(backView, "rotationX", (float) backView.getRotationX(), -90);
            ObjectAnimator outScaleX = ObjectAnimator.ofFloat(backView, "scaleX", (float) backView.getScaleX(), (float) .9);
            ObjectAnimator outScaleY = ObjectAnimator.ofFloat(backView, "scaleY", (float) backView.getScaleY(), (float) .9);
            AnimatorSet out = new AnimatorSet();
            out.setInterpolator(new AccelerateInterpolator());
            out.play(outRotation).with(outScaleX).with(outScaleY);

            // The panel starts at 90 degrees and at the button-to-panel width ratio capped at 1,
            // the values startFlipIn leaves it at.
            float percentIn = Math.min(1.0f, (float) backView.getWidth() / frontView.getWidth());
            ObjectAnimator inRotation = ObjectAnimator.ofFloat(frontView, "rotationX", 90, 0);
            ObjectAnimator inScaleX = ObjectAnimator.ofFloat(frontView, "scaleX", percentIn, 1);
            ObjectAnimator inScaleY = ObjectAnimator.ofFloat(frontView, "scaleY", percentIn, 1);

            AnimatorSet in = new AnimatorSet();
            in.setInterpolator(new DecelerateInterpolator());
            in.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    backView.setVisibility(View.INVISIBLE);
                    backView.setEnabled(true);
                    frontView.setVisibility(View.VISIBLE);
                }

            });
            in.play(inRotation).with(inScaleX).with(inScaleY);

            mFlipOutSet = new AnimatorSet();
            mFlipOutSet.play(out).before(in);
            mFlipOutSet.start();
        }

        @Override
        public void stopFlipIn() {
            // Cancelling leaves the views at the rotation and scale reached so far.
            mFlipInSet.cancel();
        }

        @Override
        public void stopFlipOut() {
            mFlipOutSet.cancel();
        }

        @Override
        public void prepare(View view) {
            // Called when switchProgress sets the views directly, because a flip leaves the hidden
            // view rotated and scaled.
            view.setRotationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
        }
    }
}
