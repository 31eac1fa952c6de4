/*
 * Mirrors ExoPlayer's download index in a map keyed by media Uri. The constructor loads every
 * indexed download, and the listener callbacks keep the map current and send a package-only
 * broadcast on context.downloadAction after each change. getDownload prefers the manager's live
 * copy of an active download. MediaManager pauses and removes downloads by the item's FeedItemId
 * text, so that is the id a request needs for those actions to reach it.
 */
package com.appyet.exoplayer;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.appyet.context.ApplicationContext;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.util.HashMap;
import java.util.Map;

import app.core.util.ErrorLogger;

/** Keeps the downloads by media address and tells the app when one changes. */
public class DownloadTracker implements DownloadManager.Listener {
    public final ApplicationContext context;
    public final DownloadManager downloadManager;
    /**
     * One entry per Uri, so a later download for the same address replaces the earlier one here.
     */
    public final Map<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(ApplicationContext context, DownloadManager downloadManager) {
        this.context = context;
        this.downloadManager = downloadManager;
        // Registered before the index is read, so changes after construction reach the map.
        downloadManager.addListener(this);
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (Exception e) {
            // A failure to read the index is only logged, and the tracker keeps whatever it loaded
            // before the failure.
            ErrorLogger.log(e);
        }
    }

    public Map<Uri, Download> getDownloads() {
        // Returns the map itself, not a copy, and the callbacks keep changing it.
        return downloads;
    }

    public Download getDownload(Uri uri) {
        // Unknown Uris return null without asking the manager.
        Download download = downloads.get(uri);
        if (download == null) {
            return null;
        }
        // A known download is matched to the current downloads by request id, since the live
        // Download carries fresher state and progress than the stored copy.
        for (Download current : downloadManager.getCurrentDownloads()) {
            if (current.request.id.equals(download.request.id)) {
                return current;
            }
        }
        return download;
    }

    public void download(FragmentManager fragmentManager, String id, String title, Uri uri, String extension, RenderersFactory renderersFactory) {
        // The request holds only the id and the Uri; progress reaches the map later through
        // onDownloadChanged.
        DownloadRequest request = new DownloadRequest.Builder(id, uri).build();
        downloadManager.addDownload(request);
    }

    @Override
    public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
        downloads.put(download.request.uri, download);
        // setPackage limits the broadcast to receivers in this app.
        context.sendBroadcast(new Intent(context.downloadAction).setPackage(context.getPackageName()));
    }

    @Override
    public void onDownloadRemoved(DownloadManager manager, Download download) {
        downloads.remove(download.request.uri);
        // Removal broadcasts too, so listeners see the Uri drop out of the map.
        context.sendBroadcast(new Intent(context.downloadAction).setPackage(context.getPackageName()));
    }
}
