/*
 * Loads bitmaps through Volley while several views wait on one download and hear its progress. get
 * answers at once from the shared bitmap cache, or hands out a container that joins or starts the
 * BatchedRequest kept per cache key in mInFlightRequests. That batch listens to one
 * ProgressImageRequest. ProgressStack, in the queue's network layer, wraps such a request's body
 * in a CountingInputStream, whose counts reach the main thread through postProgress and fan out to
 * every waiting container. On success or error the batch leaves the map and answers each
 * container; cancelling the last container cancels the download.
 */
package com.calmedor.android.app.network;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView.ScaleType;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ImageLoader that also reports download progress (bytes read against Content-Length, counted by
 * ProgressStack in the queue's network layer) and tells a first placeholder answer (no bitmap
 * yet: isPartialResponse) from the final one. Its cache keys are those of Volley's ImageLoader,
 * so both share one bitmap cache. Used from the main thread.
 */
public class ProgressImageLoader extends ImageLoader {

    public interface ImageCallback {
        Bitmap getBitmap();

        boolean isPartialResponse();
    }

    public interface ImageListener extends Response.ErrorListener {
        void onResponse(ImageCallback response, boolean isImmediate);
    }

    public interface ProgressListener {
        void onProgress(int transferredBytes, int totalSize);
    }

    private final RequestQueue mRequestQueue;
    private final ImageCache mCache;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final HashMap<String, BatchedRequest> mInFlightRequests = new HashMap<>();

