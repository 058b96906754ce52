/*
 * Decodes an image from a URI into a preview bitmap off the main thread and hands it to a
 * CropImageView. loadImage starts a DecodeJob, which opens the stream twice through openStream:
 * once to read only the bounds, and once to decode with a power-of-two sample size that brings
 * both sides within the size limit. The job holds the view weakly, so a view collected before
 * decoding ends gets no bitmap. A nonzero status reaches the context's onLoadStatus only when the
 * context implements LoadCallback.
 */
package com.alsavio.bcrop.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.alsavio.bcrop.ui.widget.CropImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes a downsampled preview in the background and shows it in the view. A failure is reported
 * to the context, when it is a LoadCallback, with the codes of the crop (2, 3 or 4).
 */
public class LocalImageLoader implements ImageLoader {

    /**
     * Used to open content streams and, after decoding, as the receiver of failure codes.
     */
    final Context context;
    private final int maxSize;
    private int maxPreviewSize;
    private Bitmap.Config preferredConfig;

    public LocalImageLoader(Context context, int maxSize) {
        this.context = context;
        this.maxSize = maxSize;
    }

    /**
     * Caps the preview's longer side below the maximum bitmap size.
     */
    public void setMaxPreviewSize(int maxPreviewSize) {
        this.maxPreviewSize = maxPreviewSize;
    }

    public void setPreferredConfig(Bitmap.Config preferredConfig) {
        this.preferredConfig = preferredConfig;
    }

    @Override
    public void loadImage(Uri uri, CropImageView view) {
        new DecodeJob(this, view).execute(uri);
    }

    /**
     * content, file and android.resource go through the ContentResolver; any other scheme is a
     * plain path, as in CropSaveTask.
     */
    InputStream openStream(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        // A null stream from the ContentResolver becomes FileNotFoundException, which the decode
        // job reports as status 2.
        if ("content".equals(scheme) || "file".equals(scheme) || "android.resource".equals(scheme)) {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) throw new FileNotFoundException(uri.toString());
            return in;
        }
        // Any other scheme, or none, treats the URI's path as a file path.
        return new FileInputStream(uri.getPath());
    }

    private static final class DecodeJob extends AsyncJob<Uri, Void, Integer> {

        private final LocalImageLoader loader;
        private final WeakReference<CropImageView> viewRef;
        private Bitmap bitmap;

        DecodeJob(LocalImageLoader loader, CropImageView view) {
            this.loader = loader;
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        protected Integer doInBackground(Uri... uris) {
            final Uri uri = uris[0];
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = loader.openStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            } catch (IOException | RuntimeException e) {
                return 2;
            }
            // A bounds-only decode returns no bitmap, so non-positive dimensions are how an
            // undecodable stream shows up here.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return 3;
            }
            // The limit is the smaller of maxSize and maxPreviewSize when a preview cap above 0 is
            // set, otherwise maxSize alone.
            int size = loader.maxPreviewSize > 0 ? Math.min(loader.maxSize, loader.maxPreviewSize) : loader.maxSize;
            int sampleSize = 1;
            // Doubles until both sides fit. For example, 4000x3000 with a limit of 1024 gives 2000
            // at 2, then 1000 and 750 at 4, so sampleSize is 4. A limit of 0 or less keeps 1,
            // which decodes at full size.
            while (size > 0 && (options.outWidth / sampleSize > size || options.outHeight / sampleSize > size)) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            if (loader.preferredConfig != null) options.inPreferredConfig = loader.preferredConfig;
            // The bounds pass used up the first stream, so a fresh one is opened.
            try (InputStream in = loader.openStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } catch (IOException | RuntimeException e) {
                return 2;
            } catch (OutOfMemoryError e) {
                return 4;
            }
            return bitmap != null ? 0 : 3;
        }

        @Override
        protected void onPostExecute(Integer status) {
            CropImageView view = viewRef.get();
            // A success with a collected view drops the bitmap without a report; failures go to
            // the callback whether or not the view remains.
            if (status == 0) {
                if (view != null) view.setImageBitmap(bitmap);
            } else if (loader.context instanceof LoadCallback) {
                ((LoadCallback) loader.context).onLoadStatus(status);
            }
        }
    }
}
