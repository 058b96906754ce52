/*
 * Static helpers that turn image sources into bitmaps of a bounded size and derive new bitmaps
 * from existing ones. The two decoders first read only the image bounds, pick a power-of-two
 * sample size with calculateInSampleSize, and then decode the pixels. decodeBitmapFromResource
 * then either scales the result to fit the target or fills the target and crops.
 * getRoundedCornerBitmap draws through a shader into a new bitmap. stackBlur alternates boxBlur
 * between two int buffers. Apart from the constants, nothing is shared between calls.
 */
package com.calmedor.android.app.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.calmedor.android.app.network.WMApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decoding, scaling, rounding and blurring of bitmaps.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";
    /**
     * Number of rounds of a horizontal pass followed by a vertical pass; repeating the box blur
     * smooths its result further.
     */
    private static final int BLUR_PASSES = 3;

    private BitmapUtils() {
    }

    /**
     * Largest power of two sample size that keeps both decoded sides at least the requested
     * ones; options must hold the bounds (outWidth, outHeight).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // With no bound on either side the image is decoded at full size.
        if (reqWidth <= 0 && reqHeight <= 0) {
            return inSampleSize;
        }
        // Doubles only while one more halving keeps each bounded side at or above its request and
        // both sides non-zero. Example: 4000x3000 with 1000x1000 requested passes at 2 (2000x1500)
        // and stops at 4 (750 < 1000), so the result is 2. The non-zero checks stop a free side
        // from shrinking to nothing.
        while ((reqHeight <= 0 || (height / (inSampleSize * 2)) >= reqHeight)
                && (reqWidth <= 0 || (width / (inSampleSize * 2)) >= reqWidth)
                && height / (inSampleSize * 2) > 0 && width / (inSampleSize * 2) > 0) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * One side of the size to scale to, keeping the aspect ratio, as Volley does: a max of 0
     * leaves that side free.
     */
    public static int getResizedDimension(int maxPrimary, int maxSecondary, int actualPrimary, int actualSecondary) {
        // Neither side bounded: keep the actual size.
        if (maxPrimary == 0 && maxSecondary == 0) {
            return actualPrimary;
        }
        // Only the secondary side is bounded, so the primary side follows the same ratio. Example:
        // maxSecondary 200 with actual primary 400 and secondary 800 gives 400 * 0.25 = 100.
        if (maxPrimary == 0) {
            double ratio = (double) maxSecondary / (double) actualSecondary;
            return (int) (actualPrimary * ratio);
        }
        // Only the primary side is bounded: it is used as is.
        if (maxSecondary == 0) {
            return maxPrimary;
        }
        // Both sides bounded: start from maxPrimary and shrink if the secondary side would
        // overflow. Example: max 300x300, actual 400x600, ratio 1.5; 300 * 1.5 = 450 > 300, so the
        // result is 300 / 1.5 = 200.
        double ratio = (double) actualSecondary / (double) actualPrimary;
        int resized = maxPrimary;
        if (resized * ratio > maxSecondary) {
            resized = (int) (maxSecondary / ratio);
        }
        return resized;
    }

    /**
     * Bytes backing the bitmap, which can exceed what its pixels need when the allocation is
     * reused.
     */
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getAllocationByteCount();
    }

    /**
     * Decodes a resource at about the given size: with inside the whole image fits within it,
     * otherwise the image fills it and the overflow is cropped from the centre.
     */
    public static Bitmap decodeBitmapFromResource(Resources res, int resId, Bitmap.Config config,
                                                  int width, int height, boolean inside) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight and returns no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        // Must be reset, or the second decode would also return only the bounds.
        options.inJustDecodeBounds = false;
        if (config != null) {
            options.inPreferredConfig = config;
        }
        Bitmap decoded = BitmapFactory.decodeResource(res, resId, options);
        // A non-positive side means there is no exact target, so the sampled bitmap is returned as
        // decoded.
        if (decoded == null || width <= 0 || height <= 0) {
            return decoded;
        }
        // Fitting uses the smaller ratio so that both sides fit; filling uses the larger so that
        // both sides are covered. Example: 800x600 into 400x400 fits at 0.5 (400x300) or fills at
        // 0.667 (533x400, about 66 px cut from each side).
        final float scale = inside
                ? Math.min(width / (float) decoded.getWidth(), height / (float) decoded.getHeight())
                : Math.max(width / (float) decoded.getWidth(), height / (float) decoded.getHeight());
        if (inside) {
            // Fitting never scales up.
            if (scale >= 1f) {
                return decoded;
            }
            // Math.max(1, ...) keeps a very thin image from rounding to a zero side, which
            // createScaledBitmap rejects.
            Bitmap scaled = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(decoded.getWidth() * scale)),
                    Math.max(1, Math.round(decoded.getHeight() * scale)), true);
            // createScaledBitmap can return the same object when the size is unchanged; recycling
            // it then would hand back a recycled bitmap.
            if (scaled != decoded) {
                decoded.recycle();
            }
            return scaled;
        }
        Bitmap result = Bitmap.createBitmap(width, height,
                config != null ? config : Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Centres the scaled image: the negative offset is half the overflow, so equal amounts are
        // cut from both ends.
        matrix.postTranslate((width - decoded.getWidth() * scale) / 2f, (height - decoded.getHeight() * scale) / 2f);
        new Canvas(result).drawBitmap(decoded, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        // The decoded bitmap has been drawn into result and is not returned, so it can be
        // released.
        decoded.recycle();
        return result;
    }

    /**
     * Downloads and decodes an image no larger than about maxWidth x maxHeight; null on failure.
     */
    public static Bitmap loadBitmapFromUrl(String url, Bitmap.Config config, int maxWidth, int maxHeight) {
        // Declared outside the try so that finally can disconnect on every path, including the
        // early return.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(WMApi.resolveUrl(url)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status outside 2xx yields null without reading the body; an IOException thrown
            // by getResponseCode is caught below.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            // The whole body is buffered because it is decoded twice, once for the bounds and once
            // for the pixels, and a stream can only be read once.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            byte[] data = bytes.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
            options.inJustDecodeBounds = false;
            if (config != null) {
                options.inPreferredConfig = config;
            }
            // Can still be null when the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException | RuntimeException e) {
            LogUtils.et(TAG, "Can't load bitmap from " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static boolean compressBitmapToFile(Bitmap bitmap, Bitmap.CompressFormat format, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 is ignored by lossless formats such as PNG; the stream is closed by
            // try-with-resources whatever compress returns.
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            LogUtils.et(TAG, "Can't write bitmap to " + file, e);
            return false;
        }
    }

    /**
     * A copy of the bitmap with its corners rounded by the radius; a radius of 0 or less gives
     * the bitmap itself.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
        if (radius <= 0) {
            // The same instance comes back here, so a caller must not recycle the source as if it
            // had received a separate copy.
            return bitmap;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP tiling with a rect equal to the bitmap bounds paints the image once; anti-aliasing
        // smooths the curves, and the corners stay transparent in ARGB_8888.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return output;
    }

    /**
     * A blurred copy of the bitmap: three box blur passes of the radius in each direction, which
     * come close to a gaussian blur. The source is left as it is.
     */
    public static Bitmap stackBlur(Bitmap source, int radius) {
        // The copy is made before the radius check, so the result is always a new mutable
        // ARGB_8888 bitmap, even when radius < 1.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        // Each horizontal pass writes pixels into buffer and each vertical pass writes buffer back
        // into pixels, so after every round the result is in pixels, which setPixels reads.
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < BLUR_PASSES; pass++) {
            boxBlur(pixels, buffer, w, h, radius, true);
            boxBlur(buffer, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each pixel with its neighbours within the radius along rows (or columns), edges
     * repeated, keeping running sums per channel.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        // A row is walked with step 1 from line * w; a column is walked with step w from its
        // index.
        final int lines = horizontal ? h : w;
        final int length = horizontal ? w : h;
        final int step = horizontal ? 1 : w;
        // Edges are repeated rather than dropped, so every output divides by the same window size.
        final int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            final int start = horizontal ? line * w : line;
            int a = 0, r = 0, g = 0, b = 0;
            // Primes the sums for the window around index 0; positions left of the edge repeat the
            // first pixel, e.g. radius 2 reads pixels 0, 0, 0, 1, 2.
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                // >>> keeps alpha in 0..255; a signed shift of an alpha of 128 or more would give
                // a negative value.
                a += p >>> 24;
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                // Integer division truncates each channel; the pixel is written before the window
                // slides.
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // Slides the window by adding the pixel entering at i + radius + 1 and dropping
                // the one leaving at i - radius; clamping near the end counts the last pixel
                // repeatedly.
                int add = in[start + clamp(i + radius + 1, length) * step];
                int remove = in[start + clamp(i - radius, length) * step];
                a += (add >>> 24) - (remove >>> 24);
                r += ((add >> 16) & 0xFF) - ((remove >> 16) & 0xFF);
                g += ((add >> 8) & 0xFF) - ((remove >> 8) & 0xFF);
                b += (add & 0xFF) - (remove & 0xFF);
            }
        }
    }

    private static int clamp(int i, int length) {
        // Maps any index outside 0..length-1 to the nearest edge.
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
