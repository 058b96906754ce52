/*
 * Fetches image bytes for Picasso through an OkHttp client whose HTTP disk cache is sized once, in
 * the constructor. load turns Picasso's network-policy bits into an OkHttp CacheControl and runs
 * the call synchronously on the calling thread. It returns the open body stream, marked with
 * whether the answer came from that cache. shutdown closes the cache the client writes to.
 */
package com.calmedor.android.app.network;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * Picasso downloader over OkHttp 3 with its own HTTP disk cache in the app cache dir; Picasso's
 * network policy decides whether that cache may be read or written.
 */
public class OkHttp3Downloader implements Downloader {

    private static final String CACHE_DIR = "picasso-cache";
    private static final long MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024;
    private static final long MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024;

    private final OkHttpClient mClient;
    private final Cache mCache;

    public OkHttp3Downloader(Context context) {
        File dir = new File(context.getApplicationContext().getCacheDir(), CACHE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // 2% of the free space, kept between 5 and 50 MB.
        long size = Math.max(MIN_DISK_CACHE_SIZE, Math.min(MAX_DISK_CACHE_SIZE, dir.getUsableSpace() / 50));
        // Example: 100 MB usable gives 2 MB, raised to the 5 MB floor, while 10 GB usable gives
        // 200 MB, cut to 50 MB.
        mCache = new Cache(dir, size);
        mClient = new OkHttpClient.Builder().cache(mCache).build();
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        CacheControl cacheControl = null;
        // A policy of zero sets no flags, so no CacheControl is set and OkHttp follows the
        // response's own cache headers.
        if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                // Offline-only outranks the other flags; FORCE_CACHE answers only from the cache,
                // and OkHttp gives a 504 when nothing is stored, which the status check below
                // turns into a ResponseException.
                cacheControl = CacheControl.FORCE_CACHE;
            } else {
                CacheControl.Builder builder = new CacheControl.Builder();
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    builder.noCache();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    builder.noStore();
                }
                cacheControl = builder.build();
            }
        }

        Request.Builder builder = new Request.Builder().url(uri.toString());
        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }

        okhttp3.Response response = mClient.newCall(builder.build()).execute();
        int code = response.code();
        // Any status of 300 or above closes the body first, so the connection is released, then
        // fails the load with the code and message.
        if (code >= 300) {
            response.body().close();
            throw new ResponseException(code + " " + response.message(), networkPolicy, code);
        }

        ResponseBody body = response.body();
        boolean fromCache = response.cacheResponse() != null;
        // contentLength is -1 when the server sends no length; the stream stays open for Picasso
        // to read and close.
        return new Response(body.byteStream(), fromCache, body.contentLength());
    }

    @Override
    public void shutdown() {
        try {
            mCache.close();
        } catch (IOException ignored) {
        }
    }
}
