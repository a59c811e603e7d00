package app.activity.base;

/**
 * Something on screen that can rebuild its content from the current state (navigation menus,
 * bottom bars, search subscriptions).
 */
public interface Refreshable {
    void refresh();
}
