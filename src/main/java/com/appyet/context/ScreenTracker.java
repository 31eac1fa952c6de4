/*
 * Records only the most recent screen name; both setters write the same field, the enum one by its
 * constant name.
 */
package com.appyet.context;

import app.feed.core.ListConstants.TrackingScreen;

/** Stand-in for the analytics service: keeps the name of the screen shown last. */
public class ScreenTracker {
    public String currentScreen;

    public void trackScreen(String screen) {
        currentScreen = screen;
    }

    public void setCurrentScreen(TrackingScreen screen) {
        currentScreen = screen.name();
    }
}
