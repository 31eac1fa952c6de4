/*
 * Holds one parsed feed: channel-level text and links plus its list of items, filled through
 * setters by the parsers and read back by callers. Fields start null, including feedItems, until
 * something sets them.
 */
package com.appyet.data;

import java.util.List;

public class Feed {
    /**
     * Names the three feed formats a Feed may be recorded as.
     */
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    /**
     * Set by the RSS parser from either an image resource attribute or a nested url element.
     */
    private String imageLink;
    private String description;
    private FeedTypeEnum feedType;
    /**
     * The list is kept as given, not copied, so later changes to it show through getFeedItems.
     */
    private List<FeedItem> feedItems;

    public Long getFeedId() { return feedId; }
    public void setFeedId(Long feedId) { this.feedId = feedId; }
    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public FeedTypeEnum getFeedType() { return feedType; }
    public void setFeedType(FeedTypeEnum feedType) { this.feedType = feedType; }
    public List<FeedItem> getFeedItems() { return feedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { this.feedItems = feedItems; }
}
