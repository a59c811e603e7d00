package app.shared.fyi;

/**
 * The FYI settings subscription as the settings screen sees it (sab.gt.activity.fyi.FyiSettingsSubscription).
 */
public interface FyiSubscriptionListener {
    /** Saves the edited settings to the server configuration. */
    void refreshFyi();

    /** The current configuration, or null until it is loaded. */
    FyiSettingsSubscriptionLogic.FyiConfigurationData getFyiSettings();
}
