/*
 * Runs feed syncs one at a time on a single background thread: each queued job walks a module's
 * feeds or all feeds, parses each with the parser for its type, cleans the items and saves them.
 * running counts jobs from queueing until they end, and a job can finish by broadcasting the app's
 * download action to this package.
 */
package app.feed.remote;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.util.ErrorLogger;
import app.feed.remote.parser.AtomParser;
import app.feed.remote.parser.ParseResult;
import app.feed.remote.parser.ParseResult.ParseStatus;
import app.feed.remote.parser.RdfParser;
import app.feed.remote.parser.RssParser;

/** Fetches the feeds of a module (or of all modules) in the background and stores their new items. */
public class SyncManager {
    public final ApplicationContext context;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicInteger running = new AtomicInteger();

    public SyncManager(ApplicationContext context) {
        this.context = context;
    }

    public int getRunningCount() {
        return running.get();
    }

    public void syncModule(final Long moduleId, boolean broadcast) {
        sync(moduleId, broadcast);
    }

    public void syncAll(boolean broadcast) {
        sync(null, broadcast);
    }

    private void sync(final Long moduleId, final boolean broadcast) {
        // Counted before queueing, so getRunningCount includes waiting jobs: two quick syncAll
        // calls report 2 until the first ends.
        running.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An exception from any feed ends the loop, so the remaining feeds of this run
                    // are not synced.
                    for (Feed feed : moduleId == null ? context.repository.getFeeds() : context.repository.getModuleFeeds(moduleId)) {
                        syncFeed(feed);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    // In finally, so the count drops and the broadcast goes out even when the run
                    // failed.
                    running.decrementAndGet();
                    if (broadcast) {
                        context.sendBroadcast(new Intent(context.downloadAction).setPackage(context.getPackageName()));
                    }
                }
            }
        });
    }

    /** A feed that fails to load or parse is skipped. */
    public void syncFeed(Feed feed) {
        ParseResult result;
        if (feed.getFeedType() == Feed.FeedTypeEnum.ATOM) {
            result = new AtomParser(context).parse(feed);
        } else if (feed.getFeedType() == Feed.FeedTypeEnum.RDF) {
            result = new RdfParser(context).parse(feed);
        } else {
            result = new RssParser(context).parse(feed);
        }
        // A failed fetch or parse leaves the stored feed and its items untouched.
        if (result == null || result.getStatus() != ParseStatus.Success || result.getFeed() == null) {
            return;
        }
        Feed parsed = result.getFeed();
        // The parsed feed is saved under the stored feed's id.
        parsed.setFeedId(feed.getFeedId());
        List<FeedItem> items = parsed.getFeedItems();
        for (FeedItem item : items) {
            prepareFeedItem(feed, item);
        }
        prepareFeedItems(items, true);
        context.repository.saveFeed(parsed, items);
    }

    /** Fills what a parsed item lacks: its feed, its unique key and a title. */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        // Items point at the stored feed, not the parsed one.
        item.setFeed(feed);
        if (item.getUniqueKey() == null) {
            // FeedParser has already tried the link, so this mainly adds the title as a fallback
            // key.
            item.setUniqueKey(item.getLink() != null ? item.getLink() : item.getTitle());
        }
        if (item.getTitle() == null) {
            item.setTitle("");
        }
        item.setTitle(item.getTitle().trim());
    }

    /** Orders items newest first and, when asked, drops repeats of a unique key. */
    public void prepareFeedItems(List<FeedItem> items, boolean removeDuplicates) {
        if (removeDuplicates) {
            Set<String> keys = new HashSet<>();
            for (Iterator<FeedItem> it = items.iterator(); it.hasNext(); ) {
                // The first occurrence in list order is kept; a null key counts as the text
                // "null", so items with neither link nor title collapse into one.
                if (!keys.add(String.valueOf(it.next().getUniqueKey()))) {
                    it.remove();
                }
            }
        }
        Collections.sort(items, new Comparator<FeedItem>() {
            @Override
            public int compare(FeedItem a, FeedItem b) {
                // A missing date counts as 0, so undated items sort last: dates 100, null, 300
                // become 300, 100, null.
                long x = a.getPubDate() == null ? 0 : a.getPubDate(), y = b.getPubDate() == null ? 0 : b.getPubDate();
                return Long.compare(y, x);
            }
        });
    }
}
