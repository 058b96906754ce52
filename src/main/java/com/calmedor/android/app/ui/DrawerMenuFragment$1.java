/*
 * Forwards a click to the fragment's selectDrawerMenuItem with the Integer stored on the clicked
 * view under a fixed tag key.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class DrawerMenuFragment$1 implements View.OnClickListener {
    final DrawerMenuFragment fragment;

    DrawerMenuFragment$1(DrawerMenuFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public void onClick(View view) {
        fragment.selectDrawerMenuItem(((Integer) view.getTag(2131755021)).intValue());
    }
}
