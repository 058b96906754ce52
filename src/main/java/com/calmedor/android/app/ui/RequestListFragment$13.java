/*
 * Orders requests so opened ones come before unopened ones; two requests with the same flag
 * compare equal, so a stable sort keeps their existing order.
 */
package com.calmedor.android.app.ui;

import com.calmedor.android.app.model.RequestUser;

import java.util.Comparator;

class RequestListFragment$13 implements Comparator<RequestUser> {
    final RequestListFragment fragment;

    RequestListFragment$13(RequestListFragment requestListFragment) {
        this.fragment = requestListFragment;
    }

    @Override
    public int compare(RequestUser a, RequestUser b) {
        if (a.isOpened == b.isOpened) {
            return 0;
        }
        if (a.isOpened) {
            return -1;
        }
        return 1;
    }
}
