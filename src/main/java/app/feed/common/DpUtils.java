/*
 * Converts dp to whole pixels; 16 dp at density 2.625 gives 42.
 */
package app.feed.common;

import android.content.Context;

public class DpUtils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
