// Stand-in for Google Analytics' StandardExceptionParser (only a shell is served at 17.0.0): a short description of a throwable.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Unlike the library class, this stub has no setIncludedPackages(), getCause() or
 * getBestStackTraceElement(); its package list is fixed once, in the constructor.
 */
public class StandardExceptionParser {
    private final List<String> mPackages = new ArrayList<>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        mPackages.add(context.getPackageName());
        if (additionalPackages != null) {
            mPackages.addAll(additionalPackages);
        }
    }

    /** "Exception (@Class:method:line) {thread}", naming the root cause and its first frame in the app's packages. */
    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        StackTraceElement[] trace = cause.getStackTrace();
        StackTraceElement frame = trace.length > 0 ? trace[0] : null;
        for (StackTraceElement element : trace) {
            if (isOwn(element.getClassName())) {
                frame = element;
                break;
            }
        }
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        if (frame != null) {
            description.append(" (@").append(frame.getClassName()).append(':')
                    .append(frame.getMethodName()).append(':').append(frame.getLineNumber()).append(')');
        }
        if (threadName != null) {
            description.append(" {").append(threadName).append('}');
        }
        return description.toString();
    }

    private boolean isOwn(String className) {
        for (String prefix : mPackages) {
            if (className.startsWith(prefix)) return true;
        }
        return false;
    }
}
