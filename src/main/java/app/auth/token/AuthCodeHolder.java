package app.auth.token;

import java.io.Serializable;

import text.CoreUtils;

/**
 * The parameters of an OAuth ("zenith") login: the authorization code that came with a deep link,
 * if any, and the region whose authentication server issues it. Travels in the login intent.
 */
public class AuthCodeHolder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String m_code;
    private final String m_region;

    /** Only a region: the login starts the authorization itself. */
    public AuthCodeHolder(String region) {
        this(null, region);
    }

    public AuthCodeHolder(String code, String region) {
        m_code = code;
        m_region = region;
    }

    public String getCode() { return m_code; }

    public String getAuthorizationCode() { return m_code; }

    public String getRegion() { return m_region; }

    public String regionCode() { return m_region; }

    public String region() { return m_region; }

    /** The code came with a deep link, so the authorization continues with it. */
    public boolean isFromDeeplink() { return !CoreUtils.isEmpty(m_code); }

    /** Holds a code to log in with. */
    public boolean isValid() { return !CoreUtils.isEmpty(m_code); }

    @Override
    public String toString() {
        return "AuthCodeHolder[code=" + (!CoreUtils.isEmpty(m_code) ? "<set>" : "<none>") + ", region=" + m_region + "]";
    }
}
