/*
 * Handles a tap on the promo dialog by dismissing the fragment first and then calling onPromoClick
 * on its callbacks, if any are set.
 */
package com.calmedor.android.app.ui.dialog;

import android.view.View;

class PromoDialogClickListener implements View.OnClickListener
{
    final PromoDialogFragment fragment;

    PromoDialogClickListener(PromoDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.safeDismiss();
        if (fragment.mCallbacks != null) {
            fragment.mCallbacks.onPromoClick();
        }
    }
}
