package control;

/**
 * Receives login progress, the final result and errors, and supplies the telemetry data being
 * collected.
 */
public interface LoginTelemetryCallback {
    void reportStatus(String message);

    void reportResult(LoginTelemetryDataHolder result, boolean passed, String failCode);

    void reportError(String message);

    LoginTelemetryDataHolder getTelemetry();

    /** The holder of the attempt being collected (a new one after each reported result). */
    default LoginTelemetryDataHolder createHolder() {
        return getTelemetry();
    }

    /** The session token of the user the reports are about (LoginTelemetryBase). */
    default void setUser(String userSession) {
        getTelemetry().setUser(userSession);
    }

    /** The OAuth authorization id of the attempt (OauthDhRestAPI). */
    default void setAuthId(String authId) {
        getTelemetry().setAuthId(authId);
    }

    /** The (encrypted) user name of the attempt. */
    default void setUserName(String userName) {
        getTelemetry().setUserName(userName);
    }

    /** Reports an attempt against the given SSO server: the holder is tagged with it. */
    default void report(LoginTelemetryDataHolder holder, boolean passed, String sso) {
        reportResult(holder.withSso(sso), passed, null);
    }


}
