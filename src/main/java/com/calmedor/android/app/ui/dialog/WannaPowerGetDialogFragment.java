/*
 * Sells WannaPower for coins inside an async dialog. Tapping the price row posts a purchase
 * request. A success stores the returned time left and logs analytics, and the done view then
 * dismisses the dialog after a short delay. A second button, when the layout has one, sends the
 * user to the store's subscription page instead. Above the buttons, a four-page pager of
 * HolderFragment tutorial pages explains the feature, and HolderPagerAdapter can move a chosen
 * page to the front.
 */
package com.calmedor.android.app.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.TimeToRenew;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.ui.StoreActivity;
import com.calmedor.android.app.ui.widget.CirclePageIndicator;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.lang.reflect.Type;
import java.util.HashMap;

public class WannaPowerGetDialogFragment extends AsyncDialogFragment {
    /**
     * Shown as the price when the "prices" preferences hold no "pref_wannapower" value.
     */
    private static final int DEFAULT_WANNAPOWER_PRICE = 100;

    public WannaPowerGetDialogFragment() {
    }

    /**
     * page is the tutorial page to show first. HolderPagerAdapter swaps it with page 0, and values
     * outside 1..3 keep the normal order.
     */
    public static WannaPowerGetDialogFragment getInstance(int page) {
        WannaPowerGetDialogFragment fragment = new WannaPowerGetDialogFragment();
        Bundle args = new Bundle();
        args.putInt("first_page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View actionTwo = view.findViewById(R.id.btn_action_two);
        // The subscription button is optional in the content layout, so it is wired only when
        // found.
        if (actionTwo != null) {
            actionTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This event is sent even when the tap is then ignored because the fragment is
                    // not resumed.
                    AnalyticsManager.sendEvent("Tap::WannaPower::Subs");
                    if (!isResumed()) {
                        return;
                    }
                    safeDismiss();
                    Intent intent = new Intent(getContext(), StoreActivity.class);
                    intent.putExtra("arg_page", 2);
                    startActivity(intent);
                }
            });
        }

        View actionContainer = view.findViewById(R.id.action_container);
        actionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // Unlike the subscription tap, the buy tap is logged only after the context and
                // resumed checks pass.
                if (context == null || !isResumed())
                    return;
                AnalyticsManager.sendEvent("Tap::WannaPower::Buy");
                // An offline tap shows a toast and sends no request.
                if (!HelpUtils.isOnline(context)) {
                    Toast.makeText(context, R.string.dialog_no_connection_message, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The response is parsed as a StateResponse that wraps TimeToRenew, which
                // onSuccess reads for the remaining time.
                Type type = new TypeToken<StateResponse<TimeToRenew>>() {
                }.getType();
                String url = "https://api.dating-service.example/v6/billing/buyWannaPower";
                // 1 is the POST request method
                SimpleGsonRequest request = new SimpleGsonRequest<>(type, 1, url, WannaPowerGetDialogFragment.this);
                sendRequest(request);
            }
        });
        // Builds "/ day" in lowercase and inserts it into the rating_action_mask string.
        // Everything from " / " to the end is then set to 14dp, and the leading part keeps the
        // view's text size. If the mask has no " / ", the whole text keeps one size.
        String day = "/ " + getString(R.string.day).toLowerCase();
        String text = getString(R.string.rating_action_mask, day);
        SpannableString spannableString = new SpannableString(text);

        int indexOf = text.indexOf(" / ");
        if (indexOf >= 0) {
            spannableString.setSpan(new AbsoluteSizeSpan(14, true), indexOf, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        TextView action = (TextView) actionContainer.findViewById(R.id.action);
        action.setText(spannableString);

        SharedPreferences prefs = getContext().getSharedPreferences("prices", Context.MODE_PRIVATE);
        int price = prefs.getInt("pref_wannapower", DEFAULT_WANNAPOWER_PRICE);
        TextView tvPrice = (TextView) actionContainer.findViewById(R.id.price);
        tvPrice.setText(String.valueOf(price));

        // Defaults to page 0 when there are no arguments or no first_page.
        int firstPage = 0;
        if (getArguments() != null) {
            firstPage = getArguments().getInt("first_page", 0);
        }
        // The child fragment manager ties the tutorial pages to this dialog's lifecycle.
        HolderPagerAdapter pagerAdapter = new HolderPagerAdapter(getChildFragmentManager(), firstPage);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
    }

    @Override
    protected void onSuccess(BaseResponse<?> response) {
        super.onSuccess(response);
        // Falls back to the application context when the response arrives after the fragment has
        // detached.
        Context context = getContext() != null ? getContext() : WMApp.getApp();
        HashMap<String, Object> eventParams = new HashMap<>();
        AnalyticsManager.sendEvent("Billing::ForCoins::WannaPower", eventParams);
        // 86400 (24*60*60) is stored as the time left when the response data is not a TimeToRenew,
        // for example when it is null.
        long timeLeft = 24 * 60 * 60;
        if (response.data instanceof TimeToRenew) {
            timeLeft = ((TimeToRenew) response.data).timeLeft;
        }
        PrefUtils.setWannaPowerTimeLeft(context, timeLeft);
        // Facebook purchase events are logged only when FlavorHelper.isX() returns false.
        if (!FlavorHelper.isX()) {
            final AppEventsLogger facebookLogger = AppEventsLogger.newLogger(context);
            facebookLogger.logEvent("Purchase_ForCoins");
            facebookLogger.logEvent("Purchase_ForCoins_WannaPower");
        }
    }

    @Override
    protected void onError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        HashMap<String, Object> eventParams = new HashMap<>();
        // Without a network response, as with a Volley timeout or no-connection error, the status
        // is an empty string instead of the HTTP code.
        eventParams.put("status", response != null ? Integer.valueOf(response.statusCode) : "");
        AnalyticsManager.sendEvent("Billing::ForCoins::WannaPower::Error", eventParams);
        // The error event is sent before the base class handles the error.
        super.onError(error);
    }

    @Override
    protected void onShowDoneView() {
        View v = getView();
        if (v != null) {
            // Waits 400 ms after being called before dismissing; with no view, the dialog is
            // dismissed at once.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    safeDismiss();
                }
            }, 400);
        } else {
            safeDismiss();
        }
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.content_wannapower_get;
    }

    @Override
    protected boolean useHeartProgress() {
        return true;
    }

    /**
     * One tutorial page of the pager. Its position argument picks the illustration, text and
     * background color, and pages 0 and 1 also inflate a stub that shows the user's avatar.
     */
    public static class HolderFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        private ImageView mAvatarView;

        public static HolderFragment getInstance(int position) {
            HolderFragment fragment = new HolderFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_wannapower_tutorial, container, false);
            int imageResId = 0;
            int textResId = 0;
            int colorResId = 0;
            Resources resources = getResources();
            switch (getPosition()) {
                // Page 0 inflates the top-up stub and uses the wp_avatar_size avatar.
                case 0:
                    ViewStub stub = (ViewStub) view.findViewById(R.id.stub_topup);
                    View main = stub.inflate();
                    mAvatarView = (ImageView) main.findViewById(R.id.avatar);
                    int avatarSize = resources.getDimensionPixelSize(R.dimen.wp_avatar_size);
                    UIUtils.setMyProfileAvatar(mAvatarView, avatarSize);

                    imageResId = R.drawable.wannapower_popup_topup;
                    textResId = R.string.wannapower_topup;
                    colorResId = R.color.wannapower_status_background;
                    break;
                case 1:
                    ViewStub stubTwo = (ViewStub) view.findViewById(R.id.stub_status);
                    View tutorialTwo = stubTwo.inflate();
                    mAvatarView = (ImageView) tutorialTwo.findViewById(R.id.riv_avatar);
                    // Page 1 uses a 60dp avatar converted to pixels; onSharedPreferenceChanged
                    // repeats this size, so a refresh matches.
                    int avatarSizeOne = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, resources.getDisplayMetrics());
                    UIUtils.setMyProfileAvatar(mAvatarView, avatarSizeOne);
                    imageResId = R.drawable.wannapower_popup_status;
                    textResId = R.string.wannapower_status;
                    colorResId = R.color.wannapower_status_background;
                    break;
                // Pages 2 and 3 have no avatar, so mAvatarView stays null and they register no
                // preference listener.
                case 2:
                    imageResId = R.drawable.wannapower_popup_visitors;
                    textResId = R.string.wannapower_requests;
                    colorResId = R.color.wannapower_status_background;
                    break;
                case 3:
                    imageResId = R.drawable.wannapower_popup_unlimited;
                    textResId = R.string.wannapower_unlimited;
                    colorResId = R.color.wannapower_unlimited_background;
                    break;
            }
            final TextView tv = (TextView) view.findViewById(R.id.text);
            tv.setText(textResId);
            ImageView imgIcon = (ImageView) view.findViewById(R.id.popup_icon);
            // The background color fills the view behind the image Picasso loads into it.
            imgIcon.setBackgroundColor(ContextCompat.getColor(getActivity(), colorResId));

            int imgWidth = resources.getDimensionPixelSize(R.dimen.wannapower_tutorial_image_width);
            int imgHeight = resources.getDimensionPixelSize(R.dimen.wannapower_tutorial_image_height);

            // Picasso decodes the drawable scaled and center-cropped to the tutorial image size,
            // not at full resolution.
            Picasso.with(getContext())
                    .load(imageResId)
                    .resize(imgWidth, imgHeight)
                    .centerCrop()
                    .into(imgIcon);
            // Below API 16 the text uses the Roboto Light font from assets.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                Typeface typeface = Typeface.createFromAsset(resources.getAssets(), "fonts/robotolight.ttf");
                tv.setTypeface(typeface);
            }
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Only pages that show an avatar listen for preference changes; the same null check in
            // onPause keeps register and unregister paired.
            if (mAvatarView != null) {
                final SharedPreferences prefs = PrefUtils.getSharedPreferences(getContext());
                prefs.registerOnSharedPreferenceChangeListener(this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (mAvatarView != null) {
                final SharedPreferences prefs = PrefUtils.getSharedPreferences(getContext());
                prefs.unregisterOnSharedPreferenceChangeListener(this);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals(WMApp.PREF_USER_LOCAL_AVATAR_MEDIUM)) {
                try {
                    final int position = getPosition();
                    int avatarSize;
                    // Uses the same size onCreateView chose for this page: 60dp on page 1 and
                    // wp_avatar_size otherwise.
                    if (position == 1) {
                        avatarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                    } else {
                        avatarSize = getResources().getDimensionPixelSize(R.dimen.wp_avatar_size);
                    }
                    UIUtils.setMyProfileAvatar(mAvatarView, avatarSize);
                } catch (Exception e) {

                }
            }
        }

        /**
         * Returns -1 when the fragment has no arguments or no position.
         */
        private int getPosition() {
            int position = -1;
            if (getArguments() != null) {
                position = getArguments().getInt("position", -1);
            }
            return position;
        }
    }

    /**
     * Feeds the four tutorial pages to the pager and can swap one page with the first.
     */
    private class HolderPagerAdapter extends FragmentPagerAdapter {
        final int firstPage;

        HolderPagerAdapter(FragmentManager fm, int firstPage) {
            super(fm);
            this.firstPage = firstPage;
        }

        @Override
        public Fragment getItem(int position) {
            int finalPosition = position;
            // Swaps page 0 with firstPage only when firstPage is 1..3, so each page still appears
            // once. With firstPage 2, position 0 gives page 2 and position 2 gives page 0, while
            // positions 1 and 3 are unchanged. For firstPage 0, a negative value, or 4 and above,
            // the pages keep their order.
            if (firstPage > 0 && firstPage < getCount()) {
                if (position == 0) {
                    finalPosition = firstPage;
                } else if (position == firstPage) {
                    finalPosition = 0;
                }
                return HolderFragment.getInstance(finalPosition);
            }
            return HolderFragment.getInstance(position);
        }

        @Override
        public int getCount() {
            // Fixed at four, matching cases 0 to 3 in HolderFragment.
            return 4;
        }
    }
}
