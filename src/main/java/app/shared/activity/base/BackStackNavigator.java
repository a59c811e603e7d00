package app.shared.activity.base;

/**
 * Navigation contract that allows a caller to step
 * back one screen.
 */
public interface BackStackNavigator {
    /** Pops the current screen, returning to the previous one. */
    void popBackStack();
}
