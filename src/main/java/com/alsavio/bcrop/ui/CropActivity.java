/*
 * Runs the crop screen: it reads the input and output URIs and the crop settings from the
 * launching intent, loads the image, and lets the user rotate and crop it in a CropImageView.
 * Input with an http or https scheme goes through an ImageDownloader, and any other input goes
 * through a LocalImageLoader. onCreate must wire up the views before loadInput runs, because
 * loadInput and applyOptions configure cropImage. Loading and cropping report back through
 * onLoadStatus, which either shows the image, returns the saved output URI, or returns an error
 * result and closes. The rotation wheel, the reset button and the rotate-left button share
 * rotationSensitivity, and the listener classes keep them in step.
 */
package com.alsavio.bcrop.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.alsavio.bcrop.R;
import com.alsavio.bcrop.task.BitmapUtils;
import com.alsavio.bcrop.task.CropOptions;
import com.alsavio.bcrop.task.CropProcessor;
import com.alsavio.bcrop.task.ImageDownloader;
import com.alsavio.bcrop.task.ImageLoader;
import com.alsavio.bcrop.task.LoadCallback;
import com.alsavio.bcrop.task.LocalImageLoader;
import com.alsavio.bcrop.ui.widget.CropImageView;
import com.alsavio.bcrop.ui.widget.HorizontalWheelView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

public class CropActivity extends AppCompatActivity implements LoadCallback {

    //================================================================================
    // Variables
    //================================================================================

    private Uri inputUri;
    /**
     * Destination for the cropped image, and also the value returned to the caller in the OK
     * result.
     */
    private Uri outputUri;

    /**
     * Set in loadInput according to the input scheme; onLoadStatus draws through it, and onDestroy
     * and cropAndSave check whether it is the downloader variant.
     */
    private ImageLoader imageLoader;
    /**
     * Stays null when either URI extra is missing, and then cropAndSave does nothing.
     */
    private CropProcessor cropper;

    private View progressView;
    CropImageView cropImage;
    HorizontalWheelView rotateWheel;

    /**
     * Wheel offset units per degree of rotation: the wheel listener divides by it and the angle
     * listener multiplies by it. The intent may override the default of 45.
     */
    int rotationSensitivity = 45;

    //================================================================================
    // Life cycle
    //================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bcrop_crop_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.setDisplayHomeAsUpEnabled(true);

