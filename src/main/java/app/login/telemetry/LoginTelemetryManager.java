package app.login.telemetry;

import org.json.JSONObject;

import control.LoginTelemetryBase;

/**
 * The app's login telemetry: check points of the login cycle, uploaded as LoginTelemetryBase
 * builds them (through the session once it is up, else posted to the telemetry URL).
 */
public class LoginTelemetryManager extends LoginTelemetryBase {
    private volatile String m_preLoginSid;

    public LoginTelemetryManager() {
        super("LoginTelemetryManager");
    }

    @Override
    public String getPreLoginSid() {
        return m_preLoginSid;
    }

    @Override
    public void setPreLoginSid(String sid) {
        m_preLoginSid = sid;
    }

    /** Posts the message (the login, if given, is masked in the log). */
    @Override
    public void uploadTelemetry(JSONObject message, String login, boolean verbose) {
        uploadPayload(message, login, verbose);
    }

    @Override
    public void onBiometryChanged(boolean allowed) {
        setBiometry(allowed);
    }

    @Override
    public void onLoginStep() {
        addCheckPointAsync("login_step");
    }

    @Override
    public void onCycleStarted() {
        addCheckPointAsync("cycle_start");
    }

    @Override
    public void onCycleEnd() {
        addCheckPointAsync("cycle_end");
    }

    @Override
    public void onSessionStarted() {
        addCheckPointAsync("session_start");
    }

    @Override
    public void onSessionEnded() {
        addCheckPointAsync("session_end");
    }

    /** The app uses no advertising service, so there is no advertising id to report. */
    @Override
    public String getAdvertisingId() {
        return null;
    }
}
