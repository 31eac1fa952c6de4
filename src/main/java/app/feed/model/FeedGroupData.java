/*
 * Holds the ids of the feeds that make up a feed group.
 */
package app.feed.model;

import java.util.List;

public class FeedGroupData {
    public List<Long> feedIds;
}
