/*
 * Gives the app's Robolectric tests a shared setup. It starts the stub feed and forum servers once
 * per test class, launches MainActivity, switches modules through the navigation drawer, and reads
 * the shown fragment and its list items. Every step that triggers work ends in idle or waitFor.
 * These drive the main looper while background threads run, so assertions see finished syncs and
 * tasks.
 */
package kasal.photo.news;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.helper.BackgroundTask;
import app.feed.list.FeedArticleListFragment;

import stub.FeedServer;
import stub.ForumServer;

/** Starts the stub servers and MainActivity, and waits for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServers() {
        FeedServer.start();
        ForumServer.start();
    }

    public ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    public MainActivity launch() {
        // setup() takes the activity through create, start and resume to visible. The controller
        // is kept for content(), open() and the pause/resume calls in tests.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Chooses the module in the navigation drawer. */
    public Fragment open(long moduleId) {
        // The module id doubles as the drawer menu item id, so ids must fit in an int.
        controller.get().navigation.getMenu().performIdentifierAction((int) moduleId, 0);
        idle();
        return content();
    }

    /** Pulls the shown list to refresh and waits until it shows articles. */
    public FeedArticleListFragment refresh() {
        FeedArticleListFragment list = (FeedArticleListFragment) content();
        list.onRefresh();
        waitFor(() -> items(list).size() > 0);
        return list;
    }

    public static List<FeedItem> items(FeedArticleListFragment list) {
        List<FeedItem> items = new ArrayList<>();
        // An adapter that is still null yields an empty list. Null entries are left out, so
        // indexes here can differ from adapter positions.
        for (int i = 0; list.adapter != null && i < list.adapter.getItemCount(); i++) {
            if (list.adapter.getItem(i) != null) items.add(list.adapter.getItem(i));
        }
        return items;
    }

    public Fragment content() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** Waits for the syncs, then for the background tasks queued so far and what they post. */
    public void idle() {
        waitFor(() -> true);
        // The second marker catches work queued while the first round ran, such as a task started
        // from another task's result.
        for (int i = 0; i < 2; i++) {
            BackgroundTask<Void, Void, Void> marker = new BackgroundTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... params) {
                    return null;
                }
            };
            marker.execute();
            waitFor(() -> marker.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        }
    }

    /** Runs the main looper (100 ms a turn) until the condition holds and no sync runs (at most 10 s). */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        do {
            // Each turn advances the fake main clock by 100 ms and runs what is due. It then
            // sleeps 30 ms of real time so worker threads can post results, which the following
            // idle() runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (!(condition.getAsBoolean() && app().getRunningSyncCount() == 0) && System.currentTimeMillis() < end);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
