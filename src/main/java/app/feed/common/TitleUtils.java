/*
 * Gives a module's toolbar title, falling back to the app name when the name is null.
 */
package app.feed.common;

import android.content.Context;

public class TitleUtils {
    /** A module's name as the toolbar shows it. */
    public static String getDisplayName(Context context, String name) {
        return name == null ? context.getString(kasal.photo.news.R.string.app_name) : name;
    }
}
