/*
 * Shows a sale promotion dialog whose single button logs a tap event, opens StoreActivity with a
 * slide transition and dismisses. Every resume writes Long.MAX_VALUE under
 * PREF_TIME_SHOW_SALE_DIALOG and logs a shown event.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.StoreActivity;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.PrefUtils;

public class SaleDialogFragment extends NoTitleDialogFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_sale, container, false);
        Button actionBtn = (Button) v.findViewById(R.id.btn_action);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                // Taps are ignored while not resumed or once detached, because starting the
                // activity and setting its transition both need the activity.
                if (!isResumed() || activity == null) {
                    return;
                }

                AnalyticsManager.sendEvent("Tap::SalesPopup::Store");

                Intent intent = new Intent(activity, StoreActivity.class);
                startActivity(intent);
                // Must come right after startActivity so it applies to that transition.
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                safeDismiss();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the write and the shown event repeat each time the dialog comes
        // back to the foreground, e.g. after rotation.
        PrefUtils.getSharedPreferences(getActivity()).edit()
                .putLong(PrefUtils.PREF_TIME_SHOW_SALE_DIALOG, Long.MAX_VALUE)
                .apply();
        AnalyticsManager.sendEvent("Event::Sales::PopupShown");
    }
}
