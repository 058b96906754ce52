/*
 * Opens the VK SDK wall-share dialog with text, an attachment link and optional photos. The dialog
 * is shown through the given FragmentManager under a fixed tag.
 */
package com.calmedor.android.app.util;

import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.dialogs.VKShareDialogBuilder;
import com.vk.sdk.dialogs.VKShareDialogBuilder.VKShareDialogListener;

public class VKHelper {
    public static void showWallShareDialog(String message, String link,
                                           String linkTitle, String[] photoUrls, FragmentManager fm, VKShareDialogListener listener) {

        VKPhotoArray photos = null;
        // A null array leaves photos null. Empty URLs are skipped, and any URL for which
        // VKApiPhoto construction throws is left out.
        if (photoUrls != null) {
            photos = new VKPhotoArray();
            for (String url : photoUrls) {
                if (!TextUtils.isEmpty(url)) {
                    try {
                        VKApiPhoto photo = new VKApiPhoto(url);
                        photos.add(photo);
                    } catch (Exception e) {
                    }
                }
            }
        }

        // The listener receives the dialog's share outcome.
        VKShareDialogBuilder dialog = new VKShareDialogBuilder();
        dialog.setText(message)
                .setUploadedPhotos(photos)
                .setAttachmentLink(link, linkTitle)
                .setShareDialogListener(listener)
                .show(fm, "vk_self_wall_share_dialog");
    }
}
