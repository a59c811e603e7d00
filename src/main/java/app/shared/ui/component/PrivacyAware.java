package app.shared.ui.component;

/**
 * Interface for views that support a privacy rendering mode.
 */
public interface PrivacyAware {
    /** Turn privacy mode on or off. */
    void privacyMode(boolean enabled);
    /** Returns true if privacy mode is on. */
    boolean privacyMode();
}
