/*
 * Carries the settings of one web-based SSO login. The session action, browser type and result
 * callback are fixed at construction, and the other options are set through chaining setters that
 * return this. accessMode starts as WEB and closeOnFinish as true; the other flags start false and
 * the strings and ssoType null. The two-argument constructor picks the internal browser.
 */
package sso;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;
import ssoserver.SsoActionBrowserType;

/**
 * Context for Web-Based Sso Login.
 */
public class SsoRequest {

    public final SsoAction session;
    public final SsoActionBrowserType browserType;
    public final SsoResultListener callback;

    public RestWebAppSsoParamsMgr.SSOTypeForWebApps  ssoType;
    public String challenge;
    public String targetUrl;
    public String loginUrl;
    /**
     * setAccessMode replaces this default with any string, null included.
     */
    public String accessMode = "WEB";
    public boolean forceNewSession;
    /**
     * The only flag that starts true.
     */
    public boolean closeOnFinish = true;
    public boolean autoRetry;
    /** Ask for the SSO result in one step (no challenge); on failure the challenge flow is tried. */
    public boolean singleStepAuth;

    public SsoRequest(SsoAction session, SsoActionBrowserType bt, SsoResultListener cb) {
        this.session = session;
        this.browserType = bt;
        this.callback = cb;
    }

    public SsoRequest(SsoAction session, SsoResultListener cb) {
        // Delegates to the full constructor with SsoActionBrowserType.INTERNAL, so both
        // constructors set the same three final fields.
        this(session, SsoActionBrowserType.INTERNAL, cb);
    }

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">


    public SsoRequest setSsoType(RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType) {
        // Each setter returns this, so options chain after construction, e.g. new SsoRequest(s,
        // cb).setTargetUrl(u).setAutoRetry(true).
        this.ssoType = ssoType;
        return this;
    }

    public RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType() {
        return ssoType;
    }

    public SsoRequest setTargetUrl(String url) {
        this.targetUrl = url;
        return this;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public SsoRequest setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
        return this;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public boolean isAutoRetry() {
        return autoRetry;
    }

    public SsoRequest setAutoRetry(boolean autoRetry) {
        this.autoRetry = autoRetry;
        return this;
    }

    public boolean isCloseOnFinish() {
        return closeOnFinish;
    }

    public SsoRequest setCloseOnFinish(boolean closeOnFinish) {
        this.closeOnFinish = closeOnFinish;
        return this;
    }

    public boolean isForceNewSession() {
        return forceNewSession;
    }

    public SsoRequest setForceNewSession(boolean forceNewSession) {
        this.forceNewSession = forceNewSession;
        return this;
    }

    public String getChallenge() {
        return challenge;
    }

    public SsoRequest setChallenge(String challenge) {
        this.challenge = challenge;
        return this;
    }

    /**
     * browserType, session and callback are final and have no setters; only the constructor sets
     * them.
     */
    public SsoActionBrowserType getBrowserType() {
        return browserType;
    }

    public SsoAction getSession() {
        return session;
    }

    public SsoResultListener getCallback() {
        return callback;
    }

    public boolean isSingleStepAuth() {
        return singleStepAuth;
    }

    public SsoRequest setSingleStepAuth(boolean singleStepAuth) {
        this.singleStepAuth = singleStepAuth;
        return this;
    }

    public String getAccessMode() {
        return accessMode;
    }

    public SsoRequest setAccessMode(String accessMode) {
        this.accessMode = accessMode;
        return this;
    }
    //</editor-fold>
}
