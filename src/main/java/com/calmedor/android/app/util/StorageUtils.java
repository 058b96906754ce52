package com.calmedor.android.app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files for photos, temporary images and downloaded content.
 */
public class StorageUtils {
    private static final String TAG = "StorageUtils";

    private StorageUtils() {
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A new, uniquely named JPEG file in the shared pictures folder, for a camera shot that
     * should show in the gallery.
     */
    public static File createImageFile() throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", dir);
    }

    /**
     * A new empty JPEG file in the app's cache (external when available) whose name starts with
     * the given prefix; null when it can't be made.
     */
    public static File createTempFile(Context context, String prefix) {
        File dir = context.getExternalCacheDir();
        if (dir == null || !isExternalStorageWritable()) {
            dir = context.getCacheDir();
        }
        try {
            return File.createTempFile(prefix + "_", ".jpg", dir);
        } catch (IOException e) {
            LogUtils.et(TAG, "Can't create temp file in " + dir, e);
            return null;
        }
    }

    /**
     * The file at the path under the app's private files folder, created empty with its folders
     * when missing; null when it can't be made.
     */
    public static File createInternalFile(Context context, String path) {
        File file = new File(context.getFilesDir(), path);
        File parent = file.getParentFile();
        try {
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return null;
            }
            if (!file.exists() && !file.createNewFile()) {
                return null;
            }
            return file;
        } catch (IOException e) {
            LogUtils.et(TAG, "Can't create " + file, e);
            return null;
        }
    }

    /**
     * Deletes the file, or the folder with everything in it; true when nothing is left.
     */
    public static boolean deleteFileOrDir(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDir(child);
            }
        }
        return file.delete();
    }
}
