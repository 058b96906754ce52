/*
 * Picasso transformation that cuts a square window the length of the source's shorter side and
 * paints it as a circle into a new transparent bitmap. The square starts centred, and the vertical
 * and horizontal parts of the gravity can move it to one edge. The source is recycled and the
 * circular bitmap is returned.
 */
package com.calmedor.android.app.ui.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.Gravity;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the image to a circle with the diameter of its shorter side.
 * The gravity (TOP, BOTTOM, LEFT, RIGHT or CENTER) picks which part of the longer side is kept.
 */
public class CropCircleTransformation implements Transformation {
    private final int mGravity;

    public CropCircleTransformation(int gravity) {
        mGravity = gravity;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        final int size = Math.min(source.getWidth(), source.getHeight());
        // The window starts centred. Example: 400x300 gives size 300, x 50 and y 0; LEFT moves x
        // to 0 and RIGHT moves it to 100.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        // The two axes are masked out separately, so a combination such as TOP or RIGHT moves
        // both; any other value keeps the centred offset.
        final int vertical = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
        final int horizontal = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (vertical == Gravity.TOP) {
            y = 0;
        } else if (vertical == Gravity.BOTTOM) {
            y = source.getHeight() - size;
        }
        if (horizontal == Gravity.LEFT) {
            x = 0;
        } else if (horizontal == Gravity.RIGHT) {
            x = source.getWidth() - size;
        }

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Translating the shader by -x, -y maps the chosen window onto the result's origin, so the
        // circle samples only that square.
        matrix.setTranslate(-x, -y);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        final float radius = size / 2f;
        // Pixels outside the circle are never drawn and stay transparent in the new ARGB_8888
        // bitmap.
        canvas.drawCircle(radius, radius, radius, paint);
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // The gravity is part of the key, so crops with different anchoring are cached separately.
        return "CropCircleTransformation(gravity=" + mGravity + ")";
    }
}
