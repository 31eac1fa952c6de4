/*
 * Builds what a list row shows from a feed item: its image links, from the thumbnail and the
 * description's HTML, and a status line of localized strings. FeedItemAdapter uses the image list
 * both to pick a row's view type and to fill its thumbnails.
 */
package app.feed.list;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kasal.photo.news.R;

/** What the list rows share: their images and the status line of an item. */
public class ListItemHelper {
    /**
     * Captures the src value of each img tag, quoted with single or double quotes, ignoring case.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    public final Context context;

    public ListItemHelper(Context context) {
        this.context = context;
    }

    public List<String> getImages(FeedItem item) {
        List<String> images = new ArrayList<>();
        // The thumbnail always comes first; description images follow in document order, skipping
        // any already present, including the thumbnail itself.
        if (item.getThumbnail() != null) {
            images.add(item.getThumbnail());
        }
        if (item.getDescription() != null) {
            Matcher m = IMAGE.matcher(item.getDescription());
            while (m.find()) {
                if (!images.contains(m.group(1))) images.add(m.group(1));
            }
        }
        return images;
    }

    public void showImage(SimpleDraweeView view, String url) {
        if (view == null) {
            return;
        }
        // A null link hides the view instead of showing a blank image.
        view.setVisibility(url == null ? View.GONE : View.VISIBLE);
        if (url != null) {
            view.setImageURI(Uri.parse(url));
        }
    }

    /** Starred, read or unread, played, and the media download's state. */
    public String getStatus(FeedItem item) {
        List<String> parts = new ArrayList<>();
        if (item.getIsStar()) parts.add(context.getString(R.string.starred));
        parts.add(context.getString(item.getIsRead() ? R.string.read : R.string.unread));
        Integer position = item.getEnclosureCurrentPosition(), duration = item.getEnclosureDuration();
        // Played means a started enclosure whose duration is unknown or reached: position 300 with
        // duration 300 counts, position 120 with duration 300 does not.
        if (item.getEnclosureLink() != null && position != null && position > 0 && (duration == null || duration == 0 || position >= duration)) {
            parts.add(context.getString(R.string.played));
        }
        if (item.DownloadState >= 0) {
            String[] states = context.getResources().getStringArray(R.array.download_states);
            // A state past the end of the string array shows as an empty string.
            String state = item.DownloadState < states.length ? states[item.DownloadState] : "";
            // Rounded percent, with negative values shown as 0: 42.6 appends 43% to the state
            // text.
            parts.add(item.DownloadState == Download.STATE_DOWNLOADING ? state + " " + Math.round(Math.max(item.PercentDownloaded, 0)) + "%" : state);
        }
        return TextUtils.join(" · ", parts);
    }
}
