/*
 * Click listener for the reject button. When the current page index lies inside the request list,
 * it wraps that user in a RequestUser and opens the reject dialog for that position. An index out
 * of range, such as -1, does nothing.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.model.RequestUser;
import com.calmedor.android.app.model.SurfUser;

class RequestActivity$2 implements View.OnClickListener {

    final RequestActivity activity;

    RequestActivity$2(final RequestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        //отмена
        if (activity.mCurrentPosition >= 0 && activity.mCurrentPosition < activity.mRequests.size()) {
            final SurfUser surfUser = activity.mRequests.get(activity.mCurrentPosition);
            final RequestUser requestUser = new RequestUser(surfUser);
            RequestListFragment.showRejectDialog(requestUser, null, activity.mCurrentPosition, activity.getSupportFragmentManager());
        }
    }
}
