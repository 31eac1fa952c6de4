/*
 * Parses colour strings and picks a readable text colour to draw on them.
 */
package app.core.util;

import android.graphics.Color;

public class ColorUtils {
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /** White (-1) on a dark colour, black on a light one. */
    public static int getContrastColor(String color) {
        int c = parseColor(color);
        // Weighted brightness from 0 to 1; for #808080 each channel is 128, giving 128/255 ≈
        // 0.502, so black is chosen.
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
