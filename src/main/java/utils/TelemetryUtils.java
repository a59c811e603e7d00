package utils;

import app.login.telemetry.SsoTelemetryManager;
import control.LoginTelemetryCallback;

/**
 * Telemetry the login code reports to without a platform at hand.
 */
public final class TelemetryUtils {

    /** One collector of the SSO login attempts for the process (AssoAuthenticator reports each attempt to it). */
    private static final LoginTelemetryCallback SSO_LOGIN = new SsoTelemetryManager();

    private TelemetryUtils() {
    }

    /** The SSO login attempts' telemetry: each attempt gets a holder (createHolder) and its result is uploaded. */
    public static LoginTelemetryCallback getLoginTelemetry() {
        return SSO_LOGIN;
    }
}
