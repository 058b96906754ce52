/*
 * Runs requests off a single dispatcher thread. enqueue adds a request unless one with the same
 * key is still waiting. run() takes each request in turn and hands it to the priority executor or
 * to a BackgroundExecutor, where performRequest makes the HTTP calls with retries. Deduplication
 * only sees the queue, so a request already taken for execution does not block a new one with the
 * same key. cancelAll clears waiting work and interrupts this thread, which ends the run loop;
 * requests already handed to executors keep running.
 */
package com.yandex.metrica.impl;

import com.yandex.metrica.impl.ob.BackgroundExecutor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

class RequestDispatcher extends Thread {
    private final BlockingQueue<RequestKey> queue = new LinkedBlockingQueue<>();
    private final Object queueLock = new Object();
    private final Executor priorityExecutor;
    private Executor defaultExecutor;
    private RequestKey current;

    public RequestDispatcher(Executor priorityExecutor) {
        this.priorityExecutor = priorityExecutor;
        this.defaultExecutor = new BackgroundExecutor();
    }

    public void enqueue(Request request) {
        // The lock makes the contains check and the offer one step for concurrent callers of
        // enqueue.
        synchronized (this.queueLock) {
            RequestKey key = new RequestKey(request);
            if (!containsRequest(key)) {
                this.queue.offer(key);
            }

        }
    }

    public void cancelAll() {
        this.current = null;
        this.queue.clear();
        this.interrupt();
    }

    @Override
    public void run() {
        while(!Thread.currentThread().isInterrupted()) {
            try {
                this.current = this.queue.take();
                Request request = this.current.request;
                // execute only hands the request off, and the loop goes straight back to take the
                // next key.
                Executor executor = request.isPriority() ? this.priorityExecutor : this.defaultExecutor;
                executor.execute(new RequestRunnable(request));
            } catch (InterruptedException e) {
                // Restoring the flag lets the loop condition see it, so the thread exits.
                Thread.currentThread().interrupt();
            } finally {
                this.current = null;
            }
        }

    }

    public boolean isQueued(Request request) {
        return this.containsRequest(new RequestKey(request));
    }

    private boolean containsRequest(RequestKey key) {
        return this.queue.contains(key);
    }

    void performRequest(Request request) throws InterruptedException {
        // When shouldRetry is false, no connection is attempted and onComplete is still called.
        boolean loop = request.shouldRetry();
        int attempt = 0;

        while (!Thread.currentThread().isInterrupted() && loop) {
            ++attempt;
            OutputStream output = null;
            BufferedOutputStream bufferedOutput = null;
            InputStream input = null;
            BufferedInputStream bufferedInput = null;
            HttpURLConnection connection = null;

            try {
                URL url = new URL(request.getUrl());
                connection = (HttpURLConnection)url.openConnection();
                connection.setConnectTimeout(Request.RequestTimeouts.TIMEOUT_MS);
                connection.setReadTimeout(Request.RequestTimeouts.TIMEOUT_MS);
                connection.setDoInput(true);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", ConnectionTypes.buildUserAgent("com.yandex.mobile.metrica.sdk"));
                // Output is written only for method code 2 with a non-empty body; the same
                // encoding value is sent as both Accept-Encoding and Content-Encoding.
                if (2 == request.getMethod()) {
                    byte[] body = request.getBody();
                    if (body != null && body.length > 0) {
                        String contentEncoding = request.getContentEncoding();
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Accept-Encoding", contentEncoding);
                        connection.setRequestProperty("Content-Encoding", contentEncoding);
                        output = connection.getOutputStream();
                        bufferedOutput = new BufferedOutputStream(output, body.length);
                        bufferedOutput.write(request.getBody());
                        bufferedOutput.flush();
                        ConnectionTypes.closeQuietly(output);
                    }
                }

                int statusCode = connection.getResponseCode();
                // The code and headers are stored before the body is read, so they are kept even
                // if reading the body throws.
                request.setResponseCode(statusCode);
                request.setResponseHeaders(connection.getHeaderFields());
                // The response body is read for every status except 400 and 500
                boolean gotError = statusCode == 400 || statusCode == 500;
                if (!gotError) {
                    input = connection.getInputStream();
                    bufferedInput = new BufferedInputStream(input, 8000);
                    byte[] responseBody = StreamUtils.readAll(bufferedInput);
                    request.setResponseBody(responseBody);
                    ConnectionTypes.closeQuietly(input);
                }
            } catch (Throwable e) {
                // Any throwable, including timeouts and IO errors, counts as a failed attempt and
                // is not rethrown, so control goes on to the retry check.
                request.onFailure();
            } finally {
                // Each resource is closed again here so it is also released on the throwing path.
                ConnectionTypes.closeQuietly(bufferedOutput);
                ConnectionTypes.closeQuietly(bufferedInput);
                ConnectionTypes.closeQuietly(output);
                ConnectionTypes.closeQuietly(input);
                ConnectionTypes.disconnectQuietly(connection);
            }

            // At most four attempts; a 400 response stops retrying, every third retry waits longer
            boolean isTerminal = request.isTerminal();
            loop = attempt <= 3 && !isTerminal;
            loop &= 400 != request.getResponseCode();
            if (loop) {
                // Trace with no stop condition: attempts 1 and 2 sleep 5 s, attempt 3 sleeps 15 s,
                // and after attempt 4 the loop ends without sleeping.
                Thread.sleep(attempt % 3 != 0 ? Request.RetryDelays.SHORT_RETRY_DELAY_MS : Request.RetryDelays.LONG_RETRY_DELAY_MS);
            }
        }

        // Runs once per call after the loop ends by success, a stop condition, used-up attempts or
        // an interrupt seen at the loop test; an InterruptedException from sleep skips it.
        request.onComplete();
    }

    class RequestRunnable implements Runnable {
        private final Request request;

        private RequestRunnable(Request request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {
                // An interrupt during the retry sleep ends the request without onComplete, and the
                // flag is set again for the executor thread.
                RequestDispatcher.this.performRequest(this.request);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

        }
    }

    /**
     * Wraps a request so queue lookups compare getKey strings instead of request identity; equals
     * and hashCode both use only the key.
     */
    static class RequestKey {
        private final String key;
        final Request request;

        private RequestKey(Request request) {
            this.request = request;
            this.key = request.getKey();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                RequestKey that = (RequestKey)o;
                return this.key.equals(that.key);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return this.key.hashCode();
        }
    }
}
