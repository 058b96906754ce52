/*
 * The test builds its own server rather than sharing a test base, and it points the API at that
 * server's base URL before any screen exists. The server is stopped in finally, so it shuts down
 * even if rendering or file writing throws. Texts are printed depth-first, skipping any subtree
 * that is not visible.
 */
package com.calmedor.android.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.EnterActivityNew;
import com.calmedor.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the stand-in server and the application from the manifest in
 * Robolectric, launches the launcher activity, prints the texts it shows and writes
 * target/screenshots/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            // The API base is set before the activity is built, so that screen's requests reach
            // this server.
            WMApi.setApiBase(server.baseUrl());
            EnterActivityNew activity = Robolectric.buildActivity(EnterActivityNew.class).setup().get();
            // Work posted during setup runs before the views are read.
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            printTexts(root);
            // The decor view gets the same exact 1080×1920 size as the bitmap, so drawing fills
            // the whole image.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screenshots/launcher.png");
            // mkdirs creates the directory when it is missing, and its boolean result is ignored.
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone hides its whole subtree from the printout.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty text views print nothing, and each text is indented under the "Screen:" line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
