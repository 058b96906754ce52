/*
 * Listens for the cancel-request broadcast and removes the first request whose user id matches the
 * int extra (0 when absent), unless that request is the page being shown. A matching user on
 * another page is dropped from the list and the pager is refreshed.
 */
package com.calmedor.android.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.SurfUser;

class CancelRequestReceiver extends BroadcastReceiver {

    final RequestActivity activity;

    CancelRequestReceiver(final RequestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WMApp.ACTION_CANCEL_REQUEST.equals(intent.getAction())) {
            int userId = intent.getIntExtra(WMApp.EXTRA_USER_ID, 0);
            for (int i = 0; i < activity.mRequests.size(); i++) {
                SurfUser u = activity.mRequests.get(i);
                if (u.id == userId) {
                    if (i != activity.mCurrentPosition) {
                        //текущую страницу не удаляем
                        activity.mRequests.remove(activity.mRequests.get(i));
                        // The refresh makes the adapter's getItemPosition recheck each page,
                        // rebuilding those whose user moved or vanished.
                        activity.mPagerAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    }
}
