/*
 * Drives the profile photo flow. onGallery or onCamera builds a picker or capture Intent and
 * remembers the photo being edited; the caller starts it with the matching request code, and
 * onActivityResult turns the result into a square crop started with CROP_PHOTO_REQUEST, whose
 * result is uploaded. onDelete and onSetAvatar instead rewrite the cached photo list and avatar
 * preferences at once, invalidate the cached own-user request, then post to the server. The edited
 * photo and camera file path must survive activity recreation through onSaveInstanceState and
 * onRetainInstanceState, and onDestroy cancels pending server calls.
 */
package com.calmedor.android.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.alsavio.bcrop.BCrop;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfilePhotoManager {

    private static final String TAG = LogUtils.makeLogTag("ProfilePhotoManager");

    /**
     * Request codes the caller must use when starting the Intents from onCamera and onGallery;
     * handleActivityResult switches on them, and the crop itself is started with
     * CROP_PHOTO_REQUEST.
     */
    public static final int TAKE_PHOTO_CAMERA_REQUEST = 900;
    public static final int TAKE_PHOTO_GALLERY_REQUEST = 901;
    public static final int CROP_PHOTO_REQUEST = 902;

    private static final String STATE_PHOTO = "state_photo";
    private static final String STATE_PATH = "state_path";

    /**
     * Passed as the name to StorageUtils.createTempFile; handleActivityResult treats any path
     * containing it as temporary, skipping the gallery and deleting the file when the flow ends.
     */
    private static final String TEMP_PHOTO = "temp_photo";

    /**
     * Pending delete or set-avatar calls keyed by photo id. An entry is added when a call is
     * queued and removed by its response or error listener, and onDelete refuses a photo whose id
     * still has an entry.
     */
    private SparseArray<Request<?>> mInFlightPhotoRequests = new SparseArray<>();

    /**
     * Photo the current pick-and-crop flow edits, handed to the upload after cropping;
     * handleActivityResult resets it to null when the flow ends.
     */
    private Photo mEditablePhoto;
    /**
     * Absolute path of the file the camera writes into, set by onCamera and cleared by
     * handleActivityResult once the flow ends.
     */
    private String mCameraPicturePath;

    /**
     * Returns null, after a toast when no app can handle the Intent, so the caller must check
     * before starting it with TAKE_PHOTO_GALLERY_REQUEST.
     */
    public Intent onGallery(Context context, Photo photo) {
        if (context == null) {
            return null;
        }

        mEditablePhoto = photo;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        if (PackageUtils.isIntentAvailable(context, intent)) {
            return intent;
        } else {
            Toast.makeText(context, R.string.error_app_not_found, Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Picks the output file by storage permission: with WRITE_EXTERNAL_STORAGE granted the image
     * goes to StorageUtils.createImageFile, otherwise to a temporary file that is deleted later. A
     * failure to create the file, or no camera app, ends in a toast and a null return.
     */
    public Intent onCamera(Context context, Photo photo) {
        if (context == null) {
            return null;
        }

        mEditablePhoto = photo;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (PackageUtils.isIntentAvailable(context, intent)) {
            File file = null;
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    file = StorageUtils.createImageFile();
                } else {
                    file = StorageUtils.createTempFile(context, TEMP_PHOTO);
                }
            } catch (Exception e) {
                LogUtils.et(TAG, "Can't create image file.", e);
            }
            if (file != null) {
                mCameraPicturePath = file.getAbsolutePath();

                Uri uri;
                // From Android M on, a FileProvider content URI is used, and getUriForFile needs
                // this authority to match a provider the app declares; older versions pass a plain
                // file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    uri = FileProvider.getUriForFile(context, "com.calmedor.android.app.fileProvider", file);
                } else {
                    uri = Uri.fromFile(file);
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // Asks the camera app to stay in portrait; camera apps are free to ignore this
                // extra.
                intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return intent;
            } else {
                Toast.makeText(context, R.string.sd_card_error_toast, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.no_camera_toast, Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    public void onDelete(Context context, Photo photo) {
        if (context == null) {
            return;
        }

        // Offline, no photo, a non-positive id or a call already pending for this id all end here
        // with the same toast.
        if (!HelpUtils.isOnline(context) || photo == null || photo.id <= 0
                || mInFlightPhotoRequests.get(photo.id) != null) {
            Toast.makeText(context, R.string.dialog_no_connection_message, Toast.LENGTH_SHORT).show();
            return;
        }

        AnalyticsManager.sendEvent("Event::UserEdit::DeletePhoto");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        List<Photo> photos = new ArrayList<>();
        // Works on the locally cached photo list; the deleted photo is removed before a new avatar
        // is chosen, so it cannot be picked again.
        Photo.JSONNER.fromJson(photos, sp.getString(PrefUtils.PREF_USER_PHOTOS, ""));
        ListManagerUtils.remove(photos, photo);

        SharedPreferences.Editor editor = sp.edit();
        // Stays -1 unless a new avatar is chosen; createPhotoDeleteRequest sends new_avatar_id
        // only for values of 0 or more.
        int avatarId = -1;
        // When the avatar is deleted, the smallest remaining photo by Photo's ordering becomes the
        // avatar and its URLs replace the cached avatar preferences, dropping the local medium
        // avatar. An empty list makes Collections.min throw and a negative id is thrown on
        // purpose; both show an error and skip the list write and the server call.
        if (photo.isAvatar > 0) {
            try {
                Photo newPhoto = Collections.min(photos);
                avatarId = newPhoto.id;
                if (avatarId < 0) {
                    throw new Exception();
                }
                newPhoto.isAvatar = 1;
                ListManagerUtils.replace(photos, newPhoto);

                editor.putString(PrefUtils.PREF_USER_AVATAR, newPhoto.url)
                        .putString(PrefUtils.PREF_USER_AVATAR_MEDIUM, newPhoto.smallUrl)
                        .putString(PrefUtils.PREF_USER_AVATAR_SMALL, newPhoto.smallUrl)
                        .remove(PrefUtils.PREF_USER_LOCAL_AVATAR_MEDIUM);
            } catch (Exception e) {
                editor.apply();
                Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        editor.putString(PrefUtils.PREF_USER_PHOTOS, Photo.JSONNER.toJson(photos)).apply();

        // Builds the own-user request only to get its cache key, then queues removal of that cache
        // entry so the next profile load does not show the copy from before the delete.
        Request request = WMApi.createMyUserRequest(context, null, null);
        RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
        requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, request.getCacheKey(), true));

        createPhotoDeleteRequest(context, photo.id, avatarId);
    }

    /**
     * Returns true once the local change is made and the server call is queued, false after a
     * toast otherwise.
     */
    public boolean onSetAvatar(Context context, Photo photo) {
        if (context == null) {
            return false;
        }
        if (!HelpUtils.isOnline(context) || photo == null || photo.id <= 0) {
            Toast.makeText(context, R.string.dialog_no_connection_message, Toast.LENGTH_SHORT).show();
            return false;
        }

        AnalyticsManager.sendEvent("Event::UserEdit::SetAsAvatar");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        List<Photo> photos = new ArrayList<>();
        Photo.JSONNER.fromJson(photos, sp.getString(PrefUtils.PREF_USER_PHOTOS, ""));
        // Clears any existing avatar flag before marking the given photo, which replace then
        // writes into the list.
        for (Photo p : photos) {
            if (p.isAvatar > 0) {
                p.isAvatar = 0;
            }
        }
        photo.isAvatar = 1;
        ListManagerUtils.replace(photos, photo);

        sp.edit().putString(PrefUtils.PREF_USER_AVATAR, photo.url)
                .putString(PrefUtils.PREF_USER_AVATAR_MEDIUM, photo.smallUrl)
                .putString(PrefUtils.PREF_USER_AVATAR_SMALL, photo.smallUrl)
                .remove(PrefUtils.PREF_USER_LOCAL_AVATAR_MEDIUM)
                .putString(PrefUtils.PREF_USER_PHOTOS, Photo.JSONNER.toJson(photos))
                .apply();

        Request request = WMApi.createMyUserRequest(context, null, null);
        RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
        requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, request.getCacheKey(), true));

        createSetAvatarRequest(context, photo.id);
        return true;
    }

    /**
     * Must be called from the host's own save-state callback, since the host can be recreated
     * while the camera, gallery or crop app is in front.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(STATE_PHOTO, mEditablePhoto);
        outState.putString(STATE_PATH, mCameraPicturePath);
    }

    /**
     * Restores what onSaveInstanceState stored; a null bundle leaves both fields as they are.
     */
    public void onRetainInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mEditablePhoto = savedInstanceState.getParcelable(STATE_PHOTO);
            mCameraPicturePath = savedInstanceState.getString(STATE_PATH);
        }
    }

    /**
     * Returns true only when a crop was just started; results that end the flow, including the
     * crop result itself, and unrelated request codes return false. The fragment is passed on to
     * BCrop.start along with its activity.
     */
    public boolean onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        if (fragment == null) {
            return false;
        }
        FragmentActivity act = fragment.getActivity();
        if (act == null) {
            return false;
        }

        BCrop bCrop = handleActivityResult(act, requestCode, resultCode, data);
        if (bCrop != null) {
            bCrop.start(act, fragment, CROP_PHOTO_REQUEST);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same as the fragment version, but the crop is started from the activity alone.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity == null) {
            return false;
        }

        BCrop bCrop = handleActivityResult(activity, requestCode, resultCode, data);
        if (bCrop != null) {
            bCrop.start(activity, CROP_PHOTO_REQUEST);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Volley does not deliver responses to cancelled requests, so their listeners never remove the
     * ids and the map is cleared here directly.
     */
    public void onDestroy() {
        if (mInFlightPhotoRequests.size() > 0) {
            for (int i = 0; i < mInFlightPhotoRequests.size(); i++) {
                mInFlightPhotoRequests.valueAt(i).cancel();
            }
            mInFlightPhotoRequests.clear();
        }
    }

    /**
     * Posts the delete with the default parameters plus id, and new_avatar_id when a new avatar
     * was chosen; caching is off for this write. Either listener outcome removes the id from the
     * pending map, letting onDelete accept that id again.
     */
    private void createPhotoDeleteRequest(Context context, final int photoId, int avatarId) {
        Request request = new SimpleGsonRequest<>(
                new TypeToken<BaseResponse<com.google.gson.JsonElement>>() {
                }.getType(),
                Request.Method.POST,
                "https://api.service.example/v6/user/photoDelete",
                new BaseRequest.ResponseListener<BaseResponse<com.google.gson.JsonElement>>() {
                    @Override
                    public void onResponse(BaseResponse<com.google.gson.JsonElement> response) {
                        mInFlightPhotoRequests.delete(photoId);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mInFlightPhotoRequests.delete(photoId);
                    }
                }
        );

        request.setShouldCache(false);
        BaseRequest baseRequest = (BaseRequest) request;
        WMApi.addDefaultParams(context, baseRequest);
        baseRequest.addParam("id", photoId);
        if (avatarId >= 0) baseRequest.addParam("new_avatar_id", avatarId);

        mInFlightPhotoRequests.put(photoId, request);
        WMApi.getInstance().getRequestQueue().add(request);
    }

    /**
     * Same shape as createPhotoDeleteRequest, posting only the photo id.
     */
    private void createSetAvatarRequest(Context context, final int photoId) {
        Request request = new SimpleGsonRequest<>(
                new TypeToken<BaseResponse<com.google.gson.JsonElement>>() {
                }.getType(),
                Request.Method.POST,
                "https://api.service.example/v6/user/setAvatar",
                new BaseRequest.ResponseListener<BaseResponse<com.google.gson.JsonElement>>() {
                    @Override
                    public void onResponse(BaseResponse<com.google.gson.JsonElement> response) {
                        mInFlightPhotoRequests.delete(photoId);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mInFlightPhotoRequests.delete(photoId);
                    }
                }
        );

        request.setShouldCache(false);
        BaseRequest baseRequest = (BaseRequest) request;
        WMApi.addDefaultParams(context, baseRequest);
        baseRequest.addParam("id", photoId);

        mInFlightPhotoRequests.put(photoId, request);
        WMApi.getInstance().getRequestQueue().add(request);
    }

    /**
     * Camera and gallery successes return a crop builder early, which keeps mEditablePhoto and the
     * camera path alive until the crop result arrives. Every other path, including the crop result
     * and cancelled picks, falls through to the cleanup below and returns null.
     */
    private BCrop handleActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TAKE_PHOTO_CAMERA_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    if (!TextUtils.isEmpty(mCameraPicturePath)) {
                        // Only files outside the temporary area are added to the gallery.
                        if (!mCameraPicturePath.contains(TEMP_PHOTO)) {
                            HelpUtils.galleryAddPic(context, mCameraPicturePath);
                        }

                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            uri = FileProvider.getUriForFile(context,
                                    "com.calmedor.android.app.fileProvider",
                                    new File(mCameraPicturePath));
                        } else {
                            uri = Uri.fromFile(new File(mCameraPicturePath));
                        }
                        // A null from createBCropInstance is returned as is, so no crop starts and
                        // the cleanup below is skipped too.
                        return createBCropInstance(context, uri);
                    } else {
                        Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case TAKE_PHOTO_GALLERY_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        return createBCropInstance(context, data.getData());
                    } else {
                        Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case CROP_PHOTO_REQUEST:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Uri uri = BCrop.getOutput(data);
                        if (uri != null) {
                            // Uploads the cropped file for the remembered photo, then invalidates
                            // the own-user cache entry so the new photo appears on the next load.
                            HelpUtils.uploadPhoto(WMApp.getApp(), uri.getPath(), mEditablePhoto);

                            Request request = WMApi.createMyUserRequest(context, null, null);
                            RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
                            requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null,
                                    request.getCacheKey(), true));
                        } else {
                            LogUtils.dt(TAG, "Can't retrieve cropped image");
                            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                        }
                        break;

                    // crop finished with an error
                    case 1100:
                        Throwable t = BCrop.getError(data);
                        LogUtils.dt(TAG, "handleActivityResult: crop error = " + t);
                        if (t != null) {
                            // Running out of memory gets its own message; any other error shows
                            // its message text.
                            if (t instanceof OutOfMemoryError) {
                                Toast.makeText(context, R.string.error_photo_too_large,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                break;
        }

        // Ends the flow: forgets the edited photo and deletes the camera file only when it was
        // temporary, so files created with the storage permission stay in the gallery.
        mEditablePhoto = null;

        if (mCameraPicturePath != null && mCameraPicturePath.contains(TEMP_PHOTO)) {
            File tempFile = new File(mCameraPicturePath);
            tempFile.delete();
        }
        mCameraPicturePath = null;

        return null;
    }

    /**
     * Targets a fresh temporary file and crops to a square with max size 1024 on low-heap devices
     * and 1536 otherwise, decoded as RGB_565 and saved as JPEG at quality 90. A null file returns
     * null, so no crop starts.
     */
    private BCrop createBCropInstance(Context context, Uri source) {
        File file = StorageUtils.createTempFile(context, TEMP_PHOTO);
        if (file == null) {
            LogUtils.et(TAG, "Can't create crop file.");
            return null;
        }

        isLowMemory();
        int size = HelpUtils.isLowHeapDevice() ? 1024 : 1536;

        Uri target = Uri.fromFile(file);
        LogUtils.dt(TAG, "Source uri: " + source + ", target uri: " + target);
        return BCrop.of(source, target)
                .withAspectRatio(1, 1)
                .withMaxSize(size)
                .withBitmapConfig(Bitmap.Config.RGB_565)
                .withCompressFormat(Bitmap.CompressFormat.JPEG)
                .withCompressQuality(90);
    }

    /**
     * Estimates free heap as max minus used (total minus free), or from native heap figures before
     * Honeycomb. Low also requires below 20 MB: with 64 MB max, 60 MB total and 2 MB free, free
     * heap is 6 MB, so true; with 256 MB max, 100 total and 20 free it is 176 MB, so false.
     */
    private boolean isLowMemory() {
        final Runtime runtime = Runtime.getRuntime();
        final long maxHeap = runtime.maxMemory();

        long freeHeap = maxHeap - runtime.totalMemory() + runtime.freeMemory();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            freeHeap = maxHeap - android.os.Debug.getNativeHeapAllocatedSize()
                    + android.os.Debug.getNativeHeapFreeSize();
        }

        // free heap is lower than half of max heap
        return freeHeap < maxHeap / 2 && freeHeap < 20 * 1024 * 1024;
    }

}
