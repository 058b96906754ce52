/*
 * Crops, rotates and downsizes an image from a source Uri on a background job, then writes it
 * compressed to the target Uri's file path. The constructor copies the crop rect, intrinsic size
 * and angle from the view. doInBackground opens a stream, maps the crop rect into decoder pixels
 * and picks a sample size that fits the heap. It then decodes the region, rotates it, cuts out the
 * inner rectangle and scales it to the max bounds, using RenderScript kernels or the Bitmap API.
 * Cancellation is checked between stages, and the integer code goes to the fragment's
 * onSaveResult.
 */
package com.alsavio.bcrop.task;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.renderscript.Allocation;
import android.renderscript.Allocation.MipmapControl;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.util.Log;

import com.alsavio.bcrop.CropArgbScript;
import com.alsavio.bcrop.CropRgb565Script;
import com.alsavio.bcrop.RotateArgbScript;
import com.alsavio.bcrop.RotateRgb565Script;
import com.alsavio.bcrop.ScaleArgbScript;
import com.alsavio.bcrop.ScaleRgb565Script;
import com.alsavio.bcrop.util.Pair;
import com.alsavio.bcrop.ui.widget.CropImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Takes two Uri parameters, source first and target second, and yields one of the codes listed
 * above doInBackground.
 */
class CropSaveTask extends AsyncJob<Uri, Void, Integer> {

    /**
     * Held weakly and used only for its Context. Once it is cleared, RenderScript is not created,
     * and content, file and android.resource sources open no stream, which gives code 2.
     */
    private final WeakReference<CropImageView> viewRef;

    /**
     * Null when no downloader was passed; openSource then downloads an http or https source into
     * the target file itself.
     */
    private final WeakReference<ImageDownloader> downloaderRef;

    /**
     * Starts in the view's intrinsic coordinates. constrainCropRect rewrites this Rect in place
     * into decoder pixel coordinates, and every later step reads the rewritten values.
     */
    private final Rect cropRect;

    /**
     * The size the crop rect is measured against; used for scaling only when both sides are
     * positive.
     */
    private final Rect intrinsicSize;

    /**
     * Rotation in degrees, read once from the view; 0 skips the rotate and inner-crop stages
     * entirely.
     */
    private final float angle;

    private final Bitmap.Config config;

    private final Bitmap.CompressFormat format;

    private final int quality;

    /**
     * Zero means no bound. After the constructor's mirroring, maxWidth and maxHeight are either
     * both zero or both non-zero.
     */
    private final int maxWidth;

    private final int maxHeight;

    /**
     * Only a request: RenderScript is used when the device supports it and the view is still alive
     * with a Context.
     */
    private final boolean useRenderScript;
    /**
     * Receives the start notification through its saveListener and the final result code through
     * onSaveResult.
     */
    final CropFragment fragment;

    public CropSaveTask(
            CropFragment fragment,
            CropImageView view,
            Bitmap.Config config,
            Bitmap.CompressFormat format,
            int quality,
            int maxWidth,
            int maxHeight,
            ImageDownloader downloader,
            boolean useRenderScript
    ) {
        this.fragment = fragment;
        viewRef = new WeakReference<>(view);
        downloaderRef = downloader != null ? new WeakReference<>(downloader) : null;
        // View state is read here, on the thread that builds the task, so the background work
        // never touches the view's geometry.
        cropRect = view.getCropRect();
        intrinsicSize = view.getIntrinsicDimensions();
        angle = view.getCurrentAngle();
        this.config = config;
        this.format = format;
        this.quality = quality;
        // A missing bound copies the other one, so (0, 800) becomes an 800 by 800 box, while (0,
        // 0) leaves both at zero and disables downscaling.
        this.maxWidth = maxWidth != 0 ? maxWidth : maxHeight;
        this.maxHeight = maxHeight != 0 ? maxHeight : maxWidth;
        this.useRenderScript = useRenderScript;
    }


