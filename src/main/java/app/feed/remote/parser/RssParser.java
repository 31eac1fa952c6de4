/*
 * Maps RSS channel and item elements onto a Feed and its FeedItems, acting as the per-element hook
 * of FeedParser. element sends core-namespace elements to channel or item, depending on whether an
 * item is open, and also takes a few Dublin Core and content fields for items. Subclasses change
 * the core namespace and the root test to reuse this for other formats.
 */
package app.feed.remote.parser;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

public class RssParser extends FeedParser {
    public RssParser(Context context) {
        super(context);
    }

    protected String coreNamespace() {
        // The empty namespace makes plain, un-namespaced RSS elements the core ones.
        return "";
    }

    @Override
    protected boolean isRoot(XmlPullParser p) {
        return "rss".equals(p.getName());
    }

    @Override
    protected boolean isContainer(XmlPullParser p) {
        return "channel".equals(p.getName());
    }

    @Override
    protected boolean isItem(XmlPullParser p) {
        return "item".equals(p.getName());
    }

    @Override
    protected void element(XmlPullParser p, String ns, String name, Feed feed, FeedItem item) throws Exception {
        // A null item means the element sits directly in the channel, so its value goes to the
        // Feed instead.
        if (coreNamespace().equals(ns)) {
            if (item == null) {
                channel(p, name, feed);
            } else {
                item(p, name, item);
            }
        } else if (item != null && DC.equals(ns)) {
            // Dublin Core values only fill gaps; pubDate and author from the core namespace are
            // set unconditionally, so they win in whatever order the elements come.
            if ("date".equals(name) && item.getPubDate() == null) {
                item.setPubDate(parseDate(text(p)));
            } else if ("creator".equals(name) && item.getAuthor() == null) {
                item.setAuthor(text(p));
            }
        } else if (item != null && CONTENT.equals(ns) && "encoded".equals(name)) {
            // The content is read in every case but kept only when no description, or an empty
            // one, was set.
            String content = text(p);
            if (item.getDescription() == null || item.getDescription().isEmpty()) {
                item.setDescription(content);
            }
        }
    }

    private void channel(XmlPullParser p, String name, Feed feed) throws Exception {
        switch (name) {
            case "title": feed.setTitle(text(p)); break;
            case "link": feed.setLink(text(p)); break;
            case "description": feed.setDescription(text(p)); break;
            case "image":
                // The image URL may come from an RDF resource attribute; a nested url child, read
                // next, overrides it.
                String resource = p.getAttributeValue(RDF, "resource");
                if (resource != null) {
                    feed.setImageLink(resource);
                }
                while (p.nextTag() == XmlPullParser.START_TAG) {
                    if ("url".equals(p.getName())) {
                        feed.setImageLink(text(p));
                    } else {
                        text(p);
                    }
                }
                break;
        }
    }

    private void item(XmlPullParser p, String name, FeedItem item) throws Exception {
        switch (name) {
            case "title": item.setTitle(text(p)); break;
            case "link": item.setLink(text(p)); break;
            case "description": item.setDescription(text(p)); break;
            case "guid": item.setUniqueKey(text(p)); break;
            case "pubDate": item.setPubDate(parseDate(text(p))); break;
            case "author": item.setAuthor(text(p)); break;
            case "enclosure":
                // Only the first enclosure is kept; later ones are ignored.
                if (item.getEnclosureLink() == null) {
                    item.setEnclosureLink(p.getAttributeValue(null, "url"));
                    item.setEnclosureType(p.getAttributeValue(null, "type"));
                }
                break;
        }
    }
}
