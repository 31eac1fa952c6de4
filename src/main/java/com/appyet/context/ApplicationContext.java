/*
 * Builds every app-wide service once per process in onCreate and exposes them as public fields for
 * activities and fragments. The metadata asset is read first because the Preferences defaults and
 * the repository seed depend on it. The image pipeline is configured next, then the services in
 * dependency order. The remaining fields hold mutable state shared across screens, such as the
 * playing item.
 */
package com.appyet.context;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.FeedRegistry;
import com.appyet.data.Repository;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.exoplayer.MediaManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.nativeloader.NativeLoader;
import com.facebook.soloader.nativeloader.SystemDelegate;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;

import app.feed.remote.SyncManager;
import forum.account.ForumManager;

/** The application: creates and holds every app-wide object. */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public Preferences preferences;
    public Preferences uiSettings;
    public Repository repository;
    public SyncManager syncManager;
    public FeedRegistry feedRegistry;
    public ThemeManager themeManager;
    public MediaManager mediaManager;
    public ScreenTracker analytics;
    public ScreenTracker screenTracker;
    public ForumManager forumManager;
    public RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    public String downloadAction;
    public Long playingFeedItemId;
    public int playState;
    public boolean inlineSlotsDisabled;

    @Override
    public void onCreate() {
        super.onCreate();
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), "UTF-8")) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception e) {
            // A missing or malformed metadata asset stops the app from starting rather than
            // leaving metadata null.
            throw new IllegalStateException("metadata.json", e);
        }
        // The native loader is initialised before Fresco, which is then set up to use Java
        // transcoding with native code turned off.
        NativeLoader.initIfUninitialized(new SystemDelegate());
        ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER);
        config.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(this, config.build(), null, false);

        // The broadcast action is built from the package name, so "a.b" gives "a.b.DOWNLOAD";
        // MainActivity listens on it.
        downloadAction = getPackageName() + ".DOWNLOAD";
        // preferences and uiSettings are one shared instance, as are analytics and screenTracker
        // below.
        preferences = uiSettings = new Preferences(this);
        repository = new Repository(this);
        repository.seed(metadata);
        feedRegistry = new FeedRegistry(this);
        // isDarkTheme reads preferences, which is already set at this point.
        themeManager = new ThemeManager(this);
        analytics = screenTracker = new ScreenTracker();
        syncManager = new SyncManager(this);
        ExoDownLoadManger.init(this);
        mediaManager = new MediaManager(this);
        forumManager = new ForumManager(this);
    }

    public int getRunningSyncCount() {
        return syncManager.getRunningCount();
    }

    public void clearMemoryCache() {
        // Clears only Fresco's in-memory caches.
        Fresco.getImagePipeline().clearMemoryCaches();
    }
}
