/*
 * Downloads every sticker of a sticker family in the background. Each sticker is saved as a PNG
 * under the app's stickers/<familyId> folder, and the saved paths are written to the Messenger
 * content provider in one batch after the loop. Progress shows in a single ongoing notification,
 * which is then replaced by a done or error notification. Cancellation arrives as a separate
 * intent: onStartCommand records the family id in mCancelList on the calling thread, and the
 * worker loop polls that list through isCanceled, which clears the notification, resets the stats
 * and deletes the family folder.
 */
package com.calmedor.android.app.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Sticker;
import com.calmedor.android.app.model.StickerFamily;
import com.calmedor.android.app.provider.MessengerContract;
import com.calmedor.android.app.ui.StickerMarketActivity;
import com.calmedor.android.app.util.BitmapUtils;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.ListManagerUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadIntentService extends IntentService {
    private static final String TAG = DownloadIntentService.class.getSimpleName();

    /**
     * Intent extra keys: a parcelable StickerFamily starts a download, and an int family id asks
     * to cancel that family's download.
     */
    public static final String EXTRA_STICKER_FAMILY = WMApp.PACKAGE + "sticker_family";
    public static final String EXTRA_CANCEL_ID = WMApp.PACKAGE + "cancel_id";

    /**
     * One id is shared by the progress, result and cancel paths, so each notify call replaces the
     * notification shown before it.
     */
    private static final int NOTIFICATION_ID = 100;

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;

    /**
     * Family ids whose cancellation was requested. The list is created lazily and synchronized
     * because onStartCommand writes it while the worker thread in onHandleIntent reads it.
     */
    private List<Integer> mCancelList;

    public DownloadIntentService() {
        super(TAG);
        LogUtils.dt(TAG, "DownloadIntentService constructor");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are recorded here, not in onHandleIntent. IntentService handles queued
        // intents one at a time, so a cancel waiting in the queue would only be seen after the
        // running download had finished.
        if (intent.hasExtra(EXTRA_CANCEL_ID)) {
            int familyId = intent.getIntExtra(EXTRA_CANCEL_ID, 0);
            if(mCancelList == null) mCancelList = Collections.synchronizedList(new ArrayList<Integer>());
            ListManagerUtils.add(mCancelList, familyId);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.dt(TAG, "onHandleIntent");

        // The cancel intent is still queued by super.onStartCommand, but onStartCommand has
        // already recorded it, so it is dropped here.
        if(intent.hasExtra(EXTRA_CANCEL_ID)) return;

        StickerFamily stickerFamily = null;

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            stickerFamily = bundle.getParcelable(EXTRA_STICKER_FAMILY);
        }

        // Rejecting an empty sticker list also keeps the progress calculation below from dividing
        // by zero.
        if(stickerFamily == null || stickerFamily.id < 0 || stickerFamily.stickers == null
                || stickerFamily.stickers.size() == 0) return;

        // create base builder
        prepareNotification(stickerFamily);

        getSharedPreferences("stickers", MODE_PRIVATE);
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        LogUtils.dt(TAG,  "Loading begin...");

        // loading begin
        int i = 0;
        Bitmap sourceStickerBmp;
        File targetStickerFile;

        long lastNotificationUpdateTime = 0;

        for (Sticker sticker : stickerFamily.stickers) {
            // Example: family 7 and sticker 42 give /stickers/7/42.png, inside the same
            // stickers/<familyId> tree that deleteStickersFolder removes.
            String targetFileName = "/stickers/" + stickerFamily.id + "/" + sticker.id + ".png";
            targetStickerFile = StorageUtils.createInternalFile(this, targetFileName);
            if(targetStickerFile == null) {
                LogUtils.et(TAG, "Can't create file with name: " + targetFileName);
                continue;
            }
            LogUtils.dt(TAG, "Target file created...");

            // If no bitmap comes back, the sticker is skipped and its target file deleted. That
            // leaves i short of the total, so the result becomes the error notification.
            sourceStickerBmp = BitmapUtils.loadBitmapFromUrl(sticker.url,  null, 1536, 1536);
            LogUtils.dt(TAG, "Source bitmap... " + sourceStickerBmp);
            if (sourceStickerBmp == null) {
                targetStickerFile.delete();
                LogUtils.et(TAG, "Can't load bitmap from: " + sticker.url);
                continue;
            }

            // Cancellation is only checked after a bitmap has loaded, so a cancel waits for the
            // current download. Returning here skips applyBatch, so no provider rows get paths,
            // and isCanceled has already deleted the files saved so far.
            if (isCanceled(stickerFamily.id)) {
                sourceStickerBmp.recycle();
                return;
            }

            LogUtils.dt(TAG, "Source bitmap downloaded... w=" + sourceStickerBmp.getWidth() + ", h=" + sourceStickerBmp.getHeight());

            if (!BitmapUtils.compressBitmapToFile(sourceStickerBmp, Bitmap.CompressFormat.PNG, targetStickerFile)) {
                LogUtils.et(TAG, "Can't compress bitmap to file: " + targetStickerFile);
                targetStickerFile.delete();
                sourceStickerBmp.recycle();
                continue;
            }
            sourceStickerBmp.recycle();
            System.gc();

            // Provider updates are collected rather than applied per sticker. They take effect
            // together after the loop, and yield points let other provider work run between them.
            batch.add(ContentProviderOperation.newUpdate(MessengerContract.Stickers.buildStickerUri(String.valueOf(sticker.id)))
                    .withValue("path", targetStickerFile.getAbsolutePath())
                    .withYieldAllowed(true).build());

            // The sticker whose URL matches the family preview URL also becomes the pack's
            // thumbnail.
            if (sticker.url.equals(stickerFamily.previewUrl))
                batch.add(ContentProviderOperation.newUpdate(MessengerContract.StickerPacks.buildStickerPackUri(String.valueOf(stickerFamily.id)))
                    .withValue("thumbnail_path", targetStickerFile.getAbsolutePath())
                    .withYieldAllowed(true).build());

            // i counts only stickers that were written and queued. It drives both the progress
            // value and the final success check.
            i++;

            // Example: the 3rd success out of 4 stickers gives 100*3/4 = 75.
            int progress = 100 * i / stickerFamily.stickers.size();
            updateNotification(progress);

            long currentTime = SystemClock.elapsedRealtime();
            // The notification bar moves on every sticker, but the stored download stats are
            // written at most once per 500 ms of elapsed time.
            if (currentTime - lastNotificationUpdateTime > 500) {
                HelpUtils.updateStickersDownloadStats(getApplicationContext(), stickerFamily.id, progress);
                lastNotificationUpdateTime = currentTime;
            }
        }
        // A failed batch is only logged; the result notification still depends on i alone.
        try {
            getContentResolver().applyBatch("com.calmedor.android.app.calmedor.provider.Messenger", batch);
        } catch (RemoteException e) {
            LogUtils.et(TAG, "Stickers update failed: " + e.toString(), e);
        } catch (OperationApplicationException e) {
            LogUtils.et(TAG, "Stickers update failed: " + e.toString(), e);
        }


        // -2 is the same value isCanceled writes when it stops a download. It is written here
        // whether or not every sticker succeeded.
        HelpUtils.updateStickersDownloadStats(getApplicationContext(), stickerFamily.id, -2);

        // Success means every sticker was saved; a single skipped sticker shows the error
        // notification.
        if (i == stickerFamily.stickers.size())
            showResultNotification(stickerFamily, true);
        else
            showResultNotification(stickerFamily, false);
    }

    /**
     * This must run before updateNotification and showResultNotification, because it sets
     * mNotificationManager and mBuilder. The notification starts as an ongoing, indeterminate bar,
     * and tapping it opens StickerMarketActivity with its parent stack.
     */
    private void prepareNotification(StickerFamily stickerFamily) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notifyIntent = new Intent(this, StickerMarketActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(StickerMarketActivity.class);
        stackBuilder.addNextIntent(notifyIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(stickerFamily.name)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setTicker(stickerFamily.name)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setProgress(0, 0, true);

        // The cancel action sends this service an intent carrying EXTRA_CANCEL_ID, which
        // onStartCommand turns into an entry in mCancelList.
        if (stickerFamily.id > -1) {
            Intent cancelIntent = new Intent(this, DownloadIntentService.class);
            cancelIntent.putExtra(EXTRA_CANCEL_ID, stickerFamily.id);
            PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, cancelIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(R.drawable.ic_action_cancel , getString(R.string.button_cancel), servicePendingIntent);
        }

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void updateNotification(int progress) {
        mBuilder.setProgress(100, progress, false);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void showResultNotification(StickerFamily stickerFamily, boolean isSuccess) {
        LogUtils.dt(TAG, "showResultNotification: isSuccess = " + isSuccess);

        // A fresh builder drops the download notification's progress bar, ongoing flag, content
        // intent and cancel action.
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setProgress(0, 0, false)
                .setOngoing(false);

        if (isSuccess) {
            mBuilder.setContentText(stickerFamily.name)
                    .setContentTitle(getString(R.string.app_name))
                    .setTicker(stickerFamily.name)
                    .setSmallIcon(R.drawable.ic_stat_done);
        } else {
            mBuilder.setContentText(getString(R.string.error))
                    .setContentTitle(getString(R.string.app_name))
                    .setTicker(getString(R.string.error))
                    .setSmallIcon(R.drawable.ic_stat_error);
        }
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }

    /**
     * Consumes a cancel request. A matching id is removed so it stops only one download, and then
     * the notification is cleared, the stats are set to -2 and the family's files are deleted.
     */
    private boolean isCanceled(int familyId) {
        boolean result = ListManagerUtils.contains(mCancelList, familyId);
        if (result) {
            mCancelList = ListManagerUtils.remove(mCancelList, familyId);
            mNotificationManager.cancel(NOTIFICATION_ID);

            HelpUtils.updateStickersDownloadStats(getApplicationContext(), familyId, -2);
            deleteStickersFolder(familyId);
        }
        return result;
    }

    private void deleteStickersFolder(int familyId) {
        // Builds the internal files path for stickers/<familyId>, the same relative folder used
        // for each saved sticker's name.
        String path = getFilesDir().getAbsolutePath() + "/stickers/" + familyId;
        File stickersFolder = new File(path);
        boolean deleted = StorageUtils.deleteFileOrDir(stickersFolder);

        LogUtils.dt(TAG, "Is sticker family with id=" + familyId + " deleted: " + deleted);
    }
}
