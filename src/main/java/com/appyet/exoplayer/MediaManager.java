/*
 * Applies an item's download actions to the shared DownloadManager, using the item's FeedItemId
 * text as the download id. It also moves the mini player's bottom sheet through the current
 * activity. The download calls need ExoDownLoadManger.init to have run, and the sheet calls do
 * nothing while activity is null.
 */
package com.appyet.exoplayer;

import android.app.Activity;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import kasal.photo.news.R;

/** Acts on an item's media download, and shows or hides the mini player (MainActivity's bottom sheet). */
public class MediaManager {
    public final ApplicationContext context;
    public Activity activity;

    public MediaManager(ApplicationContext context) {
        this.context = context;
    }

    public void pauseDownload(FeedItem item) {
        // A stop reason other than Download.STOP_REASON_NONE keeps the download stopped until
        // resumeDownload clears it.
        downloadManager().setStopReason(item.getFeedItemId().toString(), 1);
    }

    public void resumeDownload(FeedItem item) {
        downloadManager().setStopReason(item.getFeedItemId().toString(), Download.STOP_REASON_NONE);
    }

    public void removeDownload(FeedItem item) {
        downloadManager().removeDownload(item.getFeedItemId().toString());
    }

    public void hideMiniPlayer() {
        setMiniPlayerState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void showMiniPlayer() {
        setMiniPlayerState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void setMiniPlayerState(int state) {
        // activity stays null until it is set, and its layout must contain bottom_sheet_frame.
        if (activity != null) {
            BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet_frame)).setState(state);
        }
    }

    private com.google.android.exoplayer2.offline.DownloadManager downloadManager() {
        return ExoDownLoadManger.getSingle().downloadManager;
    }
}
