/*
 * An AppCompatImageView that is also a Picasso Target, forwarding load callbacks to a lazily built
 * TargetImpl or to whatever a subclass returns from getTarget. It remembers where the last Picasso
 * bitmap came from. When Picasso's indicators are enabled, onDraw paints a colored corner triangle
 * over the image. Any image set directly through the setters clears that source, so the marker
 * only shows for bitmaps delivered through onBitmapLoaded.
 */
package com.calmedor.android.app.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

public class TargetImageView extends AppCompatImageView implements Target {

    /**
     * Shared by every instance; drawDebugIndicator sets its color before each path it draws.
     */
    private static final Paint DEBUG_PAINT = new Paint();

    private Target mTarget;

    /**
     * Null means the current image did not come from onBitmapLoaded, which hides the debug
     * triangle.
     */
    private Picasso.LoadedFrom mLoadedFrom;

    protected final boolean mIndicatorsEnabled;

    private final float mDensity;

    public TargetImageView(Context context) {
        this(context, null);
    }

    public TargetImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TargetImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Read once at construction, so later changes to the indicator setting do not affect an
        // existing view.
        mIndicatorsEnabled = Picasso.with(context).areIndicatorsEnabled();
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mIndicatorsEnabled) {
            drawDebugIndicator(canvas);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        mLoadedFrom = null;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        mLoadedFrom = null;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        mLoadedFrom = null;
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        mLoadedFrom = null;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        getTarget().onBitmapLoaded(bitmap, from);
        // Assigned after delegating, so it survives if the target shows the bitmap through one of
        // the setters above, which would clear it.
        mLoadedFrom = from;
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        getTarget().onBitmapFailed(errorDrawable);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        getTarget().onPrepareLoad(placeHolderDrawable);
    }

    @NonNull
    protected Target getTarget() {
        if (mTarget == null) {
            mTarget = new TargetImpl(this);
        }
        return mTarget;
    }

    protected void drawDebugIndicator(Canvas canvas) {
        if (mLoadedFrom != null) {
            DEBUG_PAINT.setColor(Color.WHITE);
            // A white triangle is drawn first, then a slightly smaller colored one on top, leaving
            // a thin white edge along the diagonal; at density 2 the legs are 32 and 30 pixels.
            canvas.drawPath(getTrianglePath(new Point(0, 0), (int) (16 * mDensity)), DEBUG_PAINT);
            switch (mLoadedFrom) {
                case MEMORY:
                    DEBUG_PAINT.setColor(Color.GREEN);
                    break;
                case DISK:
                    DEBUG_PAINT.setColor(Color.BLUE);
                    break;
                case NETWORK:
                    DEBUG_PAINT.setColor(Color.RED);
                    break;
            }
            canvas.drawPath(getTrianglePath(new Point(0, 0), (int) (15 * mDensity)), DEBUG_PAINT);
        }
    }

    protected final void setLoadedFrom(Picasso.LoadedFrom loadedFrom) {
        mLoadedFrom = loadedFrom;
    }

    /**
     * Builds a right triangle with its right angle at p1 and both legs width pixels long, one
     * along x and one along y.
     */
    private static Path getTrianglePath(Point p1, int width) {
        Point p2 = new Point(p1.x + width, p1.y);
        Point p3 = new Point(p1.x, p1.y + width);

        Path path = new Path();
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p3.x, p3.y);

        return path;
    }
}
