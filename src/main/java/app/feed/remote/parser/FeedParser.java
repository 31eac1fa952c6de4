/*
 * Fetches a feed over HTTP and walks its XML with a pull parser, leaving the format to subclasses:
 * isRoot accepts the document element, isItem and isContainer decide where items start, and
 * element reads any other element. parse builds a fresh Feed with an empty item list, and any
 * fetch or parse failure becomes a Failed result with no feed.
 */
package app.feed.remote.parser;

import android.content.Context;
import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.core.util.ErrorLogger;

public abstract class FeedParser {
    protected static final String DC = "http://purl.org/dc/elements/1.1/";
    protected static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";
    protected static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    /**
     * Tried in order: RFC 822 style with a numeric offset, then with a zone name, then ISO with a
     * numeric offset, then date only.
     */
    private static final String[] DATE_FORMATS = {"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd"};

    protected final Context context;

    protected FeedParser(Context context) {
        this.context = context;
    }

    protected abstract boolean isRoot(XmlPullParser p);

    protected abstract boolean isContainer(XmlPullParser p);

    protected abstract boolean isItem(XmlPullParser p);

    /**
     * Called at an element's start tag; it may consume through the matching end tag, otherwise
     * readChildren skips the rest.
     */
    protected abstract void element(XmlPullParser p, String ns, String name, Feed feed, FeedItem item) throws Exception;

    public ParseResult parse(Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = open(feed.getLink());
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser p = Xml.newPullParser();
                p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                p.setInput(in, null);
                if (p.nextTag() != XmlPullParser.START_TAG || !isRoot(p)) {
                    return new ParseResult(ParseResult.ParseStatus.Failed, null);
                }
                Feed result = new Feed();
                result.setFeedItems(new ArrayList<FeedItem>());
                readChildren(p, result, null);
                return new ParseResult(ParseResult.ParseStatus.Success, result);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            return new ParseResult(ParseResult.ParseStatus.Failed, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String link) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        // getResponseCode sends the request; any status of 300 or more, including redirects that
        // were not followed, fails the feed.
        if (c.getResponseCode() >= 300) {
            c.disconnect();
            throw new IOException("HTTP " + c.getResponseCode() + " for " + link);
        }
        return c;
    }

    /**
     * Consumes everything up to the end tag that closes the current element; every child start tag
     * is fully consumed inside the loop, so the first END_TAG seen is that closing one.
     */
    protected void readChildren(XmlPullParser p, Feed feed, FeedItem item) throws Exception {
        int event;
        while ((event = p.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document");
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            int depth = p.getDepth();
            // Items are only recognised outside an item, so a nested item tag is passed to element
            // instead.
            if (item == null && isItem(p)) {
                FeedItem newItem = new FeedItem();
                readChildren(p, feed, newItem);
                finish(newItem);
                feed.getFeedItems().add(newItem);
            } else if (item == null && isContainer(p)) {
                readChildren(p, feed, null);
            } else {
                element(p, p.getNamespace(), p.getName(), feed, item);
                // At the child's own END_TAG, element already consumed it; otherwise text reads
                // and drops the rest.
                if (p.getEventType() != XmlPullParser.END_TAG || p.getDepth() != depth) {
                    text(p);
                }
            }
        }
    }

    private static void finish(FeedItem item) {
        // Entries with no id, or an empty one, are keyed by their link.
        if (item.getUniqueKey() == null || item.getUniqueKey().isEmpty()) {
            item.setUniqueKey(item.getLink());
        }
    }

    /**
     * Returns an element's inner content with nested tags rebuilt as markup: content holding <b
     * class="x">Hi</b> gives that markup back. Text comes back unescaped, attribute quotes become
     * &quot;, and an empty element gives an empty string.
     */
    protected static String text(XmlPullParser p) throws Exception {
        StringBuilder sb = new StringBuilder();
        int depth = p.getDepth();
        while (true) {
            int event = p.next();
            if (event == XmlPullParser.TEXT) {
                sb.append(p.getText());
            } else if (event == XmlPullParser.START_TAG) {
                sb.append('<').append(p.getName());
                for (int i = 0; i < p.getAttributeCount(); i++) {
                    sb.append(' ').append(p.getAttributeName(i)).append("=\"")
                            .append(p.getAttributeValue(i).replace("\"", "&quot;")).append('"');
                }
                sb.append('>');
            } else if (event == XmlPullParser.END_TAG) {
                // An END_TAG has the same depth as its start tag, so this one closes the element
                // text started in.
                if (p.getDepth() == depth) {
                    return sb.toString().trim();
                }
                sb.append("</").append(p.getName()).append('>');
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document");
            }
        }
    }

    protected static Long parseDate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String s = value.trim().replaceAll("\\s+", " ");
        if (s.matches("\\d{4}-\\d\\d-\\d\\dT.*")) {
            // ISO strings are reshaped for SimpleDateFormat: fractional seconds are dropped, a
            // trailing Z becomes +0000 and +02:00 becomes +0200.
            s = s.replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        }
        for (String format : DATE_FORMATS) {
            SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition pos = new ParsePosition(0);
            Date date = f.parse(s, pos);
            // The whole string must be consumed, so trailing text makes a format fail and the next
            // one is tried; if none fits the result is null.
            if (date != null && pos.getIndex() == s.length()) {
                return date.getTime();
            }
        }
        return null;
    }
}
