/*
 * Replaces a ProgressDialog's own content with a heart-beat animation layout on a transparent
 * window. createAndShow builds an indeterminate dialog that is cancelled with Back but not by
 * touches outside it. It requires the activity to be its OnCancelListener, so the activity hears
 * each cancel.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.calmedor.android.app.R;
import com.calmedor.android.app.util.UIUtils;

/**
 * A progress dialog showing a beating heart.
 */
public class HeartProgressDialog extends ProgressDialog {

    private static final String TAG = "HeartProgressDialog";

    public HeartProgressDialog(Context context) {
        super(context);
    }

    public HeartProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.empty_progress);

        // getDimension returns float pixels, which the cast truncates; for example, 48.75 becomes
        // 48.
        int customSize = (int) getContext().getResources().getDimension(R.dimen.progress_size);
        UIUtils.setupHeartBeatProgress(findViewById(R.id.empty_progress_layout), customSize);

        // The transparent background leaves only the heart animation visible over the activity.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static ProgressDialog createAndShow(Activity context) {
        // Checked before any dialog is built, so a host that is not an OnCancelListener gets an
        // IllegalStateException and nothing is shown.
        if (!(context instanceof DialogInterface.OnCancelListener)) {
            throw new IllegalStateException("Activity must implement DialogInterface.OnCancelListener.");
        }

        HeartProgressDialog progress = new HeartProgressDialog(context);
        progress.setIndeterminate(true);
        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(true);
        progress.setOnCancelListener((DialogInterface.OnCancelListener) context);
        progress.show();
        return progress;
    }
}
