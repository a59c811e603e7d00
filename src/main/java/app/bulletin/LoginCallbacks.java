package app.bulletin;

/**
 * Marks the screens of the login flow: while one of them is on top, bulletins and notification
 * counters are not shown.
 */
public interface LoginCallbacks {
}
