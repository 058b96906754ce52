/*
 * Runs a fling of a TransformImageView frame by frame. The constructor sets FLING and starts an
 * OverScroller, and each run posts itself again while the scroller is still moving. Each frame
 * translates by the scroller's change since the previous frame, so offsets added elsewhere are
 * kept. When the scroller stops, the view is told, its state is reset only if it is still FLING,
 * and the image is centered.
 */
package com.alsavio.bcrop.ui.widget;

import android.support.v4.view.ViewCompat;
import android.widget.OverScroller;

import java.lang.ref.WeakReference;

/**
 * Fling of a TransformImageView: the scroller moves the image's left/top within the given ranges;
 * the image is centered when it stops.
 */
final class FlingAnimator implements Runnable {

    private final WeakReference<TransformImageView> viewRef;
    private final OverScroller scroller;
    /**
     * Last scroller position already applied; each frame's delta is measured from it.
     */
    private int lastX;
    private int lastY;

    FlingAnimator(TransformImageView view, int startX, int startY, int velocityX, int velocityY,
                  int minX, int maxX, int minY, int maxY) {
        view.setState(TransformState.FLING);
        view.onFlingStart();
        viewRef = new WeakReference<>(view);
        lastX = startX;
        lastY = startY;
        scroller = new OverScroller(view.getContext(), TransformImageView.INTERPOLATOR);
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    void cancel() {
        scroller.abortAnimation();
    }

    @Override
    public void run() {
        final TransformImageView view = viewRef.get();
        // With the view gone, the scroller stops and the run does not post itself again.
        if (view == null) {
            scroller.abortAnimation();
            return;
        }
        if (scroller.computeScrollOffset()) {
            final int x = scroller.getCurrX();
            final int y = scroller.getCurrY();
            view.translateBy(x - lastX, y - lastY);
            lastX = x;
            lastY = y;
            ViewCompat.postOnAnimation(view, this);
        } else {
            view.onFlingEnd();
            if (view.state == TransformState.FLING) {
                view.setState(TransformState.NONE);
            }
            view.center();
        }
    }
}
