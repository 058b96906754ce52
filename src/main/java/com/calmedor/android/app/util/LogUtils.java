/*
 * Logging facade with level-named methods that take a tag plus a message, a format with arguments,
 * or a Throwable. ENABLED, DEBUG, LOCATION_ENABLED and TO_FILE_ENABLED are all false constants.
 * makeLogTag is the one method that produces output: it builds prefixed tags no longer than
 * MAX_LOG_TAG_LENGTH characters. A private helper can append timestamped lines to a text file on
 * external storage, or in the working directory when external storage is not writable.
 */
package com.calmedor.android.app.util;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Simplified logger
 */
public class LogUtils {

    private static final boolean ENABLED = false;

    private static final boolean DEBUG = false;

    private static final String TAG = "CalmeDor";

    private static final String LOG_TAG = "WM_";

    private static final int LOG_TAG_LENGTH = LOG_TAG.length();

    private static final int MAX_LOG_TAG_LENGTH = 23;

    /**
     * After the three-character "WM_" prefix, 20 characters remain. A longer name is cut to its
     * first 19, so a 25-character name gives a 22-character tag, while a 20-character name is kept
     * whole for 23. A null str throws NullPointerException.
     */
    public static String makeLogTag(String str) {
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_TAG_LENGTH) {
            return LOG_TAG + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_TAG_LENGTH - 1);
        }

        return LOG_TAG + str;
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    private static String getLocation() {
        return "";
    }

    // Logging calls are no-ops in this build.

    public static void it(String tag, String msg) {
    }

    public static void it(String tag, String format, Object... args) {
    }

    public static void vt(String tag, String msg) {
    }

    public static void vt(String tag, String format, Object... args) {
    }

    /**
     * Only an alias: it forwards to dt and so behaves exactly like it.
     */
    public static void LOGD(String tag, String msg) {
        dt(tag, msg);
    }

    public static void dt(String tag, String msg) {
    }

    public static void dt(String tag, String format, Object... args) {
    }

    public static void wt(String tag, String msg) {
    }

    public static void wt(String tag, String msg, Throwable ex) {
    }

    public static void wt(String tag, String format, Object... args) {
    }

    public static void wt(String tag, Throwable ex) {
    }

    public static void et(String tag, String msg) {
    }

    public static void et(String tag, String msg, Throwable ex) {
    }

    public static void et(String tag, Throwable ex) {
    }

    public static void et(String tag, String format, Object... args) {
    }

    /**
     * Runs logToFile with params[0] as the tag and params[1] as the text, so callers must pass
     * those two strings in that order.
     */
    private static class LogFileTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            logToFile(params[0], params[1]);
            return null;
        }
    }

    private static String getDateTimeStamp() {
        final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        final Date date = Calendar.getInstance().getTime();
        return dateFormat.format(date);
    }

    private static final boolean LOCATION_ENABLED = DEBUG;

    private static final boolean TO_FILE_ENABLED = false;

    /**
     * Synchronized so that concurrent callers append whole lines. It creates the file if it is
     * missing, opens it in append mode, and writes one line holding a date-time stamp, the tag and
     * the text. An IOException, including failure to create the file, is reported through
     * android.util.Log instead of being thrown.
     */
    private static synchronized void logToFile(String tag, String text) {
        try {
            File logFile;
            if (StorageUtils.isExternalStorageWritable()) {
                File sdCard = Environment.getExternalStorageDirectory();
                logFile = new File(sdCard, "CalmeDorLog.txt");
            } else {
                logFile = new File("CalmeDorLog.txt");
            }
            if (!logFile.exists()) {
                if (!logFile.createNewFile()) {
                    throw new IOException("Can't create log file - " + logFile);
                }
            }
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.write(String.format("%1s [%2s]:%3s\r\n", getDateTimeStamp(), tag, text));
            buf.close();
        } catch (IOException e) {
            Log.e("CalmeDor", "Unable to log exception to file.", e);
        }
    }
}
