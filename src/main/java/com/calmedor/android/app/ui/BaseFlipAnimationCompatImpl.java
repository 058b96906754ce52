/*
 * Fallback flip with no animation: each start call swaps the views at once, hiding the outgoing
 * one and showing the incoming one, so nothing is ever reported as started.
 */
package com.calmedor.android.app.ui;

import android.view.View;

class BaseFlipAnimationCompatImpl implements FlipAnimationCompatImpl {

    @Override
    public boolean isFlipInStarted() {
        return false;
    }

    @Override
    public boolean isFlipOutStarted() {
        return false;
    }

    @Override
    public void prepare(View any) {
    }

    /**
     * The incoming view comes first here, while startFlipOut takes the outgoing view first.
     */
    @Override
    public void startFlipIn(View in, View out) {
        out.setEnabled(true);
        out.setVisibility(View.INVISIBLE);
        in.setVisibility(View.VISIBLE);
    }

    @Override
    public void startFlipOut(View out, View in) {
        out.setVisibility(View.INVISIBLE);
        out.setEnabled(true);
        in.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopFlipIn() {
    }

    @Override
    public void stopFlipOut() {
    }
}
