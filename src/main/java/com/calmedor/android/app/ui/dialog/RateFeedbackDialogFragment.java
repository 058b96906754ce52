/*
 * Follow-up dialog for low app ratings. It shows a message naming the app. Tapping the thanks text
 * while the fragment is resumed opens the feedback screen and closes the dialog. Tapping anywhere
 * else on the root view only closes it. Window setup matches the other rating dialogs: no title,
 * transparent background and a 0.7 dim.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.FeedbackActivity;
import com.calmedor.android.app.util.LogUtils;

public class RateFeedbackDialogFragment extends DialogFragment {
    private static final String TAG = LogUtils.makeLogTag("RateFeedbackDialogFragment");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_rate_feedback, container, false);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here records nothing. The rating was already stored before this dialog
                // appeared.
                safeDismiss();
            }
        });

        TextView textView = (TextView) rootView.findViewById(R.id.text_text);
        textView.setText(getString(R.string.rate_app_feedback_message, getString(R.string.app_name)));

        rootView.findViewById(R.id.text_thanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against starting an activity from a fragment that is no longer in the
                // foreground, for example on a second tap after dismissal has begun.
                if (isResumed()) {
                    startActivity(new Intent(v.getContext(), FeedbackActivity.class));
                    safeDismiss();
                }
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Transparent background and no title, so the layout draws the whole card. The dim is
        // applied only on API 14 and later.
        final AppCompatDialog dialog = new AppCompatDialog(getActivity(), getTheme());

        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.getWindow().setDimAmount(0.7f);
        }

        return dialog;
    }

    /**
     * Only defers to the superclass. A cancel here has no side effects beyond closing.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Falls back to dismissing with state loss when dismiss() throws because the host's state is
     * already saved.
     */
    void safeDismiss() {
        try {
            dismiss();
        } catch (final IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }
}
