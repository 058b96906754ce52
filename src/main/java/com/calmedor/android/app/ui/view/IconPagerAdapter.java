/*
 * Declares a contract that maps a pager page position to an icon resource id.
 */
package com.calmedor.android.app.ui.view;

public interface IconPagerAdapter {
    int getPageIconResId(int position);
}
