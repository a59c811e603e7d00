package authkey;

/**
 * The settings of the authenticator (key) features, kept by the app's configuration
 * (app.shared.persistent.AppConfig implements it): logging, QA and simulation switches, and the
 * user's answers to the recovery and activation prompts.
 */
public interface AuthKeySettings {
    boolean isLoggingEnabled();

    boolean isAuthKeyQaMode();

    int getAuthKeySleep();

    boolean isSimulateSlowRecoveryCheck();

    void resetSimulationFlags();

    boolean isUuidChanged();

    void setUuidRecoveryNeeded(boolean needed);

    void setRecoveryNeeded(boolean needed);

    boolean getLorvaViaUuidRecoveryDeclined();

    boolean getIxneDexDialogDeclined();

    void setIxneDexDialogDeclined(boolean declined);

    boolean getLorvaViaPinNumbersOnly();

    int bingoShownCount();

    boolean isExtendedLog();

    void setUuidRecoveryDeclined(boolean declined);

    void setUuidChanged(boolean changed);

    boolean isPublicNetwork();
}
