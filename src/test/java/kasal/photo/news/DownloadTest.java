/*
 * Drives podcast downloads end to end. A row of a module's list is long-pressed, and the item
 * menu's download entries are read back as a letter code or clicked. Results are checked on
 * ExoPlayer's Download record, the row's status text, the app's broadcasts and the cache. show()
 * must run first, because the other helpers use its list and episode.
 */
package kasal.photo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadProgress;
import com.google.android.exoplayer2.offline.DownloadRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.feed.list.FeedArticleListFragment;
import stub.FeedServer;

/** Podcast downloads from the item menu via ExoPlayer's DownloadManager and the stub server. */
public class DownloadTest extends AppTest {
    /**
     * Order matters: index i of this array is letter i of "DPRX" in entries().
     */
    static final int[] MENU = {R.id.menu_media_download, R.id.menu_pause, R.id.menu_resume, R.id.menu_delete};
    FeedArticleListFragment list;
    FeedItem episode;

    void show(long module) {
        // Launches only on the first call in a test, so a second show() switches module in the
        // same activity.
        if (controller == null) launch();
        open(module);
        list = refresh();
        episode = items(list).get(0);
    }

    View row() {
        // Finds the row of items(list).get(0) by its adapter position, because items() skips null
        // entries and its indexes can differ. The row must be laid out, or the view holder lookup
        // returns null.
        return list.recyclerView.findViewHolderForAdapterPosition(list.adapter.getItems().indexOf(items(list).get(0))).itemView;
    }

    /** The item menu's download entries: D(ownload), P(ause), R(esume), X (remove). */
    String entries() {
        row().performLongClick();
        String offered = "";
        // Example: a queued download offers resume and remove, giving "RX", while an episode with
        // no download offers only "D".
        for (int i = 0; i < 4; i++) offered += ShadowDialog.getLatestDialog().findViewById(MENU[i]) != null ? "DPRX".charAt(i) : "";
        return offered;
    }

    void choose(int entry) {
        entries();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
    }

    Download download() {
        // Downloads are looked up by the episode's media URL, while the request id is the feed
        // item id.
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(episode.getMediaUrl());
    }

    boolean is(int state) {
        return download() != null && download().state == state;
    }

    String status() {
        return ((TextView) row().findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void downloadFetchesTheEnclosure() {
        show(2);
        choose(MENU[0]);
        idle();
        // The snackbar names the episode as soon as the download starts, before it finishes.
        assertEquals("Downloading: " + episode.getTitle(), ((TextView) controller.get().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        waitFor(() -> is(Download.STATE_COMPLETED));
        assertEquals(episode.getFeedItemId().toString(), download().request.id);
        assertEquals(FeedServer.AUDIO_LENGTH, download().getBytesDownloaded());
    }

    @Test
    public void rowFollowsAndChangesAreBroadcast() {
        show(2);
        idle();
        // Clearing first means the check below sees only broadcasts sent after the download was
        // chosen.
        shadowOf(app()).clearBroadcastIntents();
        choose(MENU[0]);
        waitFor(() -> status().endsWith("Downloaded"));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> app().downloadAction.equals(i.getAction())));
    }

    @Test
    public void pauseResumeAndRemove() {
        show(2);
        choose(MENU[0]);
        waitFor(() -> is(Download.STATE_DOWNLOADING));
        choose(MENU[1]);
        waitFor(() -> is(Download.STATE_STOPPED) && status().endsWith("Paused"));
        // The download was paused part way, so fewer bytes than the whole stub file are stored.
        assertTrue(download().getBytesDownloaded() < FeedServer.AUDIO_LENGTH);
        choose(MENU[2]);
        waitFor(() -> is(Download.STATE_COMPLETED));
        assertEquals(FeedServer.AUDIO_LENGTH, download().getBytesDownloaded());
        choose(MENU[3]);
        waitFor(() -> download() == null && !status().contains("Download"));
        // Removing the download also frees its cached bytes.
        assertEquals(0, ExoDownLoadManger.getSingle().cache.getCacheSpace());
    }

    @Test
    public void downloadsListShowsDownloadedItems() {
        show(2);
        choose(MENU[0]);
        waitFor(() -> is(Download.STATE_COMPLETED));
        // Module 5 lists downloaded items, so only the completed episode appears there.
        list = (FeedArticleListFragment) open(5);
        waitFor(() -> items(list).size() == 1);
        assertEquals(episode.getFeedItemId(), items(list).get(0).getFeedItemId());
    }

    @Test
    public void noEntriesWithoutEnclosureOrPermission() {
        // Module 1's first item has no enclosure, so it has no download entries. In module 2 the
        // entries disappear once the setting forbids podcast downloads.
        show(1);
        assertEquals("", entries());
        show(2);
        app().metadata.MetadataSetting.IsAllowPodcastDownload = false;
        assertEquals("", entries());
    }

    @Test
    public void entriesAndRowOfEachState() {
        show(2);
        assertEquals("D", entries());
        // Rows follow ExoPlayer's state numbers: queued 0, stopped 1, downloading 2, completed 3
        // and failed 4. The loop counter is therefore the state.
        String[][] states = {{"RX", "Queued"}, {"RX", "Paused"}, {"PX", "Downloading 40%"}, {"X", "Downloaded"}, {"RX", "Download failed"}};
        DownloadRequest request = new DownloadRequest.Builder(episode.getFeedItemId().toString(), episode.getMediaUrl()).build();
        DownloadProgress progress = new DownloadProgress();
        progress.percentDownloaded = 40;
        int state = 0;
        for (String[] row : states) {
            // Arguments are evaluated left to right, so state is passed before state++ / 4 raises
            // it. The failure reason is 0 for states 0 to 3 and 4 / 4 = 1 only for the failed row.
            // The row refreshes on its own, so waitFor waits for the text before the menu is read.
            ExoDownLoadManger.getSingle().getExoDownloadTracker().downloads.put(episode.getMediaUrl(), new Download(request, state, 0, 0, 0, 0, state++ / 4, progress));
            waitFor(() -> status().endsWith(row[1]));
            assertEquals(row[1], row[0], entries());
        }
    }

    @Test
    public void rowUpdatesStopWhilePausedAndRestartOnResume() {
        show(2);
        // Two seconds on the fake clock let the row update runnable post itself. After pause it
        // may remain on neither the fragment's handler nor the view's, and resume must post it
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(list.handler.hasCallbacks(list.updateDownloadsRunnable) || list.getView().getHandler().hasCallbacks(list.updateDownloadsRunnable));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(list.handler.hasCallbacks(list.updateDownloadsRunnable));
    }
}