    public ProgressImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
        mRequestQueue = queue;
        mCache = imageCache;
    }

    /**
     * The key ImageLoader.get(url, listener, maxWidth, maxHeight) stores the bitmap under.
     */
    public String returnCacheKey(String url, int maxWidth, int maxHeight) {
        // The scale-type part is the ordinal of CENTER_INSIDE, the same type ProgressImageRequest
        // decodes with, so the key matches the bitmap this loader stores; e.g. url u at 200x100
        // becomes "#W200#H100#S" + that ordinal + u.
        return "#W" + maxWidth + "#H" + maxHeight + "#S" + ScaleType.CENTER_INSIDE.ordinal() + url;
    }

    public ProgressImageContainer get(String requestUrl, ImageListener listener, int maxWidth, int maxHeight) {
        return get(requestUrl, listener, maxWidth, maxHeight, null);
    }

    public ProgressImageContainer get(String requestUrl, ImageListener listener, int maxWidth, int maxHeight,
                                      ProgressListener progressListener) {
        final String cacheKey = returnCacheKey(requestUrl, maxWidth, maxHeight);
        final Bitmap cached = mCache.getBitmap(cacheKey);
        // A cache hit answers once, synchronously and as final; the container has no listener and
        // joins no batch, so its cancelRequest does nothing.
        if (cached != null) {
            ProgressImageContainer container = new ProgressImageContainer(cached, requestUrl, cacheKey, null, null);
            container.mPartial = false;
            listener.onResponse(container, true);
            return container;
        }

        ProgressImageContainer container =
                new ProgressImageContainer(null, requestUrl, cacheKey, listener, progressListener);
        // No bitmap yet: the view may show its placeholder meanwhile.
        listener.onResponse(container, true);

        // Only the first caller for a key creates and queues the request; a later get while it is
        // in flight just adds its container, so one download serves both.
        BatchedRequest batch = mInFlightRequests.get(cacheKey);
        if (batch == null) {
            batch = new BatchedRequest(cacheKey);
            batch.mRequest = new ProgressImageRequest(requestUrl, batch, maxWidth, maxHeight);
            mInFlightRequests.put(cacheKey, batch);
            mRequestQueue.add(batch.mRequest);
        }
        batch.mContainers.add(container);
        return container;
    }

    public class ProgressImageContainer extends ImageContainer implements ImageCallback {
        Bitmap mBitmap;
        /**
         * Stays true until the batch answers or fails, so the placeholder answer from get reads as
         * partial.
         */
        boolean mPartial = true;
        final ImageListener mListener;
        final ProgressListener mProgressListener;
        private final String mKey;

        ProgressImageContainer(Bitmap bitmap, String requestUrl, String cacheKey, ImageListener listener,
                               ProgressListener progressListener) {
            // The base container gets no listener; getBitmap reads mBitmap, which the batch fills
            // in later.
            super(bitmap, requestUrl, cacheKey, null);
            mBitmap = bitmap;
            mKey = cacheKey;
            mListener = listener;
            mProgressListener = progressListener;
        }

        @Override
        public Bitmap getBitmap() {
            return mBitmap;
        }

        @Override
        public boolean isPartialResponse() {
            return mPartial;
        }

        /**
         * The shared request is cancelled when no other container waits for it.
         */
        @Override
        public void cancelRequest() {
            BatchedRequest batch = mInFlightRequests.get(mKey);
            // Nothing happens when the key has no batch in flight (already answered or failed) or
            // this container is not part of it.
            if (batch != null && batch.mContainers.remove(this) && batch.mContainers.isEmpty()) {
                batch.mRequest.cancel();
                mInFlightRequests.remove(mKey);
            }
        }
    }

    /**
     * One network request for every container waiting on the same key.
     */
    private class BatchedRequest implements Response.Listener<Bitmap>, Response.ErrorListener {
        final String mKey;
        /**
         * Changed by get and cancelRequest on the main thread; the callbacks below run there as
         * well, since Volley delivers responses on the main thread by default.
         */
        final List<ProgressImageContainer> mContainers = new ArrayList<>(2);
        ProgressImageRequest mRequest;

        BatchedRequest(String key) {
            mKey = key;
        }

        @Override
        public void onResponse(Bitmap bitmap) {
            // The bitmap is cached and the batch dropped before any listener runs, so a get made
            // from inside a listener becomes a cache hit instead of joining a finished batch.
            mCache.putBitmap(mKey, bitmap);
            mInFlightRequests.remove(mKey);
            for (ProgressImageContainer container : new ArrayList<>(mContainers)) {
                container.mBitmap = bitmap;
                container.mPartial = false;
                container.mListener.onResponse(container, false);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mInFlightRequests.remove(mKey);
            for (ProgressImageContainer container : new ArrayList<>(mContainers)) {
                // On failure the containers keep a null bitmap but stop being partial, then each
                // listener gets the same error.
                container.mPartial = false;
                container.mListener.onErrorResponse(error);
            }
        }

        /**
         * Runs on the main thread, posted by postProgress; containers that passed no
         * ProgressListener are skipped.
         */
        void onProgress(int transferredBytes, int totalSize) {
            for (ProgressImageContainer container : new ArrayList<>(mContainers)) {
                if (container.mProgressListener != null) {
                    container.mProgressListener.onProgress(transferredBytes, totalSize);
                }
            }
        }
    }

    private class ProgressImageRequest extends ImageRequest {
        private final BatchedRequest mBatch;

        ProgressImageRequest(String url, BatchedRequest batch, int maxWidth, int maxHeight) {
            // The batch serves as both the success and the error listener.
            super(url, batch, maxWidth, maxHeight, ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, batch);
            mBatch = batch;
        }

        /**
         * Called on a network thread; listeners hear it on the main thread.
         */
        void postProgress(final int transferredBytes, final int totalSize) {
            // A cancelled request posts nothing more, though a report already posted still runs.
            if (!isCanceled()) {
                mHandler.post(() -> mBatch.onProgress(transferredBytes, totalSize));
            }
        }
    }

    /**
     * HurlStack whose response bodies for ProgressImageRequests count the bytes read.
     */
    public static class ProgressStack extends HurlStack {
        @Override
        public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            final HttpResponse response = super.performRequest(request, additionalHeaders);
            final HttpEntity entity = response.getEntity();
            // Without a known positive length there is no total to measure against, so such
            // responses pass through uncounted.
            if (request instanceof ProgressImageRequest && entity != null && entity.getContentLength() > 0) {
                final ProgressImageRequest imageRequest = (ProgressImageRequest) request;
                final int total = (int) entity.getContentLength();
                response.setEntity(new HttpEntityWrapper(entity) {
                    @Override
                    public InputStream getContent() throws IOException {
                        // Each getContent call wraps a fresh stream, and its count starts at zero.
                        return new CountingInputStream(super.getContent(), total, imageRequest);
                    }
                });
            }
            return response;
        }
    }

    private static class CountingInputStream extends FilterInputStream {
        private final int mTotal;
        private final ProgressImageRequest mRequest;
        private int mCount;
        /**
         * The count last posted, so each report lies at least one step past the one before.
         */
        private int mReported;

        CountingInputStream(InputStream in, int total, ProgressImageRequest request) {
            super(in);
            mTotal = total;
            mRequest = request;
        }

        @Override
        public int read() throws IOException {
            // A single byte counts as 1; end of stream passes -1 so the remaining count gets
            // reported.
            int b = super.read();
            count(b < 0 ? -1 : 1);
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int n = super.read(buffer, offset, length);
            count(n);
            return n;
        }

        /**
         * Reports about every 2% and at the end, not on every buffer.
         */
        private void count(int n) {
            // A negative n (end of stream) adds nothing but forces a report.
            if (n > 0) {
                mCount += n;
            }
            // Example: a total of 100000 gives a step of 2000; reads of 1500 and 800 report at
            // 2300, then again once 2000 more are read, and reaching 100000 or the end reports the
            // rest. The mCount != mReported check keeps the same count from being posted twice. A
            // total below 50 makes the step 0, so every read reports.
            if ((n < 0 || mCount - mReported >= mTotal / 50 || mCount >= mTotal) && mCount != mReported) {
                mReported = mCount;
                mRequest.postProgress(mCount, mTotal);
            }
        }
    }
}
