/*
 * Shows a native ad in a dialog that a tap outside cannot close, with a progress indicator until
 * an ad is ready. The ad comes from FlavorHelper.getNativeAd for the placement stored by
 * getInstance. A local receiver, registered in onResume and unregistered in onPause, fills the
 * views when an ad-loaded broadcast arrives, and onResume calls it directly when FlavorHelper
 * reports an ad already available. Once mNativeAd is set, further broadcasts are ignored, and each
 * resume re-registers the clickable views that onPause unregistered. If no ad is returned the user
 * sees a toast and the dialog closes.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.MediaView;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class NativeAdDialogFragment extends NoTitleDialogFragment {

    private View mProgressView;
    private View mContent;
    private FrameLayout mAdChoiceContainer;
    private ImageView mIconView;
    private TextView mTitleView;
    private TextView mBodyView;
    private MediaView mAdMediaView;
    private TextView mSocialTextView;
    private Button mActionButton;
    private NativeAd mNativeAd;

    /**
     * Stores the placement in the arguments; the receiver reads it with 1 as default.
     */
    public static NativeAdDialogFragment getInstance(int placement) {

        NativeAdDialogFragment fragment = new NativeAdDialogFragment();
        Bundle args = new Bundle();
        args.putInt("placement", placement);
        fragment.setArguments(args);
        return fragment;
    }

    private BroadcastReceiver mLocalBReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if (WMApp.ACTION_NATIVE_AD_LOADED.equals(action)) {
                // Only the first loaded ad is bound; later broadcasts leave the dialog as it is.
                if (mNativeAd == null) {
                    NativeAd nativeAd = FlavorHelper.getNativeAd(context, getArguments().getInt("placement", 1));
                    if (nativeAd != null) {
                        // An ad returned but not yet loaded is left alone: progress stays visible
                        // and mNativeAd stays null, so a later broadcast can try again.
                        if (nativeAd.isAdLoaded()) {
                            mSocialTextView.setText(nativeAd.getAdSocialContext());
                            mActionButton.setText(nativeAd.getAdCallToAction());
                            mTitleView.setText(nativeAd.getAdTitle());

                            String body = nativeAd.getAdBody();
                            mBodyView.setText(body);
                            // Hides the body row when the ad has no body text.
                            mBodyView.setVisibility(TextUtils.isEmpty(body) ? View.GONE : View.VISIBLE);
                            NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), mIconView);
                            mAdMediaView.setNativeAd(nativeAd);
                            // Add logo
                            AdChoicesView adChoicesView = new AdChoicesView(mAdChoiceContainer.getContext(), nativeAd, true);
                            mAdChoiceContainer.addView(adChoicesView);
                            mNativeAd = nativeAd;
                            // Media, icon and action button are the views that react to taps;
                            // mContent is the root view registered for the ad.
                            List<View> clickable = new ArrayList<View>();
                            clickable.add(mAdMediaView);
                            clickable.add(mIconView);
                            clickable.add(mActionButton);
                            mNativeAd.registerViewForInteraction(mContent, clickable);
                            mProgressView.setVisibility(View.GONE);
                            mContent.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // No ad for this placement: tell the user and close.
                        Toast.makeText(context, R.string.fan_no_available_ads, Toast.LENGTH_SHORT).show();
                        safeDismiss();
                    }
                }
            }
        }
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only a tap outside is blocked from closing the dialog; cancelability otherwise keeps its
        // default.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_native_ad, container, false);
        mProgressView = view.findViewById(R.id.progress);
        int size = (int) getResources().getDimension(R.dimen.progress_size);
        UIUtils.setupHeartBeatProgress(mProgressView, size);
        // Content starts INVISIBLE rather than GONE, so it keeps its layout space while the
        // progress shows.
        mProgressView.setVisibility(View.VISIBLE);
        mContent = view.findViewById(R.id.ad_content);
        mContent.setVisibility(View.INVISIBLE);
        mAdChoiceContainer = (FrameLayout) view.findViewById(R.id.container);
        mIconView = (ImageView) view.findViewById(R.id.icon);
        mTitleView = (TextView) view.findViewById(R.id.txt_title);
        mBodyView = (TextView) view.findViewById(R.id.message);
        mAdMediaView = (MediaView) view.findViewById(R.id.ad_media);
        mSocialTextView = (TextView) view.findViewById(R.id.text);
        mActionButton = (Button) view.findViewById(R.id.btn_action);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        final Context context = getContext();
        // Registered on each resume and unregistered on each pause, so the receiver only touches
        // views while the dialog is in front.
        LocalBroadcastManager.getInstance(context).registerReceiver(mLocalBReceiver, new IntentFilter(WMApp.ACTION_NATIVE_AD_LOADED));

        if (mNativeAd == null) {
            // If an ad is already available, runs the receiver at once with a built broadcast
            // instead of waiting for a real one.
            if (FlavorHelper.isAdAvailable(context, 0)) {
                mLocalBReceiver.onReceive(context, new Intent(WMApp.ACTION_NATIVE_AD_LOADED));
            }
        } else {
            // Ad already bound: re-registers the clickable views that onPause unregistered and
            // shows the content again.
            List<View> clickable = new ArrayList<View>();
            clickable.add(mAdMediaView);
            clickable.add(mIconView);
            clickable.add(mActionButton);
            mNativeAd.registerViewForInteraction(mContent, clickable);
            mContent.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mLocalBReceiver);
        if (mNativeAd != null) {
            try {
                // An IllegalStateException from unregisterView is swallowed so pausing never fails
                // on it.
                mNativeAd.unregisterView();
            } catch (IllegalStateException ignored) {
            }
        }
    }
}
