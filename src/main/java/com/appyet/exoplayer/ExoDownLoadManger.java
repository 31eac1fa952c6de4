/*
 * Builds one ExoPlayer download stack: a SimpleCache under files/downloads with no eviction, a
 * DownloadManager that fetches over HTTP with two worker threads, and a DownloadTracker on that
 * manager. init must run before getSingle, which returns null until then. MediaManager reaches the
 * manager through getSingle.
 */
package com.appyet.exoplayer;

import com.appyet.context.ApplicationContext;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/** The app's one media DownloadManager and its tracker. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;
    public final DownloadManager downloadManager;
    public final SimpleCache cache;
    public final DownloadTracker downloadTracker;

    private ExoDownLoadManger(ApplicationContext context) {
        // One database provider backs both the cache index and the download index.
        StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never removes content, so downloaded media stays until its download is
        // removed. Only one SimpleCache may use a folder at a time within a process.
        cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), database);
        downloadManager = new DownloadManager(context, database, cache, new DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2));
        // No requirement flags are set, so downloads do not wait for an unmetered network,
        // charging or idle.
        downloadManager.setRequirements(new Requirements(0));
        // Clears the manager-wide pause so that stored downloads continue.
        downloadManager.resumeDownloads();
        downloadTracker = new DownloadTracker(context, downloadManager);
    }

    public static synchronized void init(ApplicationContext context) {
        single = new ExoDownLoadManger(context);
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
