/*
 * Follows the photo flows against the stub server. These are picking a picture from a gallery or a
 * camera, cropping it on the crop screen, uploading it through UploadIntentService, opening the
 * viewer from a profile, and setting an avatar or deleting a photo. Robolectric shadows play the
 * device. The package manager resolves the gallery and camera intents, activities started for a
 * result are read from the shadow, and their results are fed back with receiveResult. Each test
 * signs in and loads the own profile first, because later checks compare PrefUtils.getUser with
 * the stub's photo list, read under the server.state() lock.
 */
package com.calmedor.android.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.alsavio.bcrop.ui.CropActivity;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.screen.photos.PhotosActivity;
import com.calmedor.android.app.screen.photosupload.PhotosUploadActivity;
import com.calmedor.android.app.service.UploadIntentService;
import com.calmedor.android.app.ui.ProfileActivity;
import com.calmedor.android.app.ui.adapter.PhotoPagerAdapter;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import static com.calmedor.android.app.EditProfileTest.runStartedService;
import static com.calmedor.android.app.ProfileTest.choose;
import static com.calmedor.android.app.ProfileTest.open;
import static com.calmedor.android.app.ProfileTest.ownProfile;
import static com.calmedor.android.app.ProfileTest.profileOf;
import static com.calmedor.android.app.ProfileTest.text;
import static com.calmedor.android.app.ProfileTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest extends AppTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in and loads the own profile into the preferences, as the app has it after sign-in. */
    private static void signedInWithProfile(String type, String id, String token, int userId) throws Exception {
        signIn(type, id, token, userId);
        open(ownProfile());
        // The wait ends once the stored user has at least one photo, so later photo counts start
        // from the profile the server gave.
        waitFor("own profile", () -> PrefUtils.getUser(app(), null).photos.size() > 0);
    }

    /** A device with a camera, a camera app and a gallery app, its public folders on the external storage. */
    private static void deviceWithCameraAndGallery() {
        // The public folders are pointed at the external storage root, so the shared camera file
        // ends up under that directory.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        // The same resolver entry is registered for the gallery and camera intents, so both have
        // an app to open.
        for (Intent intent : new Intent[]{gallery, new Intent(MediaStore.ACTION_IMAGE_CAPTURE)}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example.pictures";
            info.activityInfo.name = "Pick";
            pm.addResolveInfoForIntent(intent, info);
        }
    }

    private static void writePicture(OutputStream out) throws Exception {
        // Writes a 64x64 bitmap as a JPEG and closes the stream even if compress throws.
        try (OutputStream o = out) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
    }

    private List<Store.Photo> serverPhotos(int userId) {
        synchronized (server.state()) {
            // The photo list is copied under the lock, so callers can read it after the lock is
            // released.
            return new java.util.ArrayList<>(server.state().user(userId).photos);
        }
    }

    private int avatarOnServer(int userId) {
        synchronized (server.state()) {
            return server.state().user(userId).avatar().id;
        }
    }

    /** Runs the crop screen the app started, taps Done and hands its result back as the system would. */
    private static void cropAndUpload(PhotosUploadActivity screen) throws Exception {
        // The upload screen must have started the crop screen for a result; the component check
        // fails if something else was started.
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        CropActivity cropScreen = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        ImageView picture = cropScreen.findViewById(R.id.crop_img_picture);
        // The wait also ends if the crop screen finishes by itself, so a failed load does not hang
        // until the wait times out.
        waitFor("the picture to crop", () -> picture.getDrawable() != null || cropScreen.isFinishing());
        cropScreen.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        waitFor("the crop", cropScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
        // The crop result is handed back to the upload screen; this starts the upload, which
        // runStartedService then runs.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());
        runStartedService(UploadIntentService.class);
    }

    @Test
    public void aGalleryPictureIsCroppedAndUploadedOnceStorageIsAllowed() throws Exception {
        signedInWithProfile("email", "clara@example.com", "clara123", 1003);
        deviceWithCameraAndGallery();
        PhotosUploadActivity screen = Robolectric.buildActivity(PhotosUploadActivity.class).setup().get();
        screen.findViewById(R.id.btn_action).performClick();
        // The first entry of the change-photo dialog starts the gallery pick.
        choose(screen, "change_photo_dialog", 0);

        // the storage permission is asked first; the pick goes on once it is given
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted in the shadow first and the callback is then called directly,
        // as the system would after the user accepts.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(app().getCacheDir(), "picked.jpg");
        writePicture(new FileOutputStream(picked));
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        cropAndUpload(screen);
        // User 1003 has two photos on the stub after the upload, and the new one is the second.
        waitFor("the upload", () -> serverPhotos(1003).size() == 2);
        Store.Photo uploaded = serverPhotos(1003).get(1);
        waitFor("the stored photo", () -> PrefUtils.getUser(app(), null).photos.size() == 2);
        // The stored user must contain the uploaded photo, matched by its server id.
        assertTrue(PrefUtils.getUser(app(), null).photos.stream().anyMatch(p -> p.id == uploaded.id));
    }

    @Test
    public void aCameraShotIsCroppedAndUploaded() throws Exception {
        signedInWithProfile("ok", "ok_dmitry", "tok_dmitry", 1004);
        deviceWithCameraAndGallery();
        // Granting the permission up front means the camera pick starts with no prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhotosUploadActivity screen = Robolectric.buildActivity(PhotosUploadActivity.class).setup().get();
        screen.findViewById(R.id.btn_action).performClick();
        // The second dialog entry starts the camera.
        choose(screen, "change_photo_dialog", 1);

        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes the shot into the shared file (file_paths: "external" root)
        writePicture(new FileOutputStream(new File(Environment.getExternalStorageDirectory(), shot.getPath().substring("/external/".length()))));
        // The camera returns no data because the picture is already in the EXTRA_OUTPUT file.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);

        cropAndUpload(screen);
        // User 1004 goes from two photos to three.
        waitFor("the upload", () -> serverPhotos(1004).size() == 3);
        waitFor("the stored photo", () -> PrefUtils.getUser(app(), null).photos.size() == 3);
    }

    private static View page(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View view = pager.getChildAt(i);
            // A page is matched by both its position tag and a Photo tag. The pager only keeps
            // nearby pages as children, so a missing position throws instead of returning null.
            if (Integer.valueOf(position).equals(view.getTag(R.id.position)) && view.getTag() instanceof Photo) return view;
        }
        throw new AssertionError("no photo page " + position);
    }

    private static ProfileActivity profileShown(int userId, String name) throws Exception {
        ProfileActivity profile = open(profileOf(userId));
        waitFor(name + "'s profile", () -> text(profile, R.id.text_name).startsWith(name + ", "));
        return profile;
    }

    @Test
    public void aTappedPhotoOpensTheViewerWithThePhotosTheViewerMaySee() throws Exception {
        signedInWithProfile("ok", "ok_dmitry", "tok_dmitry", 1004);
        ProfileActivity anna = profileShown(1001, "Anna");
        page(anna.findViewById(R.id.photo_pager), 0).performClick();
        Intent viewer = nextStartedActivity(anna);
        assertEquals(PhotosActivity.class.getName(), viewer.getComponent().getClassName());
        PhotosActivity screen = Robolectric.buildActivity(PhotosActivity.class, viewer).setup().get();
        // The viewer opens on the first of two photos, and the title reads page 1 of 2.
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.photo_pager)).getAdapter().getCount());
        assertEquals(screen.getString(R.string.profile_photo_page_of, 1, 2), String.valueOf(screen.getTitle()));

        // with one own photo only the first of the other's photos is shown
        signedInWithProfile("vk", "vk_boris", "tok_boris", 1002);
        anna = profileShown(1001, "Anna");
        page(anna.findViewById(R.id.photo_pager), 0).performClick();
        viewer = nextStartedActivity(anna);
        // With one own photo, the intent carries only one of the other user's photos in its
        // "photos" extra.
        assertEquals(1, viewer.getParcelableArrayListExtra("photos").size());

        viewer.putParcelableArrayListExtra("photos", new java.util.ArrayList<Photo>());
        // A viewer given an empty photo list finishes as soon as it is created.
        assertTrue(Robolectric.buildActivity(PhotosActivity.class, viewer).setup().get().isFinishing());
    }

    @Test
    public void setAvatarAndDeleteOnTheOwnProfileButNotOffline() throws Exception {
        signedInWithProfile("ok", "ok_dmitry", "tok_dmitry", 1004);
        Store.Photo second = serverPhotos(1004).get(1);
        ProfileActivity me = open(ownProfile());
        ViewPager pager = me.findViewById(R.id.photo_pager);
        PhotoPagerAdapter adapter = (PhotoPagerAdapter) pager.getAdapter();
        pager.setCurrentItem(1);
        assertEquals(second.id, adapter.getPhoto(1).id);
        me.findViewById(R.id.button_change_photo).performClick();
        // choose, set as avatar, delete
        choose(me, "change_photo_dialog", 1);
        waitFor("the new avatar", () -> avatarOnServer(1004) == second.id);
        assertTrue(prefs().getString(PrefUtils.PREF_USER_AVATAR, "").contains(second.name));
        assertEquals(second.id, adapter.getPhoto(0).id);

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Removing the active network makes the delete entry show the no-connection toast, and the
        // stub still holds two photos.
        shadowOf(cm).setActiveNetworkInfo(null);
        pager.setCurrentItem(1);
        me.findViewById(R.id.button_change_photo).performClick();
        choose(me, "change_photo_dialog", 2);
        assertEquals(me.getString(R.string.dialog_no_connection_message), ShadowToast.getTextOfLatestToast());
        assertEquals(2, serverPhotos(1004).size());

        shadowOf(cm).setActiveNetworkInfo(online);
        // The pager stays at position 1, which now holds the former first photo, so this delete
        // leaves the new avatar as the only photo.
        me.findViewById(R.id.button_change_photo).performClick();
        choose(me, "change_photo_dialog", 2);
        waitFor("the deletion", () -> serverPhotos(1004).size() == 1);
        assertEquals(second.id, serverPhotos(1004).get(0).id);
        waitFor("the stored photos", () -> PrefUtils.getUser(app(), null).photos.size() == 1);
    }
}
