package com.alsavio.bcrop.ui.widget;

/**
 * What a TransformImageView is doing; one at a time.
 */
enum TransformState {
    NONE, DRAG, ZOOM, ROTATE, FLING, ANIMATE_ZOOM, ANIMATE_ROTATE, ANIMATE_MOVE
}
