/*
 * Draws an image view's drawable clipped to a circle or a rounded rectangle, by filling that shape
 * with a Paint whose shader samples the drawable's bitmap. Each new drawable rebuilds the paint in
 * updatePaintShader. A color drawable becomes a solid color, a bitmap drawable is sampled
 * directly, and other drawables are first rendered to a bitmap. Size changes set the padded
 * content rectangle and, in circular mode, the radius, and frame changes realign the shader with
 * the image matrix. A drawable set when none was tracked fades the view in unless it records a
 * memory load.
 */
package com.calmedor.android.app.ui.image;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.calmedor.android.app.R;

import java.lang.reflect.Field;

/**
 * An image view which draws its image with circular or rounded corners.
 */
@SuppressWarnings("unused")
public class RoundedImageView extends ThumbnailImageView {
    /**
     * This is the default corner radius in dp, converted to pixels when no radius attribute is
     * given.
     */
    private static final int DEFAULT_UNSCALED_RADIUS = 16;

    private final RectF mSizeRect = new RectF();
    private final RectF mTempRect = new RectF();

    private Drawable mDrawable;
    private int mResource;
    private Paint mPaint;
    private int mViewWidth;
    private int mViewHeight;
    /**
     * It is null while the drawable is a color or could not be turned into a bitmap.
     */
    private BitmapShader mBitmapShader;

