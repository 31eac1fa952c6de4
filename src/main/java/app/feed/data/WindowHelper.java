/*
 * Makes the window resize to stay above the soft keyboard.
 */
package app.feed.data;

import android.app.Activity;
import android.view.WindowManager;

public class WindowHelper {
    /** Keeps the window's soft input mode after a configuration change. */
    public static void update(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
