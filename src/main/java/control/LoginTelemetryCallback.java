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


}
