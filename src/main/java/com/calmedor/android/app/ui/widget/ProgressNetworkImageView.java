/*
 * Loads a main image and an optional thumbnail through ProgressImageLoader into an ImageView,
 * shows placeholder or error resources, and drives an optional ProgressView from download
 * progress. setImageUrl stores the URLs and calls loadImageIfNecessary, which also runs again on
 * every layout pass; the loader callbacks hand bitmaps to the overridden setImage* methods, which
 * cancel any pending blur and, when rounding is on, rebuild the BitmapShader that onDraw paints
 * with. onSizeChanged computes the drawing rectangle, circle radius and shader matrices that
 * onDraw later reads, so drawing depends on at least one size pass having happened. A seen
 * countdown runs on a main-looper Handler: once the main bitmap is shown and the view is marked
 * completely visible, ImageSeenListener fires three seconds later, and dropping either condition
 * removes the pending message. Blurring runs in an AsyncTask that holds the view weakly and writes
 * its result back through setImageBitmap.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.calmedor.android.app.R;
import com.calmedor.android.app.network.ProgressImageLoader;
import com.calmedor.android.app.network.ProgressImageLoader.ImageCallback;
import com.calmedor.android.app.network.ProgressImageLoader.ImageListener;
import com.calmedor.android.app.network.ProgressImageLoader.ProgressListener;
import com.calmedor.android.app.util.BitmapUtils;

import java.lang.ref.WeakReference;

import static com.calmedor.android.app.util.LogUtils.et;
import static com.calmedor.android.app.util.LogUtils.makeLogTag;

/**
 * Rounded or circular output is painted by onDraw through mPaint, so mPaint and mBitmapShader must
 * be rebuilt whenever the drawable changes while mIsRounded is true; setImageResource,
 * setImageDrawable and setRounded each do that.
 */
public class ProgressNetworkImageView extends ImageView {
    private static final String TAG = makeLogTag("ProgressNetworkImageView");

    /**
     * These values are read from the riv_gradient_position attribute; createGradientShader and
     * onDraw act only on 1 and 3, and any other value, 2 included, draws no gradient.
     */
    public static final int GRADIENT_NONE = 0;

    public static final int GRADIENT_BOTTOM = 1;

    public static final int GRADIENT_BOTH = 3;

    /**
     * The single message code SeenHandler uses; trySendSeenMessage checks hasMessages first, so at
     * most one countdown is queued at a time.
     */
    private static final int SEEN_MESSAGE = 1;

    /**
     * Given in dp and turned into pixels with TypedValue.applyDimension; at a display density of
     * 2.0 it becomes 32 px.
     */
    private static final int DEFAULT_UNSCALED_RADIUS = 16;

    /**
     * Read once in the constructor; createGradientShader runs only from the constructor, so the
     * gradient chosen there stays for the life of the view.
     */
    private int mGradientPosition;

    /**
     * Set from outside through setCompletelyVisible and cleared on detach; it is one of the two
     * conditions, with mIsBitmapSet, for starting the seen countdown.
     */
    private boolean mIsCompletelyVisible;
    /**
     * The URL of the network image to load
     */
    String mUrl;
    /**
     * Optional second URL requested alongside mUrl; its bitmap is shown only while mIsBitmapSet is
     * false, so it can fill the view until the main request delivers.
     */
    String mThumbUrl;


    /**
     * Resource ID of the image to be used as a placeholder until the network image is loaded.
     */
    private int mDefaultImageId;

    /**
     * Resource ID of the image to be used if the network response fails.
     */
    int mErrorImageId;

    /**
     * Local copy of the ImageLoader.
     */
    ProgressImageLoader mImageLoader;

    /**
     * Current ImageContainer. (either in-flight or finished)
     */

    private ProgressImageLoader.ProgressImageContainer mImageContainer;
    /**
     * Container for the thumbnail request; it is cancelled when the main bitmap arrives, when the
     * thumbnail URL becomes empty or changes, when the main URL changes, and on detach.
     */
    ImageLoader.ImageContainer mThumbImageContainer;

    /**
     * Told through cacheUpdated on every main response that carries a bitmap; detach clears it, so
     * it has to be set again after the view is reattached.
     */
    ProgressNetworkImageView.ImageCachedListener mImageCachedListener;

    ProgressNetworkImageView.ImageSeenListener mImageSeenListener;

    /**
     * Exists only while an ImageSeenListener is set; when it is null, trySendSeenMessage and
     * tryRemoveSeenMessage do nothing.
     */
    private SeenHandler mSeenHandler;

    ProgressListener mProgressListener;

    /**
     * Last resource id passed to setImageResource, used to skip a repeat call with the same id;
     * setImageDrawable resets it to 0 when the drawable changes, and blurring of a cached or
     * thumbnail bitmap starts only while it is 0.
     */
    private int mResource;

    /**
     * At most one blur runs at a time: setImageBlurBitmap and every setImage* override cancel it
     * first, so a late result cannot replace an image set afterwards.
     */
    private BlurTask mBlurTask;

    /**
     * Shown indeterminate when a request starts and made determinate by progress callbacks; it is
     * hidden, detached and dropped when the main request ends or fails, so later loads show no
     * progress until setProgressView is called again.
     */
    ProgressView mProgressView;
    /**
     * Zero means no blur; a positive value is passed as the radius to BitmapUtils.stackBlur by way
     * of BlurTask.execute.
     */
    int mBlurRadius;
    /**
     * True only after the main image's bitmap, not the thumbnail or a placeholder, has been
     * applied; it stops a late thumbnail from covering the main image and gates the seen
     * countdown.
     */
    boolean mIsBitmapSet;

    /**
     * Full view size from the last onSizeChanged, padding included; both stay 0 until the first
     * size pass, and the padded sizes used elsewhere subtract the padding from these.
     */
    private int mViewWidth;
    private int mViewHeight;

    /**
     * When true and a drawable is present, onDraw paints through mPaint instead of using
     * ImageView's normal drawing.
     */
    private boolean mIsRounded;

    /**
     * Draws a circle rather than a rounded rectangle; onSizeChanged then sets mRadius to half the
     * smaller padded side.
     */
    private boolean mIsCircular;
    /**
     * Makes onMeasure force equal width and height.
     */
    private boolean mIsSquared;

    /**
     * Corner radius of the rounded rectangle, or the circle radius when mIsCircular is set.
     */
    private float mRadius;
    /**
     * Each corner radius defaults to mRadius; onDraw overdraws a corner only when its radius
     * differs from mRadius.
     */
    private float mLeftTopRadius;
    private float mLeftBottomRadius;
    private float mRightTopRadius;
    private float mRightBottomRadius;

