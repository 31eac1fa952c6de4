/*
 * A runnable test that starts the app as the launcher does, pulls to refresh and prints what the
 * screen shows to standard output. It prints the toolbar title, each drawer entry and each visible
 * row as title, feed title and status. print() is static and reads only the activity it is given.
 */
package kasal.photo.news;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.feed.list.FeedArticleListFragment;

/** The start command: launches MainActivity from its launcher intent, pulls to refresh, and prints what the screen shows. */
public class StartRunner extends AppTest {
    @Test
    public void start() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        FeedArticleListFragment list = (FeedArticleListFragment) content();
        list.onRefresh();
        // Waits until the refresh has put more than one entry in the adapter before printing.
        waitFor(() -> list.adapter != null && list.adapter.getItemCount() > 1);
        print(controller.get());
    }

    public static void print(MainActivity activity) {
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        Menu drawer = activity.navigation.getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("Drawer: " + drawer.getItem(i).getTitle());
        }
        RecyclerView rows = activity.findViewById(R.id.feeditem_recycler);
        // A layout without the recycler prints no rows.
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Only rows with a title are printed; such a row must also hold feed_title and status
            // TextViews, or text() fails.
            if (row.findViewById(R.id.title) != null) {
                System.out.println("Row: " + text(row, R.id.title) + " | " + text(row, R.id.feed_title) + " | " + text(row, R.id.status));
            }
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
