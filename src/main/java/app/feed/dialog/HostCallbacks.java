/*
 * Lets a dialog trigger a host action and ask if it was handled.
 */
package app.feed.dialog;

public interface HostCallbacks {
    void onHostAction();

    boolean isHostActionHandled();
}
