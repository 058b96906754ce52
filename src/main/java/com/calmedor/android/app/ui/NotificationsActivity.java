/*
 * Shows the signed-in user's notifications as an endlessly paged list by filling in the hooks of
 * EndlessRecyclerActivity: layout, column count, adapter, empty view, request and response
 * parsing. createDataRequest builds a POST request tagged with TAG, and parseResponse appends each
 * page's items to the NotificationsAdapter and reports how many arrived. Taps in the adapter come
 * back through its Callbacks and open either a dialog or a profile screen. Each dialog is shown
 * only while fragments are resumed and only if no fragment with the same tag exists, so repeated
 * taps do not stack copies.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.GiftInfo;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.model.UNotification;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.adapter.NotificationsAdapter;
import com.calmedor.android.app.ui.dialog.BalanceDialogFragment;
import com.calmedor.android.app.ui.dialog.GiftInfoDFragment;
import com.calmedor.android.app.ui.dialog.PhotoOfDayWinnerDFragment;
import com.calmedor.android.app.ui.widget.DividerItemDecoration;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.UIUtils;

import java.lang.reflect.Type;
import java.util.List;

public class NotificationsActivity extends EndlessRecyclerActivity<NotificationsActivity.Notifications> implements NotificationsAdapter.Callbacks, BalanceDialogFragment.Callbacks {

    /**
     * Serves both as the log tag and as the request-queue tag, which lets onDestroy cancel exactly
     * the requests built by createDataRequest.
     */
    private static final String TAG = LogUtils.makeLogTag("NotificationsActivity");

    /**
     * Payload inside StateResponse. Gson fills count and list by field name, and list may arrive
     * null, which parseResponse treats as an empty page.
     */
    static class Notifications {
        public int count;
        public List<UNotification> list;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by TAG drops in-flight notification requests, so Volley does not deliver
        // their responses to a destroyed activity.
        WMApi.getInstance().getRequestQueue().cancelAll(TAG);
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_notifications;
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return 5;
    }

    @Override
    protected int getSpanCount() {
        // The column count can differ by configuration, and onSetupRecyclerView adds dividers only
        // when it resolves to 1.
        return getResources().getInteger(R.integer.notifications_num_columns);
    }

    @Override
    protected boolean shouldClearDataOnRefresh() {
        return true;
    }

    @Override
    public void onRefillClicked() {
        startActivity(new Intent(this, StoreActivity.class));
    }

    @Override
    protected RecyclerView.Adapter<? super RecyclerView.ViewHolder> createAdapter(Context context) {
        NotificationsAdapter adapter = new NotificationsAdapter(this, this);
        // Ad visibility is decided once, when the adapter is created. A later change in ad
        // availability takes effect only when a new adapter is built.
        adapter.setAdVisible(FlavorHelper.isAdAvailable(this, 0));
        return adapter;
    }

    @NonNull
    @Override
    protected BaseRequest<?> createDataRequest() {
        // The anonymous TypeToken subclass keeps the full generic type
        // StateResponse<Notifications> at runtime, which erasure would otherwise lose, so Gson can
        // build the nested UNotification list.
        Type type = new TypeToken<StateResponse<Notifications>>(){}.getType();
        // method 1 = POST
        final BaseRequest<?> request = new SimpleGsonRequest<>(type,
                1,
                "https://api.datingservice.example/v6/user/getNotifications",
                this
        );
        // The request is returned without being queued, after default parameters and the cancel
        // tag have been set.
        WMApi.addDefaultParams(this, request);
        request.setTag(TAG);
        return request;
    }

    @NonNull
    @Override
    protected ParsedResponse parseResponse(@NonNull BaseResponse<Notifications> body, @Nullable Cache.Entry cacheEntry) {
        // A null data or list counts as zero items. A page of 20 appends 20 items and yields
        // ParsedResponse(20, true). An empty or null page leaves the adapter untouched and yields
        // (0, false).
        int result = body.data != null && body.data.list != null ? body.data.list.size() : 0;
        if (result > 0) {
            // The cast relies on createAdapter always returning a NotificationsAdapter.
            final NotificationsAdapter adapter = (NotificationsAdapter) getAdapter();
            if (adapter != null) {
                adapter.addItems(body.data.list);
            }
        }
        return new ParsedResponse(result, result > 0);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.empty_action_new, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setImageResource(R.drawable.ic_notifications_filled);

        String text = getString(R.string.notif_no_data_text);
        int secondaryTextColor = UIUtils.fetchColor(this, android.R.attr.textColorSecondary);
        // Text after the first blank line is styled as secondary instructions. For "No
        // notifications\n\nTap…" the index is 16, so both spans cover 16 to the end. Text without
        // "\n\n", or text starting with it, stays unstyled because the check needs an index above
        // 0.
        int indexOfInstructions = text.indexOf("\n\n");
        int len = text.length();
        SpannableString spannable = new SpannableString(text);
        if (indexOfInstructions > 0) {
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(secondaryTextColor);
            spannable.setSpan(colorSpan, indexOfInstructions, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // The true flag makes 14 a size in dp rather than raw pixels, so it scales with screen
            // density.
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(14, true);
            spannable.setSpan(sizeSpan, indexOfInstructions, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        TextView textView = (TextView) view.findViewById(R.id.empty_text);
        textView.setText(spannable);
        // Both action views in the shared empty layout are hidden, leaving only the image and
        // text.
        view.findViewById(R.id.btn_action).setVisibility(View.GONE);
        view.findViewById(R.id.txt_action).setVisibility(View.GONE);
        return view;
    }

    @Override
    protected void onSetupRecyclerView(RecyclerView recyclerView, int spanCount) {
        // Dividers are added only in single-column mode. Grid layouts get no decoration.
        if (spanCount == 1) {
            recyclerView.addItemDecoration(new DividerItemDecoration(this, true, false, true));
        }
    }

    @Override
    public void showBalanceDialog() {
        // DialogFragment.show commits a fragment transaction, which fails once state has been
        // saved, so the tap is ignored unless fragments are resumed.
        if (isFragmentsResumed()) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag("balance_dialog") == null) {
                new BalanceDialogFragment().show(fm, "balance_dialog");
            }
        }
    }

    @Override
    public void showNativeAd() {
        if (isFragmentsResumed()) {
            if (FlavorHelper.isAdAvailable(this, 3)) {
                FragmentManager fm = getSupportFragmentManager();
                // The analytics event is sent on every tap while ads are available, even when a
                // dialog is already showing or no dialog fragment is returned.
                AnalyticsManager.sendEvent("Tap::Notifications::NativeAd");
                if (fm.findFragmentByTag("notificationsNativeAdDialog") == null) {
                    DialogFragment dialogFragment = FlavorHelper.getAdDialogFragment(3);
                    // The factory can return null for this placement, and then nothing is shown.
                    if (dialogFragment != null) {
                        dialogFragment.show(fm, "notificationsNativeAdDialog");
                    }
                }
            } else {
                // The toast appears only when no ad is available, and still only while fragments
                // are resumed.
                Toast.makeText(this, R.string.fan_no_available_ads, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void showWinnerDialog(int dayIndex, int position) {
        if (isFragmentsResumed()) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag("winner_day_photo_dialog") == null) {
                PhotoOfDayWinnerDFragment.getInstance(dayIndex, position).show(fm, "winner_day_photo_dialog");
            }
        }
    }

    @Override
    public void showUser(@NonNull SurfUser surfUser) {
        // Skipping the launch while finishing avoids opening a profile on top of a closing screen.
        if (!isFinishing()) {
            startProfileActivity(surfUser);
        }
    }

    @Override
    public void showUserPhoto(@NonNull SurfUser surfUser, int photoIndex) {
        if (!isFinishing()) {
            startProfileActivity(surfUser, photoIndex);
        }
    }

    @Override
    public void showGiftInfoDialog(GiftInfo giftInfo) {
        if (isFragmentsResumed()) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag("gift_info_dialog") == null) {
                GiftInfoDFragment.getInstance(giftInfo).show(fm, "gift_info_dialog");
            }
        }
    }

}
