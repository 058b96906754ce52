/*
 * Listener that does a flip-out's view swap when its animation starts: it hides and re-enables the
 * outgoing view and shows the incoming view.
 */
package com.calmedor.android.app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HCFlipOutListener extends AnimatorListenerAdapter {

    final View outView, inView;
    final StickerDetailsFragment.HCFlipAnimationCompatImpl owner;

    HCFlipOutListener(StickerDetailsFragment.HCFlipAnimationCompatImpl owner, View outView, View inView) {
        this.owner = owner;

        this.outView = outView;
        this.inView = inView;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        outView.setVisibility(View.INVISIBLE);
        outView.setEnabled(true);
        inView.setVisibility(View.VISIBLE);
    }
}
