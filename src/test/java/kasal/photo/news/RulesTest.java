/*
 * Tests of the parsers and the repository's rules with little or no screen involved. They cover
 * which format each parser accepts, how saving skips items it already holds, and how sort order,
 * hide-read, paging and a starred query shape the results. They also cover how togglePlayed sets
 * position and read state, how mark all read acts for each module type, and where placeholders go.
 * Tests that call the repository without launch() see only what they save themselves.
 */
package kasal.photo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.feed.list.FeedArticleListFragment;
import app.feed.remote.parser.AtomParser;
import app.feed.remote.parser.ParseResult;
import app.feed.remote.parser.ParseResult.ParseStatus;
import app.feed.remote.parser.RdfParser;
import app.feed.remote.parser.RssParser;

/** The parsers and the store's rules that the lists rest on. */
public class RulesTest extends AppTest {
    /**
     * Builds a feed with only its link set and passes it to the parser, so nothing is stored and
     * only the parsing is tested.
     */
    private ParseResult parse(app.feed.remote.parser.FeedParser parser, String name) {
        Feed feed = new Feed();
        feed.setLink("http://localhost:8181/feeds/" + name);
        return parser.parse(feed);
    }

    @Test
    public void parsersReadTheirFormatAndFailOnOthers() {
        ParseResult rss = parse(new RssParser(app()), "podcast.rss");
        assertEquals(ParseStatus.Success, rss.getStatus());
        assertEquals("Stub Podcast", rss.getFeed().getTitle());
        assertEquals("http://localhost:8181/audio/ep1.mp3", rss.getFeed().getFeedItems().get(0).getEnclosureLink());
        assertEquals(5, parse(new AtomParser(app()), "tech.atom").getFeed().getFeedItems().size());
        FeedItem rdf = parse(new RdfParser(app()), "science.rdf").getFeed().getFeedItems().get(0);
        assertEquals("Science item 1", rdf.getTitle());
        assertEquals(1709294400000L, (long) rdf.getPubDate());
        // An RSS parser given an Atom document returns Failed, and so does the Atom parser on a
        // broken file.
        assertEquals(ParseStatus.Failed, parse(new RssParser(app()), "tech.atom").getStatus());
        assertEquals(ParseStatus.Failed, parse(new AtomParser(app()), "broken.xml").getStatus());
        ParseResult missing = parse(new RdfParser(app()), "missing.rdf");
        assertEquals(ParseStatus.Failed, missing.getStatus());
        // A document that cannot be fetched gives Failed and no feed at all.
        assertNull(missing.getFeed());
    }

    private List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void storeHonoursHideReadSortOrderPagingAndQueries() {
        Feed feed = new Feed();
        feed.setFeedId(2L);
        List<FeedItem> items = new ArrayList<>();
        for (String title : new String[]{"b", "c", "a"}) {
            FeedItem item = new FeedItem();
            item.setTitle(title);
            item.setUniqueKey(title);
            // The pub date is the title's character code, so c (99) is newest, then b (98), then a
            // (97).
            item.setPubDate((long) title.charAt(0));
            items.add(item);
        }
        // saveFeed returns how many items it added: 3 the first time and 0 when the same unique
        // keys come again.
        assertEquals(3, app().repository.saveFeed(feed, items));
        assertEquals(0, app().repository.saveFeed(feed, items));
        // Feed 2 belongs to module 1, whose default order is newest first.
        assertEquals(List.of("c", "b", "a"), titles(app().repository.getModuleFeedItems(1L, 10, 0)));
        // A limit of 1 at offset 1 gives the second row of c, b, a.
        assertEquals(List.of("b"), titles(app().repository.getModuleFeedItems(1L, 1, 1)));
        // Sort order 1 switches every list to oldest first.
        app().preferences.setSortOrder(1);
        assertEquals(List.of("a", "b", "c"), titles(app().repository.getAllFeedItems(10, 0)));
        // Under the new order the first item is a, which is then marked read.
        FeedItem a = app().repository.getAllFeedItems(1, 0).get(0);
        app().repository.updateRead(a, true);
        app().preferences.setHideRead(true);
        // With hide-read on, the read item a drops out.
        assertEquals(List.of("b", "c"), titles(app().repository.getAllFeedItems(10, 0)));
        app().repository.updateStar(a.getFeedItemId(), true);
        Module starred = app().repository.getModule(3L);
        // a is read, so hide-read is turned off before module 3's starred query runs.
        app().preferences.setHideRead(false);
        assertEquals(List.of("a"), titles(app().feedRegistry.getFeedQueryItems(starred, 10, 0)));
    }

