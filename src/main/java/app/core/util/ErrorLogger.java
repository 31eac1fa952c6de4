/*
 * Writes errors and debug text to the Android log under one tag.
 */
package app.core.util;

import android.util.Log;

public class ErrorLogger {
    public static void log(Throwable e) {
        Log.e("News", String.valueOf(e.getMessage()), e);
    }

    public static void debug(String message) {
        Log.d("News", message);
    }
}
