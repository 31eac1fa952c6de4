/*
 * Parses RDF feeds by reusing RssParser's element handling, changing only the root test and the
 * namespace whose elements count as channel and item fields.
 */
package app.feed.remote.parser;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;

public class RdfParser extends RssParser {
    public RdfParser(Context context) {
        super(context);
    }

    @Override
    protected String coreNamespace() {
        return "http://purl.org/rss/1.0/";
    }

    @Override
    protected boolean isRoot(XmlPullParser p) {
        return RDF.equals(p.getNamespace()) && "RDF".equals(p.getName());
    }
}
