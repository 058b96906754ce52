package com.alsavio.bcrop.task;

/**
 * Implemented by the crop screen. Status codes: 0 input ready, -1 crop saved, 1 input missing,
 * 2 input or output can't be opened, 3 image can't be decoded, 4 out of memory.
 */
public interface LoadCallback {

    void showProgress();

    void onLoadStatus(int status);
}
