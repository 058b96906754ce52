/*
 * Shows an achievement in a no-title dialog with a transparent window: title, message, icon and,
 * for some types, a count drawn over the icon. getInstance packs the achievement and a withAction
 * flag into the arguments, and onCreateView reads them back through getAchievement and
 * isWithAction. An achievement not yet earned (amount zero or less) is shown greyed out and half
 * transparent. With withAction set, a button dismisses the dialog and opens AchievementsActivity.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Achievement;
import com.calmedor.android.app.ui.AchievementsActivity;
import com.calmedor.android.app.util.LogUtils;

public class AchievementDialog extends DialogFragment {

    private static final String TAG = LogUtils.makeLogTag("AchievementDialog");

    /**
     * Same as the two-argument form with no action button.
     */
    public static AchievementDialog getInstance(Achievement achievement) {
        return getInstance(achievement, false);
    }

    public static AchievementDialog getInstance(Achievement achievement, boolean withAction) {
        AchievementDialog dialog = new AchievementDialog();

        Bundle args = new Bundle();
        args.putParcelable("achievement", achievement);
        args.putBoolean("withAction", withAction);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_achievement, container, false);
        Context context = getContext();
        Achievement achievement = getAchievement();
        // Falls back to an empty Achievement so the view is still filled when the argument is
        // missing.
        if (achievement == null) {
            achievement = new Achievement();
        }

        TextView txtView = (TextView) rootView.findViewById(R.id.txt_title);
        txtView.setText(achievement.getTitle(context));

        txtView = (TextView) rootView.findViewById(R.id.txt_message);
        txtView.setText(achievement.getMessage(context));

        ImageView imgView = (ImageView) rootView.findViewById(R.id.img_icon);
        ColorFilter cf = null;
        int alpha = 255;

        // not yet earned: show the icon greyed out and half transparent
        if (achievement.amount <= 0) {
            ColorMatrix cm = new ColorMatrix();
            // Saturation 0 makes the icon greyscale, and alpha 128 of 255 makes it about half
            // transparent. An earned achievement gets no filter and full alpha.
            cm.setSaturation(0.0f);
            cf = new ColorMatrixColorFilter(cm);
            alpha = 128;
        }
        // setImageAlpha exists only from Jelly Bean; older versions use ImageView.setAlpha(int)
        // for the same image alpha.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imgView.setImageAlpha(alpha);
        } else {
            imgView.setAlpha(alpha);
        }
        imgView.setColorFilter(cf);

        int id = achievement.getImageResId(context, true);
        // A resource id of 0 means no image, so loading is skipped and the icon keeps its layout
        // default.
        if (id != 0) {
            // Picasso loads the image off the main thread, scales and center-crops it to the
            // square achievement_image_size, and sets it into the icon view.
            Picasso.with(context)
                    .load(id)
                    .resizeDimen(R.dimen.achievement_image_size, R.dimen.achievement_image_size)
                    .centerCrop()
                    .into(imgView)
            ;
        }

        // A null type leaves the count view as the layout defines it.
        if (achievement.type != null) {
            TextView countView = (TextView) rootView.findViewById(R.id.txt_count);
            switch (achievement.type) {
                case "days":
                    // For "days", the amount is centered over the icon, with left, right and top
                    // margins cleared.
                    countView.setVisibility(View.VISIBLE);
                    countView.setText(String.valueOf(achievement.amount));
                    FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) countView.getLayoutParams();
                    if (fp != null) {
                        fp.gravity = Gravity.CENTER;
                        fp.leftMargin = 0;
                        fp.rightMargin = 0;
                        fp.topMargin = 0;
                        countView.setLayoutParams(fp);
                    }
                    break;
                case "photo":
                    countView.setVisibility(View.VISIBLE);
                    // For "photo", the amount is drawn at 90% size, centered horizontally and
                    // placed 34.5 dp below the top.
                    SpannableString s = new SpannableString(String.valueOf(achievement.amount));
                    s.setSpan(new RelativeSizeSpan(0.9f), 0, s.length(), 0);
                    countView.setText(s);
                    fp = (FrameLayout.LayoutParams) countView.getLayoutParams();
                    if (fp != null) {
                        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34.5f,
                                context.getResources().getDisplayMetrics());
                        fp.gravity = Gravity.CENTER_HORIZONTAL;
                        fp.topMargin = margin;
                        countView.setLayoutParams(fp);
                    }
                    break;

                default:
                    // Any other type hides the count.
                    countView.setVisibility(View.GONE);
                    break;
            }
        }

        final Button btnAction = (Button) rootView.findViewById(R.id.btn_action);
        // Without the flag, the button keeps its layout visibility and gets no click listener.
        if (isWithAction()) {
            btnAction.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                btnAction.setTransformationMethod(null);
            }
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses first. It then opens the achievements screen only if the activity
                    // is still there and not finishing, sliding the new screen in from the right.
                    safeDismiss();

                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        startActivity(new Intent(activity, AchievementsActivity.class));
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), getTheme());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background means only the layout's own background shows; from Ice
        // Cream Sandwich on, the area behind is dimmed at 0.7.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.getWindow().setDimAmount(0.7f);
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Null when there are no arguments or no achievement in them.
     */
    private Achievement getAchievement() {
        if (getArguments() != null) {
            return getArguments().getParcelable("achievement");
        }
        return null;
    }

    private boolean isWithAction() {
        if (getArguments() != null) {
            return getArguments().getBoolean("withAction");
        }
        return false;
    }

    /**
     * dismiss throws IllegalStateException once the fragment manager has saved its state. The
     * fallback dismisses without that check, so the dismissal can be lost when state is restored.
     */
    private void safeDismiss() {
        try {
            dismiss();
        } catch (IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }
}
