/*
 * Enums naming what a list shows and its tracking screen.
 */
package app.feed.core;

public class ListConstants {
    public enum DisplayType { Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All }

    public enum TrackingScreen { FeedArticleView }
}
