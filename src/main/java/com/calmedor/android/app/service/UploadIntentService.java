/*
 * Uploads one image file to the server and records the photo the server sends back. onHandleIntent
 * runs on the IntentService worker thread and checks the path extra. upload() then writes a
 * multipart POST with the default API parameters, optional photo fields and the file bytes, and
 * returns the response body whatever the status code. That body is parsed as StateResponse<Photo>.
 * On success, the user state is saved and storePhoto rewrites the stored photo list and flags the
 * user for a refresh. Every failure, thrown or reported by the server, is only logged and the
 * intent is dropped without a retry.
 */
package com.calmedor.android.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Uploads a cropped profile photo (multipart, file part "photo") and puts the photo the server
 * returns into the stored photo list, in place of the placeholder it was started with. Screens
 * that show the photos follow that list.
 */
public class UploadIntentService extends IntentService {

    private static final String TAG = LogUtils.makeLogTag("UploadIntentService");

    /**
     * Read by onHandleIntent. The path is required and must name an existing regular file; the
     * photo is optional and only adds is_avatar and id fields.
     */
    public static final String EXTRA_FILE_PATH = "com.calmedor.android.filepath_to_upload";
    public static final String EXTRA_PHOTO = "com.calmedor.android.photo_to_upload";

    private static final String URL_PHOTO_UPLOAD = "https://api.service.example/v6/user/photoUpload";
    /**
     * Must be the same in the Content-Type header and in every part delimiter written by upload(),
     * or the server cannot split the body.
     */
    private static final String BOUNDARY = "----calmedor-upload-boundary";

    public UploadIntentService() {
        super("UploadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
        Photo photo = intent.getParcelableExtra(EXTRA_PHOTO);
        // isFile() is false both for a missing path and for a directory, so neither reaches the
        // network.
        if (TextUtils.isEmpty(filePath) || !new File(filePath).isFile()) {
            LogUtils.et(TAG, "Nothing to upload: " + filePath);
            return;
        }
        try {
            String body = upload(filePath, photo);
            // Gson returns null for an empty body, which the check below treats as a failure;
            // malformed JSON throws and is caught at the end.
            StateResponse<Photo> response = SimpleGsonRequest.createGson().fromJson(body,
                    new TypeToken<StateResponse<Photo>>() {}.getType());
            // A result of "error" in any letter case, a missing response or a missing photo all
            // count as failure, and nothing is stored.
            if (response == null || "error".equalsIgnoreCase(response.result) || response.data == null) {
                LogUtils.et(TAG, "Upload failed: " + body);
                return;
            }
            // The user state is replaced only when the server sent one; otherwise the stored state
            // stays as it was.
            if (response.state != null) {
                PrefUtils.putUserState(this, response.state);
            }
            storePhoto(photo, response.data);
        } catch (Exception e) {
            LogUtils.et(TAG, "Upload failed.", e);
        }
    }

    /**
     * Builds the request body by hand and returns the response text for any HTTP status. The error
     * stream is read for 4xx/5xx, so a JSON error reply still reaches the parser in
     * onHandleIntent.
     */
    private String upload(String filePath, Photo photo) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(WMApi.resolveUrl(URL_PHOTO_UPLOAD)).openConnection();
        try {
            // Output must be enabled before getOutputStream(), otherwise no request body can be
            // sent.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            Map<String, String> params = WMApi.getDefaultParams(this);
            if (photo != null) {
                params.put("is_avatar", String.valueOf(photo.isAvatar));
                // An id is sent only when it is positive and the description is not "dummy";
                // otherwise no id part is written at all.
                if (photo.id > 0 && !"dummy".equals(photo.description)) {
                    params.put("id", String.valueOf(photo.id));
                }
            }
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Each parameter becomes one part: delimiter line, disposition header, blank line,
                // value, CRLF. writeBytes keeps only the low byte of each char, so keys must be
                // ASCII, while values go out as UTF-8.
                out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n");
                // String.valueOf makes a null value into the text "null" instead of throwing.
                out.write(String.valueOf(param.getValue()).getBytes("UTF-8"));
                out.writeBytes("\r\n");
            }
            // The file part is named "photo", carries only the last path segment as filename and
            // is always labelled image/jpeg.
            out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\""
                    + new File(filePath).getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n");
            // The file stream is closed in finally even when copying fails; the connection stream
            // is closed further down.
            InputStream in = new FileInputStream(filePath);
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            // The leading CRLF ends the file data, and the trailing "--" marks the last boundary.
            out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
            out.flush();
            // The body must be complete and the stream closed before getResponseCode() sends the
            // request and waits for the reply.
            out.close();

            int status = connection.getResponseCode();
            // Below 400 the normal stream is used, otherwise the error stream, which can be null
            // when the server sent no body.
            InputStream response = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (response != null) {
                copy(response, bytes);
                response.close();
            }
            // For example, a 500 with no body gives "", which parses to null and is logged as a
            // failed upload.
            return bytes.toString("UTF-8");
        } finally {
            // Runs on every path, including exceptions, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Copies in 8 KB chunks until read() returns -1. Neither stream is closed here; callers own
     * both.
     */
    private static void copy(InputStream in, java.io.OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Replaces the placeholder (or the edited photo) by the uploaded one and, for an avatar,
     * updates the avatar urls.
     */
    private void storePhoto(Photo placeholder, Photo uploaded) {
        // A missing list key yields "" as input to the JSON reader, which starts the list empty.
        SharedPreferences prefs = PrefUtils.getSharedPreferences(this);
        List<Photo> photos = new ArrayList<>();
        Photo.JSONNER.fromJson(photos, prefs.getString(PrefUtils.PREF_USER_PHOTOS, ""));
        if (placeholder != null) {
            // remove() relies on Photo.equals, so which stored entry counts as the placeholder
            // depends on that method.
            photos.remove(placeholder);
        }
        // Removing the uploaded photo first means it appears once, at the end of the list, even if
        // the server returned one already stored.
        photos.remove(uploaded);
        photos.add(uploaded);
        SharedPreferences.Editor editor = prefs.edit()
                .putString(PrefUtils.PREF_USER_PHOTOS, Photo.JSONNER.toJson(photos));
        // Only an avatar updates the avatar keys. The local medium avatar key is removed so the
        // server URLs are used from now on.
        if (uploaded.isAvatar > 0) {
            editor.putString(PrefUtils.PREF_USER_AVATAR, uploaded.url)
                    .putString(PrefUtils.PREF_USER_AVATAR_MEDIUM, uploaded.smallUrl)
                    .putString(PrefUtils.PREF_USER_AVATAR_SMALL, uploaded.smallUrl)
                    .remove(PrefUtils.PREF_USER_LOCAL_AVATAR_MEDIUM);
        }
        editor.apply();
        // Called after the edit is applied, so readers that react to the flag see the new photo
        // list.
        PrefUtils.setUserNeedUpdate(this, true);
    }
}
