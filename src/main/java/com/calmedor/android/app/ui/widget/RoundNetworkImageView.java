package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.calmedor.android.app.R;

/**
 * Network image view whose images, loaded or placeholder, are drawn with rounded corners of
 * {@link #setCornerRadius(float)} (half the size gives a circle). Loading follows Volley's
 * NetworkImageView: the request starts once the view has a size, and a new URL cancels the old
 * request.
 */
public class RoundNetworkImageView extends ImageView {

    /**
     * Receives the URL and cache key after a fetched bitmap has been displayed.
     */
    public interface ImageCachedListener {
        /**
         * Called with the URL of the image which was fetched and its cache key.
         * @param cacheKey The cache key of the bitmap request.
         */
        public void onImageCached(String url, String cacheKey);
    }

    String mUrl;
    private int mDefaultImageId;
    int mErrorImageId;
    ImageLoader mImageLoader;
    private ImageContainer mImageContainer;
    float mCornerRadius;
    ImageCachedListener mImageCachedListener;

    public RoundNetworkImageView(Context context) {
        this(context, null);
    }

    public RoundNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundNetworkImageView, defStyle, 0);
        mCornerRadius = a.getDimension(R.styleable.RoundNetworkImageView_rniv_cornerRadius, 0);
        a.recycle();
    }

    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        mUrl = url;
        mImageLoader = imageLoader;
        loadImageIfNecessary(false);
    }

    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    void loadImageIfNecessary(final boolean isInLayoutPass) {
        int width = getWidth();
        int height = getHeight();
        boolean wrapWidth = false, wrapHeight = false;
        if (getLayoutParams() != null) {
            wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // Without a size (and not wrap_content both ways) loading waits for the layout pass.
        if (width == 0 && height == 0 && !(wrapWidth && wrapHeight)) {
            return;
        }
        if (TextUtils.isEmpty(mUrl) || mImageLoader == null) {
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            setDefaultImageOrNull();
            return;
        }
        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                return;
            }
            mImageContainer.cancelRequest();
            setDefaultImageOrNull();
        }
        final int maxWidth = wrapWidth ? 0 : width;
        final int maxHeight = wrapHeight ? 0 : height;
        mImageContainer = mImageLoader.get(mUrl,
                new ImageResponseListener(this, isInLayoutPass, maxWidth, maxHeight), maxWidth, maxHeight);
    }

    /**
     * Shows the default image, rounded when it decodes to a bitmap, or clears the view when no
     * default is set.
     */
    void setDefaultImageOrNull() {
        if (mDefaultImageId == 0) {
            setImageBitmap(null);
            return;
        }
        Bitmap bitmap = mCornerRadius > 0
                ? BitmapFactory.decodeResource(getResources(), mDefaultImageId) : null;
        if (bitmap != null) {
            setImageDrawable(new RoundDrawable(bitmap, mCornerRadius, 0, 0));
        } else {
            setImageResource(mDefaultImageId);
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
            mImageContainer.cancelRequest();
            setImageBitmap(null);
            mImageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }
}
