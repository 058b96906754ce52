/*
 * Click handler that opens the get-more dialog over the fragment's activity, passing true as the
 * dialog's flag.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.util.UIUtils;

class RequestListFragment$1 implements View.OnClickListener {
    final RequestListFragment fragment;

    RequestListFragment$1(RequestListFragment requestListFragment) {
        this.fragment = requestListFragment;
    }

    @Override
    public void onClick(View v) {
        UIUtils.showGetMoreDialog(this.fragment.getActivity(), true);
    }
}
