/*
 * Provides the base for Volley requests, giving each one a timeout and retry policy plus lazily
 * created parameter and header maps filled through `addParam` and `addHeader`. On each call,
 * `getHeaders` adds fixed client headers: gzip acceptance, platform, time zone in hours, and
 * language. `getCacheKey` appends the request parameters, minus auth values, to Volley's key.
 * Static helpers build a cache entry from custom lifetimes and decode gzip bodies into text for
 * subclasses' response parsing.
 */
package com.calmedor.android.app.network;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public abstract class BaseRequest<T> extends Request<T> {

    protected static final String TAG = "ServerAPI";

    /**
     * With 2 retries and a backoff multiplier of 2, Volley's `DefaultRetryPolicy` waits 10 s, then
     * 30 s, then 90 s across the three attempts.
     */
    public static final int DEFAULT_TIMEOUT_MS = 10 * 1000;
    protected static final int DEFAULT_SOFT_TTL = 5;
    protected static final int DEFAULT_TTL = 24;
    protected static final int DEFAULT_MAX_RETRIES = 2;
    protected static final float DEFAULT_BACKOFF_MULT = 2f;

    protected final Response.Listener<T> mListener;
    protected Map<String, String> mParams;
    protected Map<String, String> mHeaders;

    protected int mCacheSoftTtl = DEFAULT_SOFT_TTL;
    protected int mCacheTtl = DEFAULT_TTL;

    public BaseRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));

        this.mListener = listener;
    }

    /**
     * Here a single object receives both success and error callbacks.
     */
    public BaseRequest(int method, String url, ResponseListener<T> listener) {
        super(method, url, listener);
        setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));

        this.mListener = listener;
    }

    @Override
    protected void deliverResponse(T response) {
        // A null listener is allowed, and the parsed response is then dropped.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    public String getCacheKey() {
        // `getParams` may also rewrite the server key in the map before the key is built.
        Map<String, String> params = getParams();
        if (params == null) return super.getCacheKey();
        StringBuilder key = new StringBuilder();
        key.append(super.getCacheKey());
        key.append("/");
        // auth values stay out of the key; the auth id only enters as a hash
        for (String param : params.keySet()) {
            // Each kept parameter is added as "name=value&", so params {page=2, auth_id=abc,
            // auth_token=t} produce "<url>/page=2&id=<hash of abc>&" (trailing ampersand, order
            // following the HashMap).
            if (!("auth_type".equals(param) || "auth_token".equals(param) || "sk".equals(param))) {
                if ("auth_id".equals(param)) {
                    key.append("id=").append(params.get(param).hashCode()).append("&");
                    continue;
                }
                key.append(param).append("=").append(params.get(param)).append("&");
            }
        }
        return key.toString();
    }

    /**
     * A null name or value is silently ignored, and values are stored as `String.valueOf`, so the
     * integer 5 becomes "5"; re-adding a name overwrites it.
     */
    public void addParam(String name, Object value) {
        if (name == null || value == null) {
            return;
        }
        if (mParams == null) {
            mParams = new HashMap<>();
        }
        mParams.put(name, String.valueOf(value));
        LogUtils.dt(TAG, "addParam: mParams = "+mParams.keySet());
    }

    /**
     * Entries with the same names replace earlier values.
     */
    public void addParam(Map<String, String> params) {
        if (params != null) {
            if (mParams == null) {
                mParams = new HashMap<>();
            }
            mParams.putAll(params);
            LogUtils.dt(TAG, "addParam: mParams = "+mParams.keySet());
        }
    }

    public void addHeader(String name, Object value) {
        if (name == null || value == null) {
            return;
        }
        if (mHeaders == null) {
            mHeaders = new HashMap<>();
        }
        mHeaders.put(name, String.valueOf(value));
    }

    public void addHeader(Map<String, String> headers) {
        if (headers != null) {
            if (mHeaders == null) {
                mHeaders = new HashMap<>();
            }
            mHeaders.putAll(headers);
        }
    }

    @Override
    protected Map<String, String> getParams() {
        if (mParams != null) {
            // Runs on every call, including the one made from `getCacheKey`.
            WMApi.replaceServerKeyIfNeeded(mParams);
        }
        return mParams;
    }

    @Override
    public Map<String, String> getHeaders() {
        // The map is modified on every call, and the fixed headers below overwrite any
        // caller-added headers with the same names.
        if (mHeaders == null) {
            mHeaders = new HashMap<>();
        }
        mHeaders.put("Accept-Encoding", "gzip");
        mHeaders.put("app-platform", "android");
        long currentTime;
        // The offset is in milliseconds, and `toHours` truncates toward zero, so UTC+5:30 sends
        // "5" and UTC-3:30 sends "-3".
        int offset = TimeZone.getDefault().getOffset(currentTime = System.currentTimeMillis());
        mHeaders.put("app-timezone", String.valueOf(TimeUnit.MILLISECONDS.toHours(offset)));
        mHeaders.put("app-lang", Locale.getDefault().getLanguage());
        FlavorHelper.addRequestHeader(mHeaders);
        LogUtils.dt(TAG, "getHeaders: mHeaders = "+mHeaders);
        return mHeaders;
    }

    /**
     * Cache entry for a response kept for our own times (soft TTL in minutes, TTL in hours)
     * instead of the server's cache headers.
     */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response, int softTtlMinutes, int ttlHours) {
        // Any parsed server entry keeps its own values, but both lifetimes are overwritten below;
        // a null result falls back to a bare entry with just the body and headers.
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        if (entry == null) {
            entry = new Cache.Entry();
            entry.data = response.data;
            entry.responseHeaders = response.headers;
        }
        long now = System.currentTimeMillis();
        entry.softTtl = now + TimeUnit.MINUTES.toMillis(softTtlMinutes);
        // `ttl` never falls below `softTtl`; with 5 minutes and 24 hours, data goes stale after 5
        // minutes and expires after 24 hours, and with 0 hours both limits become now plus 5
        // minutes.
        entry.ttl = Math.max(entry.softTtl, now + TimeUnit.HOURS.toMillis(ttlHours));
        return entry;
    }

    public static String getResponseString(NetworkResponse response) throws UnsupportedEncodingException {
        // Volley derives the charset from Content-Type and defaults to ISO-8859-1 when none is
        // given.
        String charset = HttpHeaderParser.parseCharset(response.headers);
        String data = null;
        LogUtils.dt(TAG, "BEFORE DECOMPRESS response.data.length = " +
                response.data.length);
        LogUtils.dt(TAG, "Charset = " + charset);
        if (isGzipped(response)) {
            try {
                byte[] resultData = decompressResponse(response.data);
                LogUtils.dt(TAG, "AFTER DECOMPRESS data.length = " +
                        resultData.length);
                data = new String(resultData, charset);
            } catch (IOException e) {
                // If decompression fails, `data` stays null and the raw bytes are decoded as text
                // below.
                e.printStackTrace();
            }
        }
        if (data == null) {
            data = new String(response.data, charset);
        }
        return data;
    }

    public static boolean isGzipped(NetworkResponse response) {
        Map<String, String> headers = response.headers;
        // The header name is looked up case-sensitively, while its value is compared ignoring
        // case.
        return (headers != null && !headers.isEmpty()) && headers.containsKey("Content-Encoding") &&
                headers.get("Content-Encoding").equalsIgnoreCase("gzip");
    }

    public static byte[] decompressResponse(byte[] data) throws IOException {
        GZIPInputStream gis = null;
        ByteArrayOutputStream baos = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            gis = new GZIPInputStream(bais);
            byte[] buffer = new byte[8192];
            int len;
            baos = new ByteArrayOutputStream();
            // Reads the decompressed stream in 8 KB chunks until `read` returns -1 at the end.
            while ((len = gis.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, len);
            }
            return baos.toByteArray();
        } finally {
            if (baos != null) {
                baos.close();
            }
            if (gis != null) {
                gis.close();
            }
        }
    }

    public void setTimeout(int timeoutSeconds) {
        // Converts seconds to milliseconds (30 gives 30000) and keeps the default retry count and
        // backoff.
        setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
    }

    public void setCacheSoftTtl(int time) {
        mCacheSoftTtl = time;
    }

    public void setCacheTtl(int time) {
        mCacheTtl = time;
    }

    public void setCountryCode(String countryCode) {
        // These three setters go through `addParam`, so a null value leaves the parameter unset.
        addParam("country_code", countryCode);
    }

    public void setAppVersion(String appVersion) {
        addParam("app_version", appVersion);
    }

    public void setDeviceId(String deviceId) {
        addParam("device_id", deviceId);
    }

    /**
     * The connection goes to the configured API host (WMApi.setApiBase); the cache key keeps the
     * URL as written.
     */
    @Override
    public String getUrl() {
        return WMApi.resolveUrl(super.getUrl());
    }

    /**
     * Combines the success and error callbacks so one object can be passed to the single-listener
     * constructor.
     */
    public interface ResponseListener<T> extends Response.Listener<T>, Response.ErrorListener {
    }
}
