/*
 * Reads path, polyline and polygon shapes from an SVG asset, scales them into the view and draws
 * them with a stroke and a fill. setSvgFilename parses the file into mSvgPaths in SVG coordinates.
 * buildPaths, which runs again on every size change, maps those shapes into the padded view area
 * and measures each one. reveal drives mProgress from 0 to 2 with one ValueAnimator, and onDraw
 * turns that value into a partial dashed stroke followed by a fade-in of the fill. The listener is
 * told when paths become ready, when an animation starts and when it finishes without being
 * cancelled.
 */
package com.calmedor.android.app.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.support.v4.graphics.PathParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the paths of an SVG file from the assets and, on {@link #reveal()}, animates them: the
 * outlines are traced first, then the shapes fill in. Path, polyline and polygon elements are
 * read; the SVG viewBox is fitted into the view, centred.
 */
public class AnimatedPathView extends View {
    /**
     * Values passed to OnCallbackListener.onStatus.
     */
    public static final int ANIMATION_READY = 0;
    public static final int ANIMATION_STARTED = 1;
    public static final int ANIMATION_FINISHED = 2;

    private static final String TAG = "AnimatedPathView";
    /**
     * Only the sum of these two is used, as the duration of the single animator that runs progress
     * from 0 to 2.
     */
    private static final long TRACE_DURATION = 600;
    private static final long FILL_DURATION = 300;

    /**
     * Every method has an empty default, so listeners implement only what they need.
     */
    public interface OnCallbackListener {
        default void onReady() {
        }

        default void onAnimationEnd() {
        }

        default void onStatus(int status) {
        }
    }

    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shapes in SVG coordinates as parsed; mPaths holds the same shapes mapped into the view, and
     * mLengths holds the length of each, index for index.
     */
    private final List<Path> mSvgPaths = new ArrayList<>();
    private final List<Path> mPaths = new ArrayList<>();
    private final List<Float> mLengths = new ArrayList<>();
    /**
     * Left empty when the SVG gives neither a viewBox nor a usable width and height; buildPaths
     * then fits the shapes' own bounds.
     */
    private final RectF mViewBox = new RectF();
    private String mSvgFilename;
    private OnCallbackListener mListener;
    private ValueAnimator mAnimator;
    /** 0 to 1: tracing the outlines, then 1 to 2: filling. Before any reveal everything shows. */
    private float mProgress = 2f;
    /**
     * Set when reveal is called before the view has a size; onSizeChanged picks it up.
     */
    private boolean mPendingReveal;

    public AnimatedPathView(Context context) {
        this(context, null);
    }

    public AnimatedPathView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedPathView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        // Stroke width is 2dp, converted to pixels with the screen density.
        mStrokePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mFillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Parsing runs on the calling thread. Before the first layout the view has no size, so
     * buildPaths produces nothing until onSizeChanged runs.
     */
    public void setSvgFilename(String svgFilename) {
        mSvgFilename = svgFilename;
        loadSvg();
        buildPaths();
        invalidate();
    }

    public void setFillColor(int color) {
        mFillPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        mStrokePaint.setColor(color);
        invalidate();
    }

    public void setOnCallbackListener(OnCallbackListener listener) {
        mListener = listener;
    }

    /**
     * Starts the trace-and-fill animation, or waits for the first layout when there is no size
     * yet. A missing or unreadable SVG animates nothing but still reports the end.
     */
    public void reveal() {
        if (getWidth() == 0 || getHeight() == 0) {
            mPendingReveal = true;
            return;
        }
        mPendingReveal = false;
        // Cancelling the previous animator sets its own cancelled flag, so its end callback does
        // not report a finish to the listener.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Progress 0 hides every stroke and fill right away, before the first animation frame.
        mProgress = 0f;
        mAnimator = ValueAnimator.ofFloat(0f, 2f);
        mAnimator.setDuration(TRACE_DURATION + FILL_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // One flag per animator, so a later reveal does not share state with an earlier one.
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs after a cancel too, because ValueAnimator still calls onAnimationEnd; the
                // view is always left fully drawn.
                mProgress = 2f;
                invalidate();
                // Only an uninterrupted run reports ANIMATION_FINISHED and onAnimationEnd.
                if (mListener != null && !mCancelled) {
                    mListener.onStatus(ANIMATION_FINISHED);
                    mListener.onAnimationEnd();
                }
            }
        });
        if (mListener != null) {
            mListener.onStatus(ANIMATION_STARTED);
        }
        mAnimator.start();
    }

    /**
     * Each call starts from empty, and any failure clears the paths again, so a partly read file
     * leaves nothing drawn.
     */
    private void loadSvg() {
        mSvgPaths.clear();
        mViewBox.setEmpty();
        if (mSvgFilename == null) {
            return;
        }
        // try-with-resources closes the asset stream whether parsing succeeds or throws.
        try (InputStream in = getContext().getAssets().open(mSvgFilename)) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect the encoding from the document.
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("svg".equals(name)) {
                    readViewBox(parser.getAttributeValue(null, "viewBox"),
                            parser.getAttributeValue(null, "width"), parser.getAttributeValue(null, "height"));
                } else if ("path".equals(name)) {
                    String d = parser.getAttributeValue(null, "d");
                    if (d != null) {
                        mSvgPaths.add(PathParser.createPathFromPathData(d));
                    }
                } else if ("polyline".equals(name) || "polygon".equals(name)) {
                    String points = parser.getAttributeValue(null, "points");
                    if (points != null) {
                        // Polygons are closed back to their first point; polylines stay open.
                        mSvgPaths.add(pointsToPath(points, "polygon".equals(name)));
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Can't read SVG " + mSvgFilename, e);
            mSvgPaths.clear();
        }
    }

    /**
     * Example: viewBox "10 20 100 50" becomes the rect (10, 20, 110, 70). Without a viewBox, width
     * "48px" is stripped to "48" before parsing.
     */
    private void readViewBox(String viewBox, String width, String height) {
        try {
            if (viewBox != null) {
                String[] v = viewBox.trim().split("[\\s,]+");
                float x = Float.parseFloat(v[0]);
                float y = Float.parseFloat(v[1]);
                mViewBox.set(x, y, x + Float.parseFloat(v[2]), y + Float.parseFloat(v[3]));
            } else if (width != null && height != null) {
                mViewBox.set(0, 0, Float.parseFloat(width.replaceAll("[^0-9.]", "")),
                        Float.parseFloat(height.replaceAll("[^0-9.]", "")));
            }
        } catch (RuntimeException e) {
            // A malformed value, such as too few numbers, leaves the box empty rather than half
            // set.
            mViewBox.setEmpty();
        }
    }

    /**
     * Example: "0,0 10,0 10,10" gives moveTo(0,0), lineTo(10,0) and lineTo(10,10). An odd trailing
     * number is ignored.
     */
    private static Path pointsToPath(String points, boolean close) {
        String[] v = points.trim().split("[\\s,]+");
        Path path = new Path();
        for (int i = 0; i + 1 < v.length; i += 2) {
            float x = Float.parseFloat(v[i]);
            float y = Float.parseFloat(v[i + 1]);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        if (close) {
            path.close();
        }
        return path;
    }

    private void buildPaths() {
        mPaths.clear();
        mLengths.clear();
        final float width = getWidth() - getPaddingLeft() - getPaddingRight();
        final float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // With no shapes or no room inside the padding, mPaths stays empty and onDraw draws
        // nothing.
        if (mSvgPaths.isEmpty() || width <= 0 || height <= 0) {
            return;
        }
        RectF source = new RectF(mViewBox);
        // An empty box here means the SVG gave none; the union of all shape bounds stands in for
        // it.
        if (source.isEmpty()) {
            for (Path path : mSvgPaths) {
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                source.union(bounds);
            }
        }
        Matrix matrix = new Matrix();
        // CENTER keeps the aspect ratio. Example: a 100x50 box in a 200x200 area scales by 2 to
        // 200x100, with 50 pixels above and below.
        matrix.setRectToRect(source, new RectF(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + width, getPaddingTop() + height), Matrix.ScaleToFit.CENTER);
        for (Path svgPath : mSvgPaths) {
            Path path = new Path();
            svgPath.transform(matrix, path);
            float length = 0;
            PathMeasure measure = new PathMeasure(path, false);
            // The lengths of all contours are summed, so one dash pattern covers a path made of
            // several pieces.
            do {
                length += measure.getLength();
            } while (measure.nextContour());
            mPaths.add(path);
            mLengths.add(length);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildPaths();
        // Ready is reported only when there is something to draw, and again on each later size
        // change.
        if (mListener != null && !mPaths.isEmpty()) {
            mListener.onStatus(ANIMATION_READY);
            mListener.onReady();
        }
        if (mPendingReveal) {
            // Posted so reveal runs after the current layout pass; the flag is checked again
            // because reveal may already have run in the meantime.
            post(new Runnable() {
                @Override
                public void run() {
                    if (mPendingReveal) {
                        reveal();
                    }
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: progress 0.5 gives trace 0.5 and fill 0; progress 1.5 gives trace 1 and fill
        // 0.5.
        final float trace = Math.min(1f, mProgress);
        final float fill = Math.max(0f, mProgress - 1f);
        for (int i = 0; i < mPaths.size(); i++) {
            final Path path = mPaths.get(i);
            if (fill > 0) {
                final int alpha = mFillPaint.getAlpha();
                // The fill colour's alpha is scaled for this frame and then restored, so the
                // colour set by setFillColor is kept. Example: alpha 255 at fill 0.5 draws at 127.
                mFillPaint.setAlpha((int) (alpha * fill));
                canvas.drawPath(path, mFillPaint);
                mFillPaint.setAlpha(alpha);
            }
            final float length = mLengths.get(i);
            if (trace < 1f && length > 0) {
                // A dash of the whole length followed by an equal gap, shifted by the part not yet
                // traced. Example: length 200 at trace 0.25 gives phase 150, so the first 50
                // pixels are drawn.
                mStrokePaint.setPathEffect(new DashPathEffect(new float[]{length, length}, length * (1f - trace)));
            } else {
                // Zero-length paths and finished traces are drawn with a plain, solid stroke.
                mStrokePaint.setPathEffect(null);
            }
            canvas.drawPath(path, mStrokePaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling on detach stops further invalidation; the end callback still sets full
        // progress but reports nothing to the listener.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
