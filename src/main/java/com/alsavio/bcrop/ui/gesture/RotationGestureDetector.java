package com.alsavio.bcrop.ui.gesture;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Derives an angle from the pointers' average spread around their focal point and reports begin,
 * update and end to the listener.
 */
public class RotationGestureDetector {

    private final Context context;
    private final int   touchSlop;
    private final float angleThreshold;
    private final OnRotationGestureListener listener;

    private int     signX;
    private int     signY;
    private float   lastAngle;
    private float   focusX;
    private float   focusY;
    private float   currentSpan;
    private float   currentSpanX;
    private float   currentSpanY;
    private float   startSpan;
    private float   startSpanX;
    private float   startSpanY;
    private long    startTime;
    private long    eventTime;
    private boolean rotating;

    public RotationGestureDetector(Context context, OnRotationGestureListener listener) {
        this.context = context;
        this.listener = listener;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.angleThreshold = 2.5f;
        // Twice the platform slop: a smaller span never starts a rotation and ends a running one.
        this.touchSlop = configuration.getScaledTouchSlop() * 2;
    }

    /**
     * Processes a motion event and either starts rotating or continues rotating if necessary.
     *
     * @param event The event to process.
     * @return always true.
     */
    public boolean processMotionEvent(@NonNull MotionEvent event) {
        final int action = event.getActionMasked();
        final int count = event.getPointerCount();
        // Up or cancel ends any running rotation, and nothing else is computed for that event.
        final boolean anyUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        final long timestamp = event.getEventTime();
        eventTime = timestamp;

        if (action == MotionEvent.ACTION_DOWN || anyUp) {
            if (rotating) {
                listener.onRotationEnd(this);
                rotating = false;
                lastAngle = 0;
            }
            if (anyUp) return true;
        }

        final boolean firstTouch = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP;
        final boolean secondUp = action == MotionEvent.ACTION_POINTER_UP;
        // On a pointer-up the lifting pointer is left out, so focus and spread describe the
        // pointers that remain.
        final int skipIndex = secondUp ? MotionEventCompat.getActionIndex(event) : -1;
        final int focusCount = secondUp ? count - 1 : count;

        // Determine focal point
        float sumX = 0, sumY = 0;
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) continue;
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        final float focusX = sumX / focusCount;
        final float focusY = sumY / focusCount;

        // Determine average deviation from focal point
        float devSumX = 0, devSumY = 0;
        boolean hasTrigInputs = false;
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) continue;

            final float x = event.getX(i);
            final float y = event.getY(i);
            devSumX += Math.abs(x - focusX);
            devSumY += Math.abs(y - focusY);

            if (!hasTrigInputs) {
                // Signs come only from the first counted pointer's side of the focus and fix the
                // quadrant atan2 sees.
                signX = x <= focusX ? 1 : -1;
                signY = y <= focusY ? -1 : 1;
                hasTrigInputs = true;
            }
        }

        // Mean absolute deviation doubled: pointers at x 0 and 100 give focus 50, devSumX 100,
        // devX 100 / 2 * 2 = 100.
        final float devX = devSumX / focusCount * 2;
        final float devY = devSumY / focusCount * 2;
        final float span = (float) Math.hypot(devX, devY);
        final float angle = (float) Math.toDegrees(Math.atan2(devY * signY, devX * signX));

        // We may have prematurely recognized this event if we've up and down within the touch slop
        // of the gesture detector.
        final boolean wasInProgress = rotating;
        this.focusX = focusX;
        this.focusY = focusY;

        // A pointer change or a span under the slop ends the rotation; the listener is told before
        // the state resets.
        if (rotating && (span < touchSlop || firstTouch)) {
            listener.onRotationEnd(this);
            rotating = false;
            lastAngle = angle;
        }

        // A pointer change rebases the start spans and lastAngle, so the new pointer set does not
        // count as a turn.
        if (firstTouch) {
            this.currentSpanX = currentSpanX = this.startSpanX = devX;
            currentSpanY = this.startSpanY = devY;
            startSpan = currentSpan = span;
            lastAngle = angle;
        }

        // Begin needs a span at or above the slop, and either a rotation that was just ended by
        // this event or a turn of more than angleThreshold (2.5 degrees) from lastAngle.
        if (!rotating && span >= touchSlop && (wasInProgress || Math.abs(angle - lastAngle) > angleThreshold)) {
            currentSpanX    = startSpanX    = devX;
            currentSpanY    = startSpanY    = devY;
            currentSpan     = startSpan     = span;
            startTime       = eventTime;
            // The listener may refuse by returning false; updates are then not delivered.
            rotating        = listener.onRotationBegin(this);
        }

        if (action == MotionEvent.ACTION_MOVE) {
            currentSpanX = devX;
            currentSpanY = devY;
            currentSpan = span;

            boolean updatePrev = true;
            // True rebases the start spans to the current ones; false keeps them, so
            // getRotationDegrees measures from the older start.
            if (rotating) updatePrev = listener.onRotationUpdate(this);

            if (updatePrev) {
                startSpanX = currentSpanX;
                startSpanY = currentSpanY;
                startSpan = currentSpan;
                startTime = eventTime;
            }
        }

        return true;
    }

    /**
     * Returns the x coordinate of the gesture's focal point.
     */
    public float getFocusX() {
        return focusX;
    }

    /**
     * Returns the y coordinate of the gesture's focal point.
     */
    public float getFocusY() {
        return focusY;
    }

    /**
     * Return the rotation delta in degrees from the last rotation event. Return a positive or
     * negative value in the range {@code [-180, 180]} depending on the direction of the rotation.
     *
     * @return The rotation difference in degrees, in range {@code [-180, 180]}.
     */
    public float getRotationDegrees() {
        final float prevX = startSpanX;
        final float prevY = startSpanY;
        final float x = currentSpanX;
        final float y = currentSpanY;
        // Rotation.
        float delta = (float) Math.toDegrees(Math.atan2(prevY * signY, prevX * signX) - Math.atan2(y * signY, x * signX)) % 360;
        // Keep it in the [-180, 180] range.
        if (delta < -180) delta += 360;
        else if (delta > 180) delta -= 360;
        return delta;
    }

    public interface OnRotationGestureListener {

        /**
         * Invoked when a rotation gesture has beings.
         *
         * @param detector The rotation detector generating events.
         * @return Whether the rotate gesture should continue.
         */
        boolean onRotationBegin(RotationGestureDetector detector);

        /**
         * Invoked each time one of the pointers moves in a way that impacts the rotation of two
         * fingers.
         *
         * @param detector The rotation detector generating events.
         * @return Whether the rotation state should be reset to begin gesture again.
         */
        boolean onRotationUpdate(RotationGestureDetector detector);

        /**
         * Invoked when a rotation gesture has concluded.
         *
         * @param detector The rotation detector generating events.
         */
        void onRotationEnd(RotationGestureDetector detector);
    }

    /**
     * Accepts every begin and returns false from updates, so the start spans stay where the
     * rotation began.
     */
    public static class RotateGestureListener implements OnRotationGestureListener {

        @Override
        public boolean onRotationBegin(RotationGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onRotationUpdate(RotationGestureDetector detector) {
            return false;
        }

        @Override
        public void onRotationEnd(RotationGestureDetector detector) {
        }
    }
}
