/*
 * Wraps a private AsyncTask and forwards its four callbacks to overridable methods, so subclasses
 * get the AsyncTask life cycle without extending it. cancel, isCancelled and getStatus query the
 * same wrapped task, and execute returns this so calls can chain.
 */
package com.alsavio.bcrop.cropper;

import android.os.AsyncTask;

/**
 * Background task with the AsyncTask life cycle (pre, background, post or cancelled on the main
 * thread) whose execute returns the task itself.
 */
public abstract class BaseTask<P, G, R> {

    public enum Status { PENDING, RUNNING, FINISHED }

    /**
     * There is one AsyncTask per instance, so a BaseTask can be executed once; AsyncTask throws
     * IllegalStateException on a second execute.
     */
    private final AsyncTask<P, G, R> task = new AsyncTask<P, G, R>() {
        @Override
        protected void onPreExecute() {
            BaseTask.this.onPreExecute();
        }

        @Override
        protected R doInBackground(P... params) {
            return BaseTask.this.doInBackground(params);
        }

        @Override
        protected void onPostExecute(R result) {
            BaseTask.this.onPostExecute(result);
        }

        @Override
        protected void onCancelled(R result) {
            BaseTask.this.onCancelled(result);
        }
    };

    protected abstract R doInBackground(P... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(R result) {
    }

    protected void onCancelled(R result) {
    }

    public final boolean isCancelled() {
        return task.isCancelled();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

    public final Status getStatus() {
        // Maps by constant name, which needs this enum to match AsyncTask.Status name for name.
        return Status.valueOf(task.getStatus().name());
    }

    @SafeVarargs
    public final BaseTask<P, G, R> execute(P... params) {
        task.execute(params);
        return this;
    }
}