    // Result codes: -1 saved, 0 cancelled, 1 missing uris, 2 stream error,
    // 3 decode error, 4 out of memory.
    @Override
    protected Integer doInBackground(Uri... params) {
        final Uri sourceUri;
        final Uri targetUri;
        // With fewer than two Uris, both stay null and the next check returns code 1.
        if (params != null && params.length >= 2) {
            sourceUri = params[0];
            targetUri = params[1];
        } else {
            sourceUri = null;
            targetUri = null;
        }

        if (sourceUri == null || targetUri == null) {
            Log.e("RetainFragment", "Source and target uri must be set");
            return 1;
        }

        // Create an input stream for specified uri.
        InputStream inputStream = openSource(sourceUri, targetUri);
        if (inputStream == null) {
            // Can't define input stream for defined sourceUri.
            return 2;
        }

        // Checked before the decoder is built so a cancelled job only has to close the stream.
        if (isCancelled()) {
            closeStream(inputStream);
            return 0;
        }

        // Create region decoder with input stream.
        final BitmapRegionDecoder decoder;
        try {
            decoder = BitmapRegionDecoder.newInstance(inputStream, false);
        } catch (IOException e) {
            Log.e("RetainFragment", "Can't create decoder for Uri:  " + sourceUri);
            closeStream(inputStream);
            return 3;
        }

        RenderScript renderScript = null;
        // The application Context is passed so the RenderScript context does not hold the view's
        // Context.
        if (DeviceUtils.supportsRenderScript()) {
            final CropImageView view = viewRef.get();
            if (useRenderScript && view != null) {
                final Context context = view.getContext();
                if (context != null) {
                    renderScript = RenderScript.create(context.getApplicationContext());
                }
            }
        }

        if (renderScript == null) {
            CropProcessor.log("RetainFragment", "Use native Bitmap API");
        } else {
            CropProcessor.log("RetainFragment", "Use RenderScript");
        }

        // Change crop rect which relative for original image if need.
        constrainCropRect(decoder);

        // Create options for decoder.
        final BitmapFactory.Options options = createDecodeOptions();

        Bitmap result;

        // Update inSampleSize option.
        options.inSampleSize = calculateSampleSize(options, renderScript != null);

        // The finally block recycles the decoder and closes the stream on every outcome, including
        // the early return of code 3 and a second OOM.
        try {
            // Getting cropped bitmap from region decoder.
            try {
                // cropRect is in decoder pixels here, so inSampleSize 2 on an 800x600 rect yields
                // about 400x300.
                result = decoder.decodeRegion(cropRect, options);
            } catch (IllegalArgumentException e) {
                Log.e("RetainFragment", "Can't decode region:  " + cropRect);
                releaseRenderScript(renderScript);
                return 3;
            } catch (OutOfMemoryError e) {
                Log.w("RetainFragment",
                        "Caught OOM when decoding bitmap, uri: " +
                                sourceUri + ". Try increase inSampleSize value...");

                // Increase inSampleSize value.
                options.inSampleSize = options.inSampleSize * 2;

                CropProcessor.log("RetainFragment",
                        "Increased inSampleSize = " + options.inSampleSize);

                try {
                    result = decoder.decodeRegion(cropRect, options);
                } catch (OutOfMemoryError e2) {
                    Log.e("RetainFragment",
                            "Caught OOM again after increasing inSampleSize");
                    result = null;
                }
            }
        } finally {
            CropProcessor.log("RetainFragment", "Decode region finally action");

            // Release region decoder and close input stream.
            decoder.recycle();
            closeStream(inputStream);
        }

        if (result != null) {
            CropProcessor.log("RetainFragment", "Decoded bitmap width = " + result.getWidth() +
                    ", height = " + result.getHeight() + ", config = " + result.getConfig());

            // Cancellation after decoding recycles the only bitmap held and releases RenderScript.
            if (isCancelled()) {
                result.recycle();
                releaseRenderScript(renderScript);
                return 0;
            }

            // Scale factor applied when the bitmap had to be scaled down on rotating.
            float scale = 1f;

            // The RenderScript rotation writes back into the same bitmap, so its size stays as
            // decoded. The Bitmap API path returns a larger bitmap covering the rotated bounds.
            if (angle != 0f) {
                if (renderScript != null) {
                    result = rotateWithRenderScript(renderScript, result);
                } else {
                    try {
                        // rotateBitmapSafely may have shrunk the bitmap by 0.75 or 0.5625 to
                        // survive OOM, and the returned scale keeps the crop sizes below in step
                        // with it.
                        final Pair<Bitmap, Float> pair = rotateBitmapSafely(result, scale);
                        result = pair.first;
                        scale = pair.second;
                    } catch (IllegalArgumentException e) {
                        // Only reached on the Bitmap API path, where renderScript is null, so
                        // nothing else needs releasing.
                        result.recycle();
                        return 3;
                    }
                }

                // Null here means every rotation attempt ran out of memory.
                if (result == null) {
                    releaseRenderScript(renderScript);
                    return 4;
                }

                if (isCancelled()) {
                    result.recycle();
                    releaseRenderScript(renderScript);
                    return 0;
                }
            }

            // Crop the bitmap. By rotate angle calculate crop offset and crop rect sizes.
            if (angle != 0f) {
                final int cropWidth;
                final int cropHeight;
                final int cropOffsetX;
                final int cropOffsetY;

                // Crop rect size in decoded and rotated bitmap pixels. For example, 800x600 with
                // inSampleSize 2 and scale 1 gives 400x300.
                final double width = (cropRect.width() * scale) / options.inSampleSize;
                final double height = (cropRect.height() * scale) / options.inSampleSize;

                // Folds the angle so one formula covers every direction. For example, -120 becomes
                // 120 after abs and modulo, then 60 after the next step.
                float cropAngel = Math.abs(angle) % 180f;
                // make cropAngel value in [0, 90] interval
                if (cropAngel > 90) {
                    cropAngel = 180 - cropAngel;
                }

                final double cropAngelRad = Math.toRadians(cropAngel);

                CropProcessor.log("RetainFragment",
                        "Calculated angel in radians = " + cropAngelRad + ", angel = " + angle);

                // Inverts the bounding-box growth w = W·cos + H·sin and h = W·sin + H·cos to find
                // the inner rectangle W by H. At 30 degrees with w=400 and h=300,
                // W=(346.4-150)/0.5≈392 and H=(259.8-200)/0.5≈119.
                cropWidth = (int) ((width * Math.cos(cropAngelRad) -
                        height * Math.sin(cropAngelRad)) / Math.cos(2 * cropAngelRad));
                cropHeight = (int) ((height * Math.cos(cropAngelRad) -
                        width * Math.sin(cropAngelRad)) / Math.cos(2 * cropAngelRad));

                CropProcessor.log("RetainFragment",
                        "Calculated crop width = " + cropWidth + ", height = " + cropHeight);

                final int resultWidth = result.getWidth();
                final int resultHeight = result.getHeight();

                // Centres the inner rectangle in the current bitmap and clamps the offsets at 0
                // when the computed size exceeds the bitmap.
                cropOffsetX = Math.max((resultWidth - cropWidth) / 2, 0);
                cropOffsetY = Math.max((resultHeight - cropHeight) / 2, 0);

                CropProcessor.log("RetainFragment",
                        "Calculated crop offset x = " + cropOffsetX + ", y = " + cropOffsetY);

                // A non-positive width or height goes to the else branch, which returns 0, the
                // same code as cancellation.
                if (cropWidth > 0 && cropHeight > 0) {
                    if (renderScript != null) {
                        result = cropWithRenderScript(
                                renderScript,
                                result,
                                cropOffsetX,
                                cropOffsetY,
                                cropWidth,
                                cropHeight
                        );
                    } else {
                        // cropBitmap returns null on a bounds error or OOM, which is reported as
                        // code 4 just below.
                        result = cropBitmap(result, cropOffsetX, cropOffsetY, cropWidth, cropHeight);
                    }

                    if (result == null) {
                        releaseRenderScript(renderScript);
                        return 4;
                    }

                    if (isCancelled()) {
                        result.recycle();
                        releaseRenderScript(renderScript);
                        return 0;
                    }
                } else {
                    result.recycle();
                    releaseRenderScript(renderScript);
                    return 0;
                }
            }

            // Downscale only when a side exceeds its bound. With a 2000x1000 result and an 800x800
            // box, newScale = min(0.4, 0.8) = 0.4, giving 800x400 and keeping the aspect ratio.
            if (maxWidth != 0 && maxHeight != 0 && (result.getWidth() > maxWidth ||
                    result.getHeight() > maxHeight)) {

                // Calculate scale.
                final int width = result.getWidth();
                final int height = result.getHeight();

                final float newScale = Math.min((float) maxWidth / width, (float) maxHeight / height);

                // Calculate desired width and height.
                final int desiredHeight = Math.round(height * newScale);
                final int desiredWidth = Math.round(width * newScale);

                CropProcessor.log("RetainFragment",
                        "Calculated desired width = " + desiredWidth + " and height = " + desiredHeight +
                                ", scale = " + newScale);

                // The RenderScript path truncates width·scale while the Bitmap path rounds, so the
                // two can differ by one pixel.
                if (renderScript != null) {
                    result = scaleWithRenderScript(renderScript, result, newScale);
                } else {
                    result = resizeBitmap(result, desiredWidth, desiredHeight);
                }

                if (result == null) {
                    releaseRenderScript(renderScript);
                    return 4;
                }

                if (isCancelled()) {
                    result.recycle();
                    releaseRenderScript(renderScript);
                    return 0;
                }
            }
        } else {
            releaseRenderScript(renderScript);
            return 4;
        }

        // Released before writing the file, since compression needs only the Bitmap.
        releaseRenderScript(renderScript);

        if (result != null) {
            // The target is used as a plain file path, so targetUri must carry a filesystem path.
            final File resultFile = new File(targetUri.getPath());
            try {
                FileOutputStream outputStream = new FileOutputStream(resultFile);

                // Write compressed bitmap to specified output stream.
                result.compress(format, quality, outputStream);
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }

                CropProcessor.log("RetainFragment", "File length: " + resultFile.length());

                // -1 marks success; the finally below still recycles the bitmap after the return
                // value is chosen.
                return -1;
            } catch (FileNotFoundException e) {
                Log.e("RetainFragment", "Can't save cropped bitmap to uri " + targetUri);
                return 2;
            } finally {
                // Runs both after a successful write and when the file cannot be opened.
                result.recycle();
            }
        } else {
            Log.e("RetainFragment", "Result bitmap is null");
            return 4;
        }
    }


    @Override
    protected void onPreExecute() {
        // Notifies the fragment's save listener, when one is set, that saving has begun.
        if (fragment.saveListener != null) {
            fragment.saveListener.onSaveStarted();
        }
    }


    @Override
    protected void onPostExecute(Integer result) {
        CropProcessor.log("RetainFragment", "onPostExecute: resultCode = " + result);

        releaseViews();
        // A null result is passed to the fragment as 0.
        fragment.onSaveResult(result != null ? result : 0);
    }


    @Override
    protected void onCancelled(Integer result) {
        CropProcessor.log("RetainFragment", "onCancelled: resultCode = " + result);

        // Only the references are cleared; the fragment's onSaveResult is not called for a
        // cancelled job.
        releaseViews();
    }


    /**
     * Accepts null and swallows close failures, so it can be used on every exit path.
     */
    private void closeStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void releaseViews() {
        // viewRef is always set by the constructor, but downloaderRef is null when no downloader
        // was given.
        if (viewRef != null) {
            viewRef.clear();
        }
        if (downloaderRef != null) {
            downloaderRef.clear();
        }
    }

    /**
     * Picks how to read the source by Uri scheme and returns null on every failure, which the
     * caller reports as code 2. Schemes other than the ones listed, including no scheme, fall to
     * the last branch and are read as a plain file path.
     */
    private InputStream openSource(Uri sourceUri, Uri targetUri) {
        InputStream inputStream = null;

        // Open input stream for specified Uri.
        final String scheme = sourceUri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            final ImageDownloader downloader;
            if (downloaderRef != null) {
                downloader = downloaderRef.get();
            } else {
                downloader = null;
            }

            if (downloader != null) {
                // The downloader's stream is returned as is; a null from it also ends in code 2.
                inputStream = downloader.download(sourceUri.toString());
            } else {
                try {
                    // With no downloader, the target file serves as scratch space. The original
                    // bytes are downloaded into it, read back from it, and later overwritten by
                    // the cropped image.
                    final FileOutputStream outputStream = new FileOutputStream(targetUri.getPath());
                    final boolean downloaded = ImageDownloader.download(sourceUri.toString(), outputStream);
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                    // A failed download leaves the stream null, and the partly written target file
                    // remains.
                    if (downloaded) {
                        inputStream = new FileInputStream(targetUri.getPath());
                    } else {
                        CropProcessor.log("RetainFragment",
                                "Can't download file from uri " + sourceUri);
                    }
                } catch (FileNotFoundException e) {
                    Log.e("RetainFragment", "Can't find file with uri " + targetUri);
                }
            }
        } else if ("content".equals(scheme) || "file".equals(scheme) ||
                "android.resource".equals(scheme)) {
            // These schemes need a live view, because the ContentResolver comes from its Context.
            final CropImageView view = viewRef.get();
            if (view != null && view.getContext() != null) {
                try {
                    inputStream = view.getContext().getContentResolver()
                            .openInputStream(sourceUri);
                } catch (FileNotFoundException e) {
                    Log.e("RetainFragment", "Can't find file with uri " + sourceUri);
                }
            }
        } else {
            try {
                // Uses only the Uri's path, so any scheme not matched above is read from the local
                // filesystem.
                final File file = new File(sourceUri.getPath());
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                Log.e("RetainFragment", "Can't find file with uri " + sourceUri);
            }
        }

        return inputStream;
    }

    /**
     * Scales cropRect from intrinsic coordinates to decoder pixels, then clamps it inside the
     * image. For example, with a 4000x3000 original and 1000x750 intrinsic size, scale is 4 and
     * (100,100,500,400) becomes (400,400,2000,1600). Clamping after rounding keeps decodeRegion
     * from getting a rect that reaches past the image.
     */
    private void constrainCropRect(BitmapRegionDecoder decoder) {
        int originalWidth = decoder.getWidth();
        int originalHeight = decoder.getHeight();

        CropProcessor.log("RetainFragment",
                "Original bitmap width = " + originalWidth + ", height = " + originalHeight +
                        "; crop rect width = " + cropRect.width() + ", height = " + cropRect.height());

        // When crop rect have negative start values or bottom or right values outside than
        // original dimensions than BitmapRegionDecoder throws exception:
        // java.lang.IllegalArgumentException: rectangle is outside the image, when try to decode it.
        // So need to re-check passed values.

        final Matrix transformMatrix = new Matrix();
        final RectF rectFTemp = new RectF();

        // Skipped when the intrinsic size is zero, which would otherwise divide by zero and make
        // the scale infinite.
        if (intrinsicSize.width() > 0 && intrinsicSize.height() > 0) {
            // Current sizes and current offsets can be relative for small sizes of original bitmap.
            // Need to scale them up due to original bitmap size.

            CropProcessor.log("RetainFragment",
                    "Intrinsic sizes: width = " + intrinsicSize.width() +
                            ", height = " + intrinsicSize.height());

            // Uses the larger of the two ratios, so when aspect ratios differ the rect is scaled
            // by the bigger factor and the clamp below trims any overhang.
            final float scale = Math.max((float) originalWidth / intrinsicSize.width(),
                    (float) originalHeight / intrinsicSize.height());

            transformMatrix.setScale(scale, scale);
            rectFTemp.set(cropRect);
            transformMatrix.mapRect(rectFTemp);
            rectFTemp.round(cropRect);

            CropProcessor.log("RetainFragment",
                    "Crop sizes after scale: width = " + cropRect.width() +
                            ", height = " + cropRect.height() + "; scale = " + scale);
        }

        // Each edge is clamped on its own, so an off-image rect can collapse to zero width or
        // height.
        cropRect.left = cropRect.left >= 0 ? cropRect.left : 0;
        cropRect.top = cropRect.top >= 0 ? cropRect.top : 0;
        cropRect.right = cropRect.right <= originalWidth ? cropRect.right : originalWidth;
        cropRect.bottom = cropRect.bottom <= originalHeight ? cropRect.bottom : originalHeight;

        CropProcessor.log("RetainFragment",
                "Crop sizes after constraint: width = " + cropRect.width() +
                        ", height = " + cropRect.height());
    }

    private BitmapFactory.Options createDecodeOptions() {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        // Decode bytes to bitmap with defined config.
        options.inPreferredConfig = config;

        // Dithering is enabled only for RGB_565, the lower-depth config.
        options.inDither = config == Bitmap.Config.RGB_565;

        // Pass crop rect sizes as out dimensions.
        options.outWidth = cropRect.width();
        options.outHeight = cropRect.height();

        return options;
    }

    /**
     * Finds a sample size from the rotated target bounds, then checks estimated memory against the
     * heap and doubles the size up to twice. The result can therefore be the preliminary value
     * times 1, 2 or 4.
     */
    private int calculateSampleSize(BitmapFactory.Options options, boolean useRenderScript) {
        CropProcessor.log("RetainFragment",
                "Specified max width = " + maxWidth + ", max height = " + maxHeight);

        // Rotate the max sizes (or the crop rect sizes if max sizes are not specified)
        // to get the bounds for the preliminary sample size.

        final Matrix transformMatrix = new Matrix();
        final Rect intRect = new Rect();
        // The max bounds stand in for the target size when set; otherwise the crop rect size is
        // used, which usually gives a sample size of 1.
        final RectF rectFTemp = new RectF(0, 0,
                maxWidth != 0 ? maxWidth : cropRect.width(),
                maxHeight != 0 ? maxHeight : cropRect.height()
        );

        transformMatrix.reset();
        transformMatrix.setRotate(angle);
        transformMatrix.mapRect(rectFTemp);
        // roundOut takes the enclosing integer rect of the rotated bounds; for 800x800 at 45
        // degrees that is about 1132x1132.
        rectFTemp.roundOut(intRect);

        CropProcessor.log("RetainFragment",
                "Rotated max width = " + intRect.width() + ", max height = " + intRect.height());

        // Calculation sample size due to desired dimensions.
        int sampleSize = BitmapUtils.calculateInSampleSize(options, intRect.width(), intRect.height());

        // Resulting size is (width / sampleSize, height / sampleSize).
        final long totalRequiredMemory;
        long rotateRequiredMemory;
        final long requiredPixelsMemory;

        final int bytesPerPixel = BitmapUtils.bytesPerPixel(config);

        CropProcessor.log("RetainFragment", "Preliminary sampleSize = " + sampleSize);

        // Integer division estimates the decoded size. A 4000x3000 crop with sampleSize 2 gives
        // 2000x1500, which at 4 bytes per pixel is 12,000,000 bytes.
        final int width = cropRect.width() / sampleSize;
        final int height = cropRect.height() / sampleSize;

        // Calculate required memory for this bitmap aka count of pixels mul bytes per pixel.
        requiredPixelsMemory = width * height * bytesPerPixel;

        // RenderScript rotates, crops and scales through Allocations, so no second Bitmap is
        // counted. The Bitmap API path counts a second bitmap of the same size even when no
        // rotation happens.
        rotateRequiredMemory = !useRenderScript ? requiredPixelsMemory : 0;

        // Without RenderScript rotating needs one more bitmap with the rotated bounds.
        if (!useRenderScript && angle != 0) {
            transformMatrix.reset();

            rectFTemp.set(0, 0, width, height);

            transformMatrix.setRotate(angle);
            transformMatrix.mapRect(rectFTemp);
            rectFTemp.roundOut(intRect);

            rotateRequiredMemory = intRect.width() * intRect.height() * bytesPerPixel;
        }

        totalRequiredMemory = requiredPixelsMemory + rotateRequiredMemory;

        // Get free and maximum memory.
        final Runtime runtime = Runtime.getRuntime();

        final long freeMemory;
        final long maxMemory = runtime.maxMemory();

        // Before Honeycomb, bitmap pixels live on the native heap, so free space is estimated from
        // native heap figures instead of the Java runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            long nativeHeapSize = Debug.getNativeHeapAllocatedSize();
            long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();
            freeMemory = (maxMemory - nativeHeapSize) + nativeHeapFreeSize;
        } else {
            final long allocatedMemory = runtime.totalMemory();
            freeMemory = (maxMemory - allocatedMemory) + runtime.freeMemory();
        }

        // Calculate minimum free memory that we need to save.
        final long minFreeMemory = Math.max((long) (maxMemory * 0.05f), 1024 * 1024); // 5% but minimum 1 Mb.

        CropProcessor.log("RetainFragment",
                "Required pixels = " + requiredPixelsMemory +
                        ", rotated pixels = " + rotateRequiredMemory +
                        ", total required pixels = " + totalRequiredMemory +
                        ", max free memory = " + freeMemory +
                        ", min free memory = " + minFreeMemory);

        // Check whether if free memory remains after expected memory allocation.
        // If free memory not enough then increase sampleSize twice that reduces
        // required memory by four and again check availability of free memory.
        if (freeMemory - totalRequiredMemory < minFreeMemory) {
            // Keeps at least 5 percent of the max heap, and no less than 1 MB, free after the
            // estimated allocation. For example, a 64 MB heap keeps about 3.2 MB.
            sampleSize = sampleSize * 2;

            CropProcessor.log("RetainFragment",
                    "Increased sampleSize = " + sampleSize);

            // Doubling the sample size halves both sides, so the estimate drops to a quarter
            // without being recomputed.
            final long updatedRequiredMemory = totalRequiredMemory / 4;

            CropProcessor.log("RetainFragment",
                    "Updated total required pixels = " + updatedRequiredMemory);

            // The second doubling is not re-checked, so 4 times the preliminary size is the most
            // this method returns.
            if (freeMemory - updatedRequiredMemory < minFreeMemory) {
                sampleSize = sampleSize * 2;

                CropProcessor.log("RetainFragment",
                        "Twice increased sampleSize = " + sampleSize);
            }
        }

        return sampleSize;
    }

    /**
     * Filtered transform of the whole bitmap. The source is recycled only when a distinct bitmap
     * comes back; if creation throws, the source is left intact, which the retries in
     * rotateBitmapSafely rely on.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, Matrix matrix) {
        Bitmap newBitmap = BitmapUtils.createBitmap(bitmap,
                0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (bitmap != newBitmap) {
            bitmap.recycle();
        }
        return newBitmap;
    }

    /**
     * Tries rotation up to three times: unscaled, then at 0.75, then at a further 0.75, for a
     * total of 0.5625. The returned scale is the incoming scale times the factors actually
     * applied, so with 1 it is 1, 0.75 or 0.5625. A null bitmap in the pair means all three
     * attempts failed.
     */
    private Pair<Bitmap, Float> rotateBitmapSafely(Bitmap bitmap, float scale) {
        final Matrix matrix = new Matrix();
        matrix.setRotate(angle);

        // Starts as the source, so after an OOM the retries still rotate the original, unrecycled
        // bitmap.
        Bitmap result = bitmap;
        try {
            result = rotateBitmap(bitmap, matrix);
            CropProcessor.log("RetainFragment",
                    "Rotated bitmap width = " + result.getWidth() + ", height = " +
                            result.getHeight() + ", config = " + result.getConfig());
        } catch (OutOfMemoryError e) {
            Log.w("RetainFragment",
                    "Caught OOM when rotating decoded bitmap. " +
                            "Try scale down bitmap by 0.75 with rotate...");

            scale *= 0.75f;

            // Try scale bitmap by 0.75.
            matrix.postScale(scale, scale);

            try {
                result = rotateBitmap(result, matrix);
                CropProcessor.log("RetainFragment",
                        "Rotated scaled bitmap width = " + result.getWidth() +
                                ", height = " + result.getHeight() + ", config = " +
                                result.getConfig());
            } catch (OutOfMemoryError ignored) {
                Log.w("RetainFragment",
                        "Caught OOM when rotating decoded bitmap. " +
                                "Try more scale down bitmap by 0.75 with rotate...");

                scale *= 0.75f;

                // Try scale bitmap down again.
                matrix.postScale(0.75f, 0.75f);

                try {
                    result = rotateBitmap(result, matrix);
                    CropProcessor.log("RetainFragment",
                            "Rotated twice scaled bitmap width = " + result.getWidth() +
                                    ", height = " + result.getHeight() + ", config = " +
                                    result.getConfig());
                } catch (OutOfMemoryError ignored2) {
                    Log.e("RetainFragment",
                            "Caught OOM when rotating decoded bitmap.");

                    // result still refers to the source here, because the failed rotateBitmap
                    // never replaced it.
                    result.recycle();

                    return new Pair<>(null, scale);
                }
            }
        }

        return new Pair<>(result, scale);
    }

    /**
     * Cuts a sub-rectangle and recycles the source once a distinct copy exists. Null comes back on
     * out-of-bounds arguments or OOM, and on OOM the source is also recycled.
     */
    private Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height) {
        try {
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
            if (bitmap != newBitmap) {
                bitmap.recycle();
            }
            bitmap = newBitmap;
            CropProcessor.log("RetainFragment",
                    "Cropped bitmap width = " + bitmap.getWidth() + ", height = " +
                            bitmap.getHeight() + ", config = " + bitmap.getConfig());
        } catch (IllegalArgumentException e) {
            Log.e("RetainFragment",
                    "Can't crop bounds: left = " + x + ", top = " + y +
                            ", width = " + width + ", height = " + height);
            return null;
        } catch (OutOfMemoryError e) {
            Log.e("RetainFragment", "Caught OOM when cropping rotated bitmap.");
            bitmap.recycle();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Filtered resize to the requested size. On OOM it retries at half of each side, so 800x400
     * becomes 400x200, falling below the bounds. A second OOM recycles the source and returns
     * null.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int desiredWidth, int desiredHeight) {
        try {
            Bitmap result = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
            if (bitmap != result) {
                bitmap.recycle();
            }
            bitmap = result;
            CropProcessor.log("RetainFragment",
                    "Resized bitmap width = " + bitmap.getWidth() + ", height = " +
                            bitmap.getHeight() + ", config = " + bitmap.getConfig());
        } catch (OutOfMemoryError e) {
            // Try scale bitmap twice down.
            Log.w("RetainFragment",
                    "Caught OOM when resizing cropped bitmap. " +
                            "Try again...");
            try {
                // Integer halving, so an odd side loses its remainder, for example 401 becomes
                // 200.
                Bitmap result = Bitmap.createScaledBitmap(bitmap, desiredWidth / 2, desiredHeight / 2, true);
                if (bitmap != result) {
                    bitmap.recycle();
                }
                bitmap = result;
            } catch (OutOfMemoryError e2) {
                Log.e("RetainFragment",
                        "Caught OOM again after try to resize bitmap.");
                bitmap.recycle();
                bitmap = null;
            }
        }

        return bitmap;
    }

    @TargetApi(11)
    private Bitmap rotateWithRenderScript(RenderScript renderScript, Bitmap bitmap) {
        if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
            // RGB_565 bitmaps get an explicitly built RGB_565 Type; the ARGB_8888 branch derives
            // its Type from the bitmap itself.
            final Type t = new Type.Builder(renderScript, Element.RGB_565(renderScript))
                    .setX(bitmap.getWidth())
                    .setY(bitmap.getHeight())
                    .create();

            Allocation rotateInAllocation = Allocation.createTyped(renderScript, t, MipmapControl.MIPMAP_NONE, 1);
            Allocation rotateOutAllocation = Allocation.createTyped(renderScript, rotateInAllocation.getType(), MipmapControl.MIPMAP_NONE, 1);

            rotateInAllocation.copyFrom(bitmap);
            RotateRgb565Script rotateScript = new RotateRgb565Script(renderScript);
            rotateScript.setAngle(- angle);
            rotateScript.setInput(rotateInAllocation);
            rotateScript.rotate(rotateScript, rotateOutAllocation);

            rotateOutAllocation.copyTo(bitmap);

            rotateScript.destroy();
            rotateInAllocation.destroy();
            rotateOutAllocation.destroy();
        } else if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            Allocation rotateInAllocation = Allocation.createFromBitmap(renderScript, bitmap, MipmapControl.MIPMAP_NONE, 1);
            Allocation rotateOutAllocation = Allocation.createTyped(renderScript, rotateInAllocation.getType(), MipmapControl.MIPMAP_NONE, 1);

            RotateArgbScript rotateScript = new RotateArgbScript(renderScript);
            rotateScript.setAngle(- angle);
            rotateScript.setInput(rotateInAllocation);
            rotateScript.rotate(rotateScript, rotateOutAllocation);

            rotateOutAllocation.copyTo(bitmap);

            rotateScript.destroy();
            rotateInAllocation.destroy();
            rotateOutAllocation.destroy();
        }
        return bitmap;
    }

    @TargetApi(11)
    private Bitmap cropWithRenderScript(RenderScript renderScript, Bitmap bitmap,
                                        int x, int y, int width, int height) {
        if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
            final Type t1 = new Type.Builder(renderScript, Element.RGB_565(renderScript))
                    .setX(bitmap.getWidth())
                    .setY(bitmap.getHeight())
                    .create();

            final Allocation cropInAllocation = Allocation.createTyped(renderScript, t1, MipmapControl.MIPMAP_NONE, 1);
            cropInAllocation.copyFrom(bitmap);
            bitmap.recycle();

            final Type t2 = new Type.Builder(renderScript, Element.RGB_565(renderScript))
                    .setX(width)
                    .setY(height)
                    .create();

            final Allocation intermediateAllocation = Allocation.createTyped(renderScript, t2, MipmapControl.MIPMAP_NONE, 1);
            final Allocation cropOutAllocation = Allocation.createTyped(renderScript, intermediateAllocation.getType(), MipmapControl.MIPMAP_NONE, 1);

            CropRgb565Script cropScript = new CropRgb565Script(renderScript);
            cropScript.setOffsetX(x);
            cropScript.setOffsetY(y);
            cropScript.setInput(cropInAllocation);
            // The kernel receives two Allocations of the output Type; only cropOutAllocation is
            // copied into the new bitmap.
            cropScript.crop(cropScript, intermediateAllocation, cropOutAllocation);

            // The new bitmap's size comes from t2, so it matches cropOutAllocation exactly for
            // copyTo.
            bitmap = Bitmap.createBitmap(t2.getX(), t2.getY(), Bitmap.Config.RGB_565);
            cropOutAllocation.copyTo(bitmap);

            cropScript.destroy();
            cropInAllocation.destroy();
            intermediateAllocation.destroy();
            cropOutAllocation.destroy();
        } else if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            final Allocation cropInAllocation = Allocation.createFromBitmap(renderScript, bitmap, MipmapControl.MIPMAP_NONE, 1);
            bitmap.recycle();

            final Type t2 = new Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                    .setX(width)
                    .setY(height)
                    .create();

            final Allocation intermediateAllocation = Allocation.createTyped(renderScript, t2, MipmapControl.MIPMAP_NONE, 1);
            final Allocation cropOutAllocation = Allocation.createTyped(renderScript, intermediateAllocation.getType(), MipmapControl.MIPMAP_NONE, 1);

            CropArgbScript cropScript = new CropArgbScript(renderScript);
            cropScript.setOffsetX(x);
            cropScript.setOffsetY(y);
            cropScript.setInput(cropInAllocation);
            cropScript.crop(cropScript, intermediateAllocation, cropOutAllocation);

            bitmap = Bitmap.createBitmap(t2.getX(), t2.getY(), Bitmap.Config.ARGB_8888);
            cropOutAllocation.copyTo(bitmap);

            cropScript.destroy();
            cropInAllocation.destroy();
            intermediateAllocation.destroy();
            cropOutAllocation.destroy();
        }
        return bitmap;
    }

    @TargetApi(11)
    private Bitmap scaleWithRenderScript(RenderScript renderScript, Bitmap bitmap, float s) {
        if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
            final Type t1 = new Type.Builder(renderScript, Element.RGB_565(renderScript))
                    .setX(bitmap.getWidth())
                    .setY(bitmap.getHeight())
                    .create();

            final Allocation scaleInAllocation = Allocation.createTyped(renderScript, t1, MipmapControl.MIPMAP_NONE, 1);
            scaleInAllocation.copyFrom(bitmap);
            bitmap.recycle();

            final int originalWidth = scaleInAllocation.getType().getX();
            final int originalHeight = scaleInAllocation.getType().getY();
            final Type type = new Type.Builder(renderScript, Element.RGB_565(renderScript))
                    .setX((int) (originalWidth * s))
                    .setY((int) (originalHeight * s))
                    .create();

            final Allocation intermediateAllocation = Allocation.createTyped(renderScript, type, MipmapControl.MIPMAP_NONE, 1);
            final Allocation rotateOutAllocation = Allocation.createTyped(renderScript, type, MipmapControl.MIPMAP_NONE, 1);

            ScaleRgb565Script scaleScript = new ScaleRgb565Script(renderScript);
            scaleScript.setInputWidth(originalWidth);
            scaleScript.setInputHeight(originalHeight);
            scaleScript.setInput(scaleInAllocation);
            // s must be non-zero; the caller only reaches here with a positive ratio below 1.
            scaleScript.setInverseScale(1f / s);
            scaleScript.scale(scaleScript, intermediateAllocation, rotateOutAllocation);

            bitmap = Bitmap.createBitmap(type.getX(), type.getY(), Bitmap.Config.RGB_565);
            rotateOutAllocation.copyTo(bitmap);

            scaleScript.destroy();
            scaleInAllocation.destroy();
            intermediateAllocation.destroy();
            rotateOutAllocation.destroy();
        } else if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            final Allocation scaleInAllocation = Allocation.createFromBitmap(renderScript, bitmap, MipmapControl.MIPMAP_NONE, 1);
            bitmap.recycle();

            final int originalWidth = scaleInAllocation.getType().getX();
            final int originalHeight = scaleInAllocation.getType().getY();
            final Type type = new Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                    .setX((int) (originalWidth * s))
                    .setY((int) (originalHeight * s))
                    .create();

            final Allocation intermediateAllocation = Allocation.createTyped(renderScript, type, MipmapControl.MIPMAP_NONE, 1);
            final Allocation rotateOutAllocation = Allocation.createTyped(renderScript, type, MipmapControl.MIPMAP_NONE, 1);

            ScaleArgbScript scaleScript = new ScaleArgbScript(renderScript);
            scaleScript.setInputWidth(originalWidth);
            scaleScript.setInputHeight(originalHeight);
            scaleScript.setInput(scaleInAllocation);
            scaleScript.setInverseScale(1f / s);
            scaleScript.scale(scaleScript, intermediateAllocation, rotateOutAllocation);

            bitmap = Bitmap.createBitmap(type.getX(), type.getY(), Bitmap.Config.ARGB_8888);
            rotateOutAllocation.copyTo(bitmap);

            scaleScript.destroy();
            scaleInAllocation.destroy();
            intermediateAllocation.destroy();
            rotateOutAllocation.destroy();
        }
        return bitmap;
    }

    @TargetApi(11)
    private void releaseRenderScript(RenderScript renderScript) {
        if (renderScript != null) {
            renderScript.destroy();

            if (DeviceUtils.shouldReleaseRenderScriptContexts()) {
                RenderScript.releaseAllContexts();
            }
        }
    }

}
