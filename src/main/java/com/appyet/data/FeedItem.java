/*
 * Holds one stored article (its feed, text, enclosure media details and read, star and delete
 * flags) as Repository.select fills it from a FeedItem row. It also carries playback and download
 * fields that the store never keeps. Repository writes the flags back one column at a time.
 * compare and applyChange let a shown row take over only the stored fields that a reload can
 * change, so the in-memory download and play fields survive the copy.
 */
package com.appyet.data;

import android.content.Context;
import android.net.Uri;

import java.util.Objects;

public class FeedItem {
    public enum FlagEnum { None }

    /** The media download's state (ExoPlayer's Download.STATE_*), -1 while there is none. */
    public int DownloadState = -1;
    /**
     * Kept only in memory: Repository neither reads nor writes this field or the two below.
     */
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    /**
     * Null until the item comes from the store. saveFeed inserts without it and lets AUTOINCREMENT
     * assign it, and reloadFeedItems skips items that still have none.
     */
    private Long feedItemId;
    /**
     * Set by select from a map of subscribed feeds keyed by FeedId, so items built elsewhere may
     * have none.
     */
    private Feed feed;
    private String title;
    private String link;
    private String description;
    private String uniqueKey;
    private String enclosureLink;
    private String enclosureType;
    private String thumbnail;
    private String author;
    private Long pubDate;
    private Integer enclosureDuration;
    /**
     * Written only by updateEnclosurePosition; saveFeed leaves it out, so a newly stored item
     * starts with NULL.
     */
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    /**
     * Never null by default; None is the only value the enum offers.
     */
    private FlagEnum flag = FlagEnum.None;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getUniqueKey() { return uniqueKey; }
    public void setUniqueKey(String uniqueKey) { this.uniqueKey = uniqueKey; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public String getEnclosureType() { return enclosureType; }
    public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public Long getPubDate() { return pubDate; }
    public void setPubDate(Long pubDate) { this.pubDate = pubDate; }
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer position) { this.enclosureCurrentPosition = position; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public FlagEnum getFlag() { return flag; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }

    public Uri getMediaUrl() {
        // Null when there is no enclosure, so callers must check before playing or downloading.
        return enclosureLink == null ? null : Uri.parse(enclosureLink);
    }

    /** True when the stored state that a row shows is the same in both. */
    public boolean compare(FeedItem other, Context context) {
        // Checks exactly the five fields that applyChange copies, so false means applyChange would
        // change something. Objects.equals treats two null positions or two null titles as equal.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition) && Objects.equals(title, other.title);
    }

    /**
     * Copies only the stored fields that compare checks. The id, feed, links and the in-memory
     * download and play fields stay as they are.
     */
    public void applyChange(FeedItem other) {
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
        title = other.title;
    }
}
