/*
 * Holds one HTTP exchange for RequestDispatcher. Subclasses set the URL and an optional body, and
 * answer shouldRetry and isTerminal to steer the retry loop. They receive onFailure for each
 * failed attempt and onComplete once the dispatch ends, while the dispatcher stores the response
 * code, headers and body back into the fields.
 */
package com.yandex.metrica.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class Request {
    protected String url;
    protected int method = 1;
    protected byte[] body;
    protected int responseCode;
    protected byte[] responseBody;
    protected Map<String, List<String>> responseHeaders;
    protected String contentEncoding;
    protected boolean sent = false;

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getMethod() {
        return this.method;
    }

    public byte[] getBody() {
        return this.body;
    }

    public void setBody(byte[] body) {
        // Setting a body switches the method code to 2, the only code for which the dispatcher
        // writes a body, and only when that body is non-empty.
        this.method = 2;
        this.body = body;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseBody(byte[] responseBody) {
        this.responseBody = responseBody;
    }

    Map<String, List<String>> getResponseHeaders() {
        return this.responseHeaders;
    }

    void setResponseHeaders(Map<String, List<String>> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public String getContentEncoding() {
        return this.contentEncoding;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public abstract boolean shouldRetry();

    public abstract boolean isTerminal();

    /**
     * The dispatcher drops a new request whose key equals that of a queued one, so by default a
     * second pending request of the same class is discarded.
     */
    public String getKey() {
        return this.getClass().getName();
    }

    /**
     * True sends the request to the dispatcher's priority executor instead of its background
     * executor.
     */
    public boolean isPriority() {
        return false;
    }

    public void onFailure() {
    }

    public void onComplete() {
    }

    static final class RetryDelays {
        static final long SHORT_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(5L);
        static final long LONG_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(15L);
    }

    static final class RequestTimeouts {
        /**
         * Used for both the connect timeout and the read timeout of each attempt.
         */
        static final int TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(30L);
    }
}
