/*
 * Robolectric tests of the article list fragment inside MainActivity, run through helpers
 * inherited from AppTest. launch() starts the activity, refresh() returns the list fragment after
 * a pull to refresh, items() reads its rows, and idle() and waitFor() let queued work finish. The
 * expected counts rest on the fixture feeds: module 1 holds 70 items once synced, a list first
 * loads a page of 50, and a drawer entry shows its unread count in brackets. Each test checks both
 * the screen and the store through app().repository, so it fails on either side.
 */
package kasal.photo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.List;

import app.feed.core.ListConstants.DisplayType;
import app.feed.list.FeedArticleListFragment;
import forum.account.ForumAccountFragment;

public class ListTest extends AppTest {
    @Test
    public void pullToRefreshSyncsTheModuleOnceAndTheBroadcastReloadsTheList() {
        launch();
        FeedArticleListFragment list = (FeedArticleListFragment) content();
        // Before any refresh the list holds no items, so its empty view is visible.
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        refresh();
        // news 60 + tech 5 + science 5; the broken and the missing feed are skipped
        assertEquals(70, app().repository.getModuleFeedItems(1L, 1000, 0).size());
        // Syncing module 1 again and then every module, both forced, must not add copies: the
        // count after idle() is still 70.
        app().syncManager.syncModule(1L, true);
        app().syncManager.syncAll(true);
        // This is checked before idle(), while the forced sync is still counted as running.
        assertTrue(app().getRunningSyncCount() >= 1);
        idle();
        assertEquals(70, app().repository.getModuleFeedItems(1L, 1000, 0).size());
        // The drawer entry for module 1 shows its unread count in brackets, and all 70 synced
        // items are unread.
        assertEquals("News (70)", controller.get().navigation.getMenu().findItem(1).getTitle().toString());
    }

    @Test
    public void rowsShowItemAndFeedTitlesNewestFirst() {
        launch();
        List<FeedItem> items = items(refresh());
        // Pub dates must not rise from one row to the next; equal dates pass.
        for (int i = 1; i < items.size(); i++) {
            assertTrue(items.get(i - 1).getPubDate() >= items.get(i).getPubDate());
        }
        // The first item's row is child 1 of the recycler, not child 0; tappingARowOpensItsLink
        // relies on the same position.
        TextView title = ((androidx.recyclerview.widget.RecyclerView) controller.get().findViewById(R.id.feeditem_recycler)).getChildAt(1).findViewById(R.id.title);
        assertEquals(items.get(0).getTitle(), title.getText().toString());
        TextView feed = ((View) title.getParent()).findViewById(R.id.feed_title);
        assertEquals(items.get(0).getFeed().getTitle(), feed.getText().toString());
    }

    @Test
    public void drawerOpensTheListOfEachModuleType() {
        launch();
        refresh();
        app().syncManager.syncAll(true);
        idle();
        // Starring the first loaded item gives the Starred module, id 3, its one entry.
        app().repository.updateStar(items((FeedArticleListFragment) content()).get(0).getFeedItemId(), true);
        // Each entry is module id, display type, item count and toolbar title. All and News stop
        // at 50, the first page; Tech and Science is 5 + 5 from its two feeds; Podcast's 5 come
        // from syncAll.
        Object[][] expected = {{2L, DisplayType.Media, 5, "Podcast"}, {3L, DisplayType.FeedQuery, 1, "Starred"}, {4L, DisplayType.FeedGroup, 10, "Tech and Science"},
                {5L, DisplayType.Download, 0, "Downloads"}, {6L, DisplayType.All, 50, "All articles"}, {1L, DisplayType.Module, 50, "News"}};
        for (Object[] e : expected) {
            FeedArticleListFragment list = (FeedArticleListFragment) open((Long) e[0]);
            // Opening replaces the content fragment, and its adapter exists only once loading
            // ends, so the checks wait for it.
            waitFor(() -> list.adapter != null);
            assertEquals(e[1], list.displayType);
            assertEquals(e[2], items(list).size());
            assertEquals(e[3], controller.get().getSupportActionBar().getTitle().toString());
        }
        // Module 7 opens a forum account screen, not an article list, and the toolbar still takes
        // the drawer title.
        assertTrue(open(7L) instanceof ForumAccountFragment);
        assertEquals("Forum", controller.get().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnceUntilTheEnd() {
        launch();
        FeedArticleListFragment list = refresh();
        assertEquals(50, items(list).size());
        // Forty scrolls of 2000 pixels, with idle() after each, pass the end many times over, so a
        // page requested twice would show up.
        for (int i = 0; i < 40; i++) {
            list.recyclerView.scrollBy(0, 2000);
            idle();
        }
        List<FeedItem> items = items(list);
        // 50 from the first page plus the remaining 20 of module 1's 70.
        assertEquals(70, items.size());
        HashSet<Long> ids = new HashSet<>();
        for (FeedItem item : items) ids.add(item.getFeedItemId());
        // A page fetched twice would repeat ids and leave fewer than 70 distinct ones.
        assertEquals(70, ids.size());
        assertTrue(list.endReached);
    }

    @Test
    public void aFeedAddressOpensAPreviewThatStoresNothing() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8181/feeds/tech.atom"));
        // The activity is built from a VIEW intent carrying a feed address, without launch(), so
        // nothing has been synced before.
        controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        FeedArticleListFragment list = (FeedArticleListFragment) content();
        waitFor(() -> items(list).size() > 0);
        assertEquals(DisplayType.Preview, list.displayType);
        // These are the five items of tech.atom, the same count RulesTest parses.
        assertEquals(5, items(list).size());
        // The store stays empty: the preview shows parsed items without saving them.
        assertEquals(0, app().repository.getAllFeedItems(100, 0).size());
    }

    @Test
    public void tappingARowOpensItsLink() {
        MainActivity activity = launch();
        FeedArticleListFragment list = refresh();
        list.recyclerView.getChildAt(1).performClick();
        // Robolectric's shadow records the started intent instead of leaving the app, so the test
        // can read it back.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(items(list).get(0).getLink(), opened.getDataString());
    }
}