    /**
     * Pixel inset of mSizeRect and stroke width of the circular frame; zero means no inset and no
     * frame.
     */
    private float mFrameSize;

    /**
     * Holds either a solid color taken from a ColorDrawable or a BitmapShader, and paints every
     * rounded or circular shape.
     */
    private final Paint mPaint;
    private final Paint mFramePaint;
    /**
     * Rebuilt whenever the drawable changes while rounded; CLAMP repeats the edge pixels outside
     * the bitmap instead of tiling it.
     */
    private BitmapShader mBitmapShader;
    /**
     * Paints the dark band over the image; its shader is null when there is no gradient, so
     * drawing with it adds no gradient.
     */
    private final Paint mGradientPaint;
    private LinearGradient mGradientShader;

    /**
     * Drawing bounds computed in onSizeChanged: the padded area inset by mFrameSize, or a centered
     * square for the circle.
     */
    private RectF mSizeRect;
    /**
     * Scratch rectangle reused by onDraw so that drawing a frame does not allocate.
     */
    private RectF mTempRect;
    /**
     * Drawable last applied through setImageResource or setImageDrawable; onDraw takes the rounded
     * path only when it is non-null.
     */
    private Drawable mDrawable;
    /**
     * Reused by onSizeChanged to scale the gradient shader to the view height.
     */
    private Matrix mTempMatrix;
    private Bitmap mBitmap;

    public void setImageCachedListener(ImageCachedListener listener) {
        mImageCachedListener = listener;
    }

    /**
     * Removes any queued message before the swap so a countdown started for the old listener does
     * not fire for the new one; a new listener starts no countdown until trySendSeenMessage runs
     * again.
     */
    public void setImageSeenListener(ImageSeenListener listener) {
        tryRemoveSeenMessage();

        mImageSeenListener = listener;

        // With no listener the handler is dropped, which turns later send and remove calls into
        // no-ops.
        if (mImageSeenListener == null) {
            mSeenHandler = null;
        } else {
            if (mSeenHandler == null) {
                mSeenHandler = new SeenHandler(ProgressNetworkImageView.this);
            }
        }
    }

    /**
     * Runs on the main looper so onImageSeen is called on the UI thread; the view is held weakly
     * so a queued message does not keep a discarded view alive for three seconds.
     */
    private static class SeenHandler extends Handler {
        private final WeakReference<ProgressNetworkImageView> mView;

        public SeenHandler(ProgressNetworkImageView view) {
            super(Looper.getMainLooper());
            mView = new WeakReference<ProgressNetworkImageView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ProgressNetworkImageView view = mView.get();
            // All conditions are checked again on delivery because the view may have been
            // detached, hidden or reloaded during the delay.
            if (view != null && view.mIsBitmapSet && view.mIsCompletelyVisible && view.mImageSeenListener != null) {
                view.mImageSeenListener.onImageSeen();
            }
            view = null;
        }
    }

    /**
     * Blurs a bitmap off the main thread and applies the result to the view; the view is held
     * weakly, and the bitmap and view references are cleared on every exit path.
     */
    static class BlurTask extends AsyncTask<Integer, Void, BlurBitmap> {
        private Bitmap mBitmap;
        private WeakReference<ProgressNetworkImageView> mView;

        BlurTask(ProgressNetworkImageView view, Bitmap bitmap) {
            mView = new WeakReference<ProgressNetworkImageView>(view);
            mBitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            // If the view is already gone, the task cancels itself; the isCancelled check below
            // also catches a cancel issued by the view before the task started.
            ProgressNetworkImageView view = mView.get();
            if (view == null) {
                cancel(false);
            }
            if (isCancelled()) {
                mBitmap = null;
                mView = null;
                return;
            }
        }

        @Override
        protected BlurBitmap doInBackground(Integer... params) {
            // params[0] is the radius given to execute; pairing the source with the blurred copy
            // lets onPostExecute check that the result belongs to this task's bitmap.
            if (mBitmap != null) {
                return new BlurBitmap(mBitmap, BitmapUtils.stackBlur(mBitmap, params[0]));
            }

            return null;
        }

        @Override
        protected void onPostExecute(BlurBitmap result) {
            ProgressNetworkImageView view = mView.get();
            if (view == null) {
                cancel(false);
            }
            if (isCancelled()) {
                mBitmap = null;
                mView = null;
                return;
            }
            // Applied only when a result exists and the view is still reachable; setImageBitmap
            // then clears the view's reference to this finished task.
            if (result != null && view != null) {
                if (mBitmap != result.getOriginBitmap()) {
                    throw new RuntimeException("Not on the same image's blur task!");
                }
                view.setImageBitmap(result.getBlurBitmap());
                result = null;
            }
            mBitmap = null;
            mView = null;
        }

        @Override
        protected void onCancelled() {
            mBitmap = null;
            mView = null;
        }

    }

    /**
     * Pairs a source bitmap with its blurred copy so the result can be matched back to the task
     * that produced it.
     */
    static class BlurBitmap {
        private Bitmap mSrcBitmap;
        private Bitmap mBlurBitmap;

        public Bitmap getOriginBitmap() {
            return mSrcBitmap;
        }

        public BlurBitmap(Bitmap srcBitmap, Bitmap blurBitmap) {
            mSrcBitmap = srcBitmap;
            mBlurBitmap = blurBitmap;
        }

        public Bitmap getBlurBitmap() {
            return mBlurBitmap;
        }
    }

    /**
     * Reads the RoundedImage attributes once; radii are read only when riv_is_rounded is set, and
     * a circular view starts with zero radii because onSizeChanged computes the circle radius from
     * the measured size.
     */
    public ProgressNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mGradientPosition = GRADIENT_NONE;
        mIsCompletelyVisible = false;

        mIsBitmapSet = false;

