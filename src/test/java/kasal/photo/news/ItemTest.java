/*
 * Exercises the item menu opened by long-pressing a row: star, read, delete with undo, and go to
 * channel. Each action is checked against the repository's stored copy, the row's status text, the
 * drawer's count and the dark sheet's colours. Every action goes through menu() and choose(),
 * which idle so the stored change and the redraw are done before the assertions.
 */
package kasal.photo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.appyet.data.FeedItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.feed.dialog.ThemedBottomSheetDialog;
import app.feed.list.FeedArticleListFragment;

/** The item menu's actions, from a long press on a row. */
public class ItemTest extends AppTest {
    private FeedArticleListFragment list;

    private Dialog menu(int position) {
        // Takes an adapter position. The row must be laid out, or the view holder lookup returns
        // null.
        list.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private void choose(int position, int entry) {
        menu(position).findViewById(entry).performClick();
        idle();
    }

    private FeedItem stored(FeedItem item) {
        // Reads the item again from the repository, so assertions see what was stored.
        return app().repository.reloadFeedItems(List.of(item)).get(0);
    }

    private String status(int position) {
        // Indexes the RecyclerView's children, which match adapter positions only while the list
        // is scrolled to the top.
        return ((TextView) list.recyclerView.getChildAt(position).findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void starAndReadAreStoredAndShownAndTheDrawerFollows() {
        launch();
        list = refresh();
        FeedItem first = items(list).get(0);
        // The test treats adapter position 1 as the row of items(list).get(0). This list offers no
        // go-to-channel, played or download entries.
        Dialog menu = menu(1);
        assertNull(menu.findViewById(R.id.feeditem_context_menu_goto_channel));
        assertNull(menu.findViewById(R.id.feeditem_context_menu_toggle_played));
        assertNull(menu.findViewById(R.id.menu_media_download));
        choose(1, R.id.feeditem_context_menu_toggle_star);
        assertTrue(stored(first).getIsStar());
        assertTrue(status(1).contains("Starred"));
        choose(1, R.id.feeditem_context_menu_toggle_read);
        assertTrue(stored(first).getIsRead());
        assertTrue(status(1).contains("Read"));
        // After the star and read changes, the drawer title of module 1 shows the count 69.
        assertEquals("News (69)", controller.get().navigation.getMenu().findItem(1).getTitle().toString());
    }

    @Test
    public void starMarksUnreadWhenTheSettingAsksAndTheDarkSheetHasLightText() {
        // commit() writes synchronously, so the settings are in place before launch reads them.
        app().getSharedPreferences("settings", 0).edit().putBoolean("MarkUnreadOnStar", true).putString("Theme", "Dark").commit();
        launch();
        list = refresh();
        FeedItem first = items(list).get(0);
        Dialog menu = menu(1);
        assertTrue(menu instanceof ThemedBottomSheetDialog);
        // 0xDEFFFFFF is white at alpha 0xDE, which gives light text on the dark sheet.
        assertEquals(0xDEFFFFFF, ((TextView) menu.findViewById(R.id.feeditem_context_menu_toggle_star)).getCurrentTextColor());
        menu.dismiss();
        // The item is marked read first, so the star action can be seen clearing it.
        app().repository.updateRead(first, true);
        choose(1, R.id.feeditem_context_menu_toggle_star);
        assertFalse(stored(first).getIsRead());
    }

    @Test
    public void goToChannelOpensTheItemsOwnModule() {
        launch();
        refresh();
        list = (FeedArticleListFragment) open(4);
        waitFor(() -> items(list).size() > 0);
        choose(1, R.id.feeditem_context_menu_goto_channel);
        // From module 4's list, the channel entry switches to the item's own module, 1, shown in a
        // new FeedArticleListFragment.
        assertEquals(Long.valueOf(1), ((FeedArticleListFragment) content()).moduleId);
    }

    @Test
    public void deleteRemovesTheRowAndUndoBringsItBack() {
        launch();
        list = refresh();
        // the science feed's items may not be deleted
        assertEquals("Stub Science", items(list).get(0).getFeed().getTitle());
        assertNull(menu(1).findViewById(R.id.feeditem_context_menu_delete));
        // The second item is used because the first belongs to the science feed. Its row is found
        // by its adapter position.
        FeedItem first = items(list).get(1);
        choose(list.adapter.getItems().indexOf(first), R.id.feeditem_context_menu_delete);
        assertTrue(stored(first).getIsDeleted());
        // One row is gone right away, leaving 49.
        assertEquals(49, items(list).size());
        // The snackbar's undo restores the item, both in storage and on screen.
        controller.get().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> items(list).stream().anyMatch(item -> item.getFeedItemId().equals(first.getFeedItemId())));
        assertFalse(stored(first).getIsDeleted());
    }
}
