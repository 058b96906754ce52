package com.alsavio.bcrop.task;

import android.content.Context;
import android.os.Build;
import android.renderscript.RenderScript;

import com.alsavio.bcrop.CropArgbScript;

final class DeviceUtils {

    private static Boolean renderScriptWorks;

    private DeviceUtils() {
    }

    static boolean supportsRenderScript() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    static boolean shouldReleaseRenderScriptContexts() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Whether a RenderScript context can be made and the crop kernels load in it. Checked once per
     * process; where it fails (no driver, no compiled kernels, a JVM host) the crop uses the Bitmap
     * API.
     */
    static synchronized boolean renderScriptWorks(Context context) {
        if (renderScriptWorks == null) {
            boolean works = false;
            if (supportsRenderScript()) {
                try {
                    RenderScript rs = RenderScript.create(context.getApplicationContext());
                    try {
                        new CropArgbScript(rs).destroy();
                        works = true;
                    } finally {
                        rs.destroy();
                    }
                } catch (Throwable ignored) {
                }
            }
            renderScriptWorks = works;
        }
        return renderScriptWorks;
    }
}
