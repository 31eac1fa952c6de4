/*
 * Bundles a parse outcome with the Feed it produced; both fields are fixed at construction, and
 * the feed is stored as given, even when null.
 */
package app.feed.remote.parser;

import com.appyet.data.Feed;

public class ParseResult {
    public enum ParseStatus { Success, Failed, NoChange }

    private final ParseStatus status;
    private final Feed feed;

    public ParseResult(ParseStatus status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public ParseStatus getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
