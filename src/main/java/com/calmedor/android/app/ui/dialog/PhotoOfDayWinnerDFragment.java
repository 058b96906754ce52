/*
 * Congratulates the user on a photo-of-the-day placing, given a place and an amount as arguments.
 * The message highlights the place in red and the amount in yellow, and the action button shares a
 * win message from Config and then closes the dialog. On resume it clears the preference flag
 * asking for this dialog and records a "success" result, so once shown the dialog is not requested
 * again by that flag.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.Config;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.UIUtils;

public class PhotoOfDayWinnerDFragment extends DialogFragment {
    private static final String ARG_PLACE = "arg_place";
    private static final String ARG_AMOUNT = "arg_amount";


    public static PhotoOfDayWinnerDFragment getInstance(int place, int amount) {
        final PhotoOfDayWinnerDFragment fragment = new PhotoOfDayWinnerDFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_PLACE, place);
        args.putInt(ARG_AMOUNT, amount);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Untitled dialog with a transparent window background so the layout's own shape shows,
        // plus a 0.7 dim behind it where supported.
        final AppCompatDialog dialog = new AppCompatDialog(getActivity(), getTheme());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.getWindow().setDimAmount(0.7f);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_photo_of_day_winner, container, false);

        // own avatar
        UIUtils.setMyProfileAvatar((ImageView) view.findViewById(R.id.image_own_avatar),
            getResources().getDimensionPixelSize(R.dimen.ratings_photo_size));

        // Empty strings are left only when there are no arguments, which also skips both
        // highlights below.
        String place = "";
        String amount = "";
        if (getArguments() != null) {
            // Missing keys default to 0, so with arguments present the place and amount are never
            // empty strings.
            place = String.valueOf(getArguments().getInt(ARG_PLACE, 0));
            amount = String.valueOf(getArguments().getInt(ARG_AMOUNT, 0));
        }

        final String text = getString(R.string.ratings_winner_share, place, amount);
        final SpannableString spannableString = new SpannableString(text);
        if (!place.isEmpty()) {
            // This finds the first occurrence of the number in the text, which may not be the
            // placeholder.
            final int index = text.indexOf(place);
            if (index >= 0) {
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.red)),
                    index, index + place.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new TypefaceSpan("sans-serif-medium"),
                    index, index + place.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }

        if (!amount.isEmpty()) {
            // Uses the same first-match search for the amount; when no match exists the text is
            // left uncoloured.
            final int index = text.indexOf(amount);
            if (index >= 0) {
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.yellow)),
                    index, index + amount.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new TypefaceSpan("sans-serif-medium"),
                    index, index + amount.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        ((TextView) view.findViewById(R.id.message)).setText(spannableString);

        // setup action button
        final Button actionButton = ((Button) view.findViewById(R.id.btn_action));
        // Clears any text transformation on the button for platform versions older than Ice Cream
        // Sandwich.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            actionButton.setTransformationMethod(null);
        }
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while not resumed are ignored, which avoids sharing and dismissing
                // mid-transition.
                if (!isResumed()) {
                    return;
                }
                AnalyticsManager.sendEvent("Tap::PhotoOfDay::ShareWin");
                final Context context = v.getContext();
                final String text = Config.sShareWinText + "\n" + Config.sShareWinLink;
                HelpUtils.shareText(context, "", context.getString(R.string.ratings_share),
                    Config.sShareWinTitle, text);
                safeDismiss();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Writes only when the flag is set, so repeated resumes do not rewrite preferences.
        if (prefs.getBoolean(WMApp.PREF_USER_SHOW_WINNER_DAY_PHOTO, false)) {
            prefs.edit()
                .putBoolean(WMApp.PREF_USER_SHOW_WINNER_DAY_PHOTO, false)
                .putString(WMApp.PREF_USER_DAY_PHOTO_RESULTS, "success")
                .apply();
        }
    }

    /**
     * dismiss throws IllegalStateException once the instance state is saved; the fallback still
     * closes the dialog, accepting that the dismissal may be lost from saved state.
     */
    private void safeDismiss() {
        try {
            dismiss();
        } catch (IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }
}
