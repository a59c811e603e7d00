package app.login.telemetry;

import control.LoginTelemetryBase;
import control.LoginTelemetryCallback;
import control.LoginTelemetryDataHolder;

/**
 * Telemetry of the SSO logins (web apps): collects the steps and errors of one SSO attempt and
 * uploads its report when the result is known.
 */
public class SsoTelemetryManager implements LoginTelemetryCallback {
    private volatile LoginTelemetryDataHolder m_current = newHolder();

    protected LoginTelemetryDataHolder newHolder() {
        return new LoginTelemetryDataHolder().withType(LoginTelemetryDataHolder.TelemetryType.SSO);
    }

    @Override
    public void reportStatus(String message) {
        LoginTelemetryBase.getInstance().addCheckPointAsync(message);
    }

    @Override
    public void reportError(String message) {
        m_current.setError(message);
    }

    /** Uploads the report of the attempt and starts a new one. */
    @Override
    public void reportResult(LoginTelemetryDataHolder result, boolean passed, String failCode) {
        LoginTelemetryDataHolder report = result != null ? result : m_current;
        report.withSuccess(passed);
        if (!passed && failCode != null) {
            report.addEntry(failCode);
        }
        m_current = newHolder();
        LoginTelemetryBase.getInstance().uploadHolder(report);
    }

    @Override
    public LoginTelemetryDataHolder getTelemetry() {
        return m_current;
    }
}
