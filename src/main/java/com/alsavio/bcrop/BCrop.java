/*
 * Fluent builder that gathers crop settings in a Bundle under string keys and wraps them in an
 * explicit Intent for CropActivity. It launches that Intent from an activity or a fragment, and
 * its static helpers read the output Uri or the error back from the result Intent.
 */
package com.alsavio.bcrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alsavio.bcrop.ui.CropActivity;

/**
 * Builds the Intent for CropActivity and reads its result: RESULT_OK with the output Uri, or
 * result code 1100 with the Throwable.
 */
public class BCrop {

    /**
     * Each setter writes here and returns this so calls chain, and a repeated setter overwrites
     * its earlier value.
     */
    private final Bundle extras = new Bundle();

    private BCrop(Uri source, Uri destination) {
        extras.putParcelable("com.alsavio.bcrop.InputUri", source);
        extras.putParcelable("com.alsavio.bcrop.OutputUri", destination);
    }

    /**
     * @param destination file Uri the cropped image is written to
     */
    public static BCrop of(Uri source, Uri destination) {
        // Both Uris are stored as given, with no null check.
        return new BCrop(source, destination);
    }

    public BCrop withAspectRatio(int x, int y) {
        extras.putInt("com.alsavio.bcrop.AspectRatioX", x);
        extras.putInt("com.alsavio.bcrop.AspectRatioY", y);
        return this;
    }

    /**
     * Bounds both sides of the result.
     */
    public BCrop withMaxSize(int size) {
        // One value goes under both the width and height keys.
        extras.putInt("com.alsavio.bcrop.MaxResultWidth", size);
        extras.putInt("com.alsavio.bcrop.MaxResultHeight", size);
        return this;
    }

    public BCrop withBitmapConfig(Bitmap.Config config) {
        extras.putSerializable("com.alsavio.bcrop.PreferredConfig", config);
        return this;
    }

    public BCrop withCompressFormat(Bitmap.CompressFormat format) {
        extras.putSerializable("com.alsavio.bcrop.CompressionFormat", format);
        return this;
    }

    public BCrop withCompressQuality(int quality) {
        extras.putInt("com.alsavio.bcrop.CompressionQuality", quality);
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, CropActivity.class).putExtras(extras);
    }

    public void start(Activity activity, int requestCode) {
        // The activity itself serves as the Context that builds the Intent.
        activity.startActivityForResult(getIntent(activity), requestCode);
    }

    /**
     * The result goes to the fragment's onActivityResult.
     */
    public void start(Context context, Fragment fragment, int requestCode) {
        // context only builds the Intent; the fragment starts it.
        fragment.startActivityForResult(getIntent(context), requestCode);
    }

    public static Uri getOutput(Intent result) {
        // A null result gives null, and the cast expects the extra to be a Uri.
        return result != null ? (Uri) result.getParcelableExtra("com.alsavio.bcrop.OutputUri") : null;
    }

    public static Throwable getError(Intent result) {
        // The error extra is read as a Serializable and cast to Throwable; a null result gives
        // null.
        return result != null ? (Throwable) result.getSerializableExtra("com.alsavio.bcrop.Error") : null;
    }
}
