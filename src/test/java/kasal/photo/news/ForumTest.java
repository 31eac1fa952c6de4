/*
 * Checks the forum module, id 7, through MainActivity against the stub forum server. It covers
 * which rows the account and tools cards show in each sign-in state, the sign-in, sign-up and
 * sign-out flows, and the list screens. It also covers action bar icon tints and ForumManager's
 * failure handling. Helpers read card rows as comma-joined labels and click rows by their text.
 * They start by hand the activities MainActivity asks for, because Robolectric only records those
 * intents. Credentials are seeded into preferences before launch.
 */
package kasal.photo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.forum.ForumListActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringJoiner;

import app.core.model.forum.ForumAccount;
import app.core.model.forum.ForumInfo;
import app.core.model.forum.ForumUser;
import forum.account.ForumAccountFragment;
import forum.account.ForumAccountFragment.AccountCard;
import forum.account.ForumManager;

/** The forum module's jobs, from MainActivity. */
public class ForumTest extends AppTest {
    /**
     * Label strings in the form rows() joins them, for the account card when signed out and when
     * signed in.
     */
    final String SIGNED_OUT = "Sign in,Sign up", SIGNED_IN = "Messages,Conversations,Profile,Sign out";
    ForumAccountFragment fragment;

    String openForum(String user, String password) {
        // The keys carry the module id 7. A null value removes the key, so openForum(null, null)
        // starts signed out.
        app().preferences.prefs.edit().putString("ForumUserName7", user).putString("ForumPassword7", password).apply();
        launch();
        open(7);
        return rows(0);
    }

    String stored() {
        Preferences preferences = app().preferences;
        // Reads back what the preferences hold for the shown account; "null/null" means nothing is
        // stored.
        return preferences.getForumUserName(fragment.account) + "/" + preferences.getForumPassword(fragment.account);
    }

