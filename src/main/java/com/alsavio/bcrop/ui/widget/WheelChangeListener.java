package com.alsavio.bcrop.ui.widget;

/**
 * Drags of a HorizontalWheelView.
 */
public interface WheelChangeListener {

    void onRotateStarted();

    /**
     * @param offsetX   step of this move, opposite to the finger
     * @param maxOffset total offset of the current drag
     */
    void onRotateChanged(float offsetX, float maxOffset);

    void onRotateEnded();
}
