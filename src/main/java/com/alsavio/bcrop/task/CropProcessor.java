package com.alsavio.bcrop.task;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.alsavio.bcrop.ui.widget.CropImageView;

/**
 * Entry to the crop work of a screen; the work runs in the screen's retained CropFragment.
 */
public class CropProcessor {

    private static final String TAG = "CropProcessor";

    private final CropOptions options;

    private CropProcessor(CropOptions options) {
        this.options = options;
    }

    /**
     * RenderScript stays requested only where it works on this device.
     */
    public static CropProcessor create(FragmentActivity activity, CropOptions options) {
        if (options.useRenderScript) {
            options.useRenderScript = DeviceUtils.renderScriptWorks(activity);
        }
        getFragment(activity);
        return new CropProcessor(options);
    }

    public boolean startLoading(FragmentActivity activity) {
        return getFragment(activity).startLoading();
    }

    public Throwable getError(FragmentActivity activity) {
        return getFragment(activity).getError();
    }

    public void crop(FragmentActivity activity, CropImageView view, ImageDownloader downloader, Uri inputUri, Uri outputUri) {
        getFragment(activity).startCrop(view, downloader, inputUri, outputUri, options);
    }

    /**
     * A new fragment is added at once, so later lookups find it and it is attached before any
     * result is reported.
     */
    private static CropFragment getFragment(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        CropFragment fragment = (CropFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new CropFragment();
            fm.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        return fragment;
    }

    static void log(String tag, String message) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message);
        }
    }
}
