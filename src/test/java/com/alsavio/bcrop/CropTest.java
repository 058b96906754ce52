/*
 * Robolectric tests of the crop screen, reached the way the app reaches it: an image Uri is given
 * to ProfilePhotoManager.onActivityResult, and the activity it starts is built as a CropActivity.
 * picture writes a known four-colour PNG, and start launches the screen for a Uri. waitFor and
 * settle move the paused main looper forward, and touch sends single or multi-finger MotionEvents.
 * done taps Done and decodes the written file, and corners reduces it to four colour letters that
 * each test compares. Native graphics mode makes drawing, encoding and decoding work on real
 * pixels.
 */
package com.alsavio.bcrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alsavio.bcrop.ui.CropActivity;
import com.alsavio.bcrop.ui.widget.CropImageView;
import com.calmedor.android.app.util.ProfilePhotoManager;

import com.calmedor.android.app.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The profile photo crop: the screen ProfilePhotoManager starts for a picked image. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest extends AppTestBase {

    /**
     * Set by start, which every test calls first.
     */
    private CropActivity crop;
    private CropImageView image;

    /** A 400x300 picture: red, green on top, blue, yellow below. */
    private static Uri picture() throws Exception {
        // i % 2 picks the column (0 or 200) and i / 2 picks the row (0 or 150): red fills
        // (0,0)-(200,150), green (200,0)-(400,150), blue (0,150)-(200,300), yellow
        // (200,150)-(400,300).
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            p.setColor(colors[i]);
            c.drawRect(i % 2 * 200, i / 2 * 150, i % 2 * 200 + 200, i / 2 * 150 + 150, p);
        }
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    private void start(Uri source) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // onActivityResult must report the result as handled; the host then records the intent it
        // started, and that intent builds the crop activity.
        assertTrue(new ProfilePhotoManager().onActivityResult(host,
                ProfilePhotoManager.TAKE_PHOTO_GALLERY_REQUEST, Activity.RESULT_OK, new Intent().setData(source)));
        crop = Robolectric.buildActivity(CropActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        image = crop.findViewById(R.id.crop_img_picture);
    }

    /**
     * Polls for up to ten seconds of wall-clock time. Each round moves the main looper forward 50
     * ms and sleeps 10 ms, so work on other threads, such as loading or writing the picture, can
     * progress.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static void settle() {
        // Two seconds of looper time let posted work and animations finish before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void loaded() throws Exception {
        waitFor(() -> image.getDrawable() != null);
        settle();
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, crop.findViewById(R.id.layout_progress).getVisibility());
        Rect region = image.getCropRect();
        // A 300x300 square centred in the 400-wide picture starts at x = (400 - 300) / 2 = 50.
        assertEquals(50, region.left);
        assertEquals(300, region.height(), 1);
        assertEquals(region.height(), region.width());
    }

    /** Taps Done and returns the written crop with the corner colours it shows. */
    private Bitmap done() throws Exception {
        crop.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        waitFor(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The result intent carries the output Uri, and the file at that Uri is decoded for the
        // caller.
        Uri out = BCrop.getOutput(shadowOf(crop).getResultIntent());
        try (FileInputStream in = new FileInputStream(out.getPath())) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static String corners(Bitmap b) {
        // Samples five pixels in from each edge, away from blended borders, in the order top-left,
        // top-right, bottom-left, bottom-right.
        int w = b.getWidth() - 6, h = b.getHeight() - 6;
        return name(b.getPixel(5, 5)) + name(b.getPixel(w, 5)) + name(b.getPixel(5, h)) + name(b.getPixel(w, h));
    }

    private static String name(int c) {
        // A channel counts as on above 200; red plus green gives "Y", and any other mix gives "?".
        boolean r = Color.red(c) > 200, g = Color.green(c) > 200, b = Color.blue(c) > 200;
        return r && g && !b ? "Y" : r && !g && !b ? "R" : g && !r && !b ? "G" : b && !r && !g ? "B" : "?";
    }

    private static void touch(View v, long t, int action, float... xy) {
        // xy holds one x, y pair for each pointer, and the pointer ids follow their order: 0, 1
        // and so on.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
            pc[i].pressure = pc[i].size = 1;
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pinchAndDragChooseTheRegionThatIsWritten() throws Exception {
        start(picture());
        loaded();

        float cx = image.getWidth() / 2f, cy = image.getHeight() / 2f, scale = image.getCurrentScale();
        long t = SystemClock.uptimeMillis();
        touch(image, t, MotionEvent.ACTION_DOWN, cx - 40, cy - 40);
        // The pointer index shifted into the action marks the second finger, index 1, as the one
        // going down.
        touch(image, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - 40, cy - 40, cx + 40, cy + 40);
        for (int i = 1; i <= 8; i++) {
            // The offset grows from 50 to 120, so the fingers' span triples from the starting 80
            // px to 240 px on each axis, well above the 1.5x the assertion needs.
            float d = 40 + 10 * i;
            touch(image, t + 10 + 16 * i, MotionEvent.ACTION_MOVE, cx - d, cy - d, cx + d, cy + d);
        }
        touch(image, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - 120, cy - 120, cx + 120, cy + 120);
        touch(image, t + 210, MotionEvent.ACTION_UP, cx - 120, cy - 120);
        settle();
        assertTrue(image.getCurrentScale() > scale * 1.5f);

        // dragging the picture far left puts the crop on its right edge
        t = SystemClock.uptimeMillis();
        // Ten moves of 30 px carry the finger from cx + 150 to cx - 150.
        touch(image, t, MotionEvent.ACTION_DOWN, cx + 150, cy);
        for (int i = 1; i <= 10; i++) touch(image, t + 16 * i, MotionEvent.ACTION_MOVE, cx + 150 - 30 * i, cy);
        touch(image, t + 200, MotionEvent.ACTION_UP, cx - 150, cy);
        settle();
        Rect region = image.getCropRect();
        // The crop's right edge lands on the picture's right edge, x = 400 within one pixel.
        assertEquals(400, region.right, 1);
        assertTrue(region.width() < 200);

        Bitmap result = done();
        assertEquals(region.width(), result.getWidth());
        assertEquals(region.height(), result.getHeight());
        // Only the right half shows: green on top, yellow below.
        assertEquals("GGYY", corners(result));
    }

    @Test
    public void wheelAndButtonsRotateTheCrop() throws Exception {
        start(picture());
        loaded();
        TextView wheel = crop.findViewById(R.id.rotate_wheel);

        // 90 units of wheel drag are 2 degrees
        long t = SystemClock.uptimeMillis();
        touch(wheel, t, MotionEvent.ACTION_DOWN, 200, 10);
        // Two moves of 45 px each make up the 90 units.
        touch(wheel, t + 16, MotionEvent.ACTION_MOVE, 155, 10);
        touch(wheel, t + 32, MotionEvent.ACTION_MOVE, 110, 10);
        touch(wheel, t + 48, MotionEvent.ACTION_UP, 110, 10);
        settle();
        assertEquals(2f, image.getCurrentAngle(), 0.01f);
        assertEquals("2°", wheel.getText().toString());

        // Reset undoes the wheel's rotation.
        crop.findViewById(R.id.img_btn_reset).performClick();
        settle();
        assertEquals(0f, image.getCurrentAngle(), 0.01f);

        crop.findViewById(R.id.img_btn_rotate).performClick();
        settle();
        assertEquals("-90°", wheel.getText().toString());
        Rect region = image.getCropRect();
        Bitmap result = done();
        assertEquals(region.width(), result.getWidth());
        assertEquals(region.height(), result.getHeight());
        // After the -90° turn the old top-right corner (green) is now top-left, yellow is
        // top-right, red is bottom-left and blue is bottom-right.
        assertEquals("GYRB", corners(result));
    }

    @Test
    public void unreadableSourceEndsWithTheError() throws Exception {
        start(Uri.fromFile(new File("/nonexistent/picked.png")));
        // The screen finishes by itself once it fails to read the file, returning a result code
        // other than RESULT_OK and the error in its result intent.
        waitFor(crop::isFinishing);
        assertEquals(1100, shadowOf(crop).getResultCode());
        assertTrue(BCrop.getError(shadowOf(crop).getResultIntent()) instanceof FileNotFoundException);
    }
}
