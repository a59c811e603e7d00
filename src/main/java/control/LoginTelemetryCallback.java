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

    /** Reports an attempt against the given SSO server: the holder is tagged with it. */
    default void report(LoginTelemetryDataHolder holder, boolean passed, String sso) {
        reportResult(holder.withSso(sso), passed, null);
    }


}
