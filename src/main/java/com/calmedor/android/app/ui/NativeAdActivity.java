/*
 * Shows one full-screen native ad and closes when the user taps close or when no ad can be
 * obtained. The ad is bound by the local broadcast receiver. That receiver runs either when an
 * ad-loaded broadcast arrives while the activity is resumed, or directly from onResume when an ad
 * is already reported available. A non-null mNativeAd marks a bound ad: the receiver then ignores
 * further broadcasts, and onResume only re-registers the ad's views. onPause undoes both
 * registrations made in onResume.
 */
package com.calmedor.android.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class NativeAdActivity extends BaseActivity {

    public static final String EXTRA_PLACEMENT = "extra_placement";

    private View mProgressContainer;
    private View mContent;

    private FrameLayout mAdChoiceContainer;

    private ImageView mIconView;
    private TextView mTitleView, mSubtitleView;
    private TextView mBodyView;

    private MediaView mAdMediaView;
    private TextView mSocialTextView;
    private Button mActionButton;

    /**
     * Binds an ad at most once. The placement comes from EXTRA_PLACEMENT, defaulting to 1. A null
     * ad shows a toast and finishes the activity.
     */
    private BroadcastReceiver mLocalBReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if (WMApp.ACTION_NATIVE_AD_LOADED.equals(action)) {
                if (mNativeAd == null) {
                    NativeAd nativeAd = FlavorHelper.getNativeAd(context, getIntent().getIntExtra(EXTRA_PLACEMENT, 1));
                    if (nativeAd != null) {
                        // If nativeAd.isAdLoaded() is false, nothing is bound and the progress stays
                        // visible until a later broadcast.
                        if (nativeAd.isAdLoaded()) {
                            mSocialTextView.setText(nativeAd.getAdSocialContext());

                            mActionButton.setText(nativeAd.getAdCallToAction());

                            mTitleView.setText(nativeAd.getAdTitle());

                            String body = nativeAd.getAdBody();
                            mBodyView.setText(body);
                            // Body and subtitle are hidden when their text is empty, so no blank
                            // gap remains.
                            mBodyView.setVisibility(TextUtils.isEmpty(body) ? View.GONE : View.VISIBLE);

                            String subtitle = nativeAd.getAdSubtitle();
                            mSubtitleView.setText(subtitle);
                            mSubtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);

                            NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), mIconView);

                            mAdMediaView.setNativeAd(nativeAd);

                            // The AdChoices view goes into its own container, whose top margin
                            // follows the status bar inset.
                            AdChoicesView adChoicesView = new AdChoicesView(NativeAdActivity.this, nativeAd, true);
                            mAdChoiceContainer.addView(adChoicesView);

                            // Set before registering views; from here on, later broadcasts leave
                            // the screen unchanged.
                            mNativeAd = nativeAd;

                            // Only the icon and the action button are passed as clickable views
                            // within mContent.
                            List<View> clickables = new ArrayList<>();
                            clickables.add(mIconView);
                            clickables.add(mActionButton);

                            mNativeAd.registerViewForInteraction(mContent, clickables);

                            mProgressContainer.setVisibility(View.GONE);
                        }
                    } else {
                        Toast.makeText(NativeAdActivity.this, R.string.fan_no_available_ads, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
        }
    };

    /**
     * The bound ad, null until the receiver binds one.
     */
    private NativeAd mNativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_ad);

        mProgressContainer = findViewById(R.id.progress_container);
        int progress_size = (int) getResources().getDimension(R.dimen.progress_size);
        UIUtils.setupHeartBeatProgress(mProgressContainer, progress_size);
        // Progress stays visible from creation until an ad is bound.
        mProgressContainer.setVisibility(View.VISIBLE);

        mContent = findViewById(R.id.main_content);

        mAdChoiceContainer = (FrameLayout) findViewById(R.id.container);

        mIconView = (ImageView) findViewById(R.id.icon);
        mTitleView = (TextView) findViewById(R.id.txt_title);
        mSubtitleView = (TextView) findViewById(R.id.txt_subtitle);
        mBodyView = (TextView) findViewById(R.id.message);
        mAdMediaView = (MediaView) findViewById(R.id.ad_media);
        mSocialTextView = (TextView) findViewById(R.id.text);
        mActionButton = (Button) findViewById(R.id.btn_action);

        View closeButton = findViewById(R.id.btn_action2);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered only while resumed, so broadcasts sent while paused are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBReceiver, new IntentFilter(WMApp.ACTION_NATIVE_AD_LOADED));

        if (mNativeAd == null) {
            // When an ad is already available, the receiver is run directly instead of waiting for
            // a broadcast.
            if (FlavorHelper.isAdAvailable(this, 0)) {
                mLocalBReceiver.onReceive(this, new Intent(WMApp.ACTION_NATIVE_AD_LOADED));
            }
        } else {
            List<View> clickables = new ArrayList<>();
            clickables.add(mIconView);
            clickables.add(mActionButton);

            // The same views are registered again on each resume, pairing with the
            // nativeAd.unregisterView() call in onPause.
            mNativeAd.registerViewForInteraction(mContent, clickables);

            mProgressContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBReceiver);

        if (mNativeAd != null) {
            try {
                // An IllegalStateException from unregisterView() is swallowed so pausing always completes.
                mNativeAd.unregisterView();
            } catch (IllegalStateException e) {
                // ignored
            }
        }
    }

    @Override
    protected void applyWindowsInset(int topInset, int bottomInset) {
        // Content gets the bottom inset as padding and no top padding, so it runs under the status
        // bar. The AdChoices container is pushed down by the top inset instead, and its params are
        // reassigned only when the margin changes.
        applyWindowsInsetToView(mContent, 0, bottomInset);

        ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) mAdChoiceContainer.getLayoutParams();
        if (lp2.topMargin != topInset) {
            lp2.topMargin = topInset;

            mAdChoiceContainer.setLayoutParams(lp2);
        }
    }

    @Override
    protected boolean canShowDialog() {
        // This hook and canStartActivity below both answer false for this screen.
        return false;
    }

    @Override
    protected boolean canStartActivity() {
        return false;
    }
}
