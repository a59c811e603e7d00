package login;

import account.AllocationDataHolder;

/**
 * Account and session data read after a successful login.
 */
public interface AccountInfo {
    String getDisplayName();
    String getUsername();
    String getClientId();
    String getServerHost();
    boolean isSecureConnection();
    String getRegion();
    String getSessionId();
    String getAccountNumber();
    String getUserAgent();
    boolean isDemoAccount();
    String getLocale();
    int getProtocolVersion();
    int getBuildNumber();
    /**
     * Boxed, so it can be null when no port is present.
     */
    Integer getServerPort();
    String getClientVersion();
    /**
     * A new holder may be built on each call.
     */
    AllocationDataHolder getAllocationData();
    String getLoginToken();
    String getRedirectUrl();
    int getRetryCount();
    String getAuthSecret();
    String getServerUrl();
    String getSubscriptionId();
    String getDeviceId();
    int getTimeoutSeconds();
    String getMessageText();
    String getFeatureFlags();
    String getPartnerCode();
    String getAppName();
    String getExternalId();
    String getTransactionId();
    int getSequenceNumber();
    String getOrganization();

    // ---- the session part of the login reply (LoginSubscription.startLogin)

    String loginResult();

    int heartbeatInterval();

    int heartbeatTimeout();

    String reconnect();

    String serverName();

    String waterMark();

    /** "n" optional, "f" forced, "sn" silent upgrade (UpgradeTypes); empty without one. */
    String upgradeType();

    String upgradeMessage();

    String upgradeUrl();

    boolean readOnly();

    int snapshotRefreshTimeout();

    int refreshTimeout();

    boolean whiteLabeledUser();

    String shortName();

    String name();

    String logoUrl();

    /** The features the server enables for the session. */
    String features();

    /** The market data subscriptions of the user, for the subscription manager. */
    String getSubscriptionInfo();
}
