/*
 * Shows a three-column grid of PhotoAdapter slots and an action button; both start adding a photo.
 * onAddClick builds the Photo to edit and opens the edit dialog, whose camera or gallery choice
 * comes back through onCamera or onGallery. While a storage permission request is pending, the
 * chosen photo is kept in a field, saved across recreation, and used in
 * onRequestPermissionsResult. The adapter refreshes on each resume and whenever the stored user
 * photos change, with the preference listener registered only between onResume and onPause.
 */
package com.calmedor.android.app.screen.photosupload;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.dialog.SelectImageDialogFragment;
import com.calmedor.android.app.ui.widget.SpaceItemDecoration;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.ProfilePhotoManager;
import com.calmedor.android.app.util.UIUtils;

import java.util.List;

public class PhotosUploadActivity extends BaseActivity implements PhotoCallbacks,
        SelectImageDialogFragment.SelectImageDialogListener {

    private ProfilePhotoManager mPhotoManager;
    private PhotoAdapter mPhotoAdapter;

    /**
     * Photo waiting on the storage permission result before the camera or gallery starts; request
     * 2 acts on at most one of the pair.
     */
    private Photo mOnCameraPhoto;
    private Photo mOnGalleryPhoto;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photos_upload);
        SharedPreferences prefs = PrefUtils.getSharedPreferences(this);
        // The stored time is boot-relative, so it compares only with other elapsedRealtime
        // readings from the same boot.
        prefs.edit().putLong(PrefUtils.PREF_TIME_LAST_SHOW_ADD_PHOTO_SUGGEST, SystemClock.elapsedRealtime()).apply();

        // Restoring the pending photos lets a permission result that arrives after recreation
        // still resume the chosen action.
        if (savedInstanceState != null) {
            mOnCameraPhoto = savedInstanceState.getParcelable("state_camera_photo");
            mOnGalleryPhoto = savedInstanceState.getParcelable("state_gallery_photo");
        }

        Button actionBtn = (Button) findViewById(R.id.btn_action);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClick(null);
            }
        });

        mPhotoManager = new ProfilePhotoManager();
        mPhotoManager.onRetainInstanceState(savedInstanceState);

        // Prize badges are on and delete icons off; the stable ids come from
        // PhotoAdapter.getItemId.
        mPhotoAdapter = new PhotoAdapter(this, true, false);
        mPhotoAdapter.setHasStableIds(true);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }

            @Override
            public int getSpanIndex(int position, int spanCount) {
                // Each item fills one column; from position 1 on the column is position % 3, so
                // position 4 lands in column 1.
                return position > 0 ? position % spanCount : super.getSpanIndex(position, spanCount);
            }
        });

        // 8dp converted to pixels, so 16px at density 2.
        int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8F, getResources().getDisplayMetrics());
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(space, 0));
        recyclerView.setAdapter(mPhotoAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PrefUtils.getSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        // Reloading on every resume picks up photo changes made while the listener was
        // unregistered.
        mPhotoAdapter.updatePhotos(PrefUtils.getUser(this, null));
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onPause() {
        super.onPause();
        PrefUtils.getSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mPhotoManager.onSaveInstanceState(outState);

        // Only non-null pending photos are saved, matching the restore in onCreate.
        if (mOnCameraPhoto != null) {
            outState.putParcelable("state_camera_photo", mOnCameraPhoto);
        }
        if (mOnGalleryPhoto != null) {
            outState.putParcelable("state_gallery_photo", mOnGalleryPhoto);
        }
    }

    @Override
    protected void onDestroy() {
        mPhotoManager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected boolean canShowDialog() {
        return false;
    }

    @Override
    protected boolean canStartActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPhotoManager.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // external storage permission request
            case 2: {
                // The camera wins if both photos are pending; both are cleared afterward, so a
                // later result cannot replay the action.
                if (mOnCameraPhoto != null) {
                    Intent intent = mPhotoManager.onCamera(this, mOnCameraPhoto);
                    if (intent != null) {
                        // The result comes back through onActivityResult, which passes every
                        // request code to mPhotoManager.
                        startActivityForResult(intent, 900);
                    }
                } else if (mOnGalleryPhoto != null) {
                    Intent intent = mPhotoManager.onGallery(this, mOnGalleryPhoto);
                    if (intent != null) {
                        startActivityForResult(intent, 901);
                    }
                }
                mOnCameraPhoto = null;
                mOnGalleryPhoto = null;
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Only the user photos key refreshes the adapter; every key still goes to the base class
        // first.
        if (key.equals(PrefUtils.PREF_USER_PHOTOS)) {
            mPhotoAdapter.updatePhotos(PrefUtils.getUser(this, null));
        }
    }

    @Override
    public void onSetAvatar(Photo photo) {
        // nop
    }

    @Override
    public void onGallery(Photo photo) {
        // A true result keeps the photo until permission request 2 answers; false starts the
        // gallery at once with request code 901.
        if (requestExternalStoragePermission(true)) {
            mOnGalleryPhoto = photo;
        } else {
            Intent intent = mPhotoManager.onGallery(this, photo);
            if (intent != null) {
                startActivityForResult(intent, 901);
            }
        }
    }

    @Override
    public void onCamera(Photo photo) {
        // Same split as onGallery, with the camera intent on request code 900.
        if (requestExternalStoragePermission(true)) {
            mOnCameraPhoto = photo;
        } else {
            Intent intent = mPhotoManager.onCamera(this, photo);
            if (intent != null) {
                startActivityForResult(intent, 900);
            }
        }
    }

    @Override
    public void onDelete(Photo photo) {
        // nop
    }

    @Override
    public void onAddClick(Photo photo) {
        List<Photo> photos = PrefUtils.getUser(this, null).photos;
        // The next id is one past the highest stored id, so ids 3 and 7 give 8, and an empty list
        // gives 1.
        int max = 0;
        for (Photo p : photos) {
            if (p.id > max) {
                max = p.id;
            }
        }

        Photo newPhoto = new Photo();
        newPhoto.id = max + 1;
        // "dummy" is the marker PhotoAdapter draws as a spinner.
        newPhoto.description = "dummy";

        // a single default userpict is edited as the avatar instead of adding a new photo
        Photo existing;
        if (photos.size() == 1 && (existing = photos.get(0)).url != null
                && existing.url.contains("/userpict_")) {
            // The stored photo object is changed in place and edited instead of the new one, so
            // the computed id goes unused.
            existing.isAvatar = 1;
            newPhoto = existing;
        }
        UIUtils.showEditPhotoDialog(this, newPhoto, false);
    }

    @Override
    public void onDeleteClick(Photo photo) {
        // nop
    }

}
