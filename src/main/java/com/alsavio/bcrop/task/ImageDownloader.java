package com.alsavio.bcrop.task;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alsavio.bcrop.cropper.ImageSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Loader for http and https input. The image is downloaded once into the cache directory; the
 * preview and the crop then read that copy.
 */
public class ImageDownloader extends LocalImageLoader {

    private volatile File downloaded;
    private volatile boolean cancelled;

    public ImageDownloader(Context context, int maxSize) {
        super(context, maxSize);
    }

    @Override
    synchronized InputStream openStream(Uri uri) throws IOException {
        if (cancelled) throw new IOException("Download cancelled");
        if (downloaded == null || !downloaded.exists()) {
            File file = File.createTempFile("bcrop", ".img", context.getCacheDir());
            boolean done;
            try (OutputStream out = new FileOutputStream(file)) {
                done = download(uri.toString(), out);
            }
            if (!done || cancelled) {
                file.delete();
                throw new FileNotFoundException("Can't download " + uri);
            }
            downloaded = file;
        }
        return new FileInputStream(downloaded);
    }

    /**
     * Stream of the downloaded image, or null when it can't be downloaded.
     */
    public InputStream download(String url) {
        try {
            return openStream(Uri.parse(url));
        } catch (IOException e) {
            Log.e("ImageDownloader", "Can't download " + url, e);
            return null;
        }
    }

    /**
     * Stops further use of the download and removes the downloaded copy.
     */
    public void cancelDownload() {
        cancelled = true;
        File file = downloaded;
        if (file != null) file.delete();
    }

    /**
     * Writes the bytes at url to out, which it does not close. False on any failure.
     */
    public static boolean download(String url, OutputStream out) {
        HttpURLConnection connection = null;
        try {
            connection = ImageSource.openConnection(url);
            try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e("ImageDownloader", "Can't download " + url, e);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
