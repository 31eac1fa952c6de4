/*
 * Reads Atom documents for FeedParser: feed is the root, each entry becomes an item, and element
 * fills the feed or the current item from elements in the Atom namespaces. Elements it reads with
 * text consume their own content; the rest are skipped by readChildren.
 */
package app.feed.remote.parser;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

public class AtomParser extends FeedParser {
    public AtomParser(Context context) {
        super(context);
    }

    @Override
    protected boolean isRoot(XmlPullParser p) {
        return "feed".equals(p.getName());
    }

    @Override
    protected boolean isContainer(XmlPullParser p) {
        // Entries sit directly under feed, so there is no container level.
        return false;
    }

    @Override
    protected boolean isItem(XmlPullParser p) {
        return "entry".equals(p.getName());
    }

    @Override
    protected void element(XmlPullParser p, String ns, String name, Feed feed, FeedItem item) throws Exception {
        // Elements from any other namespace are ignored and their content skipped by the caller.
        if (!ns.startsWith("http://www.w3.org/2005/Atom") && !ns.startsWith("http://purl.org/atom/")) {
            return;
        }
        if ("link".equals(name)) {
            String rel = p.getAttributeValue(null, "rel");
            String href = p.getAttributeValue(null, "href");
            // A link without rel counts as alternate; a later alternate link replaces an earlier
            // one.
            if (rel == null || "alternate".equals(rel)) {
                if (item == null) {
                    feed.setLink(href);
                } else {
                    item.setLink(href);
                }
            } else if ("enclosure".equals(rel) && item != null && item.getEnclosureLink() == null) {
                item.setEnclosureLink(href);
                item.setEnclosureType(p.getAttributeValue(null, "type"));
            }
        } else if (item == null) {
            switch (name) {
                case "title": feed.setTitle(text(p)); break;
                case "subtitle": case "tagline": feed.setDescription(text(p)); break;
                case "logo": feed.setImageLink(text(p)); break;
                // logo always wins: an icon only fills an empty image link, and a later logo
                // overwrites it.
                case "icon": if (feed.getImageLink() == null) feed.setImageLink(text(p)); break;
            }
        } else {
            switch (name) {
                case "title": item.setTitle(text(p)); break;
                case "id": item.setUniqueKey(text(p)); break;
                case "published": case "issued": item.setPubDate(parseDate(text(p))); break;
                // published wins over updated whichever comes first, and content over summary in
                // the same way.
                case "updated": case "modified": if (item.getPubDate() == null) item.setPubDate(parseDate(text(p))); break;
                case "content": item.setDescription(text(p)); break;
                case "summary": if (item.getDescription() == null) item.setDescription(text(p)); break;
                case "author":
                    // Steps through author's child elements, keeping name and dropping the rest;
                    // the loop ends on author's own end tag, so readChildren skips nothing more.
                    while (p.nextTag() == XmlPullParser.START_TAG) {
                        String value = text(p);
                        if ("name".equals(p.getName())) {
                            item.setAuthor(value);
                        }
                    }
                    break;
            }
        }
    }
}
