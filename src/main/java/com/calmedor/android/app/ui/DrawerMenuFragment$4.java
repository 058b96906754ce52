/*
 * Runs on each scroll of the featured grid. It marks the photo of each laid-out visible row as
 * completely visible only while the drawer is open and the row is fully on screen. Once per
 * fragment instance, a non-guest whose last fully visible position reaches 5 * spanCount (20 with
 * 4 spans) gets the seen_featured_promo check.
 */
package com.calmedor.android.app.ui;

import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

class DrawerMenuFragment$4 extends android.support.v7.widget.RecyclerView.OnScrollListener {
    final DrawerMenuFragment fragment;
    final int val$spanCount;

    DrawerMenuFragment$4(DrawerMenuFragment fragment1, int spanCount) {
        super();
        fragment = fragment1;
        val$spanCount = spanCount;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        LinearLayoutManager linearlayoutmanager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstIndex = linearlayoutmanager.findFirstVisibleItemPosition();
        int firstCompletelyIndex = linearlayoutmanager.findFirstCompletelyVisibleItemPosition();
        int lastIndex = linearlayoutmanager.findLastVisibleItemPosition();
        int lastCompletelyIndex = linearlayoutmanager.findLastCompletelyVisibleItemPosition();
        // -1 means there are no visible rows, so nothing is marked.
        if (firstIndex != -1 && lastIndex != -1) {
            for (int i = firstIndex; i <= lastIndex; i++) {
                DrawerMenuFragment$FeaturedAdapter$ViewHolder holder;
                // Rows that are not laid out give a null holder, and rows without a photo view are
                // skipped.
                if ((holder = (DrawerMenuFragment$FeaturedAdapter$ViewHolder) recyclerView.findViewHolderForAdapterPosition(i)) != null && holder.photo != null)
                    holder.photo.setCompletelyVisible(fragment.mCallbacks != null && fragment.mCallbacks.isDrawerMenuOpened() && i >= firstCompletelyIndex && i <= lastCompletelyIndex);
            }
        }
        // Show the featured promo once, after the user has scrolled past five rows
        if (!fragment.mIsAsGuest && lastCompletelyIndex >= 5 * val$spanCount && !fragment.mIsFeaturedPromoChecked) {
            // Set before the preference read, so the check runs at most once per fragment even
            // when the dialog fails.
            fragment.mIsFeaturedPromoChecked = true;
            SharedPreferences sharedpreferences = recyclerView.getContext()
                    .getSharedPreferences("version_info", 0);
            if (!sharedpreferences.getBoolean("seen_featured_promo", false)) {
                if (!fragment.mIsInTop)
                    try {
                        fragment.showTopActionDialog();
                    } catch (Exception exception) {
                    }
                // The flag is written even when the dialog was skipped because mIsInTop was true.
                sharedpreferences.edit().putBoolean("seen_featured_promo", true)
                        .apply();
            }
        }
    }
}
