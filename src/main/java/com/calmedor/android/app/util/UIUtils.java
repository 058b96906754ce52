/*
 * Static helpers used across the app's screens: reading theme attributes, comparing dates in the
 * device time zone, filling a notification bar that has up to two buttons and a close button,
 * opening dialog fragments, loading avatars through Picasso, and showing or hiding views with
 * ViewCompat animations. Each dialog-fragment launcher first looks for a fragment with its tag and
 * returns if one is found, so repeated taps do not stack dialogs. The butter-bar overloads all end
 * in one of two internal setters. These fill the views found by id inside the given layout and
 * then make the layout visible. The animation helpers cancel any running view animation before
 * starting their own, so a new call replaces an animation still in progress. Two nested classes do
 * delayed work: HideRunnable hides a weakly held view, and AnimateChatTask adds scripted chat
 * bubbles to a scroller one by one.
 */
package com.calmedor.android.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.AttrRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v4.widget.NestedScrollView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Parameter;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.ui.AnimatedHeartDrawable;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.WannaChatTutorialActivity;
import com.calmedor.android.app.ui.dialog.BalanceDialogFragment;
import com.calmedor.android.app.ui.dialog.ChoiceDFragment;
import com.calmedor.android.app.ui.dialog.ConfirmDialogFragment;
import com.calmedor.android.app.ui.dialog.DatePickerFragment;
import com.calmedor.android.app.ui.dialog.FeaturedDialogFragment;
import com.calmedor.android.app.ui.dialog.RatingDialogFragment;
import com.calmedor.android.app.ui.dialog.SelectImageDialogFragment;
import com.calmedor.android.app.ui.dialog.UpdateAppVersionDialogFragment;
import com.calmedor.android.app.ui.image.CropCircleTransformation;
import com.calmedor.android.app.ui.image.RoundedImageView;
import com.calmedor.android.app.ui.text.CenteredImageSpan;
import com.calmedor.android.app.ui.view.HeartInterpolator;
import com.calmedor.android.app.ui.view.SmoothInterpolator;
import com.calmedor.android.app.ui.widget.AnimatedScaleDrawable;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UIUtils {

    private static final String TAG = "UIUtils";

    /**
     * A single-entry attribute array kept as a constant so every call to calculateActionBarSize
     * reuses it. Index 0 of the resulting TypedArray is therefore the action bar size.
     */
    private static final int[] RES_IDS_ACTION_BAR_SIZE = {R.attr.actionBarSize};

    /**
     * Resolves the theme's actionBarSize attribute and returns it in pixels, truncated to an int.
     * For example, 56dp at density 1.5 gives 84px. It returns 0 when the context, its theme or the
     * styled attributes are null, and also when the attribute is not set, because 0 is the default
     * passed to getDimension.
     */
    public static int calculateActionBarSize(Context context) {
        if (context == null) {
            return 0;
        }

        Resources.Theme curTheme = context.getTheme();
        if (curTheme == null) {
            return 0;
        }

        TypedArray att = curTheme.obtainStyledAttributes(RES_IDS_ACTION_BAR_SIZE);
        if (att == null) {
            return 0;
        }

        float size = att.getDimension(0, 0);
        // The TypedArray is a pooled object, so it is returned to the pool once the dimension has
        // been read; the float was already copied into a local.
        att.recycle();
        return (int) size;
    }

    /**
     * Given a context, return the actual color value from an attribute resource
     */
    public static int fetchColor(Context context, @AttrRes int id) {
        if (context == null) {
            return 0;
        }

        int color = 0;
        try {
            TypedValue value = new TypedValue();
            TypedArray attributes = context.obtainStyledAttributes(value.data, new int[]{id});
            color = attributes.getColor(0, 0);
            attributes.recycle();
        }
        catch (Exception e) {
            LogUtils.et(TAG, "Can't fetch color from attribute: " + id, e);
        }

        return color;
    }

    /**
     * Same as {@link #fetchColor} but for color {@link ColorStateList}
     */
    public static ColorStateList fetchColorList(Context context, @AttrRes int id) {
        if (context == null) {
            return null;
        }

        ColorStateList colorList = null;
        try {
            TypedValue value = new TypedValue();
            TypedArray attributes = context.obtainStyledAttributes(value.data, new int[]{id});
            colorList = attributes.getColorStateList(0);
            attributes.recycle();
        }
        catch (Exception e) {
            LogUtils.et(TAG, "Can't fetch color list from attribute: " + id, e);
        }

        return colorList;
    }

    /**
     * Items without an icon are left untouched. DrawableCompat.wrap allows tinting on older API
     * levels. mutate gives this item its own drawable state, so the tint does not spread to other
     * views that share the same icon resource. The wrapped drawable is then set back on the item.
     */
    public static void tintMenuItemIcon(int color, MenuItem item) {
        Drawable drawable = item.getIcon();
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable);
            drawable.mutate();
            DrawableCompat.setTint(drawable, color);
            item.setIcon(drawable);
        }
    }

    /**
     * Clamps value into [min, max]. For example, value 5 with min 10 and max 20 gives 10, and
     * value 25 gives 20. If min is greater than max, the outer Math.min makes max win: min 20 and
     * max 10 always return 10.
     */
    public static float getFloat(float value, float min, float max) {
        return Math.min(max, Math.max(min, value));
    }

    /**
     * Method sets refresh button state. If refreshing is true, it replaces icon with progress bar.
     */
    public static void setRefreshActionButtonState(final MenuItem refreshItem,
                                                   boolean refreshing) {
        // A null item is ignored. Passing true swaps in the indeterminate progress layout as the
        // action view, and passing false removes the action view so the item's normal icon shows
        // again.
        if (refreshItem != null) {
            if (refreshing) {
                MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            }
            else {
                MenuItemCompat.setActionView(refreshItem, null);
            }
        }
    }

    /**
     * Both instants are converted to calendar fields in the device's default time zone. Comparing
     * YEAR as well as DAY_OF_YEAR is needed because day numbers repeat every year. For example,
     * 23:30 and 00:30 of the next local day give false even though they are one hour apart.
     */
    public static boolean isSameDayDisplay(final long s, final long e) {
        TimeZone tz = TimeZone.getDefault();
        final Calendar startDate = Calendar.getInstance(tz);
        final Calendar endDate = Calendar.getInstance(tz);
        startDate.setTimeInMillis(s);
        endDate.setTimeInMillis(e);

        return ((startDate.get(Calendar.YEAR) == endDate.get(Calendar.YEAR)) &&
                (startDate.get(Calendar.DAY_OF_YEAR) == endDate.get(Calendar.DAY_OF_YEAR)));

    }

    /**
     * Only the calendar year in the default time zone is compared, so 31 December and 1 January of
     * the following year give false even when they are minutes apart.
     */
    public static boolean isSameYearDisplay(final long s, final long e) {
        TimeZone tz = TimeZone.getDefault();
        final Calendar startDate = Calendar.getInstance(tz);
        final Calendar endDate = Calendar.getInstance(tz);
        startDate.setTimeInMillis(s);
        endDate.setTimeInMillis(e);

        return startDate.get(Calendar.YEAR) == endDate.get(Calendar.YEAR);
    }

    /**
     * Checks whether begTime falls on the local calendar day that lies dayDelta days before now.
     * With dayDelta 0 it means "today", and with dayDelta 1 "yesterday". Subtracting with
     * Calendar.add rolls correctly across year boundaries: 1 January minus one day becomes 31
     * December of the previous year, and both YEAR and DAY_OF_YEAR must then match.
     */
    public static boolean isDeltaDayDisplay(long begTime, final int dayDelta) {
        final Calendar startDate = Calendar.getInstance();
        final Calendar deltaDate = Calendar.getInstance();
        startDate.setTimeInMillis(begTime);
        deltaDate.setTimeInMillis(System.currentTimeMillis());
        deltaDate.add(Calendar.DAY_OF_YEAR, -dayDelta);

        return (startDate.get(Calendar.YEAR) == deltaDate.get(Calendar.YEAR)) &&
                (startDate.get(Calendar.DAY_OF_YEAR) == deltaDate.get(Calendar.DAY_OF_YEAR));

    }

    /**
     * Shortest form: no icon on the button and no close listener, so the close button keeps
     * whatever visibility it already has.
     */
    public static void setUpButterBar(View layout, String text,
                                      String buttonText, View.OnClickListener listener) {
        setUpButterBar(layout, text, buttonText, 0, listener, null);
    }

    public static void setUpButterBar(View layout, String text,
                                      String buttonText, int drawableRes, View.OnClickListener listener) {
        setUpButterBar(layout, text, buttonText, drawableRes, listener, null);
    }

    /**
     * A null layout is logged and skipped. Everything else is delegated to the String-text
     * internal setter, which leaves the second button without text and therefore hidden.
     */
    public static void setUpButterBar(View layout, String text,
                                      String buttonText, int drawableRes, View.OnClickListener listener,
                                      View.OnClickListener listenerClose) {
        if (layout == null) {
            LogUtils.et(TAG, "Failed to set up butter bar: it's null.");
            return;
        }

        setUpButterBarInternal(layout, text, drawableRes, buttonText, listener, listenerClose);
    }

    /**
     * Variant for styled text that fills both buttons. The SpannableString internal setter does
     * not change the text view's visibility the way the String version does.
     */
    public static void setUpButterBar(View layout, SpannableString text, int drawableRes,
                                      String buttonText, View.OnClickListener listener,
                                      int drawableRes2, String buttonText2, View.OnClickListener listener2,
                                      View.OnClickListener listenerClose) {
        if (layout == null) {
            LogUtils.et(TAG, "Failed to set up butter bar: it's null.");
            return;
        }

        setUpButterBarInternal(layout, text, drawableRes, buttonText, listener,
                drawableRes2, buttonText2, listener2, listenerClose);
    }


    /**
     * Adapter that fills in "no second button" (no icon, no text, no listener) so both String
     * overloads share a single implementation.
     */
    private static void setUpButterBarInternal(View layout, String text, int drawableRes,
                                               String buttonText, View.OnClickListener listener,
                                               View.OnClickListener listenerClose) {
        setUpButterBarInternal(layout, text, drawableRes, buttonText, listener, 0, null, null, listenerClose);
    }

    /**
     * Only views that exist in the layout are touched, so layouts without some of these ids still
     * work. The close button is shown only when a close listener is given. Without one, its
     * visibility is left as the layout or an earlier call set it, and that earlier state then
     * decides whether the text gets the extra padding below.
     */
    private static void setUpButterBarInternal(View layout, String text, int drawableRes,
                                               String buttonText, View.OnClickListener listener,
                                               int drawableRes2, String buttonText2, View.OnClickListener listener2,
                                               View.OnClickListener listenerClose) {
        ImageButton btnClose = (ImageButton) layout.findViewById(R.id.butter_bar_close_button);
        if (btnClose != null && listenerClose != null) {
            btnClose.setOnClickListener(listenerClose);
            btnClose.setVisibility(View.VISIBLE);
        }

        TextView tvText = (TextView) layout.findViewById(R.id.butter_bar_text);
        if (tvText != null) {
            tvText.setText(text);
            // Below Jelly Bean the light Roboto face is loaded from the bundled asset file, since
            // the text view cannot rely on the system offering it there.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                Typeface typeface =
                        Typeface.createFromAsset(layout.getContext().getAssets(), "fonts/robotolight.ttf");
                tvText.setTypeface(typeface);
            }

            // Hack: padding only if close button visible
            if (btnClose != null && btnClose.getVisibility() != View.GONE) {
                // Next to a visible close button, the text stays visible even when empty. The 32dp
                // side padding keeps it clear of the button: at density 2.0 that is 64px on both
                // left and right, while the existing top and bottom padding are kept.
                tvText.setVisibility(View.VISIBLE);
                final int paddingHorizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                        tvText.getContext().getResources().getDisplayMetrics());
                tvText.setPadding(paddingHorizontal, tvText.getPaddingTop(),
                        paddingHorizontal, tvText.getPaddingBottom());
            }
            else {
                // Without a close button, an empty or null text hides the text view completely
                // instead of leaving an empty row.
                tvText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            }
        }

        Button btnButton = (Button) layout.findViewById(R.id.butter_bar_button);
        if (btnButton != null) {
            // An empty or null label hides the button. The listener is attached either way, so a
            // later call that only changes the label does not need to set it again.
            final boolean hasButton = !TextUtils.isEmpty(buttonText);
            btnButton.setVisibility(hasButton ? View.VISIBLE : View.GONE);
            btnButton.setOnClickListener(listener);

            if (drawableRes != 0) {
                // Two leading spaces are added and the span covers only index 0. The icon replaces
                // the first space and the second space acts as a gap. For example, "OK" becomes "
                // OK", rendered as icon, space, OK.
                SpannableString imageSpanText = new SpannableString("  " + buttonText);
                imageSpanText.setSpan(new CenteredImageSpan(btnButton.getContext(), drawableRes),
                        0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                btnButton.setText(imageSpanText);
            }
            else {
                btnButton.setText(buttonText);
            }
        }

        Button btnButton2 = (Button) layout.findViewById(R.id.butter_bar_button2);
        if (btnButton2 != null) {
            // Same rules as the first button. Calls coming from the String overloads pass a null
            // label here, so this button is always hidden for them.
            final boolean hasButton2 = !TextUtils.isEmpty(buttonText2);
            btnButton2.setVisibility(hasButton2 ? View.VISIBLE : View.GONE);
            btnButton2.setOnClickListener(listener2);
            if (drawableRes2 != 0) {
                SpannableString imageSpanText = new SpannableString("  " + buttonText2);
                imageSpanText.setSpan(new CenteredImageSpan(btnButton2.getContext(), drawableRes2),
                        0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                btnButton2.setText(imageSpanText);
            }
            else {
                btnButton2.setText(buttonText2);
            }
        }

        // The container is made visible last, after all child views are filled, so it never
        // appears in a half-configured state.
        layout.setVisibility(View.VISIBLE);
    }

    private static void setUpButterBarInternal(View layout, SpannableString text, int drawableRes,
                                               String buttonText, View.OnClickListener listener,
                                               int drawableRes2, String buttonText2, View.OnClickListener listener2,
                                               View.OnClickListener listenerClose) {
        // Same as the String version for the close button and both action buttons. The difference
        // is the text handling: the typeface is applied before the spanned text, and the text
        // view's visibility is never changed.
        ImageButton btnClose = (ImageButton) layout.findViewById(R.id.butter_bar_close_button);
        if (btnClose != null && listenerClose != null) {
            btnClose.setOnClickListener(listenerClose);
            btnClose.setVisibility(View.VISIBLE);
        }

        TextView tvText = (TextView) layout.findViewById(R.id.butter_bar_text);
        if (tvText != null) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                Typeface typeface =
                        Typeface.createFromAsset(layout.getContext().getAssets(), "fonts/robotolight.ttf");
                tvText.setTypeface(typeface);
            }

            tvText.setText(text);

            // Hack: padding only if close button visible
            if (btnClose != null && btnClose.getVisibility() != View.GONE) {
                final int paddingHorizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                        tvText.getContext().getResources().getDisplayMetrics());
                tvText.setPadding(paddingHorizontal, tvText.getPaddingTop(),
                        paddingHorizontal, tvText.getPaddingBottom());
            }
        }

        Button btnButton = (Button) layout.findViewById(R.id.butter_bar_button);
        if (btnButton != null) {
            final boolean hasButton = !TextUtils.isEmpty(buttonText);
            btnButton.setVisibility(hasButton ? View.VISIBLE : View.GONE);
            btnButton.setOnClickListener(listener);

            if (drawableRes != 0) {
                SpannableString imageSpanText = new SpannableString("  " + buttonText);
                imageSpanText.setSpan(new CenteredImageSpan(btnButton.getContext(), drawableRes),
                        0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                btnButton.setText(imageSpanText);
            }
            else {
                btnButton.setText(buttonText);
            }
        }

        Button btnButton2 = (Button) layout.findViewById(R.id.butter_bar_button2);
        if (btnButton2 != null) {
            final boolean hasButton2 = !TextUtils.isEmpty(buttonText2);
            btnButton2.setVisibility(hasButton2 ? View.VISIBLE : View.GONE);
            btnButton2.setOnClickListener(listener2);
            if (drawableRes2 != 0) {
                SpannableString imageSpanText = new SpannableString("  " + buttonText2);
                imageSpanText.setSpan(new CenteredImageSpan(btnButton2.getContext(), drawableRes2),
                        0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                btnButton2.setText(imageSpanText);
            }
            else {
                btnButton2.setText(buttonText2);
            }
        }

        layout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the "new version available" dialog once.
     */
    public static void showAppUpdateDialog(FragmentActivity activity) {
        // Uses the fixed tag "updateAppVersionDialog", so a second call while the dialog is open
        // is ignored by tryShowDialogFragment.
        tryShowDialogFragment(new UpdateAppVersionDialogFragment(), activity.getSupportFragmentManager(),
                "updateAppVersionDialog");
    }

    /**
     * Skipped when the manager is null or a "balance_dialog" fragment is already present; the
     * boolean result is discarded.
     */
    public static void showBalanceDialog(FragmentManager fm) {
        tryShowDialogFragment(new BalanceDialogFragment(), fm, "balance_dialog");
    }

    /**
     * Shows the dialog unless one with the tag is shown; false when it was not shown.
     */
    public static boolean tryShowDialogFragment(DialogFragment dialog, FragmentManager fm, String tag) {
        if (fm == null || fm.findFragmentByTag(tag) != null) {
            return false;
        }
        try {
            dialog.show(fm, tag);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Resolves the message resource to a string through the context and delegates to the String
     * overload, so both forms build identical dialogs.
     */
    public static AlertDialog createAlertDialog(Context context, int titleId, int messageId, int buttonId,
                                                DialogInterface.OnClickListener listener,
                                                DialogInterface.OnCancelListener cancelListener) {
        return createAlertDialog(context, titleId, context.getString(messageId), buttonId, listener, cancelListener);
    }

    public static AlertDialog createAlertDialog(Context context, int titleId, String message, int buttonId,
                                                DialogInterface.OnClickListener listener,
                                                DialogInterface.OnCancelListener cancelListener) {
        // The dialog is built but not shown. The caller decides when to call show and keeps the
        // reference if it needs to dismiss it. The single positive button calls the given
        // listener, and a back-press or outside touch calls the cancel listener.
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(buttonId, listener)
                .setOnCancelListener(cancelListener)
                .create();
    }

    /**
     * Uses the short duration. The context is passed to Toast as given, so the caller must supply
     * a valid one.
     */
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Plays a short raw sound resource once.
     */
    public static void playSoundEffect(int rawResId) {
        // The application context is used so the player does not hold on to an activity.
        // MediaPlayer.create returns null when the resource cannot be prepared, and that case
        // plays nothing. Each call creates its own player and releases it in onCompletion, so
        // overlapping sounds each free their own resources. Any exception is logged and swallowed.
        try {
            MediaPlayer player = MediaPlayer.create(WMApp.getApp(), rawResId);
            if (player != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
            }
        } catch (Exception e) {
            LogUtils.et(TAG, "Can't play sound " + rawResId, e);
        }
    }

    /**
     * Decodes the drawable at about width x height off the UI thread and shows it in the view.
     */
    public static AsyncTask<Integer, Void, Bitmap> loadBitmap(ImageView imageView, int resId, Bitmap.Config config,
                                                            int width, int height, boolean inside) {
        // The task receives the resource id, width and height as its three varargs in that order,
        // while the view, bitmap config and the inside flag go to the constructor. The task is
        // returned so the caller can cancel it when the view is reused.
        UIUtils$BitmapWorkerTask task = new UIUtils$BitmapWorkerTask(imageView, config, inside);
        task.execute(resId, width, height);
        return task;
    }

    /**
     * Renders the SVG asset at width x height off the UI thread and shows it in the view.
     */
    public static AsyncTask<String, Void, Bitmap> loadSvg(ImageView imageView, String asset, int width, int height) {
        // The asset name is the only execute argument; the target size goes to the constructor.
        // The returned task can be cancelled by the caller.
        UIUtils$LoadSvgTask task = new UIUtils$LoadSvgTask(imageView, width, height);
        task.execute(asset);
        return task;
    }

    /**
     * Uses no scaling. Hiding ends in GONE, because the three-argument form passes true as
     * makeGone to fadeOut.
     */
    public static void setVisibilityWithAnimation(View view, boolean visible) {
        setVisibilityWithAnimation(view, visible, false);
    }

    /**
     * For showing, true is passed as fadeIn's show flag, so a GONE view is made visible and
     * animated. For hiding, true is passed as makeGone, so the view ends GONE and gives up its
     * layout space.
     */
    public static void setVisibilityWithAnimation(View view, boolean visible, boolean scale) {
        if (visible) {
            fadeIn(view, scale, true);
        } else {
            fadeOut(view, scale, true);
        }
    }

    /**
     * Sizes the heart button and lets its heart beat; a new drawable beats again.
     */
    public static void setupProgressHeart(View heart, int size) {
        // The size is written straight into the existing layout params; the view must already have
        // params, which it does once it has been inflated into a parent.
        heart.getLayoutParams().width = size;
        heart.getLayoutParams().height = size;
        ((ImageView) heart).setImageDrawable(new AnimatedHeartDrawable(heart));
    }

    public static void setupHeartBeatProgress(View progress, int size) {
        // 56dp converted to pixels is the cutoff between the two heart drawables. At density 3.0
        // this is 168px, so a requested size of 200px selects heartbeat_large and 150px selects
        // heartbeat.
        final int sizeLarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                progress.getResources().getDisplayMetrics());

        final int resId = size > sizeLarge ? R.drawable.heartbeat_large : R.drawable.heartbeat;
        UIUtils.setupBeatProgress(progress,
                ContextCompat.getDrawable(progress.getContext(), resId), size);
    }

    public static void setupBeatProgress(View progress, Drawable inputDrawable, int size) {
        // The given drawable is wrapped so the progress bar's indeterminate animation drives a
        // pulse. Each beat lasts 1000ms and scales between 0.85 and 1.0 with the heart-shaped
        // interpolator. The inverted flag is passed through as set here.
        AnimatedScaleDrawable drawable = new AnimatedScaleDrawable(inputDrawable);

        drawable.setDuration(1000); // one beat heart in 1 second
        drawable.setToScale(1.00f);
        drawable.setFromScale(0.85f);
        drawable.setInvertTransformation(true);
        drawable.setInterpolator(new HeartInterpolator());

        // Accepts either the ProgressBar itself or a parent that contains one with id progress. In
        // the second case the parent must contain that child, otherwise the next line dereferences
        // null.
        ProgressBar bar;
        if (progress instanceof ProgressBar) {
            bar = (ProgressBar) progress;
        }
        else {
            bar = (ProgressBar) progress.findViewById(R.id.progress);
        }
        bar.getLayoutParams().width = size;
        bar.getLayoutParams().height = size;
        bar.setIndeterminateDrawable(drawable);
    }

    public static void showEditPhotoDialog(FragmentActivity context, Photo photo,
                                           boolean allowDelete) {
        // Returns early when the activity is null or finishing, because showing a fragment on a
        // finishing activity has no effect on screen and can fail.
        if (context == null || context.isFinishing()) {
            return;
        }

        final FragmentManager fm = context.getSupportFragmentManager();
        if (fm == null) {
            return;
        }
        if (fm.findFragmentByTag("change_photo_dialog") != null) {
            //Dialog already shows
            return;
        }

        // The instance is created only after the duplicate check passes, so no fragment is built
        // for a call that would be ignored.
        final DialogFragment df = SelectImageDialogFragment.getInstance(photo, allowDelete);
        try {
            df.show(fm, "change_photo_dialog");
        }
        catch (IllegalStateException ignored) {
            //commit is not allowed after onSaveInstanceState
        }
    }

    public static void showPickGenderDialog(FragmentActivity context) {
        // Every failure is swallowed, including a null activity, an unknown "gender" parameter or
        // a state-loss exception, so the worst case is that no dialog appears. The labels come
        // from the parameter for display, the values for the stored result, and both lists are
        // passed in matching order.
        try {
            final FragmentManager fm = context.getSupportFragmentManager();
            if (fm.findFragmentByTag("gender_choice_dialog") != null) {
                return;
            }
            Parameter genderParameter = Parameter.getInstance("gender");
            String title = context.getString(R.string.edit_profile_gender_text);
            final DialogFragment df = ChoiceDFragment.getInstance(0,
                    title, genderParameter.getItems(context),
                    genderParameter.getValues());
            df.show(fm, "gender_choice_dialog");
        }
        catch (Exception ignored) {
        }
    }

    public static void showPickBirthdayDialog(FragmentActivity context, String birthday) {
        try {
            final FragmentManager fm = context.getSupportFragmentManager();
            if (fm.findFragmentByTag("date_picker") != null) {
                return;
            }
            // Birthdays are parsed as yyyy-MM-dd in UTC with Locale.US, so the result does not
            // depend on the device's language or zone. For example, "1990-05-17" becomes midnight
            // UTC of that day. An empty or unparsable string leaves d null, and the picker is then
            // opened with no preset date.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = null;
            if (!TextUtils.isEmpty(birthday)) {
                try {
                    d = sdf.parse(birthday);
                }
                catch (ParseException e) {
                    LogUtils.et(TAG, "Can't parse date: " + birthday, e);
                }
            }
            DatePickerFragment.getInstance(d).show(fm, "date_picker");
        }
        catch (Exception ignored) {
        }
    }

    public static void showConfirmBirthdayDialog(FragmentActivity context) {
        FragmentManager fm = null;
        try {
            fm = context.getSupportFragmentManager();
            if (fm.findFragmentByTag("confirm_birthday") != null) {
                //Dialog already shows
                return;
            }
            // The minimum age 18 is formatted into the message string. The id 1 is passed to the
            // fragment as its first argument, and the two button labels are "set" and "ignore".
            // Any exception is swallowed.
            final DialogFragment df = ConfirmDialogFragment.getInstance(
                    1,
                    context.getString(R.string.dialog_birthday_alert_title),
                    context.getString(R.string.dialog_birthday_alert_message, String.valueOf(18)),
                    context.getString(R.string.button_set),
                    context.getString(R.string.button_ignore));

            df.show(fm, "confirm_birthday");
        }
        catch (Exception ignored) {
        }
    }

    public static void showConfirmAuthDialog(FragmentActivity context) {
        if (context == null || context.isFinishing()) {
            return;
        }

        final FragmentManager fm = context.getSupportFragmentManager();
        if (fm == null) {
            return;
        }
        if (fm.findFragmentByTag("confirmAuthDialog") != null) {
            //Dialog already shows
            return;
        }

        // The title is null, so only the message and the two buttons are shown. The id 6 is passed
        // to the fragment as its first argument.
        final DialogFragment df = ConfirmDialogFragment.getInstance(6,
                null,
                context.getString(R.string.auth_required_toast),
                context.getString(R.string.main_menu_login),
                context.getString(R.string.button_ignore));
        try {
            df.show(fm, "confirmAuthDialog");
        }
        catch (IllegalStateException ignored) {
            //commit is not allowed after onSaveInstanceState
        }
    }

    public static void showComplaintDialog(FragmentActivity context) {
        if (context == null || context.isFinishing()) {
            return;
        }

        FragmentManager fm = context.getSupportFragmentManager();
        if (fm == null) {
            return;
        }
        if (fm.findFragmentByTag("complaintDialog") != null) {
            //Dialog already shows
            return;
        }

        // The display texts and the stored values are built in the same order, because the choice
        // dialog pairs them by index. For example, choosing the third entry reports "spam". Adding
        // a reason means appending to both lists at the same position.
        ArrayList<String> texts = new ArrayList<>();
        texts.add(context.getString(R.string.chat_scam));
        texts.add(context.getString(R.string.chat_user_rude_abusive));
        texts.add(context.getString(R.string.chat_user_sending_spam));
        texts.add(context.getString(R.string.chat_inappropriate_photo));
        texts.add(context.getString(R.string.chat_wrong_gender));
        texts.add(context.getString(R.string.chat_wrong_age));
        ArrayList<String> values = new ArrayList<>();
        values.add("scam");
        values.add("abusive");
        values.add("spam");
        values.add("photo");
        values.add("gender");
        values.add("age");
        String title = context.getString(R.string.chat_select_reason);
        DialogFragment df = ChoiceDFragment.getInstance(9, title, texts, values);
        try {
            df.show(fm, "complaintDialog");
        }
        catch (IllegalStateException ignored) {
            //commit is not allowed after onSaveInstanceState
        }
    }

    public static void showGetMoreDialog(FragmentActivity activity, boolean forceFeatured) {
        try {
            final FragmentManager fm = activity.getSupportFragmentManager();
            if (fm.findFragmentByTag("get_more_dialog") != null) {
                return;
            }

            // The decision depends on two stored preferences: the user's rating, which defaults to
            // 0, and the featured flag, which also defaults to 0.
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            //user's rating
            int rating = sp.getInt(WMApp.PREF_USER_RATING, 0);

            DialogFragment fragment;
            // The rating dialog is chosen if the user is already featured, or if featuring is not
            // forced and the rating is below 100. Otherwise the featured dialog is opened. For
            // example, rating 80 and not forced gives the rating dialog, rating 80 and forced
            // gives the featured dialog, and a featured user always gets the rating dialog.
            if (sp.getInt(PrefUtils.PREF_USER_IS_FEATURED, 0) > 0 || (!forceFeatured && rating < 100)) {
                fragment = RatingDialogFragment.getInstance(rating, true);
            }
            else {
                fragment = FeaturedDialogFragment.getInstance(-1);
            }

            // This local TAG hides the class's log tag inside the method; it holds the same string
            // as the duplicate check above.
            final String TAG = "get_more_dialog";
            fragment.show(fm, TAG);

        }
        catch (Exception ignored) {
        }
    }

    public static void showWannaChatTutorial(Activity activity, SurfUser friend) {
        // Nothing happens for a null or finishing activity or a null friend. The friend is passed
        // as an extra under BaseActivity.EXTRA_USER, and the result comes back to the activity's
        // onActivityResult with request code 9300.
        if (activity == null || activity.isFinishing() || friend == null) {
            return;
        }

        final Intent intent = new Intent(activity, WannaChatTutorialActivity.class);
        intent.putExtra(BaseActivity.EXTRA_USER, friend);
        activity.startActivityForResult(intent, 9300);
    }

    /**
     * Maps an avatar URL to a bundled raster image. A null or empty URL gives the generic avatar,
     * and URLs containing the male or female default-picture paths give the matching gendered
     * image. Any other URL returns 0, which tells callers to load the URL itself.
     */
    public static @DrawableRes
    int getDefaultAvatarRes(@Nullable String url) {
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("/userpict_male")) {
                return R.drawable.default_userpict_male_s;
            }
            else if (url.contains("/userpict_female")) {
                return R.drawable.default_userpict_female_s;
            }
        }
        else {
            return R.drawable.default_userpict_s;
        }

        return 0;
    }

    /**
     * Same mapping as getDefaultAvatarRes but returns the vector images. Callers test for 0 in the
     * same way to decide between a bundled image and a network load.
     */
    public static @DrawableRes
    int getDefaultAvatarVectorRes(@Nullable String url) {
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("/userpict_male")) {
                return R.drawable.img_default_male;
            }
            else if (url.contains("/userpict_female")) {
                return R.drawable.img_default_female;
            }
        }
        else {
            return R.drawable.img_default_user;
        }

        return 0;
    }

    public static void setMyProfileAvatar(final ImageView pic, int size) {
        if (pic == null) {
            return;
        }

        final Context context = pic.getContext();
        if (context == null) {
            return;
        }

        // Two stored values compete. A locally saved medium-size avatar file takes priority over
        // the remote URL, and both default to an empty string.
        final SharedPreferences sp = PrefUtils.getSharedPreferences(context);

        final String picPath = sp.getString(WMApp.PREF_USER_LOCAL_AVATAR_MEDIUM, "");
        final String url = sp.getString(WMApp.PREF_USER_AVATAR, "");

        if (!TextUtils.isEmpty(picPath)) {
            // The path is prefixed with "file:" so Picasso reads it as a local file URI. For
            // example, "/data/x/a.jpg" becomes "file:/data/x/a.jpg". When neither value is stored,
            // the empty URL selects the generic default avatar.
            UIUtils.setProfileAvatar(pic, "file:" + picPath, size);
        }
        else {
            UIUtils.setProfileAvatar(pic, url, size);
        }
    }

    public static void setProfileAvatar(final ImageView pic, String url, int size) {
        if (pic == null) {
            return;
        }

        Context context = pic.getContext();
        if (context == null) {
            return;
        }

        // Rounded image views get vector defaults set directly. Real URLs are loaded through the
        // view's own load method with a Picasso request that is resized to a size×size square.
        if (pic instanceof RoundedImageView) {
            final RoundedImageView roundedImageView = (RoundedImageView) pic;

            @DrawableRes int resId = getDefaultAvatarVectorRes(url);
            if (resId != 0) {
                pic.setImageResource(resId);
            }
            else {
                RequestCreator requestCreator = Picasso.with(context)
                        .load(TextUtils.isEmpty(url) ? null : url)
                        .resize(size, size);
                // From Lollipop the vector placeholder can be used by resource id. Earlier
                // versions inflate it through VectorDrawableCompat and fall back to the raster
                // default when that returns null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    requestCreator.placeholder(R.drawable.img_default_user);
                }
                else { //pre-Lollipop
                    VectorDrawableCompat vector = VectorDrawableCompat.create(context.getResources(),
                            R.drawable.img_default_user,
                            context.getTheme());
                    if (vector != null) {
                        requestCreator.placeholder(vector);
                    }
                    else {
                        requestCreator.placeholder(R.drawable.default_userpict_s);
                    }
                }
                roundedImageView.load(url, requestCreator, null);
            }
        }
        else {
            // Plain image views always go through Picasso with a circular crop. A default avatar
            // is loaded from its bundled raster resource, and any other URL is loaded from the
            // network.
            @DrawableRes int resId = getDefaultAvatarRes(url);
            RequestCreator requestCreator;

            if (resId != 0) {
                requestCreator = Picasso.with(context)
                        .load(resId);
            }
            else {
                requestCreator = Picasso.with(context)
                        .load(TextUtils.isEmpty(url) ? null : url);
            }

            requestCreator.resize(size, size);

            // The error callback keeps only a weak reference, so a pending request does not keep a
            // destroyed view alive. If the load fails while the view still exists, the generic
            // avatar is loaded with the same circular crop.
            final WeakReference<ImageView> reference = new WeakReference<>(pic);
            requestCreator.transform(new CropCircleTransformation(Gravity.CENTER))
                    .into(pic, new Callback() {

                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            ImageView pic = reference.get();
                            if (pic == null) {
                                return;
                            }

                            Context context = pic.getContext();
                            if (context == null) {
                                return;
                            }

                            //load default user avatar
                            Picasso.with(context).load(R.drawable.default_userpict_s)
                                    .transform(new CropCircleTransformation(Gravity.CENTER)).into(pic);
                        }
                    });
        }
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        // setBackground exists only from API 16. Older versions use the deprecated
        // setBackgroundDrawable, which does the same job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        }
        else { //api < 16
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Keeps visibility and clickability in step, so a hidden view never catches touches. Without
     * animation both are applied at once. With animation only alpha changes, from whatever alpha
     * the view currently has to 1 or 0.
     */
    public static void showHideClickableView(final View view, final boolean show, boolean animate) {
        if (view == null) {
            return;
        }

        if (animate) {
            // When showing, the view is made visible and clickable before the fade so the fade-in
            // can be seen. When hiding, the view stays clickable until the fade ends.
            if (show) { //start animation after show view
                view.setVisibility(View.VISIBLE);
                view.setClickable(true);
            }

            ViewCompat.animate(view).alpha(show ? 1 : 0)
                    .setListener(new ViewPropertyAnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(View v) {
                            // The final state is applied on both end and cancel. A cancelled
                            // animation still leaves the view fully visible and clickable, or gone
                            // and not clickable.
                            v.setVisibility(show ? View.VISIBLE : View.GONE);
                            v.setClickable(show);
                        }

                        @Override
                        public void onAnimationCancel(View v) {
                            v.setVisibility(show ? View.VISIBLE : View.GONE);
                            v.setClickable(show);
                        }
                    });
        }
        else {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
            view.setClickable(show);
        }
    }

    public static void slideInBottom(final View view, boolean show) {
        if (view == null) {
            return;
        }

        // Cancelling first stops a running slideOutBottom. Its end action runs only when that
        // animation finishes normally, so it can no longer hide the view after this slide-in.
        ViewCompat.animate(view).cancel();

        int vis = view.getVisibility();
        if (show && vis == View.GONE) {
            vis = View.VISIBLE;
            view.setVisibility(View.VISIBLE);
        }
        // The view animates back to translation 0 and alpha 1 only when it is INVISIBLE or VISIBLE
        // but still offset. A view already at rest does nothing, and a GONE view with show false
        // stays gone.
        if (vis == View.INVISIBLE
                || (vis == View.VISIBLE && ViewCompat.getTranslationY(view) != 0f)) {
            ViewCompat.animate(view).translationY(0).alpha(1f).withStartAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public static void slideOutBottom(final View view, View anchor, final boolean makeGone) {
        // Only a VISIBLE view slides out, so calling this twice or on a hidden view does nothing.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }

        float translation;
        float alphaTo;
        if (anchor != null) {
            // With an anchor, the view moves down until its top reaches the anchor's bottom and
            // stays opaque. For example, anchor bottom 1000 and view top 800 give a 200px
            // translation.
            translation = anchor.getBottom() - view.getTop(); //anchor bottom - view top
            alphaTo = 1f;
        }
        else {
            // Without an anchor, the view moves 1.2 times its own height so it fully leaves its
            // slot, and fades to 0.6. For example, a height of 100px gives 120px.
            translation = (int) (view.getHeight() * 1.2f); //20 percent more
            alphaTo = 0.6f;
        }

        ViewCompat.animate(view).cancel();
        ViewCompat.animate(view).translationY(translation).alpha(alphaTo).withEndAction(new Runnable() {
            @Override
            public void run() {
                // makeGone picks between releasing the layout space (GONE) and keeping it
                // (INVISIBLE) once the slide ends.
                view.setVisibility(makeGone ? View.GONE : View.INVISIBLE);
            }
        });
    }

    /**
     * With show false, a GONE view is left untouched and only INVISIBLE or partly faded views are
     * brought back. With show true, a GONE view is first made visible. Scale is checked and
     * restored only when scale is true.
     */
    public static void fadeIn(final View view, boolean scale, boolean show) {
        if (view == null) {
            return;
        }

        ViewCompat.animate(view).cancel();

        int vis = view.getVisibility();
        if (show && vis == View.GONE) {
            vis = View.VISIBLE;
            view.setVisibility(View.VISIBLE);
        }
        // The animation is skipped when the view is already fully shown: VISIBLE, alpha 1 and,
        // when scaling, scale 1 on both axes. This stops repeated calls from restarting the
        // animation.
        if (vis == View.INVISIBLE || (vis == View.VISIBLE
                && (ViewCompat.getAlpha(view) != 1
                || (scale && (ViewCompat.getScaleX(view) != 1 || ViewCompat.getScaleY(view) != 1))))) {
            ViewPropertyAnimatorCompat animation = ViewCompat.animate(view).alpha(1f)
                    .setInterpolator(new SmoothInterpolator())
                    .withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(View.VISIBLE);
                        }
                    })
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The end action sets exact final values so rounding in the
                            // interpolator cannot leave the view slightly transparent or scaled.
                            // Scale is reset to 1 even when scale is false.
                            view.setVisibility(View.VISIBLE);
                            ViewCompat.setAlpha(view, 1f);
                            ViewCompat.setScaleX(view, 1f);
                            ViewCompat.setScaleY(view, 1f);
                        }
                    });

            if (scale) {
                animation.scaleX(1f).scaleY(1f);
            }

            animation.start();
        }
    }

    /**
     * Only a VISIBLE view fades out. The view fades to alpha 0, shrinks to 0.4 scale when scale is
     * true, and is then set to GONE or INVISIBLE according to makeGone. A later fadeIn with scale
     * grows it back to 1.
     */
    public static void fadeOut(final View view, boolean scale, final boolean makeGone) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }

        ViewCompat.animate(view).cancel();
        ViewPropertyAnimatorCompat animation = ViewCompat.animate(view).alpha(0f)
                .setInterpolator(new SmoothInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(makeGone ? View.GONE : View.INVISIBLE);
                    }
                });
        if (scale) {
            animation.scaleX(0.4f).scaleY(0.4f);
        }
        animation.start();
    }

    public static void updateImageResource(final ImageView imageView, @DrawableRes int drawableResId) {
        // The last resource id applied is cached in the view's tag under R.id.imageResId, so
        // setting the same id again skips setImageResource and the image reload that comes with
        // it. The comparison unboxes the Integer, which is safe because null is checked first.
        final Integer oldResId = (Integer) imageView.getTag(R.id.imageResId);
        if (oldResId == null || oldResId != drawableResId) {
            imageView.setImageResource(drawableResId);
            imageView.setTag(R.id.imageResId, drawableResId);
        }
    }

    /**
     * The text size in pixels follows the view's height divided among the bubbles. bubbleCount
     * must be non-zero, because the first division is an integer division. The height is divided
     * by bubbleCount with truncation, then by 3f.
     */
    public static float getChatMessageTextSize(View source, int bubbleCount) {
        final Resources res = source.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        final Configuration conf = res.getConfiguration();

        final boolean isLandscape = conf.orientation == Configuration.ORIENTATION_LANDSCAPE;
        final boolean isLargerOrEqualThan600Dp = conf.smallestScreenWidthDp >= 600;
        final boolean isLargerOrEqualThan720Dp = conf.smallestScreenWidthDp >= 720;

        // The upper limit is 22sp in most cases. For landscape screens at least 600dp at the
        // smallest width it is 14sp, and 16sp from 720dp.
        int textSize =
                isLandscape && isLargerOrEqualThan600Dp ? isLargerOrEqualThan720Dp ? 16 : 14 : 22;

        final float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, metrics);
        final float maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, metrics);

        // For example, a height of 1200px with 4 bubbles gives 100px. At density 2 and font scale
        // 1, the range is 20px to 44px, so the result is 44px. A view not yet laid out has height
        // 0 and gets the 10sp minimum.
        return UIUtils.getFloat(source.getHeight() / bubbleCount / 3f, minTextSize, maxTextSize);
    }

    /**
     * Posted with a delay to hide a view later. It uses INVISIBLE, so the view keeps its layout
     * space. It holds the view weakly, so it does nothing once the view has been collected.
     */
    public static class HideRunnable implements Runnable {
        final WeakReference<View> viewRef;

        public HideRunnable(View view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void run() {
            if (viewRef != null) {
                View view = viewRef.get();
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }

    }

    /**
     * Plays a scripted chat. Each message waits its own delay on the background thread and is then
     * published. On the UI thread it is added as a bubble to the view with id container inside the
     * scroller, and the scroller moves to the bottom. The scroller is held weakly, so updates that
     * arrive after it is gone are dropped.
     */
    public static class AnimateChatTask extends AsyncTask<AnimateChatTask.Message, AnimateChatTask.Message, Void> {

        private final WeakReference<NestedScrollView> mChatScrollerRef;
        private final float mTextSize;
        private final int mAvatarSize;
        private final String mAvatarUrl;
        private int mMargin;
        private int mOwnBubbleImageResId;
        private int mFriendImageResId;

        public AnimateChatTask(NestedScrollView chatScroller, float textSize, String avatarUrl) {
            mChatScrollerRef = new WeakReference<>(chatScroller);
            mTextSize = textSize;
            final Resources res = chatScroller.getResources();
            // The bubble margin starts from the dimension resource and can be changed with
            // setBubbleMargin before bubbles are built.
            mMargin = res.getDimensionPixelSize(R.dimen.tutorial_chat_bubble_margin);

            // The avatar size is the larger of 55% of the list avatar dimension and 2.1 times the
            // text size, so avatars grow with large text. For example, 80px and 30px text give
            // max(44, 63) = 63px. Every bubble uses it as its minimum height.
            mAvatarSize = Math.max(Math.round(res.getDimensionPixelSize(R.dimen.message_list_avatar_size) * 0.55f),
                    Math.round(mTextSize * 2.1f));
            mAvatarUrl = avatarUrl;

            mOwnBubbleImageResId = R.drawable.bubble_right_tutorial;
            mFriendImageResId = R.drawable.default_userpict_s;
        }

        @Override
        protected Void doInBackground(Message... aMessages) {
            try {
                // Messages are shown in array order, and each sleepTime counts from the previous
                // bubble, not from the start. Cancelling stops the loop after the current sleep.
                for (Message message : aMessages) {
                    Thread.sleep(message.sleepTime);
                    if (isCancelled()) {
                        break;
                    }
                    publishProgress(message);
                }

                Thread.sleep(500); //wait after finish

                if (isCancelled()) {
                    return null;
                }

                // A message with null text is published last. onProgressUpdate turns it into a
                // spacer of height mMargin so the final bubble is not flush with the bottom.
                Message lastMessage = new Message();
                publishProgress(lastMessage); //empty message adds a bottom spacer
            }
            catch (InterruptedException ignored) {
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Message... values) {
            super.onProgressUpdate(values);
            final NestedScrollView scroll = mChatScrollerRef.get();
            if (scroll == null) {
                return;
            }

            final ViewGroup container = (ViewGroup) scroll.findViewById(R.id.container);
            if (container == null) {
                return;
            }

            // Each publishProgress call carries a single message, so only the first element is
            // read. A null array or message is treated like the trailing spacer.
            Message value = null;
            if (values != null) {
                value = values[0];
            }

            final Context context = scroll.getContext();

            if (value != null && value.text != null) {
                container.addView(makeChildView(context, value));
            }
            else {
                container.addView(new View(context),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mMargin));
            }

            // Scrolling to the bottom after every addition keeps the newest bubble in view, the
            // way a live chat does.
            scroll.fullScroll(View.FOCUS_DOWN);
        }

        /**
         * These setters take effect for bubbles built after the call, because the fields are read
         * each time makeChildView runs on the UI thread.
         */
        public void setOwnBubbleImage(@DrawableRes int ownBubbleImageResId) {
            mOwnBubbleImageResId = ownBubbleImageResId;
        }

        public void setFriendImage(@DrawableRes int friendImageResId) {
            mFriendImageResId = friendImageResId;
        }

        public void setBubbleMargin(int margin) {
            mMargin = margin;
        }

        /**
         * Builds one bubble view. All margins come from mMargin, and the layout params are
         * LinearLayout's, so they only apply when the container is a LinearLayout.
         */
        private View makeChildView(Context context, Message message) {

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            params.topMargin = mMargin;
            params.bottomMargin = mMargin;
            MarginLayoutParamsCompat.setMarginStart(params, mMargin);
            MarginLayoutParamsCompat.setMarginEnd(params, mMargin);

            // Friend messages become a horizontal row with the avatar first and then a dark-text
            // left bubble. The bubble gets its own params, so the row's outer margins are not
            // applied twice.
            if (!message.isOwn) {
                LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                MarginLayoutParamsCompat.setMarginStart(lllp, mMargin);
                MarginLayoutParamsCompat.setMarginEnd(lllp, mMargin);

                final TextView growingMessage = new TextView(context);
                growingMessage.setLayoutParams(lllp);
                growingMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                growingMessage.setTextColor(Color.DKGRAY); //darkgray
                growingMessage.setText(message.text);
                growingMessage.setGravity(Gravity.CENTER_VERTICAL);
                growingMessage.setMinHeight(mAvatarSize);
                growingMessage.setBackgroundResource(R.drawable.bubble_left_tutorial);

                final ImageView imageView = new ImageView(context);
                // A null avatar URL shows the friend image resource directly. Otherwise
                // default-avatar URLs are loaded from the bundled raster image and real URLs from
                // the network. Both are center-cropped into a circle, with the friend image as
                // placeholder.
                if (mAvatarUrl != null) {
                    @DrawableRes int resId = UIUtils.getDefaultAvatarRes(mAvatarUrl);

                    RequestCreator requestCreator;
                    if (resId == 0) {
                        requestCreator = Picasso.with(context)
                                .load(TextUtils.isEmpty(mAvatarUrl) ? null : mAvatarUrl);
                    }
                    else {
                        requestCreator = Picasso.with(context)
                                .load(resId);
                    }

                    requestCreator.resize(mAvatarSize, mAvatarSize)
                            .centerCrop()
                            .transform(new CropCircleTransformation(Gravity.CENTER))
                            .placeholder(mFriendImageResId)
                            .into(imageView);
                }
                else {
                    imageView.setImageResource(mFriendImageResId);
                }

                imageView.setLayoutParams(new LinearLayout.LayoutParams(mAvatarSize, mAvatarSize));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                final LinearLayout ownerView = new LinearLayout(context);
                ownerView.setLayoutParams(params);
                ownerView.setOrientation(LinearLayout.HORIZONTAL);
                ownerView.addView(imageView);
                ownerView.addView(growingMessage);
                return ownerView;
            }
            else {
                final TextView growingMessage = new TextView(context);
                // Own messages are right-aligned, with a start margin twice mMargin so they do not
                // reach the opposite edge. They use white text on the own-bubble background and
                // have no avatar.
                params.gravity = Gravity.RIGHT;
                MarginLayoutParamsCompat.setMarginStart(params, mMargin * 2);
                growingMessage.setLayoutParams(params);
                growingMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                growingMessage.setTextColor(Color.WHITE);
                growingMessage.setText(message.text);
                growingMessage.setGravity(Gravity.CENTER_VERTICAL);
                growingMessage.setMinHeight(mAvatarSize);
                growingMessage.setBackgroundResource(mOwnBubbleImageResId);

                return growingMessage;
            }
        }

        /**
         * One scripted line: text is the bubble content, and null makes a spacer instead.
         * sleepTime is the delay in milliseconds before it appears. isOwn picks the right-aligned
         * own bubble over the friend row.
         */
        public static class Message {
            public String text;
            public long sleepTime;
            public boolean isOwn;
        }
    }

}
