/*
 * Contract for swapping two views with a flip, giving start, stop and started checks for each
 * direction.
 */
package com.calmedor.android.app.ui;

import android.view.View;

interface FlipAnimationCompatImpl {
    boolean isFlipInStarted();

    boolean isFlipOutStarted();

    void prepare(View any);

    void startFlipIn(View in, View out);

    void startFlipOut(View out, View in);

    void stopFlipIn();

    void stopFlipOut();
}
