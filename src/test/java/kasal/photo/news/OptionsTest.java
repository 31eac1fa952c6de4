/*
 * Robolectric tests of the list's options menu. Each test picks an entry through the activity
 * shadow, confirms any dialog that follows, and then checks the store and the screen. Counts start
 * from module 1's 70 synced items. The helpers below wrap the menu click, the confirm dialog and
 * an unread count over all items.
 */
package kasal.photo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.appyet.data.FeedItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.feed.list.FeedArticleListFragment;

/** The list's options menu. */
public class OptionsTest extends AppTest {
    private FeedArticleListFragment list;

    /**
     * Clicks the entry through Robolectric, lets queued work run and returns the latest dialog,
     * which is the one the entry opened if it opened any.
     */
    private Dialog select(int id) {
        shadowOf(controller.get()).clickMenuItem(id);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * For entries that ask through a SweetAlert dialog: presses its confirm button and idles again
     * so the action reaches the store.
     */
    private void confirm(int id) {
        select(id).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
    }

    private int unread() {
        // The clause 1 = 1 is true for every row, so this counts unread items across all modules.
        return app().repository.countUnread("1 = 1", new String[0]);
    }

    @Test
    public void deleteAllReadThenAllKeepWhatMayNotBeDeletedAndUndoRestores() {
        launch();
        list = refresh();
        List<FeedItem> shown = items(list);
        app().repository.updateRead(shown.get(1), true);
        app().repository.updateStar(shown.get(2).getFeedItemId(), true);
        // Only shown.get(1) is read, so 70 − 1 = 69 items remain.
        confirm(R.id.menu_deleteallread);
        assertEquals(69, app().repository.getModuleFeedItems(1L, 100, 0).size());
        confirm(R.id.menu_delete_all);
        // the science feed's five and the starred one stay
        assertEquals(6, app().repository.getModuleFeedItems(1L, 100, 0).size());
        // The snackbar's undo brings back only what the last delete removed, so the count returns
        // to 69, not 70.
        controller.get().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals(69, app().repository.getModuleFeedItems(1L, 100, 0).size());
    }

    @Test
    public void markAllReadAsksFirstThenMarksTheModule() {
        launch();
        refresh();
        ((AlertDialog) select(R.id.menu_mark_all_read)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, unread());
        // The drawer's bracketed number is the unread count, now zero.
        assertEquals("News (0)", controller.get().navigation.getMenu().findItem(1).getTitle().toString());
    }

    @Test
    public void hideReadAndShowReadFollowThePreference() {
        launch();
        list = refresh();
        app().repository.updateRead(items(list).get(0), true);
        select(R.id.menu_hide_read);
        // Hiding read items changes the store's query, not only the rows: 70 − 1 read = 69.
        assertEquals(69, app().repository.getModuleFeedItems(1L, 100, 0).size());
        // Pausing and resuming the activity makes it show the toast about hidden read items.
        controller.pause().resume();
        assertEquals("Read articles are hidden", ShadowToast.getTextOfLatestToast());
        // The menu is rebuilt so that the show-read entry replaces hide-read.
        controller.get().invalidateOptionsMenu();
        idle();
        Menu menu = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_show_read).isVisible());
        assertFalse(menu.findItem(R.id.menu_hide_read).isVisible());
        select(R.id.menu_show_read);
        // Showing read items again brings back all 70.
        assertEquals(70, app().repository.getModuleFeedItems(1L, 100, 0).size());
    }

    @Test
    public void sortByReordersTheList() {
        launch();
        list = refresh();
        ((AlertDialog) select(R.id.menu_sortby)).getListView().performItemClick(null, 1, 1);
        // Sorting reloads the list, so the test waits for the new adapter and its rows.
        waitFor(() -> list.adapter != null && items(list).size() > 0);
        List<FeedItem> items = items(list);
        assertTrue(items.get(0).getPubDate() < items.get(items.size() - 1).getPubDate());
    }

    @Test
    public void unsubscribeCleansUpTheModuleAndPopsBack() {
        launch();
        refresh();
        // Module 2 is Podcast; it is refreshed so that unsubscribing has items to remove.
        open(2);
        refresh();
        confirm(R.id.menu_unsubscribe);
        assertEquals(0, app().repository.getModuleFeedItems(2L, 100, 0).size());
        // After unsubscribing, the screen falls back to module 1's list.
        assertEquals(Long.valueOf(1), ((FeedArticleListFragment) content()).moduleId);
        assertNull(controller.get().navigation.getMenu().findItem(2));
        // All articles counts 70 again, module 1's items, once module 2's are gone.
        assertEquals("All articles (70)", controller.get().navigation.getMenu().findItem(6).getTitle().toString());
    }

    @Test
    public void metadataSwitchesHideTheirEntries() {
        // The switches are set before launch() so the first menu is built with them; Mark all read
        // does not depend on them and stays visible.
        app().metadata.MetadataSetting.IsAllowHideRead = false;
        app().metadata.MetadataSetting.IsAllowDelete = false;
        app().metadata.MetadataSetting.IsAllowSwitchLayout = false;
        launch();
        Menu menu = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
        for (int id : new int[]{R.id.menu_hide_read, R.id.menu_show_read, R.id.menu_delete_all, R.id.menu_deleteallread, R.id.menu_layout, R.id.menu_unsubscribe}) {
            assertFalse(menu.findItem(id).isVisible());
        }
        assertTrue(menu.findItem(R.id.menu_mark_all_read).isVisible());
    }
}
