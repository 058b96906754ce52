/*
 * Reacts to three broadcasts from the operation service on behalf of the activity. A user update
 * shows a success or failure toast and, unless only profile data changed, refreshes the drawer
 * menu. An app version warning shows an update dialog if none is showing, and a resend email
 * result shows the service's message. Other actions are only logged.
 */
package com.calmedor.android.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.calmedor.android.app.R;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.dialog.UpdateAppVersionDialogFragment;
import com.calmedor.android.app.util.LogUtils;

class UpdateBroadcastReceiver extends BroadcastReceiver {
    final BaseActivity activity;

    UpdateBroadcastReceiver(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        LogUtils.dt("BaseActivity", "BroadcastReceiver: action = " + action);
        if (OperationIntentService.ACTION_USER_UPDATE.equals(action)) {
            // A missing result extra defaults to false and so shows the failure toast.
            final boolean result = intent.getBooleanExtra(OperationIntentService.EXTRA_RESULT, false);
            if (result) {
                Toast.makeText(activity, R.string.user_update_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, R.string.user_update_fail, Toast.LENGTH_SHORT).show();
            }

            final boolean isProfileData = intent.getBooleanExtra(OperationIntentService.EXTRA_IS_PROFILE_DATA, false);
            if (!isProfileData) {
                // The data is updated, so the drawer menu is refreshed now.
                FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
                if (supportFragmentManager != null) {
                    // The drawer fragment is looked up in the main container only while the
                    // activity has no reference yet, and a found instance is kept for later
                    // broadcasts.
                    if (activity.mDrawerMenuFragment == null) {
                        Fragment fragment = supportFragmentManager.findFragmentById(R.id.base_activity_fragment_container_id);
                        if (fragment instanceof DrawerMenuFragment) {
                            activity.mDrawerMenuFragment = (DrawerMenuFragment) fragment;
                        }
                    }
                    if (activity.mDrawerMenuFragment != null) {
                        activity.mDrawerMenuFragment.updateCollection();
                    }
                }
            }
        }
        else if (OperationIntentService.ACTION_APP_VERSION_NEED_UPDATE.equals(action)) {
            try {
                // The tag check keeps repeated broadcasts from stacking dialogs; any exception
                // thrown while showing, such as after state was saved, just leaves the dialog
                // unshown.
                if (activity.getSupportFragmentManager().findFragmentByTag("updateAppVersionDialog") == null) {
                    UpdateAppVersionDialogFragment cd = new UpdateAppVersionDialogFragment();
                    cd.show(activity.getSupportFragmentManager(), "updateAppVersionDialog");
                }
            } catch (Exception ex) {
                // The dialog is simply not shown
            }
        }
        else if (OperationIntentService.ACTION_RESEND_EMAIL.equals(action)) {
            String message = intent.getStringExtra(OperationIntentService.EXTRA_RESULT_MESSAGE);
            // A null or empty message shows no toast.
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