        // The views must exist before loadInput, which sets the aspect ratio and the display
        // options on cropImage.
        setupViews();
        loadInput();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bcrop_menu_activity, menu);

        ActionBar ab = getSupportActionBar();
        // The tint is resolved against the action bar's themed context so the icon matches the
        // toolbar text; the activity theme is the fallback when there is no action bar.
        Context context = ab != null ? ab.getThemedContext() : this;
        int color = resolveThemeColor(context, android.R.attr.textColorPrimary);

        MenuItem doneItem = menu.findItem(R.id.action_done);
        if (doneItem != null) {
            Drawable icon = doneItem.getIcon();
            if (icon != null) {
                // Wrapping the drawable lets the tint apply on older platform versions as well.
                icon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(icon, color);
                doneItem.setIcon(icon);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            this.cropAndSave();
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (cropImage != null) {
            // Stops any running image animations while the activity is not visible.
            cropImage.cancelAnimations();
        }
    }

    @Override
    protected void onDestroy() {
        if (cropImage != null) cropImage.setImageDrawable(null);
        // Only the downloader variant has a download to cancel.
        if (imageLoader instanceof ImageDownloader) ((ImageDownloader) imageLoader).cancelDownload();
        super.onDestroy();
    }

    //================================================================================
    // Callback
    //================================================================================

    @Override
    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        cropImage.setVisibility(View.GONE);
        // Drops any earlier image while the progress view is showing.
        cropImage.setImageDrawable(null);
    }

    @Override
    public void onLoadStatus(int status) {
        // Statuses 1 to 4 and -1 each set a result and then finish; any status not listed falls to
        // default and leaves the screen unchanged.
        switch (status) {
            case 0: // input loaded
                progressView.setVisibility(View.GONE);
                cropImage.setVisibility(View.VISIBLE);
                // The loader draws the decoded input into cropImage only after the view has been
                // made visible.
                imageLoader.loadImage(inputUri, cropImage);
                break;

            case 1: // input data is absent
                setErrorResult(new NullPointerException(getString(R.string.bcrop_error_input_data_is_absent)));
                finish();
                break;

            case 2: // file not found
                setErrorResult(new FileNotFoundException("Can't find or download file with given uri."));
                finish();
                break;

            case 3: // unsupported format
                setErrorResult(new IOException("The image format is not supported or can not be decoded."));
                finish();
                break;

            case 4: // out of memory
                setErrorResult(new OutOfMemoryError("Not enough memory."));
                finish();
                break;

            case -1: // crop finished
                // Reached once the crop started by cropAndSave has finished; the caller gets
                // outputUri back with RESULT_OK.
                setOutputResult(outputUri);
                finish();
                break;

            default:
                break;
        }
    }

    //================================================================================
    // Initialize
    //================================================================================

    private void loadInput() {
        Intent intent = getIntent();
        this.inputUri = intent.getParcelableExtra("com.alsavio.bcrop.InputUri");
        this.outputUri = intent.getParcelableExtra("com.alsavio.bcrop.OutputUri");

        // Both URIs are required. finish only schedules closing, so the aspect ratio and option
        // steps below still run after a missing URI.
        if (inputUri == null || outputUri == null) {
            setErrorResult(new NullPointerException(getString(R.string.bcrop_error_input_data_is_absent)));
            finish();
        } else {
            Bitmap.CompressFormat compressFormat = (Bitmap.CompressFormat)
                    intent.getSerializableExtra("com.alsavio.bcrop.CompressionFormat");
            Bitmap.Config config = (Bitmap.Config)
                    intent.getSerializableExtra("com.alsavio.bcrop.PreferredConfig");
            // A value of -1 marks the quality and size extras as absent, and buildOptions then
            // keeps the CropOptions defaults.
            int compressQuality = intent.getIntExtra("com.alsavio.bcrop.CompressionQuality", -1);
            int maxWidth = intent.getIntExtra("com.alsavio.bcrop.MaxResultWidth", -1);
            int maxHeight = intent.getIntExtra("com.alsavio.bcrop.MaxResultHeight", -1);
            // RenderScript is used by default when the extra is absent.
            boolean renderScript = intent.getBooleanExtra("com.alsavio.bcrop.UseRenderScript", true);

            CropOptions options = buildOptions(config, compressFormat,
                    compressQuality, maxWidth, maxHeight, renderScript);

            cropper = CropProcessor.create(this, options);
            int maxSize = BitmapUtils.getMaxBitmapSize(this);
            String scheme = inputUri.getScheme();

            // The scheme match is exact and case-sensitive, so only lowercase http and https URIs
            // use the downloader; every other scheme is read locally.
            LocalImageLoader loader = "http".equals(scheme) ||
                    "https".equals(scheme) ?
                    new ImageDownloader(this, maxSize) :
                    new LocalImageLoader(this, maxSize);

            // The preview size is set only when the caller supplied one; otherwise the loader
            // keeps its own default.
            if (intent.hasExtra("com.alsavio.bcrop.MaxPreviewSize")) {
                int previewSize = intent.getIntExtra("com.alsavio.bcrop.MaxPreviewSize", 240);
                loader.setMaxPreviewSize(previewSize);
            }

            loader.setPreferredConfig(config);
            this.imageLoader = loader;

            // startLoading reports progress through this activity's LoadCallback methods. When it
            // returns false, the processor's error becomes the result.
            if (cropper.startLoading(this)) {
                showProgress();
            } else {
                setErrorResult(cropper.getError(this));
            }
        }

        // Either ratio extra enables a fixed ratio, with the missing one taken as 1. The ints are
        // widened to float so the division keeps its fraction: X=16 and Y=9 give about 1.78 rather
        // than 1, and X=3 alone gives 3. A non-positive value skips the call.
        if (intent.hasExtra("com.alsavio.bcrop.AspectRatioX") || intent.hasExtra("com.alsavio.bcrop.AspectRatioY")) {
            float ratioX = intent.getIntExtra("com.alsavio.bcrop.AspectRatioX", 1);
            float ratioY = intent.getIntExtra("com.alsavio.bcrop.AspectRatioY", 1);
            if (ratioX > 0 && ratioY > 0) cropImage.setTargetAspectRatio(ratioX / ratioY);
        }

        if (intent.hasExtra("com.alsavio.bcrop.RotationSensitivity")) {
            rotationSensitivity = intent.getIntExtra("com.alsavio.bcrop.RotationSensitivity", 45);
        }

        applyOptions(intent);
    }

    private void applyOptions(@NonNull Intent intent) {
        Bundle bundle = intent.getBundleExtra("com.alsavio.bcrop.Options");
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                // A null key is skipped because switching on a null String throws a
                // NullPointerException.
                if (key == null) continue;
                // Keys not listed below are ignored, and each value is read with the getter for
                // its expected type.
                switch (key) {
                    case "com.alsavio.bcrop.MaxScaleMultiplier":
                        cropImage.setMaxScaleMultiplier(bundle.getFloat(key));
                        break;
                    case "com.alsavio.bcrop.SuperMinScaleMultiplier":
                        cropImage.setSuperMinScaleMultiplier(bundle.getFloat(key));
                        break;
                    case "com.alsavio.bcrop.SuperMaxScaleMultiplier":
                        cropImage.setSuperMaxScaleMultiplier(bundle.getFloat(key));
                        break;
                    case "com.alsavio.bcrop.MaxOverScroll":
                        cropImage.setMaxOverScroll(bundle.getFloat(key));
                        break;
                    case "com.alsavio.bcrop.ConstraintAnimDuration":
                        cropImage.setConstraintDuration(bundle.getInt(key));
                        break;
                    case "com.alsavio.bcrop.DimmedLayerColor":
                        cropImage.setDimmedColor(bundle.getInt(key));
                        break;
                    case "com.alsavio.bcrop.ShowFrame":
                        cropImage.setShowCropFrame(bundle.getBoolean(key));
                        break;
                    case "com.alsavio.bcrop.FrameColor":
                        cropImage.setCropFrameColor(bundle.getInt(key));
                        break;
                    case "com.alsavio.bcrop.FrameStrokeWidth":
                        cropImage.setCropFrameStrokeWidth(bundle.getInt(key));
                        break;
                    case "com.alsavio.bcrop.ShowGrid":
                        cropImage.setShowCropGrid(bundle.getBoolean(key));
                        break;
                    case "com.alsavio.bcrop.GridRowCount":
                        cropImage.setGridRowCount(bundle.getInt(key));
                        break;
                    case "com.alsavio.bcrop.GridColumnCount":
                        cropImage.setGridColumnCount(bundle.getInt(key));
                        break;
                    case "com.alsavio.bcrop.GridColor":
                        cropImage.setCropGridColor(bundle.getInt(key));
                        break;
                    case "com.alsavio.bcrop.GridStrokeWidth":
                        cropImage.setCropGridStrokeWidth(bundle.getInt(key));
                        break;
                    case "com.alsavio.bcrop.GridMultiplier":
                        cropImage.setGridMultiplier(bundle.getInt(key));
                        break;
                }
            }
        }
    }

    private CropOptions buildOptions(Bitmap.Config pConfig, Bitmap.CompressFormat pCompressFormat,
                                     int pCompressQuality, int maxWidth, int maxHeight,
                                     boolean useRenderScript) {
        // Starts from the CropOptions defaults and overrides only the values the caller supplied
        // within range.
        CropOptions options = new CropOptions(this);
        if (pConfig != null) options.preferredConfig = pConfig;
        if (pCompressFormat != null) options.compressFormat = pCompressFormat;
        // A quality outside 0 to 100, including the absent marker -1, keeps the default.
        if (pCompressQuality >= 0 && pCompressQuality <= 100) options.quality = pCompressQuality;
        // A single positive bound is copied to the other: maxWidth=800 with maxHeight=-1 gives 800
        // by 800. When neither bound is positive, the defaults remain.
        if (maxWidth > 0 || maxHeight > 0) {
            maxWidth = maxWidth > 0 ? maxWidth : maxHeight;
            maxHeight = maxHeight > 0 ? maxHeight : maxWidth;
            options.maxWidth = maxWidth;
            options.maxHeight = maxHeight;
        }
        options.useRenderScript = useRenderScript;
        return options;
    }

    //================================================================================
    // Manage UI
    //================================================================================

    private void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.setDisplayHomeAsUpEnabled(true);

        progressView = findViewById(R.id.layout_progress);
        cropImage = (CropImageView) findViewById(R.id.crop_img_picture);
        rotateWheel = (HorizontalWheelView) findViewById(R.id.rotate_wheel);
        ImageButton imgRefresh = (ImageButton) findViewById(R.id.img_btn_reset);
        ImageButton imgRotate = (ImageButton) findViewById(R.id.img_btn_rotate);
        View layoutRotate = findViewById(R.id.layout_rotate_controls);

        // The angle listener moves the wheel when the image rotates, and the wheel listener
        // rotates the image when the wheel moves.
        cropImage.setTransformImageListener(new TransformAngleListener(this));

        rotateWheel.setOnWheelChangeListener(new RotateWheelListener(this));

        int colorPrimary = resolveThemeColor(this, android.R.attr.textColorPrimary);

        // findViewById returns null if the layout lacks the id, so each of these views is checked
        // before use.
        if (imgRefresh != null) {
            imgRefresh.setOnClickListener(new ResetClickListener(this));
            imgRefresh.setColorFilter(colorPrimary);
        }
        if (imgRotate != null) {
            imgRotate.setOnClickListener(new RotateLeftClickListener(this));
            imgRotate.setColorFilter(colorPrimary);
        }
        if (layoutRotate != null) {
            // The rotate controls take the inverse text color as their background, against the
            // primary-tinted buttons.
            int color = resolveThemeColor(this, android.R.attr.textColorPrimaryInverse);
            layoutRotate.setBackgroundColor(color);
        }
    }

    final void resetRotation() {
        // Rotating by the negated current angle brings it back to 0: at 30 degrees this rotates by
        // -30. The image is then adjusted to the crop bounds, as rotateBy also does.
        cropImage.rotateByAngle(-(cropImage.getCurrentAngle()));
        cropImage.adjustToCropBounds();
    }

    /**
     * The rotate-left button calls this with -90.
     */
    final void rotateBy(int angle) {
        cropImage.rotateByAngle(angle);
        cropImage.adjustToCropBounds();
    }

    private void cropAndSave() {
        // Does nothing when cropper was never created. The processor receives the downloader only
        // for downloaded input, and null for local input.
        if (cropper != null) {
            ImageDownloader downloader = imageLoader instanceof ImageDownloader ?
                    (ImageDownloader) imageLoader : null;
            cropper.crop(this, cropImage, downloader, inputUri, outputUri);
        }
    }

    private void setOutputResult(Uri outputUri) {
        Intent intent = new Intent().putExtra("com.alsavio.bcrop.OutputUri", outputUri);
        setResult(RESULT_OK, intent);
    }

    private void setErrorResult(Throwable e) {
        // A Throwable is Serializable, so the exception itself travels in the result intent.
        Intent intent = new Intent().putExtra("com.alsavio.bcrop.Error", e);
        // 1100 is the result code reported for errors
        setResult(1100, intent);
    }

    private static int resolveThemeColor(Context context, int attr) {
        try {
            TypedValue value = new TypedValue();
            // The attribute is resolved through the context's theme, and a missing color reads as
            // 0.
            TypedArray a = context.obtainStyledAttributes(value.data, new int[]{attr});
            int color = a.getColor(0, 0);
            // recycle hands the array back to the system, so the array must not be used after this
            // call.
            a.recycle();
            return color;
        } catch (Exception e) {
            // Any failure yields 0, a fully transparent color, instead of an exception.
            return 0;
        }
    }
}
