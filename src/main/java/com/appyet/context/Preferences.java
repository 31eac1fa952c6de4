/*
 * Reads and writes user settings in the private "settings" SharedPreferences file, falling back to
 * the metadata for layout, search mode and theme. Writes use apply, so they reach memory at once
 * and disk later.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.model.forum.ForumAccount;

/** The user's settings, kept in SharedPreferences; defaults come from the metadata. */
public class Preferences {
    public final ApplicationContext context;
    public SharedPreferences prefs;

    public Preferences(ApplicationContext context) {
        this.context = context;
        reload();
    }

    /**
     * Re-fetches the settings handle; the constructor calls it, so prefs is never null afterwards.
     */
    public void reload() {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public int getSortOrder() { return prefs.getInt("SortOrder", 0); }
    public void setSortOrder(int order) { prefs.edit().putInt("SortOrder", order).apply(); }
    public boolean isHideRead() { return prefs.getBoolean("HideRead", false); }
    public void setHideRead(boolean hide) { prefs.edit().putBoolean("HideRead", hide).apply(); }
    /**
     * Defaults to true, unlike the other flags here.
     */
    public boolean isConfirmMarkAllRead() { return prefs.getBoolean("ConfirmMarkAllRead", true); }
    public boolean isMarkUnreadOnStar() { return prefs.getBoolean("MarkUnreadOnStar", false); }
    public String getDefaultLayout() { return prefs.getString("DefaultLayout", context.metadata.MetadataSetting.DefaultLayout); }
    public int getSearchMode() { return prefs.getInt("SearchMode", context.metadata.MetadataSetting.SearchMode); }
    /**
     * Without a stored value, the metadata's IsDark flag picks "Dark" or "Light", the strings
     * ThemeManager compares against.
     */
    public String getTheme() { return prefs.getString("Theme", context.metadata.MetadataTheme.IsDark ? "Dark" : "Light"); }

    /**
     * Forum credentials are keyed per module, so module 12 uses ForumUserName12 and each forum
     * keeps its own sign-in.
     */
    public String getForumUserName(ForumAccount account) { return prefs.getString("ForumUserName" + account.moduleId, null); }
    public String getForumPassword(ForumAccount account) { return prefs.getString("ForumPassword" + account.moduleId, null); }
    public void setForumUserName(ForumAccount account, String userName) { prefs.edit().putString("ForumUserName" + account.moduleId, userName).apply(); }
    public void setForumPassword(ForumAccount account, String password) { prefs.edit().putString("ForumPassword" + account.moduleId, password).apply(); }
}
