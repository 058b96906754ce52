/*
 * Builds the dialog that describes the WannaPower feature, in one of three variants chosen by the
 * arguments. The welcome variant has one continue button. The renew variant has a decline button
 * and a button that opens page 2 of the store. The plain variant only sets a status title. A stats
 * block matching the user's stored gender is inflated into the scroller and shows the user's
 * avatar. While resumed, the fragment listens to the shared preferences and reloads the avatar
 * when the medium local avatar key changes.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.ui.StoreActivity;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

public class WannaPowerDialogFragment extends NoTitleDialogFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Kept from onCreateView so the preference listener can redraw the avatar; it is reassigned
     * each time the view is created.
     */
    private ImageView mAvatarView;

    public WannaPowerDialogFragment() {
    }

    /**
     * Factory for the renew variant; the flag travels in the arguments bundle, so it survives
     * fragment recreation.
     */
    public static WannaPowerDialogFragment getInstancePowerRenew() {
        WannaPowerDialogFragment fragment = new WannaPowerDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("renew", true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory for the welcome variant, which is flagged the same way under the "welcome" key.
     */
    public static WannaPowerDialogFragment getInstancePowerWelcome() {
        WannaPowerDialogFragment fragment = new WannaPowerDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("welcome", true);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only the welcome and renew variants ignore touches outside the window; the plain variant
        // keeps the default behaviour.
        if (isPowerRenewInstance() || isPowerWelcomeInstance()) {
            dialog.setCanceledOnTouchOutside(false);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_wannapower, container, false);

        final Resources r = getResources();

        final SharedPreferences prefs = PrefUtils.getSharedPreferences(getContext());
        // A missing gender preference falls back to "male", so only a stored value other than
        // "male" picks the woman layout.
        final String gender = prefs.getString(PrefUtils.PREF_USER_GENDER, "male");
        final boolean isMale = "male" .equals(gender);

        final ScrollView scroller = (ScrollView) contentView.findViewById(R.id.scroller);
        final int statsContentLayoutId;
        final int padding;
        if (isMale) {
            statsContentLayoutId = R.layout.layout_wp_stats_man;
        } else {
            statsContentLayoutId = R.layout.layout_wp_stats_woman;
        }
        // 20dp is converted to pixels and truncated to int before doubling. At density 2.0 that is
        // 40 px times 2, or 80 px, which is added to min_button_width to set the stats block
        // width.
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics()) * 2;
        // Inflating with the scroller as parent, but without attaching, gives the view layout
        // params that are then widened and passed to addView.
        final View content = inflater.inflate(statsContentLayoutId, scroller, false);
        final ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
        layoutParams.width = r.getDimensionPixelSize(R.dimen.min_button_width) + padding;
        scroller.addView(content, layoutParams);

        final TextView title = (TextView) contentView.findViewById(R.id.title);

        mAvatarView = (ImageView) content.findViewById(R.id.avatar);
        final int avatarSize = r.getDimensionPixelSize(R.dimen.wp_avatar_size);
        UIUtils.setMyProfileAvatar(mAvatarView, avatarSize);

        // Without either flag, no button is made visible here and only the title is set.
        if (isPowerWelcomeInstance() || isPowerRenewInstance()) {
            final Button action2 = (Button) contentView.findViewById(R.id.btn_action2);
            action2.setVisibility(View.VISIBLE);
            action2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that arrive after the fragment leaves the resumed state are ignored.
                    if (!isResumed())
                        return;
                    safeDismiss();
                }
            });
            String titleText;
            String name = getString(R.string.app_name);
            if (isPowerWelcomeInstance()) {
                titleText = getString(R.string.wannapower_welcome, name);
                action2.setText(R.string.button_continue_);
            } else {
                action2.setText(R.string.button_not_interesting);
                final Button action1 = (Button) contentView.findViewById(R.id.btn_action);
                action1.setVisibility(View.VISIBLE);
                action1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isResumed())
                            return;
                        safeDismiss();
                        Intent intent = new Intent(v.getContext(), StoreActivity.class);
                        // Opens StoreActivity with arg_page 2, the same extra the subscription
                        // button in WannaPowerGetDialogFragment uses.
                        intent.putExtra("arg_page", 2);
                        startActivity(intent);
                    }
                });
                titleText = getString(R.string.wannapower_renew, name);
            }
            final SpannableString spanned = new SpannableString(titleText);
            final String powerWord = "Power";
            // Only the first "Power" in the localized title is styled; if the string lacks that
            // word, the title stays plain.
            int indexOf = titleText.indexOf(powerWord);
            if (indexOf != -1) {
                int powerEndIndex = indexOf + powerWord.length();
                // Before API 21 the word is made bold; from API 21 on it uses the
                // sans-serif-medium family instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    spanned.setSpan(new StyleSpan(Typeface.BOLD),
                            indexOf, powerEndIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                } else {
                    spanned.setSpan(new TypefaceSpan("sans-serif-medium"),
                            indexOf, powerEndIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
            title.setText(spanned);
        } else {
            title.setText(R.string.wannapower_have);
        }

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        final SharedPreferences prefs = PrefUtils.getSharedPreferences(getContext());
        // Registered in onResume and removed in onPause, so avatar changes are handled only while
        // the dialog is resumed, and the registration does not outlive it.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs = PrefUtils.getSharedPreferences(getContext());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts only to the medium local avatar key, and any exception thrown while reloading the
        // avatar is dropped.
        if (key.equals(WMApp.PREF_USER_LOCAL_AVATAR_MEDIUM)) {
            try {
                final int avatarSize = getResources().getDimensionPixelSize(R.dimen.wp_avatar_size);
                UIUtils.setMyProfileAvatar(mAvatarView, avatarSize);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Both flag checks return false when the fragment has no arguments, as after the plain
     * constructor.
     */
    private boolean isPowerRenewInstance() {
        return getArguments() != null && getArguments().getBoolean("renew", false);
    }

    private boolean isPowerWelcomeInstance() {
        return getArguments() != null && getArguments().getBoolean("welcome", false);
    }
}
