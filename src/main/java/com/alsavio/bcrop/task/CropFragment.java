package com.alsavio.bcrop.task;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.alsavio.bcrop.ui.widget.CropImageView;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Retained, view-less fragment that runs the crop, so a crop survives recreation of the screen.
 * Results go to the attached LoadCallback.
 */
public class CropFragment extends Fragment {

    interface SaveListener {
        void onSaveStarted();
    }

    SaveListener saveListener;

    private LoadCallback callback;
    private CropSaveTask task;
    /**
     * Code of the last finished crop, 0 while none finished.
     */
    private int resultCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callback = (LoadCallback) context;
        saveListener = callback::showProgress;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
        saveListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelCrop();
    }

    /**
     * False when the last crop failed. Otherwise the callback is told, after this call, to show the
     * input (0) or that the crop is done (-1); a running crop reports when it ends.
     */
    boolean startLoading() {
        if (resultCode > 0) {
            return false;
        }
        if (task == null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) callback.onLoadStatus(resultCode == -1 ? -1 : 0);
            });
        }
        return true;
    }

    Throwable getError() {
        switch (resultCode) {
            case 1: return new NullPointerException("Input or output uri is absent.");
            case 2: return new FileNotFoundException("Can't open the input or output file.");
            case 3: return new IOException("The image format is not supported or can not be decoded.");
            case 4: return new OutOfMemoryError("Not enough memory.");
            default: return new IllegalStateException("Crop result " + resultCode);
        }
    }

    void startCrop(CropImageView view, ImageDownloader downloader, Uri inputUri, Uri outputUri, CropOptions options) {
        cancelCrop();
        resultCode = 0;
        task = new CropSaveTask(this, view, options.preferredConfig, options.compressFormat, options.quality,
                options.maxWidth, options.maxHeight, downloader, options.useRenderScript);
        task.execute(inputUri, outputUri);
    }

    void onSaveResult(int code) {
        task = null;
        resultCode = code;
        if (callback != null) {
            callback.onLoadStatus(code);
        }
    }

    private void cancelCrop() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }
}
