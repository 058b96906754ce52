/*
 * Shows a prompt to update the app, with the installed version name in its message. The action
 * button logs an update analytics event with the current version code and name, dismisses the
 * dialog and opens the app's store page. Cancelling logs a cancel event and pushes back the next
 * reminder time stored in the "version_info" preferences. Only the cancel path changes that
 * schedule; the action button leaves the stored times as they are.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.PackageUtils;

import java.util.HashMap;

public class UpdateAppVersionDialogFragment extends NoTitleDialogFragment {

    public UpdateAppVersionDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_update_app_version, container, false);

        TextView messageView = (TextView) contentView.findViewById(R.id.message);
        messageView.setText(getString(R.string.app_version_update_message,
                PackageUtils.getAppVersionName(getContext())));

        Button action = (Button) contentView.findViewById(R.id.btn_action);
        // Below API 14 the button's text transformation is cleared, so the label shows as written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            action.setTransformationMethod(null);
        }
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                // Taps are ignored once the fragment is detached or no longer resumed, so a late
                // tap cannot dismiss the dialog or open the store.
                if (activity == null || !isResumed())
                    return;
                long versionCode = PackageUtils.getAppVersionCode(activity);
                String versionName = PackageUtils.getAppVersionName(activity);
                HashMap<String, Object> eventData = new HashMap<>();
                eventData.put("oldVersion", versionCode);
                eventData.put("oldVersionName", versionName);
                AnalyticsManager.sendEvent("Event::System::AppUpdate", eventData);
                // The activity was captured before dismissing, so opening the store still has a
                // context after the dialog goes away.
                safeDismiss();
                PackageUtils.openAppPageInStore(activity.getPackageName(), activity);
            }
        });
        return contentView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Uses the application context, so the analytics and preference work does not depend on
        // the fragment still being attached.
        Context context = WMApp.getApp();
        long oldVersion = PackageUtils.getAppVersionCode(context);
        String oldVersionName = PackageUtils.getAppVersionName(context);
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("oldVersion", oldVersion);
        eventData.put("oldVersionName", oldVersionName);
        AnalyticsManager.sendEvent("Event::System::AppUpdate[Cancel]", eventData);
        //remind next day
        SharedPreferences prefs = context.getSharedPreferences("version_info", Context.MODE_PRIVATE);
        long now = prefs.getLong("last_check", 0);
        long timeout = prefs.getLong("next_check", 0);
        // Doubles the gap between last_check and next_check, with a floor of one day, and counts
        // it from last_check rather than from the current time. With last_check T and next_check
        // T+12h the gap becomes 24h, which is not more than a day, so next_check becomes T+1 day.
        // A 2-day gap gives T+4 days. With both keys missing, next_check becomes one day after
        // zero.
        timeout = (timeout - now) * 2;
        if (timeout <= DateUtils.DAY_IN_MILLIS) {
            timeout = now + DateUtils.DAY_IN_MILLIS;
        } else {
            timeout = now + timeout;
        }

        prefs.edit().putLong("next_check", timeout).apply();

        super.onCancel(dialog);
    }
}
