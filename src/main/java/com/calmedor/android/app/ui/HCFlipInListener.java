/*
 * Listener that does a flip-in's view swap when its animation starts: it re-enables the outgoing
 * view, hides it and shows the incoming view.
 */
package com.calmedor.android.app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HCFlipInListener extends AnimatorListenerAdapter {

    final View outView, inView;
    final StickerDetailsFragment.HCFlipAnimationCompatImpl owner;

    HCFlipInListener(StickerDetailsFragment.HCFlipAnimationCompatImpl owner, View outView, View inView) {
        this.owner = owner;

        this.outView = outView;
        this.inView = inView;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        outView.setEnabled(true);
        outView.setVisibility(View.INVISIBLE);
        inView.setVisibility(View.VISIBLE);
    }
}