    private FeedItem stored(FeedItem item) {
        // Reads the item back from the store, so the checks see what togglePlayed saved and not
        // the fields set in memory.
        return app().repository.reloadFeedItems(List.of(item)).get(0);
    }

    @Test
    public void togglePlayedFollowsPositionDurationAndReadState() {
        launch();
        open(2);
        FeedArticleListFragment list = refresh();
        FeedItem item = items(list).get(0);
        // duration, position, read before; position and read after
        Object[][] cases = {{100, 100, true, 0, false}, {100, 20, false, 100, true}, {null, 5, true, 0, false}, {null, null, false, 1, true}};
        for (Object[] c : cases) {
            item.setEnclosureDuration((Integer) c[0]);
            item.setEnclosureCurrentPosition((Integer) c[1]);
            item.setIsRead((Boolean) c[2]);
            // togglePlayed takes an adapter index, so the item is located in the adapter's list.
            list.togglePlayed(list.adapter.getItems().indexOf(item));
            idle();
            assertEquals(c[3], stored(item).getEnclosureCurrentPosition());
            assertEquals(c[4], stored(item).getIsRead());
        }
    }

    @Test
    public void markAllReadTakesEachModuleTypesItems() {
        // With the confirm preference off, confirmMarkAllRead marks at once, and no dialog has to
        // be pressed.
        app().getSharedPreferences("settings", 0).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        launch();
        refresh();
        app().syncManager.syncAll(true);
        idle();
        app().repository.updateStar(app().repository.searchFeedItems("News item 60", 1, 0).get(0).getFeedItemId(), true);
        // All: the 50 items loaded; FeedQuery: the starred one; FeedGroup: its feeds' (loaded already); Media: its own
        Object[][] cases = {{6L, 25}, {3L, 24}, {4L, 24}, {2L, 21}};
        for (Object[] c : cases) {
            FeedArticleListFragment list = (FeedArticleListFragment) open((Long) c[0]);
            waitFor(() -> list.adapter != null);
            list.confirmMarkAllRead();
            idle();
            assertEquals(c[1], app().repository.countUnread("1 = 1", new String[0]));
        }
    }

    @Test
    public void placeholdersFollowTheLayoutsColumns() {
        launch();
        FeedArticleListFragment list = refresh();
        // Each layout is paired with the positions where insertPlaceholders puts null. LIST has
        // one every 11 from 1, TILE every 11 from 2, and GRID and CARD_MAGAZINE_X3 every 16 from
        // 3.
        String[] layouts = {"LIST", "GRID", "TILE", "CARD_MAGAZINE_X3"};
        String[] slots = {"[1, 12, 23, 34]", "[3, 19, 35]", "[2, 13, 24, 35]", "[3, 19, 35]"};
        for (int l = 0; l < layouts.length; l++) {
            list.module.setLayout(layouts[l]);
            List<FeedItem> items = new ArrayList<>();
            // Forty blank items; only the positions of the nulls inserted among them are checked.
            for (int i = 0; i < 40; i++) items.add(new FeedItem());
            list.insertPlaceholders(items, false, false);
            List<Integer> nulls = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) if (items.get(i) == null) nulls.add(i);
            assertEquals(slots[l], nulls.toString());
        }
    }
}
