package com.alsavio.bcrop.task;

import com.alsavio.bcrop.cropper.BaseTask;

/**
 * Background job of the crop screen (loading and saving).
 */
abstract class AsyncJob<P, G, R> extends BaseTask<P, G, R> {
}
