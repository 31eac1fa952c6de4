package kasal.photo.news;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.*;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.appyet.activity.forum.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

import app.core.model.forum.*;
import forum.account.*;
import forum.account.ForumAccountFragment.*;

/** The forum's jobs. */
public class ForumTest extends AppTest {
    final String OUT = "Sign in,Sign up", IN = "Messages,Conversations,Profile,Sign out";
    ForumAccountFragment f;

    String forum(String user, String password) {
        app().preferences.prefs.edit().putString("ForumUserName7", user).putString("ForumPassword7", password).apply();
        launch();
        open(7);
        return rows(0);
    }

    String stored() {
        var p = app().preferences;
        return p.getForumUserName(f.account) + "/" + p.getForumPassword(f.account);
    }

    String rows(int card) {
        f = (ForumAccountFragment) content();
        var list = (ViewGroup) ((ViewGroup) f.getView().<ViewGroup>findViewById(card == 0 ? R.id.card_account : R.id.card_forum).getChildAt(0)).getChildAt(1);
        var rows = new StringJoiner(",");
        for (int i = 0; i < list.getChildCount(); i++) rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_label)).getText());
        return rows.toString();
    }

    void click(String item) {
        var found = new ArrayList<View>();
        f.getView().findViewsWithText(found, item, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    Activity start(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    ForumSignInActivity signIn(String item, String user, String password) throws Exception {
        forum(null, null);
        click(item);
        var intent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        var a = (ForumSignInActivity) start(intent);
        a.userNameEdit.setText(user);
        a.passwordEdit.setText(password);
        a.submitButton.performClick();
        idle();
        if (a.isFinishing()) shadowOf(controller.get()).receiveResult(intent, Activity.RESULT_OK, null);
        idle();
        return a;
    }

    @Test
    public void loadSignedOut() {
        assertEquals(OUT, forum(null, null));
        assertEquals("People,Statistics", rows(1));
    }

    @Test
    public void loadSignedInDark() {
        app().preferences.prefs.edit().putString("Theme", "Dark").apply();
        assertEquals(IN, forum("alice", "wonderland"));
        var h = (AccountCard.AccountHeader) ((AccountCard) f.accountCard.getCard()).getCardHeader();
        assertEquals("alice " + f.account.user.avatarUrl, h.f_4 + " " + h.avatarUrl);
        assertEquals(0xFFFAFAFA, ((TextView) f.accountCard.findViewById(R.id.row_label)).getCurrentTextColor());
    }

    @Test
    public void signIn() throws Exception {
        signIn("Sign in", "alice", "wonderland");
        assertEquals("alice/wonderland", stored());
        assertEquals(IN, rows(0));
    }

    @Test
    public void wrongPassword() throws Exception {
        var a = signIn("Sign in", "alice", "nope");
        assertTrue(a.errorText.isShown());
        assertEquals("null/null", stored());
    }

    @Test
    public void signUp() throws Exception {
        signIn("Sign up", "dave", "secret");
        assertEquals("dave/secret", stored());
        assertEquals(IN, rows(0));
    }

    @Test
    public void screens() throws Exception {
        forum("alice", "wonderland");
        var titles = "";
        for (var item : "lens,Messages,Conversations,Profile,People,Statistics".split(",")) {
            if (item.equals("lens")) f.searchView.setQuery(item, true);
            else click(item);
            var a = (ForumListActivity) start(shadowOf(controller.get()).getNextStartedActivity());
            idle();
            titles += ((Map<?, ?>) a.listView.getItemAtPosition(0)).get("title") + ",";
        }
        assertEquals("Best lens for street photography,Your sunset shot,Photo walk planning,User name,alice,Members,", titles);
    }

    void answer(int button) {
        click("Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void signOut() {
        forum("alice", "wonderland");
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(IN, rows(0));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(OUT, rows(0));
        assertEquals("null/null", stored());
        assertFalse(app().forumManager.hasSession());
    }

    void refresh(String rows) {
        assertEquals(rows, rows(0));
        var item = new RoboMenuItem(R.id.menu_refresh);
        f.onOptionsItemSelected(item);
        var load = f.loadTask;
        f.onOptionsItemSelected(item);
        assertSame(load, f.loadTask);
        idle();
        assertEquals(rows, rows(0));
    }

    @Test
    public void refreshAndFailedLoad() {
        forum(null, null);
        var info = f.account.forumInfo;
        refresh(OUT);
        assertSame(info, f.account.forumInfo);
        controller.get().openModule("Forum", 99L, null, false, false);
        idle();
        refresh("Sign in");
    }

    String cards() {
        f.loadTask.onPostExecute(true);
        return rows(0) + "|" + rows(1);
    }

    @Test
    public void accountRules() {
        forum(null, null);
        var a = f.account;
        assertTrue(a.isGuestSearchAllowed());
        var i = a.forumInfo = new ForumInfo();
        assertEquals("Sign in|", cards());
        i.signUp = i.people = true;
        assertEquals(OUT + "|People", cards());
        a.user = new ForumUser();
        i.messages = i.statistics = true;
        assertEquals("Messages,Profile,Sign out|People,Statistics", cards());
        a.forumInfo = null;
        assertEquals("Profile,Sign out|", cards());
        assertFalse(a.isGuestSearchAllowed());
    }

    @Test
    public void managerFailures() throws Exception {
        var m = app().forumManager;
        m.getForum(7);
        assertThrows(java.io.IOException.class, () -> m.loadForumInfo(99));
        assertFalse(m.login("alice", ""));
        assertFalse(m.login("alice", "nope"));
        assertFalse(m.signOut(7));
        m.loadUser(7);
        assertNull(m.getForum(7).user);
        assertFalse(m.register(7, "alice", "x", null));
        assertEquals(401, assertThrows(ForumManager.StatusException.class, () -> m.list(7, "messages")).status);
        m.session = "stale";
        m.loadUser(7);
        assertFalse(m.hasSession());
    }
}
