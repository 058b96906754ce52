/*
 * Invites the user to share a help message for the photo-of-the-day contest, showing their own
 * avatar above an action button. A tap logs an analytics event, opens the share flow with the text
 * and link from Config, and then closes the dialog.
 */
package com.calmedor.android.app.ui.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.Config;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.UIUtils;

public class PhotoOfDayShareDFragment extends NoTitleDialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_photo_of_day_share, container, false);

        // set own avatar photo
        UIUtils.setMyProfileAvatar((ImageView) view.findViewById(R.id.iv_avatar),
            getResources().getDimensionPixelSize(R.dimen.ratings_photo_size));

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
                // Ignores taps arriving while the fragment is not resumed, so no share is started
                // and no dismiss is attempted during state transitions.
                if (!isResumed()) {
                    return;
                }
                AnalyticsManager.sendEvent("Tap::PhotoOfDay::ShareHelp");
                final Context context = v.getContext();
                // The shared body is the help text followed by its link on a new line.
                final String text = Config.sShareHelpText + "\n" + Config.sShareHelpLink;
                HelpUtils.shareText(context, "", context.getString(R.string.ratings_share),
                    Config.sShareHelpTitle, text);
                safeDismiss();
            }
        });
        return view;
    }
}
