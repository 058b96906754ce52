/*
 * Crops an image from a web, content, file or plain-path Uri, using the crop rectangle and
 * rotation angle taken from a CropImageView, and writes the result to a file Uri. getInstance and
 * crop both go through a headless CropFragment that is found by tag and retained across
 * configuration changes. That fragment keeps the ImageCropper instance and runs one CropTask at a
 * time, cancelling any earlier task when a new crop starts. The task snapshots the view's crop
 * state, opens the input, maps the crop rectangle to image pixels, and decodes only that region
 * with a memory-based sample size. It then rotates, re-crops around the centre and scales, using
 * RenderScript kernels when a context could be created and Bitmap/Matrix calls otherwise. The
 * integer outcome is stored in the fragment and passed to the hosting activity through
 * Callbacks.onCropFinished, where -1 means success.
 */
package com.alsavio.bcrop.cropper;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.alsavio.bcrop.CropScript565;
import com.alsavio.bcrop.CropScriptArgb;
import com.alsavio.bcrop.RotateScript565;
import com.alsavio.bcrop.RotateScriptArgb;
import com.alsavio.bcrop.ScaleScript565;
import com.alsavio.bcrop.ScaleScriptArgb;
import com.alsavio.bcrop.task.BitmapUtils;
import com.alsavio.bcrop.util.Pair;
import com.alsavio.bcrop.ui.widget.CropImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * Holds only the options. Every method looks the CropFragment up again from the activity passed
 * in, so calls keep working after the activity is recreated.
 */
public class ImageCropper {

    private static final Bitmap.CompressFormat DEFAULT_FORMAT = Bitmap.CompressFormat.JPEG;

    /**
     * Fixed when the instance is built. A later getInstance call that finds an existing instance
     * ignores the options it is given.
     */
    private CropOptions options;

    private ImageCropper(CropOptions options) {
        this.options = options;
    }

