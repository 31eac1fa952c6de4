/*
 * Forwards every intent it receives to the FeedListListener given at construction; filtering is
 * left to registration and to the listener.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadReceiver extends BroadcastReceiver {
    public FeedListListener listener;

    public DownloadReceiver(FeedListListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onBroadcastReceived(intent);
    }
}
