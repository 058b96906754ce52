package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.VolleyError;
import com.calmedor.android.app.network.ProgressImageLoader;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.util.StickerUtilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Shows an image decoded from the local file at mPath when that file exists, otherwise loads mUrl
 * through mImageLoader. When glowed, every bitmap passes through GlowTask before it is displayed.
 */
public class StickerNetworkImageView extends ImageView {
    int mDefaultImageId;
    int mErrorImageId;

    StickerUtilities mUtilities;

    /** The URL of the network image to load */
    private String mUrl;
    private String mPath;

    private ImageContainer mImageContainer;
    private ImageLoader mImageLoader;

    /**
     * Held weakly so a discarded task can be collected. BitmapWorkerTask compares against this
     * reference to decide whether it is still the current task.
     */
    private WeakReference<BitmapWorkerTask> mBitmapWorkerTaskReference;
    private GlowTask mGlowTask;

    private boolean mIsGlowed;

    public StickerNetworkImageView(Context context) {
        this(context, null);
    }

    public StickerNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets URL of the image that should be loaded into this view. Note that calling this will
     * immediately either set the cached image (if available) or the default image specified by
     * {@link StickerNetworkImageView#setDefaultImageResId(int)} on the view.
     *
     */

    public void setImageUrlAndPath(String url, String path, ImageLoader imageLoader) {
        // Either value may be null or empty. With both empty, the view shows the default image or
        // nothing.
        mUrl = url;
        mPath = path;
        mImageLoader = imageLoader;
        loadImageIfNecessary(false);
    }

    /**
     * Sets the default image resource ID to be used for this view until the network image is loaded.
     */

    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    /**
     * Sets the error image resource ID to be used for this view in the event that the image requested fails to load.
     */
    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    /**
     * Runs from the setter and on every onLayout. Repeated calls stay cheap: the same URL returns
     * early, and the same path reuses the running or finished task.
     */
    void loadImageIfNecessary(final boolean isInLayoutPass) {
        int width = getWidth();
        int height = getHeight();

        boolean isFullyWrapContent = false;
        boolean wrapWidth = false, wrapHeight = false;
        if (getLayoutParams() != null) {
            wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
            isFullyWrapContent = wrapWidth && wrapHeight;
        }

        // if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content
        // view, hold off on loading the image.
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            // Zero size without full wrap_content means layout hasn't happened yet. onLayout calls
            // this again once the size is known.
            return;
        }

        if (TextUtils.isEmpty(mUrl) && mImageContainer != null) {
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }

        if (TextUtils.isEmpty(mPath))
            cancelPotentialWork(mPath);

        // if the URL to be loaded in this view is empty, cancel any old requests and clear the
        // currently loaded image.
        if (TextUtils.isEmpty(mUrl) && TextUtils.isEmpty(mPath)) {
            setDefaultImageOrNull();
            return;
        }


        // if there was an old request in this view, check if it needs to be canceled.
        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                // if the request is from the same URL, return.
                if (mImageContainer.getBitmap() != null) {
                    setImageBitmap(mImageContainer.getBitmap());
                }
                return;
            } else {
                // if there is a pre-existing request, cancel it if it's fetching a different URL.
                mImageContainer.cancelRequest();
                mImageContainer = null;
                setDefaultImageOrNull();
            }
        }

        // A wrap_content axis is passed as 0, meaning that side is unbounded when decoding and
        // when building the cache key.
        width = wrapWidth ? 0 : width;
        height = wrapHeight ? 0 : height;

        if (!TextUtils.isEmpty(mPath)) {
            File file = new File(mPath);
            // A path that does not name an existing file falls through to the network URL.
            if (file.isFile()) {

                // check memory cache first
                String key = null;
                // The key uses the URL when present, else the path. A file decoded at a given size
                // is therefore cached under its URL's key.
                if (mImageLoader instanceof ProgressImageLoader) {
                    String keyUrl = mUrl;
                    if (TextUtils.isEmpty(mUrl))
                        keyUrl = mPath;
                    key = ((ProgressImageLoader) mImageLoader).returnCacheKey(keyUrl, width, height);
                    Bitmap bitmap = WMApi.getInstance().getCachedBitmap(key);
                    if (bitmap != null) {
                        cancelPotentialWork(mPath);
                        setImageBitmap(bitmap);
                        return;
                    }
                }

                // True means no task is decoding this path, and any task for other data has just
                // been cancelled. A new decode starts while the default image shows.
                if (cancelPotentialWork(mPath)) {
                    setDefaultImageOrNull();
                    // The actual decoding task
                    final BitmapWorkerTask task = new BitmapWorkerTask(this, isInLayoutPass, width, height);
                    mBitmapWorkerTaskReference = new WeakReference<>(task);
                    task.execute(file.getAbsolutePath(), key);
                } else {
                    // The same work is already in progress.
                    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask();
                    // Only a FINISHED task's result is read, so get() does not block the main
                    // thread.
                    if (bitmapWorkerTask != null && bitmapWorkerTask.getStatus() == AsyncTask.Status.FINISHED) {
                        try {
                            Bitmap bitmap = bitmapWorkerTask.get();
                            if (bitmap != null) {
                                setImageBitmap(bitmap);
                            }
                        } catch (InterruptedException | ExecutionException | CancellationException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return;
            }
        }

        mImageContainer = mImageLoader.get(mUrl, new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mErrorImageId != 0) {
                    setImageResource(mErrorImageId);
                }
            }

            @Override
            public void onResponse(final ImageContainer response, boolean isImmediate) {
                // If this was an immediate response that was delivered inside
                // of a layout pass do not set the image immediately as it
                // will trigger a requestLayout inside of a layout. Instead,
                // defer setting the image by posting back to the main thread.
                if (isImmediate && isInLayoutPass) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }

                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                } else if (mDefaultImageId != 0) {
                    setImageResource(mDefaultImageId);
                }
            }
        }, width, height);
    }

    /**
     * Turning glow on creates the StickerUtilities that GlowTask reads. Turning it off cancels any
     * pending GlowTask.
     */
    public void setGlowed(boolean glowed) {
        mIsGlowed = glowed;
        if (glowed) {
            if (mUtilities == null)
                mUtilities = new StickerUtilities(getContext().getApplicationContext());
        } else {
            cancelGlowTaskIfNeeded();
            mUtilities = null;
        }
    }

    private void setDefaultImageOrNull() {
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mImageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }

        // Null never equals a task's data, so this always cancels a pending decode.
        cancelPotentialWork(null);

        setImageBitmap(null);

        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public void setImageURI(Uri uri) {
        // Any direct image change cancels a pending GlowTask, so its late result cannot overwrite
        // the newer image.
        cancelGlowTaskIfNeeded();
        super.setImageURI(uri);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        cancelGlowTaskIfNeeded();
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        cancelGlowTaskIfNeeded();
        super.setImageResource(resId);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // When glowed, a non-null bitmap is not shown here. GlowTask later calls setImageDrawable
        // with the processed result. Null is shown at once.
        if (mIsGlowed) {
            cancelGlowTaskIfNeeded();
            if (bm != null) {
                mGlowTask = new GlowTask(this, this);
                mGlowTask.execute(bm);
            } else {
                super.setImageBitmap(null);
            }
        } else {
            super.setImageBitmap(bm);
        }
    }

    final BitmapWorkerTask getBitmapWorkerTask() {
        return mBitmapWorkerTaskReference != null
                ? mBitmapWorkerTaskReference.get()
                : null;
    }

    private void cancelGlowTaskIfNeeded() {
        if (mGlowTask != null) {
            mGlowTask.cancel(false);
            mGlowTask = null;
        }
    }

    /**
     * Returns true when the caller should start new work. That is the case when there is no task,
     * or when the task had different data (or had not yet read its params) and was cancelled.
     * Returns false when a task for the same data exists, running or finished.
     */
    private boolean cancelPotentialWork(String data) {
        boolean isSameWork = true;
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask();

        if (bitmapWorkerTask != null) {
            final String asyncTaskData = bitmapWorkerTask.data;

            // If bitmapData is not yet set or it differs from the new path for a new work
            // then cancel the pending task
            if (asyncTaskData == null || !asyncTaskData.equals(data)) {
                bitmapWorkerTask.cancel(true);
            } else
                // The same work is already in progress
                isSameWork = false;
        }
        return isSameWork;
    }
}
