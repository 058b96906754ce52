package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calmedor.android.app.util.LogUtils;

public class WrappedImageView extends ImageView {

    public WrappedImageView(Context context) {
        super(context);
    }

    public WrappedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrappedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        LogUtils.dt("WrappedImageView", "getDrawable=" + d);

        if (d != null) {
            // Height over width. A drawable with intrinsic width -1 or 0 gives a negative or
            // infinite ratio.
            float ratio = (float) d.getIntrinsicHeight() / d.getIntrinsicWidth();
            LogUtils.dt("WrappedImageView", "ratio=" + ratio);
            int width;
            int height;

            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            float widthHeightRatio;

            // Scenario 1: both widthMode and heightMode are UNSPECIFIED.
            if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
                // Tall or square image: height fixed to 96dp. At density 2 with ratio 2, height =
                // 192 and width = 96.
                if (ratio >= 1.0f) {
                    // force height to 96dp
                    height = (int) (96 * getResources().getDisplayMetrics().density);
                    width = (int) (height / ratio);
                } else {
                    // force width to 96dp
                    width = (int) (96 * getResources().getDisplayMetrics().density);
                    height = (int) (width * ratio);
                }
                LogUtils.dt("WrappedImageView", "Scenario 1: width=" + width + ", height=" + height);
            }
            // Scenario 3: none of widthMode and heightMode is UNSPECIFIED.
            else if (widthMode != MeasureSpec.UNSPECIFIED && heightMode != MeasureSpec.UNSPECIFIED) {
                widthHeightRatio = (float) heightSize / widthSize;
                // Fits the image inside widthSize by heightSize. For example, with a 100x200 box
                // (box ratio 2) and an image ratio of 3, height = 200 and width = 66.
                if (ratio >= widthHeightRatio) {
                    // Image height will be bigger when width == widthSize.
                    // So force image height to heightSize.
                    height = heightSize;
                    width = (int) (height / ratio);
                } else {
                    // Image width will be bigger when height == heightSize.
                    // So force image width to widthSize.
                    width = widthSize;
                    height = (int) (width * ratio);
                }
                LogUtils.dt("WrappedImageView", "Scenario 3: ratioSize=" + widthHeightRatio +
                        ", widthSize=" + widthSize + ", heightSize=" + heightSize);
                LogUtils.dt("WrappedImageView", "Scenario 3: width=" + width + ", height=" + height);
            }
            // Scenario 2: one of widthMode and heightMode is UNSPECIFIED.
            else {
                // either force height or width to the specified value.
                if (widthSize > heightSize) {
                    // Force width to widthSize.
                    width = widthSize;
                    height = (int) (width * ratio);
                } else {
                    // Force height to heightSize.
                    height = heightSize;
                    width = (int) (height / ratio);
                }
                LogUtils.dt("WrappedImageView", "Scenario 2: widthSize=" + widthSize + ", heightSize=" + heightSize);
                LogUtils.dt("WrappedImageView", "Scenario 2: width=" + width + ", height=" + height);
            }
            // Both results are fixed as EXACTLY, so a 192x96 calculation
            // measures as 192x96.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
