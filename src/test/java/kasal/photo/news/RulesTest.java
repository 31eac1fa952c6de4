package kasal.photo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.feed.remote.parser.AtomParser;
import app.feed.remote.parser.ParseResult;
import app.feed.remote.parser.ParseResult.ParseStatus;
import app.feed.remote.parser.RdfParser;
import app.feed.remote.parser.RssParser;

/** The parsers and the store's rules that the lists rest on. */
public class RulesTest extends AppTest {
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
        assertEquals(ParseStatus.Failed, parse(new RssParser(app()), "tech.atom").getStatus());
        assertEquals(ParseStatus.Failed, parse(new AtomParser(app()), "broken.xml").getStatus());
        ParseResult missing = parse(new RdfParser(app()), "missing.rdf");
        assertEquals(ParseStatus.Failed, missing.getStatus());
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
            item.setPubDate((long) title.charAt(0));
            items.add(item);
        }
        assertEquals(3, app().repository.saveFeed(feed, items));
        assertEquals(0, app().repository.saveFeed(feed, items));
        assertEquals(List.of("c", "b", "a"), titles(app().repository.getModuleFeedItems(1L, 10, 0)));
        assertEquals(List.of("b"), titles(app().repository.getModuleFeedItems(1L, 1, 1)));
        app().preferences.setSortOrder(1);
        assertEquals(List.of("a", "b", "c"), titles(app().repository.getAllFeedItems(10, 0)));
        FeedItem a = app().repository.getAllFeedItems(1, 0).get(0);
        app().repository.updateRead(a, true);
        app().preferences.setHideRead(true);
        assertEquals(List.of("b", "c"), titles(app().repository.getAllFeedItems(10, 0)));
        app().repository.updateStar(a.getFeedItemId(), true);
        Module starred = app().repository.getModule(3L);
        app().preferences.setHideRead(false);
        assertEquals(List.of("a"), titles(app().feedRegistry.getFeedQueryItems(starred, 10, 0)));
    }
}
