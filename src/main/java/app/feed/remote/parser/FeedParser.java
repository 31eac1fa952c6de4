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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.util.ErrorLogger;

public abstract class FeedParser {
    protected static final String DC = "http://purl.org/dc/elements/1.1/";
    protected static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";
    protected static final String MEDIA = "http://search.yahoo.com/mrss/";
    protected static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final Pattern IMG = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final String[] DATE_FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z", "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm:ss", "EEE, d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    protected final Context context;

    protected FeedParser(Context context) {
        this.context = context;
    }

    protected abstract boolean isRoot(XmlPullParser p);

    protected abstract boolean isContainer(XmlPullParser p);

    protected abstract boolean isItem(XmlPullParser p);

    protected abstract void element(XmlPullParser p, String ns, String name, Feed feed, FeedItem item) throws Exception;

    public ParseResult parse(Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = open(feed.getLink());
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser p = Xml.newPullParser();
                p.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
                p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                p.setInput(in, null);
                for (String[] e : new String[][]{{"nbsp", "\u00a0"}, {"hellip", "\u2026"}, {"mdash", "\u2014"},
                        {"ndash", "\u2013"}, {"rsquo", "\u2019"}, {"lsquo", "\u2018"}, {"ldquo", "\u201c"}, {"rdquo", "\u201d"}}) {
                    p.defineEntityReplacementText(e[0], e[1]);
                }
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
        for (int redirects = 0; redirects < 5; redirects++) {
            HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setInstanceFollowRedirects(true);
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                link = new URL(new URL(link), location).toString();
                c.disconnect();
                continue;
            }
            if (code >= 300) {
                c.disconnect();
                throw new IOException("HTTP " + code + " for " + link);
            }
            return c;
        }
        throw new IOException("Too many redirects: " + link);
    }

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
            if (item == null && isItem(p)) {
                FeedItem newItem = new FeedItem();
                readChildren(p, feed, newItem);
                finish(newItem);
                feed.getFeedItems().add(newItem);
            } else if (item == null && isContainer(p)) {
                readChildren(p, feed, null);
            } else {
                String ns = p.getNamespace();
                if (MEDIA.equals(ns) && item != null) {
                    media(p, feed, item);
                } else {
                    element(p, ns, p.getName(), feed, item);
                }
                if (p.getEventType() != XmlPullParser.END_TAG || p.getDepth() != depth) {
                    text(p);
                }
            }
        }
    }

    private void media(XmlPullParser p, Feed feed, FeedItem item) throws Exception {
        String name = p.getName();
        String url = p.getAttributeValue(null, "url");
        String type = p.getAttributeValue(null, "type");
        if ("group".equals(name)) {
            readChildren(p, feed, item);
        } else if (url != null && item.getThumbnail() == null && ("thumbnail".equals(name) || ("content".equals(name)
                && ("image".equals(p.getAttributeValue(null, "medium")) || (type != null && type.startsWith("image/")))))) {
            item.setThumbnail(url);
        }
    }

    private static void finish(FeedItem item) {
        if (item.getUniqueKey() == null || item.getUniqueKey().isEmpty()) {
            item.setUniqueKey(item.getLink());
        }
        if (item.getThumbnail() == null && item.getDescription() != null) {
            Matcher m = IMG.matcher(item.getDescription());
            if (m.find()) {
                item.setThumbnail(m.group(1));
            }
        }
    }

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
            s = s.replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        }
        for (String format : DATE_FORMATS) {
            SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition pos = new ParsePosition(0);
            Date date = f.parse(s, pos);
            if (date != null && pos.getIndex() == s.length()) {
                return date.getTime();
            }
        }
        return null;
    }
}
