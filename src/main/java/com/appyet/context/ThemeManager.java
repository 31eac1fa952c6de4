/*
 * Exposes the metadata theme and the dark-theme choice, and styles snackbars to match the action
 * bar color.
 */
package com.appyet.context;

import android.widget.TextView;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

import app.core.util.ColorUtils;

public class ThemeManager {
    public final ApplicationContext context;

    public ThemeManager(ApplicationContext context) {
        this.context = context;
    }

    public MetadataTheme getThemeSettings() {
        return context.metadata.MetadataTheme;
    }

    /** The theme preference ("Dark" or "Light"), by default the metadata's. */
    public boolean isDarkTheme() {
        return "Dark".equals(context.preferences.getTheme());
    }

    public void styleSnackbar(Snackbar snackbar) {
        // The action bar color string drives the background, and one contrast color derived from
        // the same string is used for both the message and the action text.
        String color = getThemeSettings().ActionBarBgColor;
        snackbar.getView().setBackgroundColor(ColorUtils.parseColor(color));
        int text = ColorUtils.getContrastColor(color);
        ((TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(text);
        snackbar.setActionTextColor(text);
    }
}