    /**
     * Returns the ImageCropper stored in the activity's retained fragment, or creates one from
     * these options and stores it. Repeated calls from the same activity, including after a
     * rotation, therefore share one instance.
     */
    public static ImageCropper getInstance(FragmentActivity activity, CropOptions options) {
        // The fragment casts its context to Callbacks in onAttach. Failing here first gives the
        // same message before any fragment is added.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException(activity.toString() + " must implement ImageCropper.Callbacks");
        }
        CropFragment fragment = getFragment(activity.getSupportFragmentManager());
        // The fragment's untyped result slot carries the cropper. It is null only on the first
        // call for a fragment.
        ImageCropper cropper = (ImageCropper) fragment.getResult();
        if (cropper == null) {
            cropper = new ImageCropper(options);
            fragment.setResult(cropper);
        }
        return cropper;
    }

    /**
     * Start crop image
     * @param activity Activity
     * @param view Image view with crop overlay
     * @param outputUri Uri for image result, can contain file scheme
     */
    public void crop(FragmentActivity activity, CropImageView view, ImageSource callback, Uri inputUri, Uri outputUri) {
        // startCrop cancels any running task first, so a second call replaces the first crop
        // rather than queuing behind it. The option values are copied into the task at this point.
        getFragment(activity.getSupportFragmentManager()).startCrop(view, callback, inputUri, outputUri,
                options.outputConfig, options.outputFormat, options.quality, options.maxWidth, options.maxHeight, options.fixAspectRatio);
    }

    /**
     * Get crop result code, can be called in onCropFinished
     * @param activity Activity
     * @return -1 - if crop is successful, other value - some error
     */
    public int getResultCode(FragmentActivity activity) {
        // Reads the code last stored by setResultCode. cancelCrop resets it to 0, so 0 is also
        // what is seen while a newly started crop is still running.
        return getFragment(activity.getSupportFragmentManager()).getResultCode();
    }

    /**
     * Check whether crop is running.
     * @param activity Activity
     * @return true if crop is running.
     */
    public boolean isCropping(FragmentActivity activity) {
        // True from the moment startCrop creates a task until that task reports FINISHED. A
        // cancelled task is dropped at once, so this returns false right after cancelCrop.
        return getFragment(activity.getSupportFragmentManager()).isRunning();
    }

    /**
     * Looks up the single fragment by the fixed tag "ImageCropper" and creates it on first use.
     */
    private static CropFragment getFragment(FragmentManager fm) {
        CropFragment fragment = (CropFragment) fm.findFragmentByTag("ImageCropper");
        if (fragment == null) {
            fragment = new CropFragment();
            // commitAllowingStateLoss lets the fragment be added even after the activity has saved
            // its state, where a plain commit would throw.
            fm.beginTransaction().add(fragment, "ImageCropper").commitAllowingStateLoss();
            // Runs the add synchronously, so the fragment is attached (and onAttach has cast the
            // activity to Callbacks) before the caller uses it.
            fm.executePendingTransactions();
        }
        return fragment;
    }
    protected static void log(String tag, String message) {
        if (tag.length() > 23) {
            tag.substring(0, 23);
        }
    }

    /**
     * Headless, retained fragment that owns the crop task, its result code and the cropper
     * instance. It reports to whichever activity is currently attached.
     */
    public static class CropFragment extends Fragment {

        /**
         * Set on each attach and cleared on detach. While it is null, start and finish
         * notifications are dropped, but the result code is still kept.
         */
        private Callbacks callbacks;
        /**
         * Opaque holder used by ImageCropper.getInstance to keep the cropper alive with the
         * retained fragment.
         */
        private Object result;
        /**
         * -1 means success. 0 means no result yet, cancelled, or a zero-size rotated crop. 1, 2, 3
         * and 4 are the failure codes returned by doInBackground.
         */
        private int resultCode = 0;
        /**
         * At most one task is referenced. startCrop and cancelCrop replace or clear it.
         */
        private BaseTask cropTask;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this instance, its task and its stored cropper across activity recreation.
            // Only the callbacks reference is swapped through detach and attach.
            setRetainInstance(true);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The context is the hosting activity, which must implement Callbacks.
            try {
                callbacks = (Callbacks) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement ImageCropper.Callbacks");
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Prevents notifying an activity that is going away. A result arriving in this gap is
            // only stored.
            callbacks = null;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // A retained fragment is destroyed only when its activity really finishes, so the crop
            // is abandoned then.
            cancelCrop();
        }

        public void setResult(Object result) {
            this.result = result;
        }

        public Object getResult() {
            return result;
        }

        public int getResultCode() {
            return resultCode;
        }

        public boolean isRunning() {
            // The status value comes from BaseTask; anything other than FINISHED counts as
            // running.
            return cropTask != null && cropTask.getStatus() != BaseTask.Status.FINISHED;
        }

        /**
         * Every finished, non-cancelled task reports through here. The code is stored first, so
         * getResultCode returns it inside onCropFinished.
         */
        private void setResultCode(int resultCode) {
            this.resultCode = resultCode;
            if (callbacks != null) {
                callbacks.onCropFinished(resultCode);
            }
        }

        /**
         *
         * @param view Image crop view
         * @param callback Callback
         * @param inputUri Server path or local path
         * @param outputUri Output file path
         * @param inputConfig Desired input config
         * @param outputFormat Output format
         * @param quality Output quality
         * @param maxWidth
         * @param maxHeight
         * @param useRenderScript Use RenderScript for crop processing.
         */
        public void startCrop(CropImageView view, ImageSource callback, Uri inputUri, Uri outputUri,
                              Bitmap.Config inputConfig, Bitmap.CompressFormat outputFormat, int quality,
                              int maxWidth, int maxHeight, boolean useRenderScript) {
            // Cancelling first guarantees only the newest task can report a result.
            cancelCrop();
            // The input Uri goes first and the output Uri second. doInBackground reads them in
            // that order and also uses the output path as the download target for web input.
            cropTask = new CropTask(view, inputConfig, outputFormat, quality, maxWidth, maxHeight, callback, useRenderScript)
                    .execute(inputUri, outputUri);
        }

        private void cancelCrop() {
            // Clears the previous outcome, so a stale success code is not read while a new crop
            // runs.
            resultCode = 0;
            if (cropTask != null) {
                // Passing false does not ask for the running work to be interrupted. The task
                // instead checks isCancelled between its steps and stops there.
                cropTask.cancel(false);
                cropTask = null;
            }
        }

        /**
         * Performs the whole crop in doInBackground and returns a result code. The view's crop
         * rectangle, intrinsic size and angle are read once in the constructor, so later changes
         * in the view do not affect a running crop.
         */
        class CropTask extends BaseTask<Uri, Void, Integer> {

            /**
             * Weak, so a running task does not keep a destroyed view alive. The view is needed
             * later only for its Context, to open content Uris and to create RenderScript.
             */
            private final WeakReference<CropImageView> viewRef;
            /**
             * Null when no ImageSource was given. Web input is then downloaded with downloadTo
             * instead.
             */
            private final WeakReference<ImageSource> callbackRef;
            /**
             * In view coordinates when read. adjustCropRect later rewrites this Rect in place to
             * image pixels.
             */
            private final Rect cropRect;
            /**
             * Size of the image as the view holds it. It is used to scale the crop rectangle up to
             * the full-size source.
             */
            private final Rect intrinsicSize;
            private final float angle;
            private final Bitmap.Config inputConfig;
            private final Bitmap.CompressFormat outputFormat;
            private final int quality;
            private final int maxWidth;
            private final int maxHeight;
            private final boolean useRenderScript;

            public CropTask(CropImageView view, Bitmap.Config inputConfig, Bitmap.CompressFormat outputFormat,
                            int quality, int maxWidth, int maxHeight, ImageSource callback, boolean useRenderScript) {
                // The view's getters are called right away, in the constructor, rather than in
                // doInBackground.
                this.viewRef = new WeakReference<>(view);
                this.callbackRef = callback != null? new WeakReference<>(callback) : null;
                cropRect = view.getCropRect();
                intrinsicSize = view.getIntrinsicDimensions();
                angle = view.getCurrentAngle();
                this.inputConfig = inputConfig;
                this.outputFormat = outputFormat;
                this.quality = quality;
                // If only one limit is given, it applies to both sides. For example, maxWidth 0
                // and maxHeight 1024 become 1024 and 1024. Both zero stays zero, which skips the
                // resize step.
                this.maxWidth = maxWidth != 0 ? maxWidth : maxHeight;
                this.maxHeight = maxHeight != 0 ? maxHeight : maxWidth;
                this.useRenderScript = useRenderScript;
            }

            @Override
            protected Integer doInBackground(Uri... uris) {

                // ----- Step 0: Validate parameters

                Uri inputUri = null;
                Uri outputUri = null;
                // Fewer than two uris, or a null array, leaves both null and ends with code 1.
                if (uris != null && uris.length >= 2) {
                    inputUri = uris[0];
                    outputUri = uris[1];
                }
                if (inputUri == null || outputUri == null) {
                    Log.e("RetainFragment", "Source and target uri must be set");
                    return 1;
                }


                // ----- Step 1: Create stream

                InputStream is = openInputStream2(inputUri, outputUri);
                if (is == null) {
                    // Code 2: the input could not be opened, downloaded, or reached because the
                    // view was already gone.
                    return 2;
                }

                // Cancellation is checked after each costly step. Every such exit releases what it
                // holds and returns 0.
                if (isCancelled()) {
                    closeStream(is);
                    return 0;
                }

                BitmapRegionDecoder decoder;
                try {
                    // Region decoding reads only the pixels inside the crop rectangle, so the
                    // whole image is never decoded. false means the decoder does not share the
                    // stream's buffer.
                    decoder = BitmapRegionDecoder.newInstance(is, false);
                } catch (IOException e) {
                    Log.e("RetainFragment", "Can't create decoder for Uri:  " + inputUri);
                    closeStream(is);
                    return 3;
                }


                // ----- Step 1.05: Prepare RenderScript
                RenderScript rs;
                // RenderScript is attempted only on API 11 or later, only when the task was told
                // to use it, and only while the view and its Context still exist. Any other case
                // leaves rs null and uses the Bitmap API.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    CropImageView cv = this.viewRef.get();
                    rs = null;
                    if (this.useRenderScript && cv != null) {
                        Context context = cv.getContext();
                        if (context != null) {
                            try {
                                // The application context is used so the RenderScript context does
                                // not hold the activity. Any Throwable during creation, not only
                                // exceptions, falls back to the Bitmap path.
                                rs = RenderScript.create(context.getApplicationContext());
                            }
                            catch (Throwable ignored) {
                                rs = null;
                            }
                        }
                        else {
                            rs = null;
                        }
                    }
                    else {
                        rs = null;
                    }
                }
                else {
                    rs = null;
                }
                if (rs == null) {
                    log("RetainFragment", "Use native Bitmap API");
                }
                else {
                    log("RetainFragment", "Use RenderScript");
                }


                // ----- Step 1.1: Adjust crop rectangle

                adjustCropRect(decoder);


                // ----- Step 1.2: Create decode options

                BitmapFactory.Options decodeOptions = createDecodeOptions();
                // The memory estimate differs by path. With RenderScript, rotation reuses the same
                // bitmap, so no second copy is counted.
                int sampleSize = calculateSampleSize(decodeOptions, rs != null);
                decodeOptions.inSampleSize = sampleSize;


                // ----- Step 1.5: Decode region

                Bitmap result = null;
                try {
                    // inSampleSize shrinks both sides by that factor. A 4000×3000 region with
                    // sample size 2 decodes to 2000×1500.
                    result = decoder.decodeRegion(cropRect, decodeOptions);
                } catch (IllegalArgumentException e) {
                    Log.e("RetainFragment", "Can't decode region:  " + cropRect);
                    destroyScript(rs);
                    return 3;
                } catch (OutOfMemoryError e) {
                    Log.w("RetainFragment", "Caught OOM when decoding bitmap, uri: " + inputUri + ". Try increase inSampleSize value...");
                    // One retry with a doubled sample size, which needs about a quarter of the
                    // memory. A second OOM leaves result null and ends with code 4.
                    sampleSize *= 2;
                    decodeOptions.inSampleSize = sampleSize;
                    log("RetainFragment", "Increased inSampleSize = " + decodeOptions.inSampleSize);
                    try {
                        result = decoder.decodeRegion(cropRect, decodeOptions);
                    } catch (OutOfMemoryError error) {
                        Log.e("RetainFragment", "Caught OOM again after increasing inSampleSize");
                    }
                } finally {
                    log("RetainFragment", "Decode region finally action");
                    // The finally block runs on every exit from this try, including the return 3
                    // above, so the decoder and input stream are always released here.
                    decoder.recycle();
                    closeStream(is);
                }

                // Code 4 means that no bitmap could be produced.
                if (result == null) {
                    destroyScript(rs);
                    return 4;
                }

                log("RetainFragment", "Decoded bitmap width = " + result.getWidth() + ", height = " + result.getHeight()
                        + ", config = " + result.getConfig());

                if (isCancelled()) {
                    result.recycle();
                    destroyScript(rs);
                    return 0;
                }


                // ----- Step 2: Rotate if need

                float rotateScaleFactor = 1.0f;
                // Without rotation, steps 2 and 3 are skipped and the decoded region is used
                // directly.
                if (angle != 0) {
                    boolean resultReceived = false;
                    // The RenderScript rotation writes back into the same bitmap and keeps its
                    // size. If it throws, the Matrix path below runs on that bitmap instead.
                    if (rs != null) {
                        try {
                            result = rotateRenderScript(rs, result);
                            resultReceived = true;
                        }
                        catch (Throwable ignored) {
                        }
                    }
                    if (!resultReceived) {
                        try {
                            // The Matrix path grows the bitmap to the rotated bounding box. It may
                            // also shrink by 0.75 or 0.5625 under memory pressure, and that factor
                            // is returned so step 3 can scale the crop size to match.
                            Pair<Bitmap, Float> pair = rotateWithFallback(result, rotateScaleFactor);
                            result = pair.first;
                            rotateScaleFactor = pair.second;
                        } catch (IllegalArgumentException e) {
                            result.recycle();
                            destroyScript(rs);
                            return 3;
                        }
                    }


                    // rotateWithFallback returns a null bitmap after three failed attempts, which
                    // ends with code 4.
                    if (result == null) {
                        destroyScript(rs);
                        return 4;
                    }

                    if (isCancelled()) {
                        result.recycle();
                        destroyScript(rs);
                        return 0;
                    }
                }


                // ----- Step 3: Crop rotated

                if (angle != 0) {
                    // Crop size in decoded pixels: the full-size rectangle is divided by the
                    // sample size and multiplied by any shrink applied while rotating. With
                    // 2000×1000, sample size 2 and factor 0.75, that gives 750×375.
                    float width = cropRect.width() * rotateScaleFactor/sampleSize;
                    float height = cropRect.height() * rotateScaleFactor/sampleSize;
                    // Folds any angle into 0..90 degrees. 300° gives 120, which gives 60. -30°
                    // gives 30. The sign does not matter, because only the sizes are solved for.
                    float a = Math.abs(angle) % 180;
                    if (a > 90) a = 180 - a;
                    double angel = Math.toRadians(a);
                    log("RetainFragment", "Calculated angel in radians = " + angel + ", angel = " + angle);
                    // Solves w = W·cos a + H·sin a and h = W·sin a + H·cos a for W and H. For w =
                    // h = 100 at 30°: (86.6 − 50) / 0.5 = 73, and 73·0.866 + 73·0.5 ≈ 100 checks
                    // back.
                    int newWidth = (int) ((width * Math.cos(angel) - height * Math.sin(angel)) / Math.cos(2 * angel));
                    int newHeight = (int) ((height * Math.cos(angel) - width * Math.sin(angel)) / Math.cos(2 * angel));
                    log("RetainFragment", "Calculated crop width = " + newWidth + ", height = " + newHeight);
                    int rotWidth = result.getWidth();
                    int rotHeight = result.getHeight();
                    // Centres the W×H window in the rotated bitmap. A 1200-wide rotated bitmap and
                    // W = 900 give xOffset 150. A negative offset is raised to 0.
                    int xOffset = Math.max((rotWidth - newWidth) / 2, 0);
                    int yOffset = Math.max((rotHeight - newHeight) / 2, 0);
                    log("RetainFragment", "Calculated crop offset x = " + xOffset + ", y = " + yOffset);

                    // A zero or negative solved size ends the crop with code 0 and nothing saved.
                    if (newWidth > 0 && newHeight > 0) {
                        boolean resultReceived = false;
                        if (rs != null) {
                            try {
                                result = cropRenderScript(rs, result, xOffset, yOffset, newWidth, newHeight);
                                resultReceived = true;
                            }
                            catch (Throwable ignored) {
                            }
                        }
                        if (!resultReceived) {
                            result = cropBitmap(result, xOffset, yOffset, newWidth, newHeight);
                        }

                    } else {
                        // Returns 0, the same code as a cancel, so callers cannot tell this case
                        // apart from a cancellation by the code alone.
                        result.recycle();
                        destroyScript(rs);
                        return 0;
                    }

                    // Either crop routine can return null when it runs out of memory or is given
                    // bounds outside the bitmap.
                    if (result == null) {
                        destroyScript(rs);
                        return 4;
                    }

                    if (isCancelled()) {
                        result.recycle();
                        destroyScript(rs);
                        return 0;
                    }
                }


                // ----- Step 4: Resize if need

                if (maxWidth != 0 && maxHeight != 0) {
                    // Scales only when a limit is set and the bitmap exceeds it. Smaller images
                    // are never enlarged.
                    if (result.getWidth() > maxWidth || result.getHeight() > maxHeight) {

                        int currentWidth = result.getWidth();
                        int currentHeight = result.getHeight();

                        // The smaller ratio keeps the aspect ratio within both limits. 3000×2000
                        // into 1024×1024 gives min(0.341, 0.512) = 0.341, so the result is
                        // 1024×683.
                        float ratio = Math.min((float) maxWidth / currentWidth, (float) maxHeight / currentHeight);
                        int desiredHeight = Math.round(currentHeight * ratio);
                        int desiredWidth = Math.round(currentWidth * ratio);
                        log("RetainFragment", "Calculated desired width = " + desiredWidth + " and height = "
                                + desiredHeight + ", scale = " + ratio);
                        boolean resultReceived = false;
                        if (rs != null) {
                            try {
                                // The RenderScript scaler takes the ratio and truncates the output
                                // size, so its result can be one pixel smaller than the rounded
                                // desiredWidth and desiredHeight used by resizeBitmap.
                                result = scaleRenderScript(rs, result, ratio);
                                resultReceived = true;
                            }
                            catch (Throwable ignored) {
                            }
                        }
                        if (!resultReceived) {
                            // resizeBitmap may fall back to half the desired size when memory runs
                            // out, so the saved image can be smaller than the limits require.
                            result = resizeBitmap(result, desiredWidth, desiredHeight);
                        }

                        if (result == null) {
                            destroyScript(rs);
                            return 4;
                        }

                        if (isCancelled()) {
                            result.recycle();
                            destroyScript(rs);
                            return 0;
                        }
                    }
                }

                // After this point only plain Bitmap calls are used, so the RenderScript context
                // is released before saving. Every earlier exit destroys it on its own path.
                destroyScript(rs);

                // ----- Step 5: Save result bitmap
                if (result != null) {
                    // Only the path of the output Uri is used, so it must name a writable local
                    // file. A content Uri is not opened through the resolver here.
                    File saveFile = new File(outputUri.getPath());
                    OutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(saveFile);
                        // Quality is passed as given. The PNG encoder ignores it, while JPEG and
                        // WEBP use the 0–100 range.
                        result.compress(outputFormat, quality, outputStream);
                        log("RetainFragment", "File length: " + saveFile.length());
                        // Success is reported as -1 once compress has been called, without
                        // checking its boolean result. The finally block still recycles the bitmap
                        // and closes the file.
                        return -1;
                    } catch (FileNotFoundException e) {
                        Log.e("RetainFragment", "Can't save cropped bitmap to uri " + outputUri);
                        return 2;
                    } finally {
                        result.recycle();
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }

                } else {
                    Log.e("RetainFragment", "Result bitmap is null");
                    return 4;
                }
            }

            @Override
            protected void onPreExecute() {
                // Runs before the work starts and tells the attached activity, if there is one,
                // that cropping has begun.
                if (callbacks != null) {
                    callbacks.onCropStarted();
                }

            }

            @Override
            protected void onPostExecute(Integer resultCode) {
                log("RetainFragment", "onPostExecute: resultCode = " + resultCode);
                // The view and callback references are dropped as soon as the task is done,
                // whatever the outcome.
                clearReferences();
                // A null result becomes 0. This is the only path that notifies onCropFinished, so
                // a cancelled task never calls it.
                setResultCode(resultCode != null ? resultCode : 0);
            }

            @Override
            protected void onCancelled(Integer resultCode) {
                log("RetainFragment", "onCancelled: resultCode = " + resultCode);
                // Only releases references. The fragment's code stays at the 0 set by cancelCrop.
                clearReferences();
            }

            private void closeStream(InputStream is) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            private void clearReferences() {
                if (viewRef != null) {
                    viewRef.clear();
                }
                if (callbackRef != null) {
                    callbackRef.clear();
                }
            }

            /**
             * Chooses the input by scheme. Web input goes to the ImageSource callback or to a
             * direct download into tempUri. content, file and android.resource go through the
             * view's ContentResolver. Any other scheme, including none, is read as a plain file
             * path. Every failure returns null.
             */
            private InputStream openInputStream2(Uri inputUri, Uri tempUri) {
                String scheme = inputUri.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    // When an ImageSource is supplied, it alone opens the web stream, and tempUri
                    // is left untouched.
                    ImageSource source = callbackRef != null? callbackRef.get() : null;
                    if (source != null) {
                        try {
                            return source.openStream(inputUri.toString());
                        } catch (IOException e) {
                            Log.e("RetainFragment", "Can't load file from uri " + tempUri);
                            return null;
                        }
                    } else {
                        try {
                            // Creating this stream truncates the output file before the download.
                            // downloadTo closes the stream in all cases.
                            FileOutputStream fos = new FileOutputStream(tempUri.getPath());
                            // The downloaded file is reopened for reading only after downloadTo
                            // reports a complete copy.
                            if (downloadTo(inputUri.toString(), fos)) {
                                return new FileInputStream(tempUri.getPath());
                            }
                            else {
                                log("RetainFragment", "Can't download file from uri " + inputUri);
                                return null;
                            }

                        } catch (FileNotFoundException e) {
                            Log.e("RetainFragment", "Can't find file with uri " + tempUri);
                            return null;
                        }
                    }
                } else if ("content".equals(scheme) || "file".equals(scheme) || "android.resource".equals(scheme)) {
                    // A missing view or context also yields null, which doInBackground reports as
                    // code 2.
                    CropImageView cv = this.viewRef.get();
                    if (cv != null && cv.getContext() != null) {
                        try {
                            ContentResolver resolver = cv.getContext().getContentResolver();
                            // The catch-all below also turns permission errors from the resolver
                            // into a null result.
                            return resolver.openInputStream(inputUri);
                        } catch (FileNotFoundException e) {
                            Log.e("RetainFragment", "Can't find file with uri " + inputUri);
                            return null;
                        } catch (Exception e) {
                            Log.e("RetainFragment", "Can't open input stream with uri " + inputUri);
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else {
                    try {
                        // Covers Uris without a scheme, such as a bare absolute path.
                        File inputFile = new File(inputUri.getPath());
                        return new FileInputStream(inputFile);
                    } catch (FileNotFoundException e) {
                        Log.e("RetainFragment", "Can't find file with uri " + inputUri);
                        return null;
                    }
                }
            }

            /**
             * Immediately downloads a bitmap by URL and saves into outputStream.
             */
            boolean downloadTo(String urlString, OutputStream outputStream) {
                // Returns true only after the whole body has been copied. Any IOException logs the
                // error and returns false. The connection is always disconnected and the streams
                // are closed.
                HttpURLConnection urlConnection = null;
                BufferedOutputStream out = null;
                BufferedInputStream in = null;
                try {
                    urlConnection = ImageSource.openConnection(urlString);
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    out = new BufferedOutputStream(outputStream);
                    int b;
                    // Copies one byte at a time. The buffered streams on both sides keep this from
                    // turning into one system call per byte.
                    while ((b = in.read()) != -1) {
                        out.write(b);
                    }
                    return true;
                } catch (final IOException e) {
                    Log.e("RetainFragment", "Error in downloadBitmap - " + e);
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    try {
                        // Closing the buffered wrapper flushes it and closes outputStream. If the
                        // wrapper was never created, outputStream is closed directly, so the
                        // caller's stream is closed on every path.
                        if (out != null) {
                            out.close();
                        } else {
                            outputStream.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (final IOException ignored) {}
                }
                return false;
            }

            /**
             * Converts cropRect from view coordinates to source-image pixels and clamps it to the
             * image. It must run before createDecodeOptions and calculateSampleSize, which both
             * read the adjusted rectangle.
             */
            private void adjustCropRect(BitmapRegionDecoder decoder) {
                // These are the full dimensions of the encoded image, read from its header without
                // decoding the pixels.
                int originalWidth = decoder.getWidth();
                int originalHeight = decoder.getHeight();
                log("RetainFragment", "Original bitmap width = " + originalWidth + ", height = " + originalHeight
                        + "; crop rect width = " + cropRect.width() + ", height = " + cropRect.height());

                // ----- Step 1: Fix intrinsic crop sizes if need

                Matrix matrix = new Matrix();
                RectF cropRectF = new RectF();
                // Scaling is skipped when the view reports no intrinsic size, in which case the
                // rectangle is assumed to be in image pixels already.
                if (intrinsicSize.width() > 0 && intrinsicSize.height() > 0) {

                    log("RetainFragment", "Intrinsic sizes: width = " + intrinsicSize.width()
                            + ", height = " + intrinsicSize.height());
                    // Source 4000×3000 shown at 1000×750 gives sx = sy = 4, so a crop of
                    // (100,100)-(500,400) becomes (400,400)-(2000,1600).
                    float sx = (float) originalWidth / (float) intrinsicSize.width();
                    float sy = (float) originalHeight / (float) intrinsicSize.height();
                    // Using the larger of the two factors means one uniform scale is applied even
                    // if the view's size was rounded unevenly.
                    float s = Math.max(sx, sy);
                    matrix.setScale(s, s);
                    cropRectF.set(cropRect);
                    matrix.mapRect(cropRectF);
                    // Rounds each edge to the nearest pixel, writing back into cropRect itself.
                    cropRectF.round(cropRect);
                    log("RetainFragment", "Crop sizes after scale: width = " + cropRect.width()
                            + ", height = " + cropRect.height() + "; scale = " + s);
                }


                // ----- Step 2: Constrain crop rectangle

                cropRect.left = cropRect.left >= 0 ? cropRect.left : 0;
                // Each edge is clamped separately. The rectangle then lies within the image, as
                // decodeRegion needs, unless it was entirely outside.
                cropRect.top = cropRect.top >= 0 ? cropRect.top : 0;
                cropRect.right = cropRect.right <= originalWidth ? cropRect.right : originalWidth;
                cropRect.bottom = cropRect.bottom <= originalHeight ? cropRect.bottom : originalHeight;
                log("RetainFragment", "Crop sizes after constraint: width = " + cropRect.width()
                        + ", height = " + cropRect.height());

            }

            /**
             * Builds the options used for decodeRegion. The size fields carry the crop-region size
             * into BitmapUtils.calculateInSampleSize.
             */
            private BitmapFactory.Options createDecodeOptions() {
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inPreferredConfig = inputConfig;
                // Dithering is turned on only for 16-bit RGB_565 output, to soften colour banding.
                decodeOptions.inDither = inputConfig == Bitmap.Config.RGB_565;
                // These are the adjusted crop-region sizes, not the whole image's sizes.
                decodeOptions.outWidth = cropRect.width();
                decodeOptions.outHeight = cropRect.height();
                return decodeOptions;
            }

            /**
             * Picks a power-of-two-style sample size in two steps. The first matches the output
             * limits; the second doubles the result up to twice when the estimated bitmap memory
             * would leave less than the reserve of free heap.
             */
            private int calculateSampleSize(BitmapFactory.Options options, boolean useRenderScript) {
                log("RetainFragment", "Specified max width = " + maxWidth + ", max height = " + maxHeight);

                // Calculate rotated desired dimensions
                Matrix matrix = new Matrix();
                Rect calculatedSize = new Rect();
                // Uses the output limits, or the crop size for a limit of 0, as the target box.
                // The target box is rotated by the crop angle, so a tilted result still gets
                // enough source pixels.
                RectF rotatedRect = new RectF(0, 0, maxWidth != 0 ? maxWidth : cropRect.width(), maxHeight != 0 ? maxHeight : cropRect.height());
                matrix.reset();
                matrix.setRotate(angle);
                matrix.mapRect(rotatedRect);
                rotatedRect.roundOut(calculatedSize);
                log("RetainFragment", "Rotated max width = " + calculatedSize.width()
                        + ", max height = " + calculatedSize.height());

                // The rotated target box is roughly 1448 pixels square for 1024×1024 at 45°,
                // before rounding out.
                int sampleSize = BitmapUtils.calculateInSampleSize(options, calculatedSize.width(), calculatedSize.height());
                int bytesPerPixel = BitmapUtils.bytesPerPixel(inputConfig);
                log("RetainFragment", "Preliminary sampleSize = " + sampleSize);

                // Calculate required pixels
                int width = cropRect.width() / sampleSize;
                int height = cropRect.height() / sampleSize;
                // This is actually a byte count: decoded width × height × bytes per pixel. A
                // 2000×1500 ARGB_8888 region needs 12,000,000 bytes.
                long requiredPixels = (long) (width * height * bytesPerPixel);
                // With RenderScript, rotation happens in place, so no second bitmap is counted.
                // Otherwise a second full copy is counted even when there is no rotation.
                long rotatedPixels = useRenderScript? 0: requiredPixels;
                // For the Matrix path with an angle, the second copy is the rotated bounding box,
                // which is larger than the region itself.
                if (!useRenderScript && angle != 0) {
                    rotatedRect.set(0, 0, width, height);
                    matrix.reset();
                    matrix.setRotate(angle);
                    matrix.mapRect(rotatedRect);
                    rotatedRect.roundOut(calculatedSize);
                    rotatedPixels = calculatedSize.width() * calculatedSize.height() * bytesPerPixel;
                }
                // The sum of the bytes for the decoded region and for the second bitmap, when one
                // is counted.
                long totalRequiredPixels = requiredPixels + rotatedPixels;

                // Estimate used memory
                Runtime runtime = Runtime.getRuntime();
                long maxMemory = runtime.maxMemory();
                long allocatedMemory;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Heap in use by the Java runtime, which holds bitmap pixels from API 11 on.
                    allocatedMemory = runtime.totalMemory() - runtime.freeMemory();
                }
                else {
                    // Before API 11, bitmap pixels lived on the native heap, so that heap's usage
                    // is measured instead.
                    allocatedMemory = Debug.getNativeHeapAllocatedSize() - Debug.getNativeHeapFreeSize();
                }
                // Headroom left before the runtime's heap limit.
                long freeMemory = maxMemory - allocatedMemory;
                // The reserve is 5% of the heap limit, but at least 1 MiB. With a 256 MiB limit,
                // it is about 12.8 MiB.
                long minFreeMemory = Math.max((long) (maxMemory * 0.05f), 1024 * 1024);

                log("RetainFragment", "Required pixels = " + requiredPixels + ", rotated pixels = "
                        + rotatedPixels + ", total required pixels = " + totalRequiredPixels
                        + ", max free memory = " + freeMemory + ", min free memory = " + minFreeMemory);

                // Increase inSampleSize if need
                if (freeMemory - totalRequiredPixels < minFreeMemory) {
                    // Doubling the sample size halves both sides, so the estimate is divided by
                    // four before the second check.
                    sampleSize *= 2;
                    log("RetainFragment", "Increased sampleSize = " + sampleSize);

                    // Updated total pixels
                    totalRequiredPixels /= 4;
                    log("RetainFragment", "Updated total required pixels = " + totalRequiredPixels);

                    // The sample size can double at most twice here, a factor of 4 overall, even
                    // if memory is still short. doInBackground can double it once more if decoding
                    // runs out of memory.
                    if (freeMemory - totalRequiredPixels < minFreeMemory) {
                        sampleSize *= 2;
                        log("RetainFragment", "Twice increased sampleSize = " + sampleSize);
                    }
                }
                return sampleSize;
            }

            /**
             * Returns a bitmap transformed by the matrix with filtering on. The source is recycled
             * only if a new bitmap came back. On OOM the source is still intact, so the caller can
             * retry with it.
             */
            private Bitmap rotateBitmap(Bitmap bitmap, Matrix matrix) {
                Bitmap result =
                        BitmapUtils.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // When the source is returned unchanged, it must not be recycled, because it is
                // the result.
                if (bitmap != result) {
                    bitmap.recycle();
                }
                return result;
            }

            /**
             * Tries the rotation at the given scale, then at ×0.75, then at ×0.5625 overall,
             * retrying only after OutOfMemoryError. Returns the bitmap with the scale actually
             * applied, or null with the source recycled when all three attempts fail.
             */
            private Pair<Bitmap, Float> rotateWithFallback(Bitmap bitmap, float scale) {
                Matrix matrix = new Matrix();
                // Rotation is about the origin. createBitmap places the result so that it covers
                // the rotated bounding box.
                matrix.setRotate(angle);
                boolean resultReceived = true;
                try {
                    bitmap = rotateBitmap(bitmap, matrix);
                    log("RetainFragment", "Rotated bitmap width = " + bitmap.getWidth()
                            + ", height = " + bitmap.getHeight() + ", config = " + bitmap.getConfig());
                } catch (OutOfMemoryError e) {
                    resultReceived = false;
                }
                if (!resultReceived) {
                    Log.w("RetainFragment", "Caught OOM when rotating decoded bitmap. Try scale down bitmap by 0.75 with rotate...");
                    // scale starts at 1 from doInBackground, so this first fallback shrinks both
                    // sides to 75%.
                    scale *= 0.75f;
                    // postScale applies after the rotation, so the rotated result is shrunk
                    // uniformly.
                    matrix.postScale(scale, scale);
                    resultReceived = true;
                    try {
                        bitmap = rotateBitmap(bitmap, matrix);
                        log("RetainFragment", "Rotated scaled bitmap width = " + bitmap.getWidth()
                                + ", height = " + bitmap.getHeight() + ", config = " + bitmap.getConfig());
                    } catch (OutOfMemoryError error) {
                        resultReceived = false;
                    }
                    if (!resultReceived) {
                        Log.w("RetainFragment", "Caught OOM when rotating decoded bitmap. Try more scale down bitmap by 0.75 with rotate...");
                        scale *= 0.75f;
                        // This adds a further 0.75 on top of the matrix's existing 0.75, matching
                        // the 0.5625 now held in scale.
                        matrix.postScale(0.75f, 0.75f);
                        resultReceived = true;
                        try {
                            bitmap = rotateBitmap(bitmap, matrix);
                            log("RetainFragment", "Rotated twice scaled bitmap width = " + bitmap.getWidth()
                                    + ", height = " + bitmap.getHeight() + ", config = " + bitmap.getConfig());
                        } catch (OutOfMemoryError error) {
                            resultReceived = false;
                        }
                        if (!resultReceived) {
                            Log.e("RetainFragment", "Caught OOM when rotating decoded bitmap.");
                            // The source has survived every failed attempt and is released here,
                            // so the caller receives only null.
                            bitmap.recycle();
                            return new Pair<>(null, scale);
                        }
                    }
                }
                return new Pair<>(bitmap, scale);
            }

            /**
             * Cuts the newWidth×newHeight window at the offsets out of the rotated bitmap. It
             * recycles the source when a new bitmap is made, and returns null for bounds outside
             * the bitmap or on OutOfMemoryError.
             */
            private Bitmap cropBitmap(Bitmap bitmap, int xOffset, int yOffset, int newWidth, int newHeight) {
                boolean resultReceived = true;
                Bitmap croppedBitmap;
                try {
                    // Throws IllegalArgumentException if the window runs past the bitmap's edge,
                    // for example when the solved width exceeds the rotated width.
                    croppedBitmap = Bitmap.createBitmap(bitmap, xOffset, yOffset, newWidth, newHeight);
                    if (bitmap != croppedBitmap) {
                        bitmap.recycle();
                    }
                } catch (IllegalArgumentException e) {
                    Log.e("RetainFragment", "Can't crop bounds: left = " + xOffset + ", top = "
                            + yOffset + ", width = " + newWidth + ", height = " + newHeight);
                    return null;
                } catch (OutOfMemoryError error) {
                    resultReceived = false;
                    // On OOM, the source is recycled and no bitmap is left to return.
                    croppedBitmap = bitmap;
                    Log.e("RetainFragment", "Caught OOM when cropping rotated bitmap.");
                    croppedBitmap.recycle();
                }
                if (resultReceived) {
                    try {
                        log("RetainFragment", "Cropped bitmap width = " + croppedBitmap.getWidth()
                                + ", height = " + croppedBitmap.getHeight() + ", config = " + croppedBitmap.getConfig());
                        return croppedBitmap;
                    } catch (OutOfMemoryError error) {
                        resultReceived = false;
                    }
                    Log.e("RetainFragment", "Caught OOM when cropping rotated bitmap.");
                    croppedBitmap.recycle();
                    return null;
                }
                // Reached only after the OOM branch above.
                return null;
            }

            /**
             * Scales to the exact desired size, and on OutOfMemoryError retries at half of it. For
             * example, 1024×683 becomes 512×341. Returns null with the bitmap recycled if the
             * retry also fails.
             */
            private Bitmap resizeBitmap(Bitmap bitmap, int desiredWidth, int desiredHeight) {
                boolean resultReceived = true;
                Bitmap resizedImage;
                try {
                    // The true flag asks for bilinear filtering, giving a smoother downscale than
                    // nearest-neighbour.
                    resizedImage = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
                    if (bitmap != resizedImage) {
                        bitmap.recycle();
                    }
                } catch (OutOfMemoryError e) {
                    resultReceived = false;
                    resizedImage = bitmap;
                }
                if (resultReceived) {
                    try {
                        log("RetainFragment", "Resized bitmap width = " + resizedImage.getWidth()
                                + ", height = " + resizedImage.getHeight() + ", config = " + resizedImage.getConfig());
                        return resizedImage;
                    } catch (OutOfMemoryError ignored) {
                    }
                }

                Log.w("RetainFragment", "Caught OOM when resizing cropped bitmap. Try again...");
                try {
                    // resizedImage is the original here, because the first attempt failed before
                    // replacing it.
                    Bitmap resizedTwice = Bitmap.createScaledBitmap(resizedImage, desiredWidth / 2, desiredHeight / 2, true);
                    if (resizedImage != resizedTwice) {
                        resizedImage.recycle();
                    }
                    return resizedTwice;
                } catch (OutOfMemoryError error) {
                    Log.e("RetainFragment", "Caught OOM again after try to resize bitmap.");
                    // Releases the last bitmap held, so a null return never leaves a live bitmap
                    // behind.
                    resizedImage.recycle();
                    return null;
                }
            }

            /**
             * Rotates in place through a RenderScript kernel. The output has the same width and
             * height as the input and is copied back into the same bitmap, so parts rotated past
             * the edges are lost. Only RGB_565 and ARGB_8888 are handled. Any other config is
             * returned unchanged.
             */
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            private Bitmap rotateRenderScript(RenderScript mRS, Bitmap bitmap) {
                // For RGB_565 the allocation is typed explicitly with a 565 element and then
                // filled from the bitmap, rather than built directly from it.
                if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
                    Allocation aIn = Allocation.createTyped(mRS, new Type.Builder(mRS, Element.RGB_565(mRS))
                            .setX(bitmap.getWidth()).setY(bitmap.getHeight()).create(),
                            Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    // The output has the same type and size as the input.
                    Allocation aOut = Allocation.createTyped(mRS, aIn.getType(), Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    aIn.copyFrom(bitmap);
                    RotateScript565 mScript = new RotateScript565(mRS);
                    // The kernel receives the negated angle.
                    mScript.setAngle(-angle);
                    mScript.setInput(aIn);
                    mScript.forEach(mScript, aOut);
                    // Writing into the input bitmap reuses its memory. This is why the memory
                    // estimate counts no extra copy on this path.
                    aOut.copyTo(bitmap);
                    mScript.destroy();
                    aIn.destroy();
                    aOut.destroy();
                } else if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                    // The allocation is created directly from the ARGB_8888 bitmap and takes its
                    // size and 32-bit element.
                    Allocation aIn = Allocation.createFromBitmap(mRS, bitmap,
                            Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    // The output has the same type and size as the input, as in the RGB_565
                    // branch.
                    Allocation aOut = Allocation.createTyped(mRS, aIn.getType(), Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    RotateScriptArgb mScript = new RotateScriptArgb(mRS);
                    mScript.setAngle(-angle);
                    mScript.setInput(aIn);
                    mScript.forEach(mScript, aOut);
                    aOut.copyTo(bitmap);
                    mScript.destroy();
                    aIn.destroy();
                    aOut.destroy();
                }
                return bitmap;
            }

            /**
             * Copies the width×height window starting at (left, top) into a new bitmap through a
             * RenderScript kernel. The input bitmap is recycled as soon as its pixels are in the
             * allocation, so the caller must not use it afterwards. Configs other than RGB_565 and
             * ARGB_8888 are returned uncropped.
             */
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            private Bitmap cropRenderScript(RenderScript mRS, Bitmap bitmap, int left, int top, int width, int height) {
                Bitmap croppedBitmap;
                if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
                    Allocation aIn = Allocation.createTyped(mRS, new Type.Builder(mRS, Element.RGB_565(mRS))
                            .setX(bitmap.getWidth()).setY(bitmap.getHeight()).create(),
                            Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    // The copy must finish before the recycle on the next line, which frees the
                    // source pixels early to make room for the output.
                    aIn.copyFrom(bitmap);
                    bitmap.recycle();
                    // Allocations sized to the crop window. The kernel runs over aOut and writes
                    // to aOut2, reading aIn at the offset position.
                    Allocation aOut = Allocation.createTyped(mRS, new Type.Builder(mRS, Element.RGB_565(mRS))
                            .setX(width).setY(height).create(),
                            Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    // Same type as aOut, so both are width×height.
                    Allocation aOut2 = Allocation.createTyped(mRS, aOut.getType(),
                            Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    CropScript565 mScript = new CropScript565(mRS);
                    mScript.setOffsetX(left);
                    mScript.setOffsetY(top);
                    mScript.setInput(aIn);
                    // The kernel is given the input allocation and the offsets through its setters
                    // before it runs.
                    mScript.forEach(mScript, aOut, aOut2);
                    croppedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    aOut2.copyTo(croppedBitmap);
                    mScript.destroy();
                    aIn.destroy();
                    aOut.destroy();
                    aOut2.destroy();
                } else if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                    Allocation aIn = Allocation.createFromBitmap(mRS, bitmap,
                            Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    // The ARGB_8888 source is also recycled right after its pixels are copied into
                    // the allocation.
                    bitmap.recycle();
                    Allocation aOut = Allocation.createTyped(mRS, new Type.Builder(mRS, Element.RGBA_8888(mRS))
                            .setX(width).setY(height).create(),
                            Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    Allocation aOut2 = Allocation.createTyped(mRS, aOut.getType(),
                            Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    CropScriptArgb mScript = new CropScriptArgb(mRS);
                    mScript.setOffsetX(left);
                    mScript.setOffsetY(top);
                    mScript.setInput(aIn);
                    mScript.forEach(mScript, aOut, aOut2);
                    croppedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    aOut2.copyTo(croppedBitmap);
                    mScript.destroy();
                    aIn.destroy();
                    aOut.destroy();
                    aOut2.destroy();
                }
                else {
                    // Unsupported configs skip cropping, and the uncropped bitmap is returned.
                    croppedBitmap = bitmap;
                }
                return croppedBitmap;
            }

            /**
             * Resamples into a new bitmap of (int)(size × scale) per side through a RenderScript
             * kernel, recycling the input once it is copied. For 3000×2000 at 0.341, that is 1023
             * or 1024 by 682, depending on float rounding. Configs other than RGB_565 and
             * ARGB_8888 are returned unscaled.
             */
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            private Bitmap scaleRenderScript(RenderScript mRS, Bitmap bitmap, float scale) {
                Bitmap resizedBitmap;
                if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
                    Allocation aIn = Allocation.createTyped(mRS, new Type.Builder(mRS, Element.RGB_565(mRS))
                            .setX(bitmap.getWidth()).setY(bitmap.getHeight()).create(),
                            Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    aIn.copyFrom(bitmap);
                    bitmap.recycle();
                    int inWidth = aIn.getType().getX();
                    int inHeight = aIn.getType().getY();
                    // The cast truncates the output size instead of rounding it.
                    int outWidth = (int) (inWidth * scale);
                    int outHeight = (int) (inHeight * scale);
                    Type type = new Type.Builder(mRS, Element.RGB_565(mRS)).setX(outWidth).setY(outHeight).create();
                    Allocation aOut = Allocation.createTyped(mRS, type,
                            Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    Allocation aOut2 = Allocation.createTyped(mRS, type,
                            Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    ScaleScript565 mScript = new ScaleScript565(mRS);
                    mScript.setInputWidth(inWidth);
                    mScript.setInputHeight(inHeight);
                    mScript.setInput(aIn);
                    // The kernel is given the reciprocal of the scale together with the input's
                    // width and height.
                    mScript.setScale(1 / scale);
                    mScript.forEach(mScript, aOut, aOut2);
                    // The output bitmap takes its size from the allocation type, so it matches
                    // what the kernel wrote.
                    resizedBitmap = Bitmap.createBitmap(type.getX(), type.getY(), Bitmap.Config.RGB_565);
                    aOut2.copyTo(resizedBitmap);
                    mScript.destroy();
                    aIn.destroy();
                    aOut.destroy();
                    aOut2.destroy();
                } else if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                    Allocation aIn = Allocation.createFromBitmap(mRS, bitmap,
                            Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    bitmap.recycle();
                    int inWidth = aIn.getType().getX();
                    int inHeight = aIn.getType().getY();
                    int outWidth = (int) (inWidth * scale);
                    int outHeight = (int) (inHeight * scale);
                    Type type = new Type.Builder(mRS, Element.RGBA_8888(mRS)).setX(outWidth).setY(outHeight).create();
                    Allocation aOut = Allocation.createTyped(mRS, type,
                            Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    Allocation aOut2 = Allocation.createTyped(mRS, type,
                            Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                    ScaleScriptArgb mScript = new ScaleScriptArgb(mRS);
                    mScript.setInputWidth(inWidth);
                    mScript.setInputHeight(inHeight);
                    mScript.setInput(aIn);
                    mScript.setScale(1 / scale);
                    mScript.forEach(mScript, aOut, aOut2);
                    resizedBitmap = Bitmap.createBitmap(type.getX(), type.getY(), Bitmap.Config.ARGB_8888);
                    aOut2.copyTo(resizedBitmap);
                    mScript.destroy();
                    aIn.destroy();
                    aOut.destroy();
                    aOut2.destroy();
                }
                else {
                    // Unsupported configs skip scaling, and the unscaled bitmap is returned.
                    resizedBitmap = bitmap;
                }
                return resizedBitmap;
            }

            /**
             * A null rs is ignored, so every exit path in doInBackground can call this without
             * checking. On API 23 and later, releaseAllContexts is also called after the context
             * is destroyed.
             */
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            private void destroyScript(RenderScript rs) {
                if (rs == null) return;
                rs.destroy();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    RenderScript.releaseAllContexts();
                }
            }

        }
    }

    /**
     * Defaults are JPEG at quality 70. A null outputConfig lets the decoder choose its config, and
     * both limits start at BitmapUtils's default for the context.
     */
    public static class CropOptions {

        /**
         * Passed to the task as the decode config, so it also fixes the bitmap config that the
         * RenderScript kernels see.
         */
        public Bitmap.Config outputConfig = null;
        public Bitmap.CompressFormat outputFormat = DEFAULT_FORMAT;
        public int quality = 70;
        /**
         * A value of 0 for one limit makes CropTask use the other limit for both. Setting both to
         * 0 turns resizing off.
         */
        public int maxWidth;
        public int maxHeight;
        public boolean fixAspectRatio = true;

        /**
         * Both limits start at BitmapUtils.getMaxBitmapSize for this context, so output is capped
         * even when the caller sets no limits.
         */
        public CropOptions(Context context) {
            int maxSize = BitmapUtils.getMaxBitmapSize(context);
            this.maxWidth = maxSize;
            this.maxHeight = maxSize;
        }
    }

    /**
     * Implemented by the hosting activity. onCropStarted is called before the task begins.
     * onCropFinished receives -1 on success, or 0 to 4 otherwise, and is not called for a
     * cancelled task. Both are delivered only while the fragment is attached.
     */
    public interface Callbacks {
        void onCropStarted();
        void onCropFinished(int resultCode);
    }

}
