/*
 * Click handler that sends the user to the store screen through the fragment's startStoreActivity.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class RequestListFragment$6 implements View.OnClickListener {
    final RequestListFragment fragment;

    RequestListFragment$6(RequestListFragment requestListFragment) {
        this.fragment = requestListFragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.startStoreActivity();
    }
}
