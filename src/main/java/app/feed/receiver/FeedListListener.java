/*
 * Receives the broadcasts that a DownloadReceiver forwards.
 */
package app.feed.receiver;

import android.content.Intent;

public interface FeedListListener {
    void onBroadcastReceived(Intent intent);
}