    private boolean mIsCircular;
    /**
     * This is the radius actually drawn: the corner radius in rectangle mode, or half the shorter
     * view side in circular mode.
     */
    private float mRadius;
    private float mCornerRadius;
    private float mLeftTopRadius;
    private float mLeftBottomRadius;
    private float mRightTopRadius;
    private float mRightBottomRadius;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes are read by their index in the RoundedImage styleable.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundedImage, defStyleAttr, 0);
        // The radii are read in either mode. In circular mode the drawn radius is derived from the
        // view size.
        mIsCircular = ta.getBoolean(1, false);
        mCornerRadius = ta.getDimension(7,
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, DEFAULT_UNSCALED_RADIUS, getResources().getDisplayMetrics()));
        mLeftTopRadius = ta.getDimension(6, mCornerRadius);
        mLeftBottomRadius = ta.getDimension(5, mCornerRadius);
        mRightTopRadius = ta.getDimension(9, mCornerRadius);
        mRightBottomRadius = ta.getDimension(8, mCornerRadius);
        // In circular mode mRadius stays unset until onSizeChanged knows the view size.
        if (!mIsCircular) {
            mRadius = mCornerRadius;
        }
        ta.recycle();

        setWillNotDraw(false);
        // A drawable set while the superclass constructor runs can reach updatePaintShader, which
        // creates the paint first; this check keeps that paint.
        if (mPaint == null) {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
    }

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The view redraws whenever its drawable state changes.
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        if (mDrawable != null) {
            if (!mIsCircular) {
                // The main shape fills the padded content rectangle with mRadius at every corner.
                canvas.drawRoundRect(mSizeRect, mRadius, mRadius, mPaint);
                // A corner with its own radius gets an mRadius-sized square at that corner,
                // painted with that radius on top of the main shape, so the visible corner is the
                // union of both outlines.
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
            } else {
                // The circle is centered on the whole view, not the padded area; a 120x80 view
                // gets radius 40.
                canvas.drawCircle(((float) mViewWidth) / 2, ((float) mViewHeight) / 2, mRadius, mPaint);
            }
            if (mIndicatorsEnabled) {
                drawDebugIndicator(canvas);
            }
        } else {
            // With no drawable tracked here, for example after setImageBitmap, ImageView draws
            // normally.
            super.onDraw(canvas);
        }
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;
        // This is the content rectangle inside the padding, used by onDraw in rectangle mode.
        mSizeRect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        if (mIsCircular) {
            mRadius = Math.min(mViewWidth, mViewHeight) / 2f;
        }
    }

    @Override protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        // The shader takes the image matrix plus the padding offset again, since a frame change
        // can alter that matrix.
        if (changed && mBitmapShader != null) {
            Matrix shaderMatrix = new Matrix(getImageMatrix());
            shaderMatrix.postTranslate(getPaddingLeft(), getPaddingTop());
            mBitmapShader.setLocalMatrix(shaderMatrix);
        }
        return changed;
    }

    @Override public void setImageBitmap(Bitmap bitmap) {
        // Clearing mDrawable makes the next setImageDrawable treat its drawable as a first set, so
        // it can fade in.
        mDrawable = null;
        super.setImageBitmap(bitmap);
    }

    @Override public void setImageResource(int resId) {
        // Setting the same resource again is skipped; setImageDrawable resets mResource to 0, so a
        // later call with that id reloads it.
        if (mResource != resId) {
            mResource = resId;
            super.setImageResource(resId);
            mDrawable = getDrawable();
            updatePaintShader();
            invalidate();
        }
    }

    @Override public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        Drawable currentDrawable = getDrawable();
        if (mDrawable != currentDrawable) {
            // When mDrawable was null, reaching here means the new drawable is not null, so the
            // reflection below has an object to read.
            boolean isFirstSet = mDrawable == null; // Only animate on first set.

            mDrawable = currentDrawable;
            mResource = 0;
            updatePaintShader();
            invalidate();

            // Fade in unless the drawable was loaded from memory.
            if (isFirstSet) {
                try {
                    // getDeclaredField searches only the drawable's own class. Without such a
                    // field the exception is ignored and no fade runs, and a null value counts as
                    // not from memory and fades.
                    Field field = currentDrawable.getClass().getDeclaredField("loadedFrom");
                    field.setAccessible(true);
                    Object loadedFrom = field.get(currentDrawable);
                    setLoadedFrom((Picasso.LoadedFrom) loadedFrom);
                    if (loadedFrom != Picasso.LoadedFrom.MEMORY) {
                        ViewCompat.setAlpha(this, 0f);
                        ViewCompat.animate(this).alpha(1f).setDuration(200).setListener(new ViewPropertyAnimatorListenerAdapter() {
                            @Override public void onAnimationCancel(View view) {
                                // A cancelled fade leaves the view fully opaque rather than
                                // part-way.
                                ViewCompat.setAlpha(view, 1f);
                            }
                        }).start();
                    }
                } catch (NoSuchFieldException nse) {
                    // ignore
                } catch (ClassCastException cce) {
                    // ignore
                } catch (IllegalAccessException iae) {
                    // ignore
                }
            }
        }
    }

    public void setCircular(boolean isCircular) {
        if (mIsCircular != isCircular) {
            mIsCircular = isCircular;
            if (isCircular) {
                // This uses the last known size, and before the first onSizeChanged both sides are
                // 0, giving radius 0 until layout. The shader is not rebuilt here.
                mRadius = Math.min(mViewWidth, mViewHeight) / 2f;
            } else {
                mRadius = mCornerRadius;
            }
            invalidate();
        }
    }

    private void updatePaintShader() {
        if (mPaint == null) {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        // A shader is drawn with the paint alpha, so the paint starts opaque.
        mPaint.setAlpha(255);

        if (mDrawable instanceof ColorDrawable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mPaint.setColor(((ColorDrawable) mDrawable).getColor());
            } else {
                // Before API 11 the color cannot be read from a ColorDrawable, so white is used.
                mPaint.setColor(Color.WHITE);
            }
            mBitmapShader = null;
            mPaint.setShader(null);
        } else if (mDrawable instanceof BitmapDrawable && ((BitmapDrawable) mDrawable).getBitmap() != null) {
            int drawableIntrinsicWidth = mDrawable.getIntrinsicWidth();
            int drawableIntrinsicHeight = mDrawable.getIntrinsicHeight();
            int viewWidth = mViewWidth - getPaddingLeft() - getPaddingRight();
            int viewHeight = mViewHeight - getPaddingTop() - getPaddingBottom();

            // A negative intrinsic size counts as matching. When both sides match the content size
            // the shader uses only the padding offset. Otherwise it uses the image matrix plus the
            // padding offset.
            boolean noScale = (drawableIntrinsicWidth < 0 || viewWidth == drawableIntrinsicWidth)
                    && (drawableIntrinsicHeight < 0 || viewHeight == drawableIntrinsicHeight);

            mBitmapShader = new BitmapShader(((BitmapDrawable) mDrawable).getBitmap(),
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            // For a 100x100 content area, a 100x100 drawable only shifts by the padding, while a
            // 200x200 one also follows the image matrix.
            Matrix shaderMatrix = new Matrix();
            if (!noScale) {
                shaderMatrix.set(getImageMatrix());
            }
            shaderMatrix.postTranslate(getPaddingLeft(), getPaddingTop());
            mBitmapShader.setLocalMatrix(shaderMatrix);

            mPaint.setShader(mBitmapShader);
        } else {
            Bitmap bitmap;
            try {
                bitmap = mDrawable != null ? drawableToBitmap(mDrawable) : null;
            } catch (OutOfMemoryError e) {
                // If the rendered copy does not fit in memory, the shader is cleared.
                bitmap = null;
            }
            if (bitmap != null) {
                mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

                Matrix shaderMatrix = new Matrix(getImageMatrix());
                shaderMatrix.postTranslate(getPaddingLeft(), getPaddingTop());
                mBitmapShader.setLocalMatrix(shaderMatrix);

                mPaint.setShader(mBitmapShader);
            } else {
                mBitmapShader = null;
                mPaint.setShader(null);
            }
        }
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable with no bitmap reaches this from updatePaintShader and yields null,
            // which clears the shader.
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = null;
        // Drawables without an intrinsic size, which report -1, get a 1x1 bitmap.
        int intrinsicWidth = Math.max(drawable.getIntrinsicWidth(), 1);
        int intrinsicHeight = Math.max(drawable.getIntrinsicHeight(), 1);

        try {
            bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
            // Any failure while rendering recycles the partial bitmap and returns null.
            e.printStackTrace();
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        return bitmap;
    }

}