        // The TypedArray must be recycled, which happens after the last attribute read below.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImage,
                defStyle, 0);

        mIsRounded = a.getBoolean(R.styleable.RoundedImage_riv_is_rounded, false);
        mIsSquared = a.getBoolean(R.styleable.RoundedImage_riv_is_squared, false);
        mIsCircular = a.getBoolean(R.styleable.RoundedImage_riv_is_circular, false);

        mGradientPosition = a.getInt(R.styleable.RoundedImage_riv_gradient_position, GRADIENT_NONE);
        if (mIsRounded) {
            if (mIsCircular) {
                mRadius = 0;

                mLeftTopRadius = 0;
                mLeftBottomRadius = 0;
                mRightTopRadius = 0;
                mRightBottomRadius = 0;
            } else {
                // A rounded, non-circular view with no riv_radius uses the 16 dp default; corners
                // with no value of their own inherit riv_radius.
                int defaultRadius = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        DEFAULT_UNSCALED_RADIUS, getResources().getDisplayMetrics());
                mRadius = a.getDimension(R.styleable.RoundedImage_riv_radius, defaultRadius);

                mLeftTopRadius = a.getDimension(R.styleable.RoundedImage_riv_left_top_radius, mRadius);
                mLeftBottomRadius = a.getDimension(R.styleable.RoundedImage_riv_left_bottom_radius, mRadius);
                mRightTopRadius = a.getDimension(R.styleable.RoundedImage_riv_right_top_radius, mRadius);
                mRightBottomRadius = a.getDimension(R.styleable.RoundedImage_riv_right_bottom_radius, mRadius);
            }
        }
        // Blur radius and frame size are read whether or not rounding is on; a frame only shows up
        // in the circular drawing path.
        mBlurRadius = a.getInteger(R.styleable.RoundedImage_riv_blur_radius, 0);
        mFrameSize = a.getDimensionPixelSize(R.styleable.RoundedImage_riv_frame_size, 0);

        a.recycle();

        // Makes sure onDraw is called, which the rounded and gradient drawing depend on.
        setWillNotDraw(false);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mFramePaint = new Paint();
        mFramePaint.setAntiAlias(true);
        mFramePaint.setStyle(Paint.Style.STROKE);

        mGradientPaint = new Paint();
        mGradientPaint.setAntiAlias(true);

        // Must run after mGradientPaint exists and mGradientPosition has been read, because it
        // installs the shader on that paint.
        createGradientShader();

        // Allocated once so that onSizeChanged and onDraw reuse them instead of allocating while
        // laying out or drawing.
        mSizeRect = new RectF();
        mTempRect = new RectF();
        mTempMatrix = new Matrix();
    }

    /**
     * Both shorter constructors chain to the three-argument one with defStyle 0, so attribute
     * reading always happens there.
     */
    public ProgressNetworkImageView(Context context) {
        this(context, null);
    }

    public ProgressNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets URL of the image that should be loaded into this view. Note that calling this will
     * immediately either set the cached image (if available) or the default image specified by
     * {@link ProgressNetworkImageView#setDefaultImageResId(int)} on the view.
     *
     * NOTE: If applicable, {@link ProgressNetworkImageView#setDefaultImageResId(int)} and
     * {@link ProgressNetworkImageView#setErrorImageResId(int)} should be called prior to calling
     * this function.
     *
     * @param url        The URL that should be loaded into this ImageView.
     * @param imageLoader ImageLoader that will be used to make the request.
     */
    public void setImageUrl(String url, String thumbUrl, ProgressImageLoader imageLoader) {
        // All three values are stored before loading because loadImageIfNecessary reads them from
        // the fields; a null loader is only dereferenced once a request is actually issued.
        mUrl = url;
        mThumbUrl = thumbUrl;
        mImageLoader = imageLoader;
        // The URL has potentially changed. See if we need to load it.
        loadImageIfNecessary(false);
    }

    /**
     * Turning rounding on rebuilds mPaint from the current drawable, because the setImage* methods
     * build the shader only while rounding is already on; turning it off drops the shader and
     * returns drawing to ImageView.
     */
    public void setRounded(boolean rounded) {
        if (mIsRounded != rounded) {
            mIsRounded = rounded;
            if (mIsRounded) {
                mDrawable = getDrawable();
                // ColorDrawable.getColor needs Honeycomb or later, so older platforms fall back to
                // a fixed opaque color.
                if (mDrawable instanceof ColorDrawable) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mPaint.setColor(((ColorDrawable) mDrawable).getColor());
                    } else {
                        mPaint.setColor(0xFFFFFFFF);
                    }
                    mPaint.setShader(null);
                    mBitmapShader = null;
                } else {
                    if (mDrawable instanceof BitmapDrawable && ((BitmapDrawable) mDrawable).getBitmap() != null) {
                        final int dwidth = mDrawable.getIntrinsicWidth();
                        final int dheight = mDrawable.getIntrinsicHeight();
                        final int viewWidth = mViewWidth - getPaddingLeft() - getPaddingRight();
                        final int viewHeight = mViewHeight - getPaddingTop() - getPaddingBottom();

                        // A negative intrinsic size counts as a match; for example, with a 200x200
                        // view and 10 px padding all round, the padded area is 180x180, so a
                        // 180x180 bitmap is only shifted by (10, 10) while a 400x300 bitmap
                        // follows the image matrix and then the shift.
                        boolean fits = (dwidth < 0 || viewWidth == dwidth)
                                && (dheight < 0 || viewHeight == dheight);

                        mBitmapShader = new BitmapShader(
                                ((BitmapDrawable) mDrawable).getBitmap(),
                                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        // Drawables that are neither colors nor bitmaps with a bitmap get no
                        // shader here, unlike setImageResource and setImageDrawable, which
                        // rasterize them.
                        Matrix matrix = new Matrix();
                        matrix = fits ? matrix : new Matrix(getImageMatrix());
                        matrix.postTranslate(getPaddingLeft(), getPaddingTop());
                        mBitmapShader.setLocalMatrix(matrix);
                        mPaint.setShader(mBitmapShader);
                    } else {
                        mPaint.setShader(null);
                        mBitmapShader = null;
                    }
                }
            } else {
                mPaint.setShader(null);
                mBitmapShader = null;
            }

            invalidate();
        }
    }

    /**
     * The new radius is derived from the size known now; for example, a 200x150 view with no
     * padding gets a radius of 75 when made circular.
     */
    public void setCircular(boolean circular) {

        if (mIsCircular != circular) {
            mIsCircular = circular;
            if (mIsCircular) {
                final int viewWidth = mViewWidth - getPaddingLeft() - getPaddingRight();
                final int viewHeight = mViewHeight - getPaddingTop() - getPaddingBottom();
                mRadius = Math.min(viewWidth, viewHeight) / 2.0f;
            } else {
                // Leaving circular mode resets every corner to the 16 dp default, which replaces
                // any per-corner radii read from attributes.
                mRadius = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, DEFAULT_UNSCALED_RADIUS,
                        getResources().getDisplayMetrics());
                mLeftTopRadius = mRadius;
                mLeftBottomRadius = mRadius;
                mRightTopRadius = mRadius;
                mRightBottomRadius = mRadius;
            }

            // The shape is drawn only in the rounded path, so a redraw is requested only when
            // rounding is on.
            if (mIsRounded) {
                invalidate();
            }
        }
    }

    /**
     * Sets the stroke width at once, but mSizeRect keeps its old inset until the next
     * onSizeChanged.
     */
    public void setFrameSize(float frameSize) {
        if (mFrameSize != frameSize) {
            mFrameSize = frameSize;

            mFramePaint.setStrokeWidth(mFrameSize);

            invalidate();
        }
    }

    /**
     * The new radius applies to bitmaps delivered later; the image already shown is not blurred
     * again.
     */
    public void setBlurRadius(int radius) {
        if (mBlurRadius != radius) {

            mBlurRadius = radius;

            invalidate();
        }
    }

    /**
     * Sets the default image resource ID to be used for this view until the attempt to load it
     * completes.
     */
    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    /**
     * Sets the error image resource ID to be used for this view in the event that the image
     * requested fails to load.
     */
    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    /**
     * The view is driven by the load callbacks and is dropped after one finished or failed main
     * request, so a new load needs it set again.
     */
    public void setProgressView(ProgressView progressView) {
        mProgressView = progressView;
    }

    /**
     * Loads the image for the view if it isn't already loaded.
     *
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    void loadImageIfNecessary(final boolean isInLayoutPass) {
        // Both are 0 before the first layout, which makes the early return below hold the request
        // until onLayout calls again.
        int width = getWidth();
        int height = getHeight();

        boolean wrapWidth = false;
        boolean wrapHeight = false;

        // Layout params can be null before the view is added to a parent; then neither dimension
        // counts as wrap_content.
        if (getLayoutParams() != null) {
            wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        boolean isFullyWrapContent = wrapWidth && wrapHeight;

        // if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content
        // view, hold off on loading the image.
        boolean isFullyLoaded = width == 0 && height == 0 && !isFullyWrapContent;
        // For example, a match_parent view that has not been laid out yet, at 0x0, returns here,
        // while a wrap_content/wrap_content view at 0x0 goes on and requests the image.
        if (isFullyLoaded) {
            return;
        }

        // if url is empty, release the container and return
        if (TextUtils.isEmpty(mUrl)) {
            // if there was a pending request, cancel it
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            // if there was a pending request, cancel it
            if (mThumbImageContainer != null) {
                mThumbImageContainer.cancelRequest();
                mThumbImageContainer = null;
            }
            setDefaultImageOrNull();
            return;
        }

        // An empty thumbnail URL cancels any earlier thumbnail request so its late response cannot
        // replace the image.
        if (TextUtils.isEmpty(mThumbUrl) &&  mThumbImageContainer != null) {
            mThumbImageContainer.cancelRequest();
            mThumbImageContainer = null;
        }

        // if image container is valid and the url has not changed, just return
        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                if (mImageContainer.getBitmap() != null) {
                    // A cached bitmap is blurred only while mResource is 0 and mDrawable is null;
                    // otherwise the current image is left in place and no new blur task starts on
                    // this pass.
                    if (mBlurRadius > 0) {
                        if (mResource == 0 && mDrawable == null) {
                            setImageBlurBitmap(mImageContainer.getBitmap(), mBlurRadius);
                        }
                    } else {
                        setImageBitmap(mImageContainer.getBitmap());
                    }
                    mIsBitmapSet = true;
                    trySendSeenMessage();
                    return;
                } else {
                    // The main image is still loading, so the loaded thumbnail is reapplied if its
                    // URL is unchanged; in this branch the method returns without issuing any
                    // request, and a changed thumbnail URL only cancels the old thumbnail request.
                    if (mThumbImageContainer != null) {
                        if (mThumbImageContainer.getRequestUrl() != null) {
                            if (mThumbImageContainer.getRequestUrl().equals(mThumbUrl)) {
                                if (mThumbImageContainer.getBitmap() != null) {
                                    if (mBlurRadius > 0) {
                                        if (mResource == 0 && mDrawable == null) {

                                            setImageBlurBitmap(mThumbImageContainer.getBitmap(), mBlurRadius);
                                        }
                                    } else {
                                        setImageBitmap(mThumbImageContainer.getBitmap());
                                    }
                                }
                            } else {
                                // if there was a pending request, cancel it
                                mThumbImageContainer.cancelRequest();
                            }
                        }
                    }
                    return;
                }
            } else {
                // if there was a pending request, cancel it
                mImageContainer.cancelRequest();
                // After the main URL changes, both old requests are cancelled and the placeholder
                // shown, then the code falls through to issue new requests.
                if (mThumbImageContainer != null) {
                    mThumbImageContainer.cancelRequest();
                }
                // The current request is pending. Let's set the default image while we wait for
                // the response.
                setDefaultImageOrNull();
            }
        }

        // A new request is starting, so the seen state is reset and any queued countdown removed.
        mIsBitmapSet = false;
        tryRemoveSeenMessage();

        // Calculate the max image width / height to use while ignoring WRAP_CONTENT dimens.
        if (wrapWidth) {
            // ImageLoader treats a 0 maximum as no limit, so a wrap_content dimension does not
            // scale the decoded bitmap down to the view's current size.
            width = 0;
        }
        if (wrapHeight) {
            height = 0;
        }

        // The bar stays indeterminate until the first onProgress call reports a total size.
        if (mProgressView != null) {
            mProgressView.setVisibility(VISIBLE);
            mProgressView.setIndeterminate(true);
        }

        // The thumbnail is requested before the main image, so when both are cached the
        // thumbnail's immediate response is applied first and the main bitmap then replaces it.
        if (!TextUtils.isEmpty(mThumbUrl)) {
            mThumbImageContainer =
                    mImageLoader.get(mThumbUrl, new ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (mThumbImageContainer != null) {
                                if (mErrorImageId != 0) {
                                    setImageResource(mErrorImageId);
                                }
                            }
                        }

                        @Override
                        public void onResponse(final ImageCallback response,
                                boolean isImmediate) {
                            // If this was an immediate response that was delivered inside of a layout
                            // pass do not set the image immediately as it will trigger a requestLayout
                            // inside of a layout. Instead, defer setting the image by posting back to
                            // the main thread.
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
                                // Once the main bitmap is set, a thumbnail arriving later is
                                // ignored.
                                if (!mIsBitmapSet) {
                                    if (mBlurRadius > 0) {
                                        if (mResource == 0 && mDrawable == null) {
                                            setImageBlurBitmap(response.getBitmap(), mBlurRadius);
                                        }
                                    } else {
                                        setImageBitmap(response.getBitmap());
                                    }
                                }
                            } else {
                                // A thumbnail response with no bitmap shows the placeholder
                                // resource, if one is set.
                                if (mDefaultImageId != 0) {
                                    setImageResource(mDefaultImageId);
                                }
                            }
                        }
                    }, width, height);

        }
        // update the ImageContainer to be the new bitmap container.
        mImageContainer = mImageLoader.get(mUrl,
                new ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed main request shows the error resource if one is set, then
                        // hides, detaches and drops the progress view.
                        if (mImageContainer != null) {
                            if (mErrorImageId != 0) {
                                setImageResource(mErrorImageId);
                            }
                        }
                        if (mProgressView != null) {
                            mProgressView.setIndeterminate(false);
                            mProgressView.setVisibility(GONE);
                            mProgressView.onDetachedFromWindow();
                            mProgressView = null;
                        }
                    }

                    @Override
                    public void onResponse(final ImageCallback response,
                            boolean isImmediate) {
                        // If this was an immediate response that was delivered inside of a layout
                        // pass do not set the image immediately as it will trigger a requestLayout
                        // inside of a layout. Instead, defer setting the image by posting back to
                        // the main thread.
                        if (isImmediate && isInLayoutPass) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    onResponse(response, false);
                                }
                            });
                            return;
                        }

                        // needSeenMessage records whether this response put the main bitmap on
                        // screen; it decides below whether the seen countdown starts or is
                        // cancelled.
                        boolean needSeenMessage = false;
                        if (response.getBitmap() != null) {
                            // The cache listener is told before the bitmap is applied, once for
                            // each response carrying a bitmap.
                            if (mImageCachedListener != null) {
                                mImageCachedListener.cacheUpdated();
                            }
                            if (mBlurRadius > 0) {
                                setImageBlurBitmap(response.getBitmap(), mBlurRadius);
                            } else {
                                setImageBitmap(response.getBitmap());
                            }
                            needSeenMessage = true;
                        }


                        // The progress view is torn down once a bitmap arrives or the response is
                        // not partial; a partial response without a bitmap leaves it running.
                        if (response.getBitmap() != null || !response.isPartialResponse()) {
                            if (mProgressView != null) {
                                mProgressView.setIndeterminate(false);
                                mProgressView.setVisibility(GONE);
                                mProgressView.onDetachedFromWindow();
                                mProgressView = null;
                            }
                        }

                        // No bitmap means the placeholder comes back and no countdown; with a
                        // bitmap the thumbnail request is no longer needed and is cancelled.
                        if (response.getBitmap() == null) {
                            if (mDefaultImageId != 0) {
                                setImageResource(mDefaultImageId);
                            }
                            needSeenMessage = false;
                        } else {
                            if (mThumbImageContainer != null) {
                                mThumbImageContainer.cancelRequest();
                            }
                        }

                        // mIsBitmapSet becomes true only here and in the cached path above, so
                        // only the main image can start the seen countdown.
                        if (needSeenMessage) {
                            mIsBitmapSet = true;
                            trySendSeenMessage();
                        } else {
                            mIsBitmapSet = false;
                            tryRemoveSeenMessage();
                        }
                    }
                }, width, height, new ProgressListener() {
                    @Override
                    public void onProgress(int transferredBytes, int totalSize) {
                        // Each callback makes the bar determinate and visible again, with the
                        // total as its maximum and the bytes received as its progress.
                        if (mProgressView != null) {
                            mProgressView.setIndeterminate(false);
                            mProgressView.setVisibility(VISIBLE);
                            // The progress view shows transferred bytes against the total size,
                            // e.g. 512 of 2048 bytes as a quarter.
                            mProgressView.setMax(totalSize);
                            mProgressView.setProgress(transferredBytes);
                        }
                    }
                });
    }

    /**
     * A placeholder or an empty view does not count as the image being shown, so the seen state is
     * cleared before the drawable changes.
     */
    final void setDefaultImageOrNull() {
        mIsBitmapSet = false;
        tryRemoveSeenMessage();
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageDrawable(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout pass re-runs loading with isInLayoutPass true, so responses delivered
        // during layout are posted instead of applied inside the pass.
        loadImageIfNecessary(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching clears the visible and bitmap flags and the queued message, so reattaching
        // needs setCompletelyVisible and a fresh load before onImageSeen can fire.
        mIsBitmapSet = false;
        mIsCompletelyVisible = false;
        tryRemoveSeenMessage();

        // Nulling the containers makes the next loadImageIfNecessary after reattach start new
        // requests instead of finding the cancelled ones.
        if (mImageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
            mImageContainer.cancelRequest();
            setImageDrawable(null);
            // also clear out the container so we can reload the image if necessary.
            mImageContainer = null;
        }
        // If the view was bound to an image request, cancel it and clear
        // out the image from the view.
        if (mThumbImageContainer != null) {
            mThumbImageContainer.cancelRequest();
            setImageDrawable(null);
            // also clear out the container so we can reload the image if necessary.
            mThumbImageContainer = null;
        }

        // The progress view is dropped here as well, so a reattached view needs setProgressView
        // again to show progress.
        if (mProgressView != null) {
            mProgressView.setIndeterminate(false);
            mProgressView.setVisibility(GONE);
            mProgressView.onDetachedFromWindow();
            mProgressView = null;
        }
        // The cache listener is cleared on detach and must be set again by the owner after
        // reattachment.
        mProgressListener = null;
        mImageCachedListener = null;

        super.onDetachedFromWindow();
    }

    /**
     * The rounded path paints through mPaint rather than through the drawable's own state, so a
     * redraw is requested on every state change.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rounded path needs mDrawable; with no drawable it falls back to ImageView drawing,
        // so shapes and the frame appear only once an image or resource is set.
        if (mIsRounded && mDrawable != null) {
            if (!mIsCircular) {
                canvas.drawRoundRect(mSizeRect, mRadius, mRadius, mPaint);

                // A corner whose radius differs is overdrawn with a mRadius-sized square drawn
                // with that corner's radius; for example, with mRadius 32 and a top-left radius of
                // 0, a 32x32 square with sharp corners covers the rounded top-left corner.
                if (mLeftTopRadius != mRadius) {
                    mTempRect.set(mSizeRect);
                    mTempRect.right = mTempRect.left + mRadius;
                    mTempRect.bottom = mTempRect.top + mRadius;
                    canvas.drawRoundRect(mTempRect, mLeftTopRadius, mLeftTopRadius, mPaint);
                }

                if (mRightTopRadius != mRadius) {
                    mTempRect.set(mSizeRect);
                    mTempRect.left = mTempRect.right - mRadius;
                    mTempRect.bottom = mTempRect.top + mRadius;
                    canvas.drawRoundRect(mTempRect, mRightTopRadius, mRightTopRadius, mPaint);

                }

                if (mLeftBottomRadius != mRadius) {
                    mTempRect.set(mSizeRect);
                    mTempRect.right = mTempRect.left + mRadius;
                    mTempRect.top = mTempRect.bottom - mRadius;
                    canvas.drawRoundRect(mTempRect, mLeftBottomRadius, mLeftBottomRadius, mPaint);
                }

                if (mRightBottomRadius != mRadius) {
                    mTempRect.set(mSizeRect);
                    mTempRect.left = mTempRect.right - mRadius;
                    mTempRect.top = mTempRect.bottom - mRadius;
                    canvas.drawRoundRect(mTempRect, mRightBottomRadius, mRightBottomRadius, mPaint);
                }

                switch (mGradientPosition) {
                    case GRADIENT_BOTTOM:
                        mTempRect.set(mSizeRect);
                        // The gradient covers the bottom tenth of mSizeRect; for a 300 px tall
                        // rectangle the band starts 270 px down and is 30 px high.
                        mTempRect.top += mTempRect.height() * 0.9f;
                        canvas.drawRoundRect(mTempRect, mRadius, mRadius, mGradientPaint);
                        break;
                    case GRADIENT_BOTH:
                        mTempRect.set(mSizeRect);
                        mTempRect.top += mTempRect.height() * 0.9f;
                        canvas.drawRoundRect(mTempRect, mRadius, mRadius, mGradientPaint);

                        canvas.save();
                        // Rotating the canvas 180 degrees about its center draws the same bottom
                        // band at the top, mirrored, without a second shader.
                        canvas.rotate(180, canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f);
                        canvas.drawRoundRect(mTempRect, mRadius, mRadius, mGradientPaint);
                        canvas.restore();
                        break;
                    default:
                        //nothing to do.
                }
            } else {
                // The image circle is shrunk by the frame size so the frame rings drawn next sit
                // outside it.
                canvas.drawCircle(mViewWidth / 2.0f, mViewHeight / 2.0f,
                        mRadius - mFrameSize, mPaint);

                if (mFrameSize > 0.0f) {
                    //draw the inner white frame.
                    mFramePaint.setColor(0xffffffff);
                    mFramePaint.setStrokeWidth(mFrameSize);
                    // For example, with mRadius 50 and a 4 px frame, the image circle has radius
                    // 46, the thick ring is centered at 47 and spans 45 to 49, and the zero-width
                    // ring is drawn at 49.5.
                    canvas.drawCircle(mViewWidth / 2.0f, mViewHeight / 2.0f,
                            mRadius - mFrameSize / 2.0f - 1.0f, mFramePaint);

                    //draw the outer frame.
                    mFramePaint.setColor(0xffc8c8c8);
                    // A stroke width of 0 draws a one-pixel hairline whatever the canvas scale.
                    mFramePaint.setStrokeWidth(0);
                    canvas.drawCircle(mViewWidth / 2.0f, mViewHeight / 2.0f,
                            mRadius - 0.5f, mFramePaint);
                }
            }

        } else {
            // Unrounded views keep ImageView's own drawing and get the same bottom or
            // top-and-bottom bands as plain rectangles.
            super.onDraw(canvas);
            switch (mGradientPosition) {
                case GRADIENT_BOTTOM:
                    canvas.drawRect(mSizeRect.left, mSizeRect.top + mSizeRect.height() * 0.9f,
                            mSizeRect.right, mSizeRect.bottom, mGradientPaint);
                    break;
                case GRADIENT_BOTH:
                    canvas.drawRect(mSizeRect.left, mSizeRect.top + mSizeRect.height() * 0.9f,
                            mSizeRect.right, mSizeRect.bottom, mGradientPaint);
                    canvas.save();
                    canvas.rotate(180, canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f);
                    canvas.drawRect(mSizeRect.left, mSizeRect.top + mSizeRect.height() * 0.9f,
                            mSizeRect.right, mSizeRect.bottom, mGradientPaint);
                    canvas.restore();
                    break;
                default:
                    //nothing to do.
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A squared view measures both sides with a single EXACTLY spec so width and height come
        // out equal.
        if (mIsSquared) {
            final int orientation = getResources().getConfiguration().orientation;

            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            int size;
            // In landscape an exact height wins, and in portrait an exact width wins; for example,
            // in portrait with a width spec of EXACTLY 360 the view becomes 360x360.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
                    size = heightSize;
                } else if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
                    size = widthSize;
                } else {
                    // With no usable exact spec the smaller size is used; AT_MOST 400 by AT_MOST
                    // 300 gives 300x300, and an UNSPECIFIED spec of size 0 gives 0.
                    size = widthSize < heightSize ? widthSize : heightSize;
                }
            } else {
                if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
                    size = widthSize;
                } else if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
                    size = heightSize;
                } else {
                    size = widthSize < heightSize ? widthSize : heightSize;
                }
            }

            final int finalMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            super.onMeasure(finalMeasureSpec, finalMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The full size is stored for onDraw's circle center and for the fits checks in the
        // setImage* methods.
        mViewWidth = w;
        mViewHeight = h;

        final int viewWidth = mViewWidth - getPaddingLeft() - getPaddingRight();
        final int viewHeight = mViewHeight - getPaddingTop() - getPaddingBottom();
        // The smaller padded side sets the circle and square size; for example, 200x150 with no
        // padding gives 150.
        int size = viewWidth < viewHeight ? viewWidth : viewHeight;

        if (mIsCircular) {
            mRadius = size / 2.0f;
            // The circle's square is centered in the view and widened by the frame size;
            // continuing the example with a frame of 0, mRadius is 75 and the rectangle is (25, 0,
            // 175, 150).
            mSizeRect.set((mViewWidth - size - mFrameSize) / 2.0f, (mViewHeight - size - mFrameSize) / 2.0f,
                    (mViewWidth + size + mFrameSize) / 2.0f, (mViewHeight + size + mFrameSize) / 2.0f);
        } else {
            // The rounded rectangle fills the padded area inset by mFrameSize on every side.
            mSizeRect.set(getPaddingLeft() + mFrameSize, getPaddingTop() + mFrameSize,
                    mViewWidth - getPaddingRight() - mFrameSize, mViewHeight - getPaddingBottom() - mFrameSize);
        }

        if (mGradientShader != null) {
            // Scaling y by height/10 stretches the gradient line from y = 10 to 9 into y = height
            // to 0.9 × height; for a 300 px view that is y = 300 to 270, matching the bottom band
            // onDraw paints.
            float scale = mViewHeight / 10.0f;
            mTempMatrix.reset();
            mTempMatrix.setScale(1, scale);
            mGradientShader.setLocalMatrix(mTempMatrix);
        }

        // The bitmap shader follows the image matrix computed by ImageView for the new size; this
        // call applies no padding shift.
        if (mBitmapShader != null) {
            mBitmapShader.setLocalMatrix(getImageMatrix());
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Cancelling the blur task first means a pending blur of an older bitmap cannot replace
        // the bitmap set now.
        cancelBlurTaskIfNeeded();

        super.setImageBitmap(bitmap);
    }

    @Override
    public void setImageResource(int resId) {
        // The R.id.tag_image tag is cleared on every call, including when the resource id has not
        // changed.
        setTag(R.id.tag_image, null);
        cancelBlurTaskIfNeeded();

        // A repeat call with the same id returns before touching the drawable or the shader;
        // setImageDrawable resets mResource so the same id loads again after a drawable change.
        if (mResource != resId) {
            mResource = resId;
            // Only these four resources get a second try: on OutOfMemoryError each switches to the
            // matching fallback resource listed below.
            if (resId == R.drawable.card_bg_default_big || resId == R.drawable.card_bg_default_small ||
                    resId == R.drawable.ic_image_person_default || resId == R.drawable.ic_image_person_default_click_states) {
                try {
                    super.setImageResource(resId);
                } catch (OutOfMemoryError ex) {
                    // If the fallback also fails, resource 0 clears the image; mResource still
                    // holds the id first requested.
                    et(TAG, "Caught OOM for image with resId=" + resId);
                    switch (resId) {
                    case R.drawable.card_bg_default_big:
                        resId = R.drawable.card_bg_default_big_400x267;
                        break;
                    case R.drawable.card_bg_default_small:
                        resId = R.drawable.card_bg_default_small_200x133;
                        break;
                    case R.drawable.ic_image_person_default:
                        resId = R.drawable.ic_image_person_default_200x200;
                        break;
                    case R.drawable.ic_image_person_default_click_states:
                        resId = R.drawable.ic_image_person_default_200x200_click_states;
                        break;
                    default:
                        //nothing to do.
                    }
                    try {
                        super.setImageResource(resId);
                    } catch (OutOfMemoryError ex_2) {
                        et(TAG, "Caught OOM for image with resId=" + resId);
                        super.setImageResource(0);
                    }
                }
            } else {
                try {
                    super.setImageResource(resId);
                } catch (OutOfMemoryError ex) {
                    et(TAG, "Caught OOM for image with resId=" + resId);
                    super.setImageResource(0);
                }
            }

            // The drawable read back is the one ImageView actually applied, which can be null
            // after an OutOfMemoryError fallback to resource 0.
            mDrawable = getDrawable();
            if (mIsRounded) {
                if (mDrawable instanceof ColorDrawable) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mPaint.setColor(((ColorDrawable) mDrawable).getColor());
                    } else {
                        mPaint.setColor(0xFFFFFFFF);
                    }
                    mPaint.setShader(null);
                    mBitmapShader = null;

                } else {
                    if (mDrawable instanceof BitmapDrawable && ((BitmapDrawable) mDrawable).getBitmap() != null) {
                        final int dwidth = mDrawable.getIntrinsicWidth();
                        final int dheight = mDrawable.getIntrinsicHeight();
                        final int viewWidth = mViewWidth - getPaddingLeft() - getPaddingRight();
                        final int viewHeight = mViewHeight - getPaddingTop() - getPaddingBottom();

                        // A negative intrinsic size counts as matching. A drawable that exactly
                        // fills the padded area is only shifted by the padding. Otherwise the
                        // shader follows the image matrix, shifted by the padding, because the
                        // shader draws in view coordinates while the image matrix maps into the
                        // padded content area.
                        boolean fits = (dwidth < 0 || viewWidth == dwidth)
                                && (dheight < 0 || viewHeight == dheight);

                        mBitmapShader = new BitmapShader(
                                ((BitmapDrawable) mDrawable).getBitmap(),
                                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        Matrix matrix = fits ? new Matrix() : getImageMatrix();
                        matrix.postTranslate(getPaddingLeft(), getPaddingTop());
                        mBitmapShader.setLocalMatrix(matrix);
                        mPaint.setShader(mBitmapShader);

                    } else {

                        // Drawables that are not bitmaps, for example state lists, are rasterized
                        // once at their intrinsic size so the shader can paint them; the result
                        // does not follow later state changes.
                        Bitmap bitmap = null;
                        try {
                            if (mDrawable != null) {
                                // drawableToBitmap catches only Exception, so an OutOfMemoryError
                                // from creating the bitmap is caught here instead.
                                bitmap = drawableToBitmap(mDrawable);
                            }
                        } catch (OutOfMemoryError ex) {
                            et(TAG, "Caught OOM for drawable=" + mDrawable);
                            if (bitmap != null) {
                                bitmap.recycle();
                                bitmap = null;
                            }
                        }
                        if (bitmap != null) {
                            mBitmapShader = new BitmapShader(
                                    bitmap,
                                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                            // A rasterized drawable always follows the image matrix plus the
                            // padding shift, with no fits check.
                            Matrix matrix = new Matrix(getImageMatrix());
                            matrix.postTranslate(getPaddingLeft(), getPaddingTop());
                            mBitmapShader.setLocalMatrix(matrix);
                            mPaint.setShader(mBitmapShader);

                        } else {
                            mPaint.setShader(null);
                            mBitmapShader = null;
                        }

                    }
                }
                // The redraw is requested only in rounded mode, because otherwise ImageView
                // already invalidates when the resource changes.
                invalidate();
            }
        }
    }


    @Override
    public void setImageDrawable(Drawable drawable) {
        setTag(R.id.tag_image, null);
        cancelBlurTaskIfNeeded();

        // The drawable is set first so that getDrawable below returns what ImageView actually
        // holds.
        super.setImageDrawable(drawable);

        // Comparing with mDrawable skips the shader rebuild when the same drawable is set again.
        if (mDrawable != getDrawable()) {
            // Resetting mResource lets a later setImageResource with the earlier id reload it
            // instead of being skipped as a repeat.
            mResource = 0;
            mDrawable = getDrawable();
            if (mIsRounded) {
                if (mDrawable instanceof ColorDrawable) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mPaint.setColor(((ColorDrawable) mDrawable).getColor());
                    } else {
                        mPaint.setColor(0xFFFFFFFF);
                    }
                    mPaint.setShader(null);
                    mBitmapShader = null;

                } else {
                    if (mDrawable instanceof BitmapDrawable && ((BitmapDrawable) mDrawable).getBitmap() != null) {
                        final int dwidth = mDrawable.getIntrinsicWidth();
                        final int dheight = mDrawable.getIntrinsicHeight();
                        final int viewWidth = mViewWidth - getPaddingLeft() - getPaddingRight();
                        final int viewHeight = mViewHeight - getPaddingTop() - getPaddingBottom();

                        boolean fits = (dwidth < 0 || viewWidth == dwidth)
                                && (dheight < 0 || viewHeight == dheight);

                        mBitmapShader = new BitmapShader(
                                ((BitmapDrawable) mDrawable).getBitmap(),
                                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        Matrix matrix = fits ? new Matrix() : getImageMatrix();
                        matrix.postTranslate(getPaddingLeft(), getPaddingTop());
                        mBitmapShader.setLocalMatrix(matrix);
                        mPaint.setShader(mBitmapShader);

                    } else {
                        Bitmap bitmap = null;
                        try {
                            if (mDrawable != null) {
                                bitmap = drawableToBitmap(mDrawable);
                            }
                        } catch (OutOfMemoryError ex) {
                            et(TAG, "Caught OOM for drawable=" + mDrawable);
                            if (bitmap != null) {
                                bitmap.recycle();
                                bitmap = null;
                            }
                        }
                        if (bitmap != null) {
                            mBitmapShader = new BitmapShader(
                                    bitmap,
                                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                            Matrix matrix = new Matrix(getImageMatrix());
                            matrix.postTranslate(getPaddingLeft(), getPaddingTop());
                            mBitmapShader.setLocalMatrix(matrix);
                            mPaint.setShader(mBitmapShader);

                        } else {
                            mPaint.setShader(null);
                            mBitmapShader = null;
                        }
                    }
                }
                invalidate();
            }
        }
    }

    private void createGradientShader() {
        switch (mGradientPosition) {
            case GRADIENT_BOTTOM:
            case GRADIENT_BOTH:
                int[] colors = {0x90000000, 0x30000000, 0x00000000};
                float[] positions = {0.0f, 0.5f, 0.9f};
                // The line runs from y = 10 up to y = 9, so position 0 of the colors sits at the
                // lower end; onSizeChanged scales it to the bottom tenth of the view height.
                mGradientShader = new LinearGradient(
                        0, 10, 0, 9,
                        colors, positions,
                        Shader.TileMode.CLAMP);
                break;
            case GRADIENT_NONE:
            default:
                // With no gradient the paint's shader is set to null, so the gradient branches in
                // onDraw are not reached either.
                mGradientShader = null;

        }
        mGradientPaint.setShader(mGradientShader);
    }

    /**
     * Only an actual change acts: becoming visible tries to start the countdown and becoming
     * hidden removes it, so repeated calls with the same value leave a queued message alone.
     */
    public void setCompletelyVisible(boolean completelyVisible) {
        if (mIsCompletelyVisible != completelyVisible) {
            mIsCompletelyVisible = completelyVisible;
            if (mIsCompletelyVisible) {
                trySendSeenMessage();
            } else {
                tryRemoveSeenMessage();
            }
        }
    }

    final void setImageBlurBitmap(Bitmap bitmap, int blurRadius) {
        cancelBlurTaskIfNeeded();

        // A null bitmap starts no task and leaves the current image in place, after the old task
        // has been cancelled.
        if (bitmap != null) {
            mBlurTask = new BlurTask(ProgressNetworkImageView.this, bitmap);
            // The radius is passed as the task parameter and read back as params[0] in
            // doInBackground.
            mBlurTask.execute(blurRadius);
        }
    }

    /**
     * cancel(false) lets a running blur finish, but onPostExecute is then skipped, so its result
     * is never applied.
     */
    private void cancelBlurTaskIfNeeded() {
        if (mBlurTask != null) {
            mBlurTask.cancel(false);
            mBlurTask = null;
        }
    }

    final void trySendSeenMessage() {
        if (mIsBitmapSet && mIsCompletelyVisible
                && mSeenHandler != null
                && !mSeenHandler.hasMessages(SEEN_MESSAGE)) {
            // The delay is in milliseconds, so onImageSeen fires after three seconds; the
            // hasMessages check means a repeated call does not push that deadline back.
            mSeenHandler.sendEmptyMessageDelayed(SEEN_MESSAGE, 3000);
        }
    }

    final void tryRemoveSeenMessage() {
        if (mSeenHandler != null) {
            mSeenHandler.removeMessages(SEEN_MESSAGE);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

    }

    @Override
    public void getHitRect(Rect outRect) {
        super.getHitRect(outRect);

    }

    /**
     * Called from the main response callback each time a response carries a bitmap, before the
     * bitmap is applied.
     */
    public static interface ImageCachedListener {
        public void cacheUpdated();
    }

    /**
     * Called on the main thread once the main bitmap has stayed shown while the view was
     * completely visible for three seconds.
     */
    public static interface ImageSeenListener {
        public void onImageSeen();
    }

    public Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        // A BitmapDrawable is returned as is, without copying, and may give null if it holds no
        // bitmap.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable != null) {
                bitmap = bitmapDrawable.getBitmap();
            }
            return bitmap;
        } else {
            // A negative intrinsic size is clamped to 1; for example, a drawable with no intrinsic
            // size of its own is rasterized into a 1x1 bitmap.
            int w = Math.max(drawable.getIntrinsicWidth(), 1);
            int h = Math.max(drawable.getIntrinsicHeight(), 1);
            try {
                // The drawable is stretched to fill the whole bitmap; an exception during creation
                // or drawing recycles any partial bitmap and returns null, while OutOfMemoryError,
                // being an Error, passes up to the caller.
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            } catch (Exception e) {
                e.printStackTrace();
                if (bitmap != null) {
                    bitmap.recycle();
                }
                bitmap = null;;
            }
            return bitmap;
        }
    }
}