    /** The labels of the account card's (0) or the tools card's (1) rows. */
    String rows(int card) {
        fragment = (ForumAccountFragment) content();
        ViewGroup cardView = fragment.getView().findViewById(card == 0 ? R.id.card_account : R.id.card_forum);
        // Each card's rows sit in the second child of the card's first child. An empty card gives
        // an empty string.
        ViewGroup list = (ViewGroup) ((ViewGroup) cardView.getChildAt(0)).getChildAt(1);
        StringJoiner rows = new StringJoiner(",");
        for (int i = 0; i < list.getChildCount(); i++) rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_label)).getText());
        return rows.toString();
    }

    void click(String item) {
        ArrayList<View> found = new ArrayList<>();
        // Matches the first view whose text contains item and clicks its parent, the row that
        // holds the label.
        fragment.getView().findViewsWithText(found, item, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    Activity start(Intent intent) throws Exception {
        // Builds and sets up the activity class named in the intent, passing it the intent.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    ForumSignInActivity signIn(String item, String user, String password) throws Exception {
        openForum(null, null);
        click(item);
        // MainActivity asks for a result, so the intent is taken from the for-result queue and the
        // answer is delivered by hand below.
        Intent intent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        ForumSignInActivity screen = (ForumSignInActivity) start(intent);
        screen.userNameEdit.setText(user);
        screen.passwordEdit.setText(password);
        screen.submitButton.performClick();
        idle();
        // The screen finishes only on success. In that case RESULT_OK is fed back as if the screen
        // had returned, and the second idle lets the account reload. On failure the screen stays
        // open and no result is sent.
        if (screen.isFinishing()) shadowOf(controller.get()).receiveResult(intent, Activity.RESULT_OK, null);
        idle();
        return screen;
    }

    @Test
    public void loadSignedOut() {
        assertEquals(SIGNED_OUT, openForum(null, null));
        assertEquals("People,Statistics", rows(1));
    }

    @Test
    public void loadSignedInWithTheDarkLayouts() {
        // The theme is set before openForum launches, so the first layout already uses it.
        app().preferences.prefs.edit().putString("Theme", "Dark").apply();
        assertEquals(SIGNED_IN, openForum("alice", "wonderland"));
        AccountCard.AccountHeader header = (AccountCard.AccountHeader) ((AccountCard) fragment.accountCard.getCard()).getCardHeader();
        assertEquals("alice " + fragment.account.user.avatarUrl, header.f_4 + " " + header.avatarUrl);
        // The row text is near white under the dark theme.
        assertEquals(0xFFFAFAFA, ((TextView) fragment.accountCard.findViewById(R.id.row_label)).getCurrentTextColor());
    }

    @Test
    public void signInStoresTheCredentialsAndReloads() throws Exception {
        signIn("Sign in", "alice", "wonderland");
        // A successful sign-in stores exactly what was typed.
        assertEquals("alice/wonderland", stored());
        assertEquals(SIGNED_IN, rows(0));
    }

    @Test
    public void wrongPasswordShowsAnErrorAndStoresNothing() throws Exception {
        ForumSignInActivity screen = signIn("Sign in", "alice", "nope");
        // The error shows on the sign-in screen, and no credentials reach the preferences.
        assertTrue(screen.errorText.isShown());
        assertEquals("null/null", stored());
    }

    @Test
    public void signUpRegistersThenSignsIn() throws Exception {
        // Sign up registers a new user and then signs in with the same credentials.
        signIn("Sign up", "dave", "secret");
        assertEquals("dave/secret", stored());
        assertEquals(SIGNED_IN, rows(0));
    }

    @Test
    public void eachScreenListsItsData() throws Exception {
        openForum("alice", "wonderland");
        String titles = "";
        for (String item : "lens,Messages,Conversations,Profile,People,Statistics".split(",")) {
            // Submitting a search query starts a list screen, just as clicking a row does.
            if (item.equals("lens")) fragment.searchView.setQuery(item, true);
            else click(item);
            // Each action starts ForumListActivity, and the title of its first row shows which
            // data it loaded.
            ForumListActivity screen = (ForumListActivity) start(shadowOf(controller.get()).getNextStartedActivity());
            idle();
            titles += ((Map<?, ?>) screen.listView.getItemAtPosition(0)).get("title") + ",";
        }
        assertEquals("Best lens for street photography,Your sunset shot,Photo walk planning,User name,alice,Members,", titles);
    }

    int tint(int item) throws Exception {
        Drawable icon = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(item).getIcon();
        // The tint sits in BitmapDrawable's private constant state, so it is read through
        // reflection on mBitmapState and then its mTint.
        Field state = BitmapDrawable.class.getDeclaredField("mBitmapState");
        state.setAccessible(true);
        Field tint = state.getType().getDeclaredField("mTint");
        tint.setAccessible(true);
        return ((ColorStateList) tint.get(state.get(icon))).getDefaultColor();
    }

    @Test
    public void iconsContrastWithTheActionBar() throws Exception {
        openForum(null, null);
        // Each pair is an action bar colour and the icon tint expected on it: grey on white and
        // white on indigo. The colour string also serves as the assertion message.
        for (String[] c : new String[][] {{"#FFFFFF", "#757575"}, {"#3F51B5", "#FFFFFF"}}) {
            app().metadata.MetadataTheme.ActionBarBgColor = c[0];
            // Rebuilding the menu makes the activity tint the icons again from the new colour.
            controller.get().invalidateOptionsMenu();
            idle();
            assertEquals(c[0], Color.parseColor(c[1]), tint(R.id.menu_refresh));
            assertEquals(c[0], Color.parseColor(c[1]), tint(R.id.menu_search));
        }
    }

    void answerSignOut(int button) {
        click("Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void signOutNoKeepsAndYesClears() {
        openForum("alice", "wonderland");
        answerSignOut(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(SIGNED_IN, rows(0));
        answerSignOut(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SIGNED_OUT, rows(0));
        assertEquals("null/null", stored());
        // Answering yes also ends the manager's session, not only the stored credentials.
        assertFalse(app().forumManager.hasSession());
    }

    void refreshTwice(String rows) {
        assertEquals(rows, rows(0));
        RoboMenuItem item = new RoboMenuItem(R.id.menu_refresh);
        fragment.onOptionsItemSelected(item);
        ForumAccountFragment.LoadAccountTask load = fragment.loadTask;
        fragment.onOptionsItemSelected(item);
        // A second refresh while the first load runs must reuse the same task rather than start
        // another.
        assertSame(load, fragment.loadTask);
        idle();
        assertEquals(rows, rows(0));
    }

    @Test
    public void refreshRunsOneLoadAndAFailedLoadLeavesTheScreenUsable() {
        openForum(null, null);
        ForumInfo info = fragment.account.forumInfo;
        refreshTwice(SIGNED_OUT);
        // The forum info object is kept across the refresh, so it is not fetched again.
        assertSame(info, fragment.account.forumInfo);
        // a forum module without an address fails to load
        app().metadata.MetadataModules.get(6).Link = null;
        // Clearing the cached accounts makes the reopened module load from scratch, so the load
        // reaches the missing address.
        app().forumManager.forums.clear();
        controller.get().openModule("Forum", 7L, null, false, false);
        idle();
        // After the failed load only Sign in is shown, and a refresh still runs a single load.
        refreshTwice("Sign in");
    }

    String cards() {
        // Calling onPostExecute directly redraws both cards from the account as edited, without a
        // network load.
        fragment.loadTask.onPostExecute(true);
        return rows(0) + "|" + rows(1);
    }

    @Test
    public void accountItemsFollowTheSwitches() {
        openForum(null, null);
        ForumAccount account = fragment.account;
        assertTrue(account.isGuestSearchAllowed());
        ForumInfo info = account.forumInfo = new ForumInfo();
        // Trace: with all switches off, only Sign in shows and there are no tools. Turning on
        // sign-up and people adds Sign up and People. With a user plus messages and statistics,
        // Messages, Profile and Sign out replace the sign-in rows, and Conversations stays hidden.
        // Without forum info, only Profile and Sign out remain.
        assertEquals("Sign in|", cards());
        info.signUp = info.people = true;
        assertEquals(SIGNED_OUT + "|People", cards());
        account.user = new ForumUser();
        info.messages = info.statistics = true;
        assertEquals("Messages,Profile,Sign out|People,Statistics", cards());
        account.forumInfo = null;
        assertEquals("Profile,Sign out|", cards());
        assertFalse(account.isGuestSearchAllowed());
    }

    @Test
    public void managerFailurePaths() throws Exception {
        ForumManager manager = app().forumManager;
        // Records module 7 as current, which login needs because it takes no module id.
        manager.getForum(7);
        // No module 99 exists, so the address lookup fails before any connection is made.
        assertThrows(IOException.class, () -> manager.loadForumInfo(99));
        // An empty password returns false without a request. A wrong password gets a client error,
        // which also gives false.
        assertFalse(manager.login("alice", ""));
        assertFalse(manager.login("alice", "nope"));
        // There is no session yet, so signOut and loadUser return without a request.
        assertFalse(manager.signOut(7));
        manager.loadUser(7);
        assertNull(manager.getForum(7).user);
        // The stub refuses this registration with a client error, so the call returns false rather
        // than throwing.
        assertFalse(manager.register(7, "alice", "x", null));
        // Listing needs a session, so the 401 surfaces as a StatusException carrying its status.
        assertEquals(401, assertThrows(ForumManager.StatusException.class, () -> manager.list(7, "messages")).status);
        // An unknown token gets a 401 in loadUser, which clears the session.
        manager.session = "stale";
        manager.loadUser(7);
        assertFalse(manager.hasSession());
    }
}
