/*
 * Broadcast receiver for the enter screen that acts only on ACTION_APP_VERSION_NEED_UPDATE from
 * OperationIntentService, by showing an update dialog. Every other action is only logged.
 */
package com.calmedor.android.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.dialog.UpdateAppVersionDialogFragment;
import com.calmedor.android.app.util.LogUtils;

    class EnterActivityNew$8 extends BroadcastReceiver
    {
        final EnterActivityNew this$0;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            LogUtils.dt(EnterActivityNew.TAG, (new StringBuilder()).append("BroadcastReceiver: action = ").append(action).toString());
            if (OperationIntentService.ACTION_APP_VERSION_NEED_UPDATE.equals(action))
            {
                // show commits a fragment transaction, which throws once the activity has saved
                // its state.
                try
                {
                    // Checking for the fragment tag keeps repeated broadcasts from stacking
                    // several update dialogs.
                    if (this$0.getSupportFragmentManager().findFragmentByTag("updateAppVersionDialog") == null)
                    {
                        (new UpdateAppVersionDialogFragment()).show(this$0.getSupportFragmentManager(), "updateAppVersionDialog");
                    }
                }
                catch (Exception exception)
                {
                    // failing to show the update dialog is ignored
                }
            }
        }

        EnterActivityNew$8(EnterActivityNew activity)
        {
            super();
            this$0 = activity;
        }
    }
