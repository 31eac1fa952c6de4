/*
 * Robolectric tests of how the article list is laid out and moved. They cover picking each layout,
 * searching from the menu, from the app bar field and from a list without a module, scrolling that
 * hides or shows the toolbar and mini player, and rotation. Each test starts from launch() and
 * usually refresh(), then works on the fragment kept in the field. After a search the content area
 * holds a new fragment, read again through content().
 */
package kasal.photo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.feed.core.ListConstants.DisplayType;
import app.feed.list.FeedArticleListFragment;
import app.feed.list.LayoutPickerFragment;

/** Layouts, search, scrolling and rotation of a list. */
public class ScreenTest extends AppTest {
    /**
     * Set by each test; drag() scrolls this fragment's recycler.
     */
    private FeedArticleListFragment list;

    @Test
    public void layoutPickerLaysTheListOutAgainAndStoresTheChoice() {
        launch();
        list = refresh();
        // Expected span count for each entry of LayoutPickerFragment.LAYOUTS, in the same order.
        int[] spans = {1, 1, 3, 3, 2, 1, 2, 3, 1, 2, 3, 1};
        for (int i = 0; i < LayoutPickerFragment.LAYOUTS.length; i++) {
            // The picker is opened again for each layout, and the entry at the same index is
            // chosen.
            shadowOf(controller.get()).clickMenuItem(R.id.menu_layout);
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
            idle();
            assertEquals(LayoutPickerFragment.LAYOUTS[i], list.module.getLayout());
            assertEquals(spans[i], ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
            // After each relayout the first item must still sit at adapter position 1 with its
            // title shown.
            TextView title = list.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title);
            assertEquals(items(list).get(0).getTitle(), title.getText().toString());
        }
        // A fresh activity must come up with the stored layout, CARD_FLAT, and not a default.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        FeedArticleListFragment restarted = (FeedArticleListFragment) content();
        waitFor(() -> restarted.module != null);
        assertEquals("CARD_FLAT", restarted.module.getLayout());
    }

    @Test
    public void searchOpensMatchesSavesTheQueryAndSuggestionsSubmit() {
        launch();
        list = refresh();
        list.searchMenuItem.expandActionView();
        // Submitting replaces the list with a search list in the content area.
        list.searchView.setQuery("science", true);
        idle();
        FeedArticleListFragment search = (FeedArticleListFragment) content();
        waitFor(() -> items(search).size() > 0);
        assertEquals(DisplayType.Search, search.displayType);
        // Six items match science among module 1's 70.
        assertEquals(6, items(search).size());
        Uri suggestions = Uri.parse("content://kasal.photo.news.suggestion.provider/suggestions");
        // The suggestions provider must hold one row, the saved query, before the suggestion part
        // goes on.
        waitFor(() -> {
            Cursor c = app().getContentResolver().query(suggestions, null, null, null, null);
            return c != null && c.getCount() == 1;
        });
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "suggest_text_1"});
        cursor.addRow(new Object[]{1, "tech"});
        // The suggestions adapter is replaced with a one-row cursor in the id and suggest_text_1
        // columns, so position 0 holds tech.
        search.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(controller.get(), 0, cursor, new String[0], new int[0], 0));
        // Clicking a suggestion submits its text as a new search.
        search.onSuggestionClick(0);
        idle();
        assertEquals("tech", ((FeedArticleListFragment) content()).searchTerm);
    }

    @Test
    public void searchModeTwoOpensSearchFromTheAppBarField() {
        // Search mode 2 is written before launch() so the first menu uses it: the menu entry is
        // hidden and the app bar field is shown.
        app().getSharedPreferences("settings", 0).edit().putInt("SearchMode", 2).commit();
        launch();
        list = (FeedArticleListFragment) content();
        assertFalse(list.searchMenuItem.isVisible());
        View field = controller.get().findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, field.getVisibility());
        // A click on the field expands the search action view of the hidden menu entry.
        field.performClick();
        assertTrue(list.searchMenuItem.isActionViewExpanded());
    }

    @Test
    public void searchFromAListWithoutModule() {
        launch();
        refresh();
        // Module 6 is All articles; searching from it still yields a search list.
        list = (FeedArticleListFragment) open(6);
        list.onQueryTextSubmit("News item 1");
        idle();
        assertEquals(DisplayType.Search, ((FeedArticleListFragment) content()).displayType);
    }

    /**
     * Wraps the programmatic scroll between a touch down and up at the same point, so the list
     * sees a touch around the scroll; a positive dy moves toward later rows.
     */
    private void drag(int dy) {
        long t = SystemClock.uptimeMillis();
        list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        list.recyclerView.scrollBy(0, dy);
        list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 300, 0));
        idle();
    }

    @Test
    public void scrollingUpHidesToolbarAndMiniPlayerAndDownShowsThem() {
        MainActivity activity = launch();
        list = refresh();
        BottomSheetBehavior<?> player = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet_frame));
        // Scrolling 600 pixels toward later rows hides the toolbar and the mini player; 300 back
        // shows them again, with the player collapsed rather than expanded.
        drag(600);
        assertFalse(activity.isToolbarVisible());
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, player.getState());
        drag(-300);
        assertTrue(activity.isToolbarVisible());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, player.getState());
    }

    @Test
    public void rotationLaysTheListOutAgainAndKeepsTheFirstVisibleItem() {
        launch();
        list = refresh();
        // The list is scrolled away from the top so that keeping the first visible item is a real
        // check.
        list.recyclerView.scrollToPosition(20);
        idle();
        GridLayoutManager before = (GridLayoutManager) list.recyclerView.getLayoutManager();
        Long first = list.adapter.getItem(before.findFirstVisibleItemPosition()).getFeedItemId();
        // The landscape qualifier plus configurationChange give a new configuration; the list must
        // get a new layout manager yet keep the same first visible item.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app().getResources().getConfiguration());
        idle();
        GridLayoutManager after = (GridLayoutManager) list.recyclerView.getLayoutManager();
        assertTrue(after != before);
        assertEquals(first, list.adapter.getItem(after.findFirstVisibleItemPosition()).getFeedItemId());
    }
}
