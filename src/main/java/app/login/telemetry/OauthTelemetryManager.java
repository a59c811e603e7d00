package app.login.telemetry;

import control.LoginTelemetryDataHolder;

/**
 * Telemetry of the OAuth (DH REST) logins; reported like the SSO logins, as login reports.
 */
public class OauthTelemetryManager extends SsoTelemetryManager {
    @Override
    protected LoginTelemetryDataHolder newHolder() {
        return new LoginTelemetryDataHolder().withType(LoginTelemetryDataHolder.TelemetryType.LOGIN);
    }
}
