package control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One login telemetry report (LoginTelemetryBase.buildJson writes it): its kind, whether the step
 * succeeded, the reason / screen / SSO of it, the auth details and the check points passed.
 */
public class LoginTelemetryDataHolder {

    /** The kinds of report and their action codes. */
    public enum TelemetryType {
        LOGIN("login"),
        SSO("sso"),
        SCREEN("screen");

        private final String m_action;

        TelemetryType(String action) {
            m_action = action;
        }

        public String action() {
            return m_action;
        }
    }

    private TelemetryType m_type = TelemetryType.LOGIN;
    private boolean m_success;
    private String m_reason;
    private String m_screen;
    private String m_sso;
    private final Map<String, Object> m_authInfo = new LinkedHashMap<>();
    private List m_checkPoints = new ArrayList();

    public LoginTelemetryDataHolder withType(TelemetryType type) {
        m_type = type;
        return this;
    }

    public LoginTelemetryDataHolder withSuccess(boolean success) {
        m_success = success;
        return this;
    }

    public LoginTelemetryDataHolder withReason(String reason) {
        m_reason = reason;
        return this;
    }

    public LoginTelemetryDataHolder withScreen(String screen) {
        m_screen = screen;
        return this;
    }

    public LoginTelemetryDataHolder withSso(String sso) {
        m_sso = sso;
        return this;
    }

    public LoginTelemetryDataHolder withCheckPoints(List checkPoints) {
        m_checkPoints = checkPoints;
        return this;
    }

    public TelemetryType getType() {
        return m_type;
    }

    public boolean isSuccess() {
        return m_success;
    }

    public String getReason() {
        return m_reason;
    }

    public String getScreen() {
        return m_screen;
    }

    public String getSso() {
        return m_sso;
    }

    /** The auth details as JSON text (null when there are none). */
    public String getAuthInfo() {
        return m_authInfo.isEmpty() ? null : new org.json.JSONObject(m_authInfo).toString();
    }

    public List getCheckPoints() {
        return m_checkPoints;
    }

    /** The error the SSO server answered. */
    public void setError(String error) {
        m_authInfo.put("error", error);
    }

    public void setSingleStepAuth(boolean singleStepAuth) {
        m_authInfo.put("single_step_auth", singleStepAuth);
    }

    public void setUser(String userSession) {
        m_authInfo.put("user", userSession);
    }

    public void setAuthId(String authId) {
        m_authInfo.put("auth_id", authId);
    }

    public void setUserName(String userName) {
        m_authInfo.put("user_name", userName);
    }

    /** The OAuth details (a JSON object's text) join the auth info of the report; text that is no JSON object is kept as is. */
    public LoginTelemetryDataHolder toPayload(String authJson) {
        try {
            org.json.JSONObject json = new org.json.JSONObject(authJson);
            java.util.Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                m_authInfo.put(key, json.opt(key));
            }
        } catch (org.json.JSONException e) {
            m_authInfo.put("oauth", authJson);
        }
        return this;
    }

    /** Adds a failure reason to the report. */
    public void addEntry(String reason) {
        m_reason = m_reason == null ? reason : m_reason + "; " + reason;
    }
}
