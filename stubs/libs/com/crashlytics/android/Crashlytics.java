// Stand-in for Crashlytics (not served by any registry): keeps the last logged lines where a test can read them.
package com.crashlytics.android;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final int MAX_LINES = 100;
    private static final ArrayDeque<String> sLines = new ArrayDeque<>();

    public static void log(String msg) {
        synchronized (sLines) {
            if (sLines.size() == MAX_LINES) sLines.removeFirst();
            sLines.addLast(msg);
        }
    }

    public static List<String> getLoggedLines() {
        synchronized (sLines) {
            return new ArrayList<>(sLines);
        }
    }
}
