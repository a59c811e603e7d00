/*
 * Obtains single sign-on parameters for an SsoAction from the SSO server and turns the returned
 * URL into a browser launch, a web-app screen or a callback. startSso builds an SsoRequest and
 * fetches the authRedirect link for the login URL. It then hands SsoWaitDialog to RoRwSwitchLogic,
 * and that dialog's worker thread runs startSsoFlow. The flow answers from an encrypted per-action
 * cache in AppConfig, or posts form requests through requestSsoResult, and gives the Properties
 * result to the request's SsoResultListener. Listeners pass through handleSsoParams, which drops
 * results whose wait dialog was cancelled and reports on the UI thread. The wait-dialog singleton,
 * loading toast and failure-dialog text are shared static state.
 */
package sso;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.Toast;

import account.Account;

import app.config.AppServices;
import app.config.DialogFactory;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.CryptoUtil;
import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.SingleStepChallenge;
import com.connection.auth2.SingleStepResponse;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;

import control.AllowedFeatures;
import control.Control;
import control.LinksCacheManager;
import control.LoginTelemetryCallback;
import control.LoginTelemetryDataHolder;

import app.dialogs.CollapsibleDialog;

import api.LinkItem;
import api.LinkType;
import api.LinksListener;

import login.SessionController;
import login.UserCredentials;

import cookie.CookieReader;

import res.StringIds2;

import app.compat.AndroidResources;

import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.RoRwSwitchLogic;
import app.shared.activity.login.LanguageManager;
import shared.app.AppStartupParamsMgr;
import shared.app.BaseClient;
import shared.app.BaseTwsPlatform;
import app.shared.persistent.AppConfig;
import app.shared.recurringinvestment.RecurringInvestmentManager;
import app.shared.ui.component.GuardedWebView;
import app.shared.util.BaseUIUtil;
import app.shared.util.ResultCallback;
import app.shared.web.WebAppParams;

import session.UserSession;

import ssoserver.RestWebAppSsoParamsMgr.SSOTypeForWebApps;
import ssoserver.SsoAction;
import ssoserver.SsoActionBrowserType;

import text.BigNumber;
import text.CoreUtils;

import utils.PhoneUtil;
import utils.BaseLogger;
import utils.DebugSettings;
import utils.FeaturesHelper;
import utils.MessageUtils;
import utils.TaggedValue;
import utils.TelemetryUtils;
import utils.UrlParams;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Requests SSO parameters for an SSO action and opens the resulting URL.
 */
public abstract class AssoAuthenticator {
    /**
     * Text for the SSO failure dialog: onAccountManagementParams sets it and
     * createSsoDialogWithDismiss shows it.
     */
    public static TaggedValue dialogMessage;

    /**
     * Loading toast made by showLoadingToast. It is kept so onAccountManagementParams can cancel
     * it when the result arrives, and it stays null until the first toast is made.
     */
    public static Toast toast;

    // SSO request parameters that are never copied into the result URL
    public static final List<String> ssoParamNames = Arrays.asList(
            "Challenge", "challenge", "response", "stoken_type", "hardware_info", "user_name", "prod_user", "ACCESS_TYPE"
    );

    /**
     * Maximum age of a cached SSO entry, 170 minutes, compared with the saved timestamp in
     * isCachedTokenExpired.
     */
    public static long tokenLifetimeMs = TimeUnit.MINUTES.toMillis(170);

    /**
     * Receives the WebAppParams built by RestWebAppParamsListener, or null when the request failed
     * or was cancelled.
     */
    public interface WebAppParamsCallback {
        void onWebAppParams(WebAppParams webAppParams);
    }

    /**
     * Success half of handleSsoParams: it receives the final URL on the UI thread.
     */
    public interface UrlCallback {
        void onUrlReceived(String url);
    }

    /**
     * Failure half of handleSsoParams: it receives an error text, including "Auth cancelled by
     * user" when the wait dialog was already gone.
     */
    public interface FailureCallback {
        void onFailure(String errorMess);
    }

    // debug switches
    public static final AtomicBoolean simulateSingleStepFail = new AtomicBoolean(false);
    /**
     * Debug switch read by simulateInvalidateIfNeeded. Its getAndSet(false) there makes it affect
     * only the next URL result that has no SSO type.
     */
    public static final AtomicBoolean simulateInvalidate = new AtomicBoolean(false);

    /**
     * Shared logger, also handed out by getLogger to the anonymous link listeners.
     */
    public static final BaseLogger log = new BaseLogger("AssoAuthenticator");

    /** SsoResultListener to open URL in external browser */
    public static final SsoResultListener defaultCallback = new SsoUrlOpenBrowserAction();

    /**
     * Runs startInternalSso with the context that BaseClient.runWithContext supplies, so callers
     * need no Activity of their own.
     */
    public static void openSsoWithListener(final SsoAction sso, final WebAppParamsCallback listener) {
        BaseClient.getInstance().runWithContext(activity -> startInternalSso(sso, listener, (Context) activity));
    }

    /**
     * External-browser SSO with the default listener. It returns false only when startSso rejects
     * the action.
     */
    public static boolean openSsoExternal(Context activity, SsoAction sso) {
        return startSso(activity, sso, SsoActionBrowserType.EXTERNAL, defaultCallback);
    }

    /**
     * QR-code activation in SOCKET access mode. It skips startSso's links request and event-trader
     * check and goes straight to the wait dialog; SessionIdRequesterAction then opens the result
     * as a link.
     */
    public static boolean openSocketSso() {
        SsoRequest ssoRequest = new SsoRequest(SsoAction.QR_CODE_ACTIVATE, new SessionIdRequesterAction())
                .setAccessMode("SOCKET").setTargetUrl(SsoAction.ssoUrlFor(SsoAction.QR_CODE_ACTIVATE));
        return showSocketSso(ssoRequest);
    }

    // intermediate listener - to check and fix redirect URL
    public static class RestWebAppParamsListener implements SsoResultListener {
        /**
         * Callback that receives the outcome; null is passed to it on error or cancellation.
         */
        public final WebAppParamsCallback listener;

        public RestWebAppParamsListener(final WebAppParamsCallback listener) {
            this.listener = listener;
        }

        /**
         * Both outcomes go through handleSsoParams. When the wait dialog for this action is no
         * longer pending, reportParamsError runs with the cancel message and the listener gets
         * null.
         */
        @Override
        public void onResult(final SsoRequest ssoRequest, final Properties params) {
            // handle SSO params to obtain resulting URL
            handleSsoParamsWithCallbacks(ssoRequest, params,
                    resultUrl -> deliverWebAppParams(ssoRequest, resultUrl),
                    this::reportParamsError);
        }

        /**
         * Wraps the URL so the web-app screen loads it directly: SSO authentication is marked as
         * done and keepsSession is false.
         */
        public final void deliverWebAppParams(SsoRequest sso, String resultUrl) {
            final WebAppParams webAppParams = new WebAppParams()
                    .setSsoAction(sso.getSession())
                    .setSkipSsoAuthentication(true)
                    .setBaseUrl(resultUrl)
                    .setKeepsSession(false);
            listener.onWebAppParams(webAppParams);
        }

        /**
         * Delivers null so the caller can tell a failure from a result.
         */
        public final void reportParamsError(String errorMessage) {
            log.err(".SsoRestWebAppParamsListener.onParamsReceived Error: " + errorMessage);
            listener.onWebAppParams(null);
        }
    }

    /** Extend URL received in the SSO response with SSO parameters to keep a user logged in */
    public static void extendResultUrl(final Properties response, final Map ssoParams,
                                       SSOTypeForWebApps ssoType) {
        String openUrl = response.getProperty("URL");
        if (!CoreUtils.isEmpty(openUrl) && !CoreUtils.isEmptyMap(ssoParams)) {
            final Uri resultUri = Uri.parse(openUrl);
            final StringBuilder newUrl = new StringBuilder(openUrl);
            for (String key : (Set<String>) ssoParams.keySet()) {
                if (!ssoParamNames.contains(key) && CoreUtils.isEmpty(resultUri.getQueryParameter(key))) {
                    UrlParams.addParam(newUrl, key, (String) ssoParams.get(key));
                }
            }
            // Standard parameters are added only for requests without an SSO type.
            if (ssoType == null) {
                UrlParams.addStandardParams(newUrl);
            }
            // This only logs; the URL is normalised and written back whether or not it grew.
            if (openUrl.length() != newUrl.length()) {
                log.log(".extendResultUrlIfNeeded. URL extended. New URL is: " + newUrl);
            }
            UrlParams.normalize(newUrl);
            response.put("URL", newUrl.toString());
        }
    }

    public static Properties findCachedSsoParameters(final SsoRequest request, final XYZSessionToken token) {
        Properties sso = null;
        // Returns null when the action is not cacheable, no token is given, or a new session is
        // forced (which also deletes the entry). It also returns null when nothing is cached or
        // the entry is stale, incomplete, or saved for another token or token type.
        if (SsoAction.isCacheable(request.getSession()) && token != null) {
            if (request.isForceNewSession()) {
                log.log(".findCashedSsoParameters: requested to renew SSO parameters:" + request.getSession().getActionName(), true);
                // delete existing SSO params for the request action
                clearCachedSsoParameters(request);
                return sso;
            }

            // All cacheable actions share one JSON string in AppConfig, keyed by buildCacheKey.
            final String ssoData = AppConfig.instance.getCachedSsoParams();
            if (AuthenticationHandler.isSensitiveLogEnabled()) {
                log.log(".findCashedSsoParameters:" + ssoData);
            }

            if (CoreUtils.isEmpty(ssoData)) {
                return sso;
            }
            int tokenType = -1;
            String tokenValue = null;
            JSONObject ssoRespObj = null;
            long flags = 0;
            long timestamp = 0;
            try {
                JSONObject rootObj = new JSONObject(ssoData);
                JSONObject dataObj = rootObj.optJSONObject(buildCacheKey(request));
                if (dataObj != null) {
                    tokenType = dataObj.optInt("token_type");
                    tokenValue = dataObj.optString("token_value");
                    flags = dataObj.optLong("token_flags");
                    timestamp = dataObj.optLong("token_saving_tme");
                    ssoRespObj = dataObj.optJSONObject("sso_response");
                } else {
                    return sso;
                }
            } catch (Exception e1) {
                log.log(".findCashedSsoParameters No valid cached SSO data found", true);
            }

            if (AuthenticationHandler.isSensitiveLogEnabled()) {
                log.log(".findCashedSsoParameters findCashedSsoParameters:" + tokenType + "/" + tokenValue + "/" + ssoRespObj);
            }

            // An expired entry is left in place; the next saveSsoParameters call for the same key
            // overwrites it.
            boolean expired = isCachedTokenExpired(timestamp, "AssoAuthenticator.findCashedSsoParameters");

            if (!expired && CoreUtils.isNotEmpty(tokenValue) && ssoRespObj != null) {
                final XYZSessionTokenType parsedTokenType = XYZSessionTokenType.byId(tokenType);
                // The token type must match exactly, so an entry saved under another token type is
                // never reused.
                if (parsedTokenType == token.getType()) {
                    BigNumber tokenFromCache = null;
                    try {
                        // The stored value is Base64 of the key-store ciphertext. token_flags goes
                        // to XYZSessionToken.isFallbackEncrypted to choose which
                        // EncryptedTokenData form to rebuild before decrypting.
                        byte[] cachedTokenBytes = Base64.decode(tokenValue, Base64.DEFAULT);
                        boolean isFallback = XYZSessionToken.isFallbackEncrypted(flags);
                        EncryptedTokenData encTokenData = isFallback
                                ? EncryptedTokenData.ofFallback(cachedTokenBytes)
                                : EncryptedTokenData.ofNative(cachedTokenBytes);
                        final EncryptedTokenData descrypted = BaseClient
                                .getInstance().getKeyStoreAccessor().decrypt(encTokenData, XYZSessionTokenType.NONE);
                        tokenFromCache = new BigNumber(1, descrypted.getData());
                    } catch (Throwable t) {
                        log.err(".findCashedSsoParameters", t);
                    }
                    // Compares the decrypted token with the live one, so parameters saved under
                    // another session token are not returned.
                    if (CoreUtils.objectsEqual(tokenFromCache, token.getEntityToken())) {
                        sso = new Properties();
                        final JSONArray jsonKeys = ssoRespObj.names();
                        // Keys that fail to read are logged and skipped; the rest still form the
                        // result.
                        for (int i = 0; i < jsonKeys.length(); i++) {
                            try {
                                String key = jsonKeys.getString(i);
                                sso.put(key, ssoRespObj.optString(key));
                            } catch (Exception e) {
                                log.err(e);
                            }
                        }
                    } else {
                        log.log("findCashedSsoParameters: current token doesn't match with cached");
                    }
                } else {
                    log.log(String.format("findCashedSsoParameters: current token TYPE %s doesn't match with cached %s",
                            token.getType(), parsedTokenType));
                }
            } else if (!expired) {
                log.err("AssoAuthenticator.findCashedSsoParameters: data isn't complete:" + ssoData);
            }
        }
        return sso;
    }

    /**
     * Returns the value of the first key whose upper-cased text starts with XYZAB, e.g.
     * "xyzab_web_app_action". Properties enumeration order is unspecified, so with several such
     * keys any one may be chosen. Returns null when none matches.
     */
    public static String findXyzabParam(final Properties ssoParams) {
        final Enumeration<Object> keysEnum = ssoParams.keys();
        while (keysEnum.hasMoreElements()) {
            final Object key = keysEnum.nextElement();
            String strKey = key != null ? key.toString() : "";
            if (strKey.toUpperCase().startsWith("XYZAB")) {
                final Object xyzabVal = ssoParams.get(key);
                return xyzabVal != null ? xyzabVal.toString() : null;
            }
        }
        return null;
    }

    // sha1(challenge | token)
    public static String computeChallengeResponse(BigNumber challenge, BigNumber token) {
        String response = null;
        try {
            // Both numbers go through CryptoUtil.stripLeadingZero before hashing, and the digest
            // is rendered with toRadixString(16). This text becomes the response form field of the
            // second post. If SHA-1 is unavailable, the result is null.
            final MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
            sha1Digest.update(CryptoUtil.stripLeadingZero(challenge.toByteArray()));
            sha1Digest.update(CryptoUtil.stripLeadingZero(token.toByteArray()));
            response = new BigNumber(1, sha1Digest.digest()).toRadixString(16);
        } catch (NoSuchAlgorithmException ex) {
            log.err(ex);
        }
        return response;
    }

    /**
     * setDoOutput(true) makes the request a POST. A given session id is sent as the JSESSIONID
     * cookie, which is how the second challenge step joins the first step's server session.
     */
    public static HttpURLConnection openSsoConnection(URL url, String sessionId) throws IOException {
        final HttpURLConnection ssoConnection = (HttpURLConnection) url.openConnection();
        ssoConnection.setDoOutput(true);
        ssoConnection
                .setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.5) "
                        + "Gecko/20091102 Firefox/3.5.5");
        ssoConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

        // A null or empty sessionId sends no cookie, as for the first post.
        if (CoreUtils.isNotEmpty(sessionId)) {
            ssoConnection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
        }
        return ssoConnection;
    }


    /**
     * Build a Map of SSO Parameters
     *
     * @param username   username
     * @param acct       the account
     * @param ssoAct     the SSO action
     * @param accessType value of the ACCESS_TYPE parameter
     * @return the SSO request parameters
     */
    public static Map buildSsoParams(String username, String acct, SsoAction ssoAct, String tmpEncryptedHWInfo, String accessType) {
        // Every value must be a String, because encodeFormParams casts each one.
        final Map ssoParams = new HashMap();

        ssoParams.put("user_name", username);

        // Hardware info is sent only when DebugSettings supplies the encrypted text.
        if (CoreUtils.isNotEmpty(tmpEncryptedHWInfo)) {
            ssoParams.put("hardware_info", tmpEncryptedHWInfo);
        }
        final String prodUser = BaseClient.getInstance().getProdUser();
        // prod_user is added only when it differs from the login name ignoring case. E.g. username
        // "abc" with prod user "ABC" adds nothing.
        if (CoreUtils.isNotEmpty(prodUser) && !MessageUtils.equalsIgnoreCaseSafe(username, prodUser)) {
            ssoParams.put("prod_user", BaseClient.getInstance().getProdUser());
        }

        ssoParams.put("ACCESS_TYPE", accessType);

        ssoParams.put("acct_id", acct);

        if (CoreUtils.isNotEmpty(ssoAct.getService())) {
            ssoParams.put("service", ssoAct.getService());
        }
        ssoParams.put("action", ssoAct.getActionName());
        ssoParams.put("client_app", getClientAppName());
        ssoParams.put("IB_LANG", LanguageManager.getAppLocale().toString());

        // transfer the additional parameters
        Map ssoActionParams = ssoAct.getParams();
        for (String key : (Set<String>) ssoActionParams.keySet()) {
            ssoParams.put(key, ssoActionParams.get(key));
        }
        return ssoParams;
    }

    public static String encodeFormParams(final Map postParams) throws UnsupportedEncodingException {
        // Joins entries as key=value pairs separated by '&', with both sides URL-encoded as UTF-8.
        // E.g. {action:"a b", acct_id:"U1"} gives "action=a+b&acct_id=U1" or the reverse, since
        // HashMap iteration decides the order.
        boolean isFirst = true;
        final StringBuilder result = new StringBuilder();
        for (String key : (Set<String>) postParams.keySet()) {
            if (isFirst) {
                isFirst = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode((String) postParams.get(key), "UTF-8"));
        }
        return result.toString();
    }

    public static Properties requestSsoResult(final SsoRequest request, final String userName, final XYZSessionToken token, final String login, final SsoAction ssoAct, final String encryptedHardwareInfo, final String accessMode,
                                              final boolean isSingleStepAuth,
                                              final SSOTypeForWebApps ssoType) {

        // Tries the account-management shortcut first. Otherwise it posts the form once and, for
        // two-step login, answers the server's challenge in a second post on the same session.
        // Exceptions are caught and stored as the ERROR property instead of reaching the caller.
        final Map ssoParams = buildSsoParams(userName, login, ssoAct, encryptedHardwareInfo, accessMode);
        Properties ssoResult = null;
        String requestBody = null;
        String httpResponseText = null;
        try {
            // A redirect URL from checkAmSsoData means the WebView cookies already hold a valid
            // session. In that case no SSO post is made, and only that URL, extended with the
            // parameters, is returned.
            final String amSsoRedirectUrl = checkAmSsoData(request, ssoAct, login);
            if (CoreUtils.isNotEmpty(amSsoRedirectUrl)) {
                MessageUtils.logInfo("AssoAuthenticator.getSsoResult current SSO data is valid. Redirect URL: " + amSsoRedirectUrl);
                final Properties redirectResult = new Properties();
                redirectResult.put("URL", amSsoRedirectUrl);
                extendResultUrl(redirectResult, ssoParams, ssoType);
                return redirectResult;
            }
            URL targetUrl = new URL(request.getTargetUrl());
            final BigNumber xyzab = token.getEntityToken();
            log.log(String.format(".getSsoResult SSO%s at ", isSingleStepAuth ? "(SingleStepAuth)" : "") + targetUrl.toString() + (CoreUtils.isNotEmpty(encryptedHardwareInfo) ? " hardware_info=" + encryptedHardwareInfo : ""), true);

            // A permanent session token may serve only actions that allow read-only mode.
            // Otherwise the thrown exception ends up as the ERROR property; PST tells the server
            // the token kind.
            if (token.getType().isPermanentToken()) {
                if (!ssoAct.isReadOnlyAllowed()) {
                    throw new Exception(
                            "Attempt to use SSO action in Read-Only mode! TokenType=" + token.getType() + " Action:" + ssoAct);
                }
                ssoParams.put("stoken_type", "PST");
            }

            addHostedWebappParam(ssoParams, ssoAct);

            // addSingleStepParams runs after stoken_type=PST was set, and it overwrites that value
            // with the token's own name when it adds its fields.
            if (isSingleStepAuth) {
                addSingleStepParams(ssoParams, token);
            }
            requestBody = encodeFormParams(ssoParams);
            if (Control.isDebugMode() || AuthenticationHandler.isSensitiveLogEnabled()) {
                log.log(describeSsoParams(isSingleStepAuth, requestBody), true);
            }

            // The first post carries no session cookie.
            final HttpURLConnection firstPostRequest = openSsoConnection(targetUrl, null);

            httpResponseText = postAndReadResponse(firstPostRequest, requestBody);
            // Only status 200 is parsed. Other codes that still return a body become ERROR as
            // "message code".
            if (firstPostRequest.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ssoResult = parseSsoXmlResponse(httpResponseText);
                if (isSingleStepAuth) {
                    ssoResult = parseSsoXmlResponse(httpResponseText);
                    if (ssoResult.getProperty("URL") == null) {
                        log.err("Auth Error! Ch,Resp: " + ssoParams.get("challenge") + "," + httpResponseText);
                    }
                } else {
                    /*
                     * if we find the challenge in the response, post our response, provide our session cookie from
                     * our previous post (our JSESSION ID)
                     */
                    final String challenge = ssoResult.getProperty("Challenge");
                    // For two-step login the first reply carries a Challenge, parsed in base 16.
                    // The response is the SHA-1 over challenge and token, and the form is
                    // re-encoded with it.
                    if (challenge != null) {
                        ssoParams.put("response", computeChallengeResponse(new BigNumber(challenge, 16), xyzab));
                        requestBody = encodeFormParams(ssoParams);

                        // The session cookie is read from the first connection before the second
                        // is opened, so the server links the answer to its challenge.
                        HttpCookie receivedCookie = CookieReader.getSessionCookie(firstPostRequest); // before switching to a new request - use cookie from current
                        if (receivedCookie != null) {
                            log.log("2-step response, reuse from 1-st step:" + receivedCookie);
                        }

                        final HttpURLConnection secondPostRequest = openSsoConnection(targetUrl, receivedCookie != null ? receivedCookie.getValue() : null);

                        httpResponseText = postAndReadResponse(secondPostRequest, requestBody);
                        ssoResult = parseSsoXmlResponse(httpResponseText);
                        if (ssoResult.getProperty("URL") == null) {
                            log.err("Auth Error! Ch,Resp: " + challenge + "," + httpResponseText);
                        }
                    }
                }
            } else {
                ssoResult = new Properties();
                ssoResult.setProperty("ERROR", firstPostRequest.getResponseMessage() + " " + firstPostRequest.getResponseCode());
            }
        } catch (SAXParseException saxEx) {
            ssoResult = new Properties();
            ssoResult.put("ERROR", "invalid SSO response: " + saxEx.getMessage());
            log.err(describeSsoParams(isSingleStepAuth, requestBody));
            log.err("SSO response:" + CoreUtils.sanitize(httpResponseText), saxEx);
        } catch (Exception exception) {
            log.err(describeSsoParams(isSingleStepAuth, requestBody));
            log.err("getSsoResult error: " + exception, exception);

            ssoResult = new Properties();
            ssoResult.put("ERROR", exception.toString());
        }

        // This extra log also covers non-200 replies, which raise no exception.
        if (ssoResult.containsKey("ERROR")) {
            // log failed request
            log.err(describeSsoParams(isSingleStepAuth, requestBody));
            log.err("URL connection Error: " + ssoResult.getProperty("ERROR"));
        }

        // extend result URL
        extendResultUrl(ssoResult, ssoParams, ssoType);

        return ssoResult;
    }

    /**
     * Check if current SSO cookie data can be used to log in to account management.
     * Check is done with account management Login service
     * @return - the redirect URL if successful
     */
    public static String checkAmSsoData(final SsoRequest request, final SsoAction sso,
                                        final String loginName) {
        String redirectUrl = null;

        // The shortcut is tried only for in-app browsing with a usable WebView, since the cookies
        // come from the WebView CookieManager.
        if (request.getBrowserType() != SsoActionBrowserType.EXTERNAL && GuardedWebView.isAvailableOrOld()) {
            if (sso.isAmSsoCheckEnabled()) {
                final String domain = BaseClient.getInstance().getAccountManagementDomain();
                final String loginUrl = request.getLoginUrl();

                // Needs the account-management domain, the login URL that startSso copied from the
                // authRedirect link, and an account-management service. If any is missing, the
                // result is null.
                if (CoreUtils.isEmpty(domain) || CoreUtils.isEmpty(loginUrl) || !SsoAction.isAmService(sso.getService())) {

                    return redirectUrl; //early return
                }

                final CookieManager cookieManager = CookieManager.getInstance();
                final String cookie = cookieManager.getCookie(domain);

                // Cookie text such as "XYZAB=s1; USERID=7" becomes {XYZAB:"s1", USERID:"7"}, from
                // which the JSON body is built.
                final String requestBody = prepareAmSsoCheckRequest(parseCookieString(cookie), sso, loginName);

                try {
                    final URL amSsoUrl = new URL(loginUrl);
                    // openJsonConnection disables redirect following, so the 302 and its Location
                    // header can be read here instead of being followed.
                    HttpURLConnection httpConnection = openJsonConnection(amSsoUrl, null);
                    final String response = postAndReadResponse(httpConnection, requestBody);
                    final int httpResponseCode = httpConnection.getResponseCode();
                    // Only 302 counts as success, and the first Location value becomes the
                    // redirect URL. Any other code, an empty header or an exception gives null,
                    // and requestSsoResult then makes the normal SSO post.
                    if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                        List<String> locationHeaderValues = httpConnection.getHeaderFields().get("Location");
                        if (MessageUtils.isNotEmpty(locationHeaderValues)) {
                            String location = locationHeaderValues.get(0);
                            if (CoreUtils.isNotEmpty(location)) {
                                redirectUrl = location;
                            } else {
                                log.err(".isAMSSODataValid redirect URL missed or empty");
                            }
                        } else {
                            log.err(".isAMSSODataValid Location header was not found or empty");
                        }
                    } else {
                        log.err(".isAMSSODataValid unexpected service response. HTTP code: " + httpResponseCode + " response: " + response);
                    }

                } catch (final Exception ex) {
                    log.err(".isAMSSODataValid exception occured: " + ex.getMessage());
                }
            }
        }
        return redirectUrl;
    }


    /**
     * False for an empty result or one carrying ERROR. Any other content passes, including a
     * result without a URL.
     */
    public static boolean isSsoResultValid(Properties ssoResult) {
        if (ssoResult.isEmpty() || ssoResult.containsKey("ERROR")) {
            return false;
        }
        return true;
    }

    public static void handleSsoParams(final SsoRequest request, final Properties ssoResult, final UrlCallback urlCallback, final FailureCallback failureCallback) {
        // When the matching wait dialog is no longer the current unfinished state, as after the
        // user cancels it, nothing reaches the UI. The failure callback then gets "Auth cancelled
        // by user".
        if (!dismissPendingSsoDialog(request.getSession())) {
            failureCallback.onFailure("Auth cancelled by user");
            return;
        }

        final String error = ssoResult.getProperty("ERROR");
        final String response = ssoResult.getProperty("URL");

        // The user-facing text is the server error when there is one, otherwise the generic
        // ssoError string.
        final String message = CoreUtils.isNotEmpty(error) ? error : AndroidResources.getString(StringIds2.ssoError);
        SsoAction sessionType = request.getSession();

        // Callbacks and dialogs run on the UI thread because the result may arrive on the SSO
        // worker thread.
        BaseTwsPlatform.postToUi(() -> onAccountManagementParams(error, response, message, sessionType, failureCallback, urlCallback));
    }

    public static boolean openSsoBrowser(Context context, SsoAction ssoAction) {
        final SsoActionBrowserType browserType = ssoAction.getBrowserType();
        boolean result;
        // INTERNAL opens the in-app web view; every other browser type goes to the external path
        // with the default listener.
        if (browserType == SsoActionBrowserType.INTERNAL) {
            result = openInternalBrowser(context, ssoAction);
        } else {
            result = openSsoExternal(context, ssoAction);
        }
        return result;
    }

    /**
     * A link a page opens outside its web view (FyiWebViewDialog): a phone link opens the dialer with the number, an SSO
     * link goes through processSsoLink. False when it is neither or the dialer can't be started.
     */
    public static boolean handleLink(Context context, String url) {
        if (PhoneUtil.isPhoneUrl(url)) {
            try {
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                // The dialer is started in a new task because the context need not be an Activity.
                dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dialIntent);
                return true;
            } catch (Exception e) {
                log.err(".handleLink can't open the dialer: " + e);
                return false;
            }
        }
        return processSsoLink(context, url, null);
    }

    public static boolean openSsoLink(Context activity, String ssoUrl) {
        return processSsoLink(activity, ssoUrl, null);
    }

    public static boolean processSsoLink(Context context, String ssoUrl, String appState) {
        // Returns true when the link parses to an SsoAction and is either opened (logged in) or
        // deferred until after the start screen (logged out with a current activity). Otherwise it
        // returns false.
        final SsoAction ssoAction = SsoAction.fromLink(ssoUrl, appState);
        if (ssoAction != null) {
            Activity activity = DialogFactory.getCurrentActivity();
            if (Control.getInstance().isLoggedIn()) {
                log.log(".processSsoLinkClick handled SSO Link '" + ssoUrl + "'");
                return openSsoBrowser(context, ssoAction);
            } else {
                if (activity != null) {
                    // the SSO action is run after the start screen is shown
                    AppStartupParamsMgr.StartupMode.OTHER_SSO_ACTION.setSsoAction(ssoAction);
                    AppStartupParamsMgr.getInstance().setStartupParams(null, Collections.singletonMap("otherSSOAction", null));
                    AppServices.getActivityStarter().start(activity, AppServices.getNavigator().getStartActivityClass(), null);
                    return true;
                } else {
                    log.err(".openBrowserForSSOLink can't process SSO link. User is not logged in and top activity was not found");
                }
            }
        } else {
            log.err(".openBrowserForSSOLink: failed to open Link'" + ssoUrl + "'");
        }
        return false;
    }

    public static void openCompleteApplication(Context context) {
        final SsoAction ssoAction = SsoAction.COMPLETE_APPLICATION;

        // With COMPLETE_APPLICATION enabled, its own complete-app URL plus the action's parameters
        // is opened directly when set; otherwise the action goes through SSO.
        if (ssoAction.isEnabled()) {
            if (AssoAuthenticator.log.extLogEnabled()) {
                AssoAuthenticator.log.log(String.format(".openCompleteApplicationSsoOrHttpsUrl: using %s to 'Complete Application'", ssoAction));
            }

            String ssoTarget = ssoAction.getCompleteAppUrl();
            if (CoreUtils.isNotEmpty(ssoTarget)) {
                // open in the browser account management generated url
                final StringBuilder urlBuilder = new StringBuilder(ssoTarget);
                BaseClient.getInstance().openUrl(UrlParams.addParams(urlBuilder, ssoAction.getParams()).toString(), true);
            } else {
                AssoAuthenticator.openSsoBrowser(context, ssoAction);
            }
            return;
        }

        // When COMPLETE_APPLICATION is disabled, the alternate or default variant is chosen by the
        // allowed-features flag and is always opened through SSO.
        final SsoAction sso = Control.getInstance().getAllowedFeatures().isAlternativeApplication()
                ? SsoAction.COMPLETE_APPLICATION_ALTERNATE : SsoAction.COMPLETE_APPLICATION_DEFAULT;
        if (AssoAuthenticator.log.extLogEnabled()) {
            AssoAuthenticator.log.log(String.format(": using %s to 'Complete Application'", sso));
        }
        AssoAuthenticator.openSsoBrowser(context, sso);
    }

    public static boolean openInternalBrowser(final Context context, final SsoAction ssoAction) {
        // Without a usable WebView nothing is opened and false is returned.
        if (!GuardedWebView.isAvailable()) {
            log.err(".openIntBrowser. Error: WebView is not available or old");
            return false;         // no webview
        }
        ResultCallback<Context> callback = (activity) -> openWebAppActivity(ssoAction, activity);
        // Actions allowed in read-only mode open at once; others go through RoRwSwitchLogic.start
        // first. In both cases true only means the open was started.
        if (ssoAction.isReadOnlyAllowed()) {
            callback.onResult(context);
        } else {
            RoRwSwitchLogic.start(context, ssoAction, callback);
        }
        return true;
    }

    public static void openWebAppActivity(final SsoAction ssoAction, final Context activity) {
        // The screen receives a copy of the action with permission checks and refreshing switched
        // off.
        SsoAction actionLight = ssoAction.copy().setCheckPermissions(false).setRefreshable(false);

        Class activityClazz = actionLight.getActivityClass();
        // The action's own activity class is used when set, with the navigator's web-app activity
        // as the fallback.
        final Intent intent = new Intent(activity, activityClazz == null ? AppServices.getNavigator().getWebAppActivityClass() : activityClazz);
        intent.putExtra("sab.gt.activity.webapp.url.data", new WebAppParams()
                .setSsoAction(actionLight)
                .setReferenceCode(actionLight.getReferenceCode())
                .setKeepsSession(actionLight.isKeepsSession()));
        intent.putExtra("sab.gt.activity.transparent", ssoAction.isTransparent());
        activity.startActivity(intent);
    }

    /**
     * Runs the whole request, including its blocking network calls, on whatever thread executes
     * the Runnable.
     */
    public static Runnable createSsoRunnable(final SsoRequest request) {
        return () -> startSsoRequest(request);
    }

    public static void startSsoRequest(SsoRequest request2) {
        startSsoFlow(request2);
    }

    public static void showWaitDialog(SsoRequest sso, Context context) {
        // Reuses or creates the singleton wait dialog and activates it. Its execute posts the
        // request to the worker thread, where startSsoFlow runs.
        SsoWaitDialog waitDialog = SsoWaitDialog.getOrCreate(sso);
        waitDialog.activate();
    }

    // requests SSO parameters and passes the result to the request's listener
    public static void startSsoFlow(SsoRequest sso) {
        final SsoResultListener listener = sso.getCallback();
        final SsoAction ssoAction = sso.getSession();
        // Direct SSO mode skips the server entirely: the action's direct URL plus its parameters
        // is returned as URL, with no token, cache or telemetry.
        if (BaseClient.getInstance().isDirectSsoMode()) {
            final String directUrl = ssoAction.getDirectUrl();
            if (CoreUtils.isNotEmpty(directUrl)) {
                final StringBuilder urlBuilder = new StringBuilder(directUrl);
                UrlParams.normalize(urlBuilder);
                for (Map.Entry<String, String> entry : ssoAction.getParams().entrySet()) {
                    UrlParams.addParam(urlBuilder, entry.getKey(), entry.getValue());
                }
                final Properties directResult = new Properties();
                directResult.put("URL", urlBuilder.toString());
                listener.onResult(sso, directResult);
                return;
            }
        }
        final Control control = Control.getInstance();
        final Account baseSsoAccount = control.getBaseSsoAccount();
        // Without SSO permission the listener gets ssoUnavailable. The log line records coverage,
        // login state and account.
        if (AllowedFeatures.canRequestSso()) {
            final String ssoBaseUrl = sso.getTargetUrl();
            if (CoreUtils.isNotEmpty(ssoBaseUrl)) {
                // The toast is posted to the UI thread because this method blocks on network I/O
                // and may run on the worker thread.
                if (sso.isCloseOnFinish() && SsoAction.showsLoadingToast(ssoAction)) {
                    BaseTwsPlatform.postToUi(() -> showLoadingToast());
                }
                final String hardwareInfo = DebugSettings.getInstance().getEncryptedHardwareInfo();
                final UserSession userSession = BaseClient.getInstance().getLoginSession();
                final UserCredentials credentials;
                if (userSession != null) {
                    credentials = userSession.getUser();
                } else {
                    credentials = null;
                }
                final XYZSessionToken token = AuthenticationHandler.currentToken();
                // Missing credentials or a missing token produce an ERROR result instead of a
                // request. Credentials are checked first, so when both are missing the message
                // names credentials.
                if (credentials == null || token == null) {
                    final String error;
                    if (credentials == null) {
                        error = "UserCredentials is undefined";
                    } else {
                        error = "Session-token is undefined";
                    }
                    log.log("error: " + error, true);
                    final Properties errorResult = new Properties();
                    errorResult.put("ERROR", error);
                    listener.onResult(sso, errorResult);
                    return;
                }
                // A cache hit is delivered with the token and not saved again, so its saving time,
                // and with it the expiry, stays as first stored.
                final Properties cashedSsoParams = findCachedSsoParameters(sso, token);
                if (cashedSsoParams != null && !cashedSsoParams.isEmpty()) {
                    if (AuthenticationHandler.isSensitiveLogEnabled()) {
                        log.log(String.format("findCashedSsoParameters: %s -> using cached SSO parameters: %s", ssoAction.getActionName(),
                                cashedSsoParams));
                    } else {
                        log.log(String.format("findCashedSsoParameters: %s -> using cached SSO parameters", ssoAction.getActionName()), true);
                    }
                    simulateInvalidateIfNeeded(sso, cashedSsoParams);
                    listener.onResultWithToken(sso, cashedSsoParams, token);
                    return;
                }
                final String username = credentials.getUsername();
                final LoginTelemetryCallback telemetry = TelemetryUtils.getLoginTelemetry();
                final LoginTelemetryDataHolder holder = telemetry.createHolder();
                // The user name is passed through CoreUtils.sanitize and lower-cased before
                // sending, e.g. "AbC" is sent as "abc".
                Properties ssoResult = requestSsoResult(sso, CoreUtils.sanitize(username).toLowerCase(), token, baseSsoAccount.getAccountId(),
                        ssoAction, hardwareInfo, sso.getAccessMode(), sso.isSingleStepAuth(), sso.getSsoType());
                final boolean valid = isSsoResultValid(ssoResult);
                if (!valid) {
                    holder.setError(ssoResult.getProperty("ERROR"));
                }
                holder.setSingleStepAuth(sso.isSingleStepAuth());
                telemetry.report(holder, valid, ssoBaseUrl);
                // A failed single-step attempt is retried once with the two-step challenge flow
                // and reported as its own telemetry record. The retry's result replaces the first
                // one even if it also fails.
                if (sso.isSingleStepAuth() && !valid) {
                    // single step auth failed: retry with challenge-response
                    final LoginTelemetryDataHolder retryHolder = telemetry.createHolder();
                    ssoResult = requestSsoResult(sso, CoreUtils.sanitize(username).toLowerCase(), token, baseSsoAccount.getAccountId(),
                            ssoAction, hardwareInfo, sso.getAccessMode(), false, sso.getSsoType());
                    final boolean retryValid = isSsoResultValid(ssoResult);
                    if (!retryValid) {
                        retryHolder.setError(ssoResult.getProperty("ERROR"));
                    }
                    retryHolder.setSingleStepAuth(false);
                    telemetry.report(retryHolder, retryValid, ssoBaseUrl);
                }
                simulateInvalidateIfNeeded(sso, ssoResult);
                // The listener sees the result before it is cached. saveSsoParameters removes this
                // action's entry when USERID or an XYZAB key is missing, which is the case for
                // error results.
                listener.onResultWithToken(sso, ssoResult, token);
                saveSsoParameters(sso, ssoResult, token);
            } else {
                log.log("error: ssoBaseUrl is null", true);
                final Properties errorResult = new Properties();
                errorResult.put("ERROR", AndroidResources.getString(StringIds2.ssoUrlMissing));
                listener.onResult(sso, errorResult);
            }
        } else {
            final boolean haveCoverage = DebugSettings.getInstance().hasCoverage();
            final boolean isLoggedIn = control.isLoggedIn();
            log.log("error: haveCoverage=" + haveCoverage + ", isLoggedIn=" + isLoggedIn + ", baseSsoAccount=" + baseSsoAccount, true);
            final Properties errorResult = new Properties();
            errorResult.put("ERROR", AndroidResources.getString(StringIds2.ssoUnavailable));
            listener.onResult(sso, errorResult);
        }
    }

    /**
     * Always returns true; any failure reaches the request's listener later.
     */
    public static boolean showSocketSso(SsoRequest ssoRequest) {
        SsoWaitDialog.getOrCreate(ssoRequest).activate();
        return true;
    }

    // handle QR Code socket SSO
    public static class SessionIdRequesterAction implements SsoResultListener {
        /**
         * Does nothing when the wait dialog is no longer pending. Otherwise the URL becomes a link
         * intent for the top activity and is started with open_in_root set.
         */
        @Override
        public void onResult(final SsoRequest ssoRequest, final Properties ssoParams) {
            // dismiss SSO wait dialog
            if (!cancelPendingSso(ssoRequest.getSession())) {
                return; // cancelled
            }
            final Activity activity = AppServices.getTopActivity();
            if (activity != null) {
                String normalUrl = ssoParams.getProperty("URL");
                if (normalUrl != null) {
                    final Uri uri = Uri.parse(normalUrl);
                    final Intent intent = AppServices.instance().createLinkIntent(activity, uri);
                    if (intent != null) {
                        intent.putExtra("open_in_root", true);
                        BaseUIUtil.startActivity(activity, intent);
                    } else {
                        log.err(".SessionIdRequesterAction.onParamsReceived Could not start ExampleKey/Enable User via Session Id from aTWS because URL returned by SSO is lack of Session Id.");
                    }
                } else {
                    log.err(".SessionIdRequesterAction.onParamsReceived Could not start ExampleKey/Enable User via Session Id from aTWS because URL returned by SSO is missing.");
                }
            } else {
                log.err(".SessionIdRequesterAction.onParamsReceived Could not start ExampleKey/Enable User via Session Id from aTWS because\"top most\" Activity was not found");
            }
        }
    }

    // Display message until a required screen with SSO result is shown
    public static void showLoadingToast() {
        // The context comes from the app's context holder, so no activity is needed; the reference
        // is kept so the toast can be cancelled.
        toast = Toast.makeText(AppServices.getContextHolder().getContext(), StringIds2.ssoLoading, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * The state displayed during waiting for the Account Management Server
     */
    public static class SsoWaitDialog extends ActivityStateHost.ProgressDialogState {

        /**
         * The request the worker runs; it is replaced when the singleton is reused.
         */
        public SsoRequest request;
        /**
         * Set by the cancel action. dismissPendingSsoDialog ignores finished dialogs, so a result
         * arriving after a cancel is dropped.
         */
        public boolean finished;
        /**
         * Handler on a background thread, created on the first execute and kept for the life of
         * the instance.
         */
        public Handler workerHandler;

        /**
         * Single shared dialog, which getOrCreate reuses for every request.
         */
        public static SsoWaitDialog instance;

        public SsoWaitDialog(ActivityStateHost host, SsoRequest request) {
            // ProgressDialogState is an inner class of ActivityStateHost, so the enclosing host
            // instance is given explicitly.
            host.super(true);
            // Cancelling marks the dialog finished before clearing it, so handleSsoParams later
            // reports that request as cancelled.
            setCancelAction(new Runnable() {
                @Override public void run() {
                    finished = true;
                    host.clearStateAndNotify(SsoWaitDialog.this);
                }
            });
            this.request = request;
        }

        public static SsoWaitDialog getOrCreate(SsoRequest request) {
            ActivityStateHost host = (ActivityStateHost) BaseClient.getInstance().getStateHost();
            if (instance == null) {
                instance = new SsoWaitDialog(host, request);
            } else {
                instance.reuseDialog(host, request);
            }
            return instance;
        }

        /**
         * Resetting finished lets the result of the new request be delivered, and the host state
         * is cleared for the new run.
         */
        public final void reuseDialog(ActivityStateHost host, SsoRequest request) {
            this.request = request;
            this.finished = false;
            host.clearStateAndNotify(this);
        }

        /**
         * Pending messages are removed first so only one run is queued. The worker reads request
         * when it handles the message, so it uses the latest request set.
         */
        @Override public void execute() {
            if (workerHandler == null) {
                initWorkerHandler();
            }
            workerHandler.removeCallbacksAndMessages(null);
            workerHandler.sendMessage(Message.obtain());
        }

        /**
         * No visible dialog is shown unless the request closes on finish and the action asks for a
         * progress dialog; the state still runs the request.
         */
        @Override public Dialog createDialog() {
            if (request.isCloseOnFinish() && request.getSession().isShowProgressDialog()) {
                return super.createDialog();
            } else {
                return null; // no dialog
            }
        }

        public boolean isFinished() {
            return finished;
        }

        public final void initWorkerHandler() {
            // The thread is started here and its looper drives the Handler. Each message runs the
            // current request through runSsoRequest off the main thread.
            HandlerThread worker = new HandlerThread("AssoAuthenticatorWorker");
            worker.start();
            workerHandler = new Handler(worker.getLooper()) {
                @Override public void handleMessage(Message msg) {
                    SsoRequest ssoRequest = request;
                    runSsoRequest(ssoRequest);
                }
            };
        }
    }

    /**
     * True only when the host's current state is an unfinished SsoWaitDialog for the same action
     * object (compared by reference); that dialog is then cleared. Callers treat false as a
     * cancelled request.
     */
    public static boolean dismissPendingSsoDialog(SsoAction sessionType) {
        ActivityStateHost host = ((ActivityStateHost) BaseClient.getInstance().getStateHost());
        ActivityStateHost.AbstractState state = host.getCurrentState();
        if (state instanceof SsoWaitDialog) {
            SsoWaitDialog dialog = (SsoWaitDialog) state;
            if (!dialog.isFinished() && dialog.request.getSession() == sessionType) {
                host.clearStateAndNotify(dialog);
                return true;
            }
        }
        return false;
    }

    /**
     * Internal-browser SSO whose result is delivered as WebAppParams through
     * RestWebAppParamsListener.
     */
    public static boolean openInternalSsoWithListener(Context activity, SsoAction sessionType, WebAppParamsCallback callback) {
        return startSso(activity, sessionType, SsoActionBrowserType.INTERNAL, new RestWebAppParamsListener(callback));
    }

    public static void startInternalSso(final SsoAction sso, final WebAppParamsCallback listener, Context activity) {
        // prepareForSso runs before the request is built, and startSso's return value is not
        // passed on.
        BaseClient.getInstance().prepareForSso();
        startSso(activity, sso, SsoActionBrowserType.INTERNAL, new RestWebAppParamsListener(listener));
    }

    /**
     * Requests the auth redirect link and then shows the SSO wait dialog, which requests the SSO parameters.
     *
     * @return false if the SSO action is not allowed
     */
    public static boolean startSso(final Context context, final SsoAction ssoAction, final SsoActionBrowserType ssoType, final SsoResultListener ssoCallback) {
        final SsoAction sessionType = ssoAction;

        // Event trading without permission shows its dialog and stops here; this is the only false
        // return.
        if (showEventTradeNotSupported(sessionType)) return false;

        final LinkType linkType = sessionType.getEventType();
        // Actions with an event link type take their target from the cached link; without a ready
        // link, the target is set to null.
        if (linkType != null) {
            // SSO with pre-requested LINK
            final LinkItem linkItem = LinksCacheManager.getInstance().getLink(linkType);
            final boolean linkIsReady = linkItem != null && linkItem.setFailedState();
            sessionType.setSsoTarget(linkIsReady ? linkItem.getResolvedUrl() : null);
        }

        // Request settings: WEB access mode, auto-retry, a target URL from ssoUrlFor,
        // close-on-finish only for actions that require login, and the action's reference code as
        // the request challenge.
        final SsoRequest request = new SsoRequest(sessionType, ssoType, ssoCallback).setAccessMode("WEB")
                .setAutoRetry(true)
                .setTargetUrl(ssoserver.SsoAction.ssoUrlFor(sessionType))
                .setCloseOnFinish(sessionType.isRequiresLogin())
                .setChallenge(sessionType.getReferenceCode());

        final ResultCallback<Context> showDialog = context1 -> showWaitDialog(request, context1);
        // The wait dialog is started whether or not the authRedirect links arrive. Only the login
        // URL used by checkAmSsoData depends on them.
        LinksCacheManager.getInstance().requestLinks(LinkType.authRedirect, new LinksListener() {
            @Override
            public void onFailure(final String reason) {
                getLogger().err(".execute links request for " + LinkType.authRedirect.getCode() + " failed. Reason: " + reason);
                runWhenReady();
            }

            @Override
            public void onLinksLoaded(final Map links) {
                final LinkItem linkItem = LinksCacheManager.findFirstLink(LinkType.authRedirect.getCode(), links);
                if (linkItem != null) {
                    // A non-empty link key is passed to onFailure as the reason, which leaves the
                    // login URL unset before continuing.
                    final String updateLink = linkItem.getKey();
                    if (!CoreUtils.isEmpty(updateLink)) {
                        onFailure(updateLink);
                        return;
                    } else {
                        String authUrl = linkItem.getResolvedUrl();
                        request.setLoginUrl(authUrl);
                    }
                } else {
                    getLogger().err(".execute links request for " + LinkType.authRedirect.getCode() + " failed");
                }
                runWhenReady();
            }

            private void runWhenReady() {
                // Link callbacks may come on any thread, so opening is moved to the main looper.
                if (CookieReader.isMainThread()) {
                    openBrowser();
                } else {
                    new Handler(Looper.getMainLooper()).post(this::openBrowser);
                }
            }

            private void openBrowser() {
                // Shows the wait dialog by passing the showDialog callback to RoRwSwitchLogic.
                RoRwSwitchLogic.start(context, ssoAction, showDialog);
            }
        });
        return true;
    }

    public static void onAccountManagementParams(final String errorMess, final String urlString, final String errorMessageToUser, SsoAction sessionType, final FailureCallback ssoErrorCallback, final UrlCallback urlCallback) {

        // The loading toast is cancelled first, whatever the outcome.
        if (toast != null) {
            toast.cancel();
        }

        final String errMsg = errorMess;

        final String openUrl = urlString;

        // A failure is either an error text or a missing URL.
        if (errMsg != null || openUrl == null) {
            final String errorMsg = "Failed to access to account management:" + errorMessageToUser;
            log.err(errorMsg);

            // dialogMessage is set before dialog 48 is requested, and createSsoDialogWithDismiss
            // builds that id with this text.
            dialogMessage = new TaggedValue(AndroidResources.getString(StringIds2.ssoUnavailable));
            ActivityStateHost host = (ActivityStateHost) BaseClient.getInstance().getStateHost();
            // The background action shows no dialog; the host's onAuthFailed handles it.
            if (SsoAction.BACKGROUND_ACTION == sessionType) {
                host.onAuthFailed();
            } else {
                Activity activity = host.activity();
                if (activity == null) {
                    activity = AppServices.getTopActivity();
                }
                if (activity != null) {
                    activity.showDialog(48);
                } else {
                    log.err(".onParamsReceived Account management access failed dialog can't be shown. Activity was not found");
                }
            }
            ssoErrorCallback.onFailure(errorMsg);
        } else {
            log.log(".onParamsReceived Account management auth done. openUrl: " + openUrl, true);
            urlCallback.onUrlReceived(openUrl);

            // After a recurring-investment URL is handed over, recurring investments and account
            // data are refreshed.
            if (CoreUtils.stringsEqual(SsoAction.RECURRING_INVESTMENT.getActionName(), sessionType.getActionName())) {
                // refresh, once the url is opened.
                RecurringInvestmentManager.getInstance().refresh();
                Control.getInstance().getAccountDataManager().refresh();
            }
        }
    }

    public static boolean showEventTradeNotSupported(SsoAction action) {
        // Returns true after trying to show dialog 206 on the host or top activity, when the
        // action is EVENT_TRADER and event trading is not allowed. Otherwise it returns false.
        if (CoreUtils.objectsEqual(SsoAction.EVENT_TRADER, action) && !Control.getInstance().getAllowedFeatures().isEventTradingAllowed()) {
            ActivityStateHost host = (ActivityStateHost) BaseClient.getInstance().getStateHost();
            Activity activity = host.activity();
            if (activity == null) {
                activity = AppServices.getTopActivity();
            }
            if (activity != null) {
                activity.showDialog(206);
            } else {
                log.err(".execute EventTrade is not supported dialog can't be shown. Activity was not found");
            }
            return true;
        }
        return false;
    }

    public static void simulateInvalidateIfNeeded(final SsoRequest sessionTypeForWebApps, final Properties ssoResult) {
        final SSOTypeForWebApps ssoType = sessionTypeForWebApps.getSsoType();
        // Only when DebugSettings reports debug enabled. With an SSO type, a present
        // XYZAB_WEB_APP_ACTION value is reversed when the type asks for it, so "abc" becomes
        // "cba". Without a type, the one-shot switch changes "...&TOKEN=ab12&x=1" to
        // "...&TOKEN=FAKE&x=1".
        if (DebugSettings.getInstance().isDebugEnabled()) {
            if (ssoType != null) {
                if (ssoResult.containsKey("XYZAB_WEB_APP_ACTION") && ssoType.simulateInvalidate()) {
                    ssoResult.put("XYZAB_WEB_APP_ACTION", new StringBuffer(ssoResult.getProperty("XYZAB_WEB_APP_ACTION")).reverse().toString());
                    log.warning("simulated to invalidateXYZAB");
                }
            } else if (ssoResult.containsKey("URL") && AssoAuthenticator.simulateInvalidate.getAndSet(false)) {
                final String urlString = ssoResult.getProperty("URL");
                if (CoreUtils.isNotEmpty(urlString)) {
                    // invalidate TOKEN
                    ssoResult.put("URL", urlString.replaceFirst("&TOKEN=[A-Za-z0-9]+", "&TOKEN=FAKE"));
                }
            }
        }
    }

    /**
     * Same as dismissPendingSsoDialog; false means the user already cancelled.
     */
    public static boolean cancelPendingSso(SsoAction action) {
        return dismissPendingSsoDialog(action);
    }

    public static BaseLogger getLogger() {
        return log;
    }

    public static class SsoUrlOpenBrowserAction implements SsoResultListener {

        /**
         * Opens the URL handed back by handleSsoParams; a cancelled or failed request is only
         * logged.
         */
        @Override public void onResult(final SsoRequest request, final Properties ssoResult) {
            handleSsoParamsWithCallbacks(request, ssoResult,
                    url -> openEventTrader(request, url),
                    SsoUrlOpenBrowserAction::reportBrowserError);
        }

        private static void openEventTrader(final SsoRequest request, final String urlString) {
            final SsoAction ssoAction = request.getSession();

            boolean isEventTrading = CoreUtils.objectsEqual(ssoAction, SsoAction.EVENT_TRADER);
            final StringBuilder urlStringBuilder = new StringBuilder(urlString);
            final AllowedFeatures allowedFeatures = Control.getInstance().getAllowedFeatures();
            // Logs both the server and the local side-by-side flags, but only the local
            // FeaturesHelper flag decides the path below.
            log.log(String.format("open SSO EVENT_TRADER side-by-side -> IServer=%s, AB=%s",
                    allowedFeatures.isEnabled(AllowedFeatures.SIDE_BY_SIDE) ? "ON" : "OFF",
                    FeaturesHelper.getInstance().isSideBySideEnabled() ? "ON" : "OFF"), true);
            // Event trading without side-by-side hands the URL to onServerNotice with keepsSession
            // true and turns on auto-reconnect. Every other case opens the browser with the
            // request challenge; side-by-side event trading also adds SIDEBYSIDE=1.
            if (isEventTrading && !FeaturesHelper.getInstance().isSideBySideEnabled()) {
                log.log("open SSO EVENT_TRADER, do logout and keep tokens", true);
                final SessionController sessionController = AppServices.getInstance().getHostCallbacks();

                sessionController.onServerNotice(new WebAppParams().setBaseUrl(urlStringBuilder.toString()).setKeepsSession(true).setSsoAction(ssoAction));
                sessionController.setAutoReconnect(true);
            } else {
                if (isEventTrading) {
                    UrlParams.addParam(urlStringBuilder, "SIDEBYSIDE", "1");
                    log.log("open SSO EVENT_TRADER, keep trading session", true);
                    if (log.extLogEnabled()) {
                        log.log("EVENT_TRADER result URL:" + urlStringBuilder, true);
                    }
                }
                BaseClient.getInstance().openBrowser(urlStringBuilder.toString(), false, request.getChallenge(), ssoAction.isKeepsSession(), ssoAction);
            }
        }

        private static void reportBrowserError(String errMsg) {
            log.err(".SsoUrlOpenBrowserAction.onParamsReceived Error: " + errMsg);
        }
    }

    public static CollapsibleDialog createAccountDialog(Activity context) {
        // Dialog 48 built with the ssoFeatureInfo text formatted with the event-trader display
        // name.
        String text = AndroidResources.formatString(StringIds2.ssoFeatureInfo, FeaturesHelper.EventTraderInfo.getDisplayName());
        return BaseUIUtil.createMessageDialog(context, 48, new TaggedValue(text));
    }

    public static CollapsibleDialog createSsoDialog(Activity context) {
        return createSsoDialogWithDismiss(context, null);
    }

    public static CollapsibleDialog createSsoDialogWithDismiss(Activity context, ResultCallback dismissHandler) {
        // The text is the last dialogMessage set by onAccountManagementParams. A given dismiss
        // handler receives the dialog when it is dismissed.
        CollapsibleDialog dialog = BaseUIUtil.createMessageDialog(context, 48, dialogMessage);
        if (dismissHandler != null) {
            dialog.setOnDismissListener((dialogInstance) -> dismissHandler.onResult(dialogInstance));
        }
        return dialog;
    }

    public static String postAndReadResponse(final HttpURLConnection postRequest, final String postParams) throws IOException {
        String line;

        BufferedWriter writer = null;
        BufferedReader reader = null;

        final StringBuilder postResponseBuffer = new StringBuilder();
        try {
            // Writes the body as UTF-8 and then reads the reply. readLine drops line breaks, so a
            // two-line body "a\nb" comes back as "ab".
            writer = new BufferedWriter(new OutputStreamWriter(postRequest.getOutputStream(), "UTF-8"));
            writer.write(postParams);
            writer.flush();

            reader = new BufferedReader(new InputStreamReader(postRequest.getInputStream(), "UTF-8"));
            while ((line = reader.readLine()) != null) {
                postResponseBuffer.append(line);
            }
        } finally {
            // Streams are closed and the connection disconnected even on failure.
            // HttpURLConnection.getInputStream throws IOException for error statuses, and that
            // exception propagates to the caller.
            if (writer != null) {
                writer.close();
            }

            if (reader != null) {
                reader.close();
            }
            postRequest.disconnect();
        }
        return postResponseBuffer.toString();
    }

    public static Properties parseSsoXmlResponse(final String ssoXmlResponse) throws IOException, ParserConfigurationException, SAXException {
        final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        final SAXParser saxParser = parserFactory.newSAXParser();

        final XMLReader xmlReader = saxParser.getXMLReader();
        // never resolve external entities
        xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

        // The handler's properties are returned after parsing; a parse error propagates as
        // SAXException.
        final SsoResponseHandler handler = new SsoResponseHandler();

        xmlReader.setContentHandler(handler);

        StringReader strReader = null;
        try {
            strReader = new StringReader(ssoXmlResponse);
            xmlReader.parse(new InputSource(strReader));
        } finally {
            if (strReader != null) {
                strReader.close();
            }
        }

        return handler.getProperties();
    }

    public static String prepareAmSsoCheckRequest(final Map cookie, final SsoAction action, final String loginName) {
        // Returns null after logging when XYZAB, service, USERID, the login name or the action
        // name is empty. Otherwise it returns JSON such as
        // {"sid":"s1","service":"svc","uid":"7","acct_id":"U1",...}, with partnerID only when the
        // cookie has one.
        final String xyzab = (String) cookie.get("XYZAB");
        if (CoreUtils.isEmpty(xyzab)) {
            log.err(".prepareAMSSOCheckRequest can't compose request. Param: XYZAB was not found");
            return null;
        }
        final String service = action.getService();
        if (CoreUtils.isEmpty(service)) {
            log.err(".prepareAMSSOCheckRequest can't compose request. Param: service is null");
            return null;
        }
        final String userId = (String) cookie.get("USERID");
        if (CoreUtils.isEmpty(userId)) {
            log.err(".prepareAMSSOCheckRequest can't compose request. Param: USERID was not found");
            return null;
        }
        if (CoreUtils.isEmpty(loginName)) {
            log.err(".prepareAMSSOCheckRequest can't compose request. Param: acct_id is null");
            return null;
        }
        final String ssoAction = action.getActionName();
        if (CoreUtils.isEmpty(ssoAction)) {
            log.err(".prepareAMSSOCheckRequest can't compose request. Param: action is null");
            return null;
        }
        final String clientApp = getClientAppName();
        final String ibLang = LanguageManager.getAppLocale().toString();
        final String partnerId = (String) cookie.get("partnerID");

        JSONObject request = new JSONObject();
        try {
            request.put("sid", xyzab);
            request.put("service", service);
            request.put("uid", userId);
            request.put("acct_id", loginName);

            request.put("action", ssoAction);
            request.put("client_app", clientApp);
            request.put("IB_LANG", ibLang);
            if (CoreUtils.isNotEmpty(partnerId)) {
                request.put("partnerID", partnerId);
            }
        } catch (final JSONException jsEx) {
            log.err(".prepareAMSSOCheckRequest can't compose request", jsEx);
            return null;
        }

        return request.toString();
    }

    public static Map parseCookieString(final String cookieString) {
        final Map parsedCookies = new HashMap();
        // Splits on ';' and then '=', trimming names and values; pairs without '=' are skipped.
        // E.g. "A=1; B; C=2" gives {A:"1", C:"2"}, and null or empty input gives an empty map.
        if (CoreUtils.isNotEmpty(cookieString)) {
            final String[] cookiePairs = cookieString.split(";");
            for (String cookiePair : cookiePairs) {
                final String[] pair = cookiePair.split("=");
                final int pairLength = pair.length;
                if (pairLength >= 2) {
                    parsedCookies.put(pair[0].trim(), pair[1] != null ? pair[1].trim() : null);
                }
            }
        }
        return parsedCookies;
    }

    public static HttpURLConnection openJsonConnection(URL targetUrl, String sessionId) throws IOException {
        HttpURLConnection result = (HttpURLConnection) targetUrl.openConnection();
        // Redirects are not followed, so a 302 can be inspected; a given session id becomes the
        // JSESSIONID cookie.
        result.setInstanceFollowRedirects(false);
        result.setDoOutput(true);
        result.setRequestProperty("Content-Type", "application/json");

        if (CoreUtils.isNotEmpty(sessionId)) {
            result.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
        }
        return result;
    }

    public static String getClientAppName() {
        // Sent as client_app in both the SSO form and the account-management JSON.
        return "EXAMPLEMOBILE_" + DebugSettings.getInstance().getAppVariant();
    }

    // requests the link of the given type and opens it as an SSO link
    public static void requestUrlViaLinks(final Activity activity, final LinkType linkType) {
        LinksCacheManager.getInstance().requestLinks(linkType, new LinksListener() {
            @Override
            public void onFailure(final String reason) {
                getLogger().err(".requestUrlViaLinksAndProcess cache request failed. reason = " + reason);
            }

            @Override
            public void onLinksLoaded(final Map links) {
                final LinkItem linkItem = LinksCacheManager.findLinkForDescriptorType(linkType, links);
                if (linkItem != null) {
                    final String url = linkItem.getResolvedUrl();
                    final String appState = linkItem.getActivity();
                    // The link is opened on the UI thread, with the link's activity value as the
                    // app state for processSsoLink.
                    activity.runOnUiThread(() -> openLink(activity, url, appState));
                } else {
                    getLogger().err(".requestUrlViaLinksAndProcess failed. No link received");
                }
            }

            private void openLink(Activity activity, String url, String appState) {
                AssoAuthenticator.processSsoLink(activity, url, appState);
            }
        });
    }

    public static void runSsoRequest(SsoRequest request) {
        // Entry point used by SsoWaitDialog's worker thread.
        startSsoFlow(request);
    }

    public static void addHostedWebappParam(final Map ssoParams, final SsoAction ssoAct) {
        // Only the HOSTED_WEBAPP action gets hostedWebapp=true.
        if (CoreUtils.objectsEqual(ssoAct, SsoAction.HOSTED_WEBAPP)) {
            ssoParams.put("hostedWebapp", "true");
        }
    }

    public static void addSingleStepParams(final Map ssoParams, final XYZSessionToken token) {
        // If computing the response throws, no fields are added and the post goes out without
        // single-step data.
        final SingleStepChallenge singleStepChallenge = SingleStepChallenge.create();
        final String challenge = singleStepChallenge.getChallenge();
        BigNumber response;
        try {
            response = SingleStepResponse.compute(token.getEntityToken(), singleStepChallenge.getSeed(), singleStepChallenge.getSalt());
        } catch (Exception e) {
            log.err(e);
            response = null;
        }
        if (response != null) {
            // With this debug switch on, the challenge goes under the key Challenge instead of
            // challenge, while the response is still sent.
            if (simulateSingleStepFail.get()) {
                log.warning(".addSingleStepParams: Simulate Single Step SSO authentication FAIL is ON(MOBILEPLAT-6714)");
                ssoParams.put("Challenge", challenge);
            } else {
                ssoParams.put("challenge", challenge);
            }
            ssoParams.put("response", response.toRadixString(16));
            // Replaces the PST value that requestSsoResult may have set.
            ssoParams.put("stoken_type", String.valueOf(token.getType().tokenName()));
        }
    }

    public static String buildCacheKey(final SsoRequest request) {
        // The key is action name, underscore, SSO type code; e.g. action "portal" with code "web"
        // gives "portal_web". There is one cache entry per pair.
        return request.getSession().getActionName() + '_' + request.getSsoType().codeName();
    }

    public static boolean isCachedTokenExpired(final long tokenCachingTime, final String callerId) {
        // The entry is fresh while less than tokenLifetimeMs has passed. With the default 170
        // minutes, toHours gives 2, so the log says "2 hours"; a lifetime under an hour is
        // reported in minutes.
        long time = System.currentTimeMillis() - tokenCachingTime;

        if (time < tokenLifetimeMs) {
            return false;
        }
        TimeUnit tu = TimeUnit.MILLISECONDS;
        long tokenLifeHours = tu.toHours(tokenLifetimeMs);
        String tokenLifeTime = tokenLifeHours == 0 ? tu.toMinutes(tokenLifetimeMs) + " minutes"
                : tokenLifeHours + " hours";

        log.log(String.format("%s:timestamp is older that %s, re-request", callerId, tokenLifeTime));
        return true;
    }

    public static void saveSsoParameters(final SsoRequest request, Properties ssoResult, XYZSessionToken token) {
        // Only cacheable actions, and only results holding USERID and an XYZAB-prefixed key, are
        // stored. Otherwise this key's old entry is removed, so an error result clears it.
        if (!SsoAction.isCacheable(request.getSession())) {
            return;
        }

        final String username = ssoResult.getProperty("USERID");
        final String xyzab = findXyzabParam(ssoResult);
        if (!CoreUtils.isEmpty(username) && !CoreUtils.isEmpty(xyzab)) {
            try {
                final JSONObject data = new JSONObject();
                data.put("token_type", token.getType().id());

                // The token is encrypted through the key store and Base64-encoded. token_flags 4
                // marks fallback encryption for findCachedSsoParameters.
                final EncryptedTokenData encryptedToken = BaseClient.getInstance().getKeyStoreAccessor().encrypt(token.getEntityToken().toByteArray());
                data.put("token_value", Base64.encodeToString(encryptedToken.getData(), Base64.DEFAULT));
                data.put("token_flags", encryptedToken.isFallback() ? 4L : 0L);
                // This saving time is what isCachedTokenExpired measures against.
                data.put("token_saving_tme", System.currentTimeMillis()); // save current timestamp

                final JSONObject ssoResponse = new JSONObject();
                // Every string property of the result is stored, including URL.
                for (String key : ssoResult.stringPropertyNames()) {
                    ssoResponse.put(key, ssoResult.get(key));
                }
                data.put("sso_response", ssoResponse);

                // The existing root object is updated with this request's key, so other cached
                // actions' entries are kept.
                final String existingData = AppConfig.instance.getCachedSsoParams();
                JSONObject cachedData;
                try {
                    // Unparsable old data is replaced by a fresh object, which drops the other
                    // actions' entries.
                    cachedData = CoreUtils.isEmpty(existingData) ? new JSONObject() : new JSONObject(existingData);
                } catch (JSONException e) {
                    cachedData = new JSONObject();
                }
                cachedData.put(buildCacheKey(request), data);

                if (AuthenticationHandler.isSensitiveLogEnabled()) {
                    log.log("saveSsoParametersIfNeeded: saving" + cachedData);
                }
                AppConfig.instance.setCachedSsoParams(cachedData.toString());
            } catch (Throwable t) {
                // Any failure, such as encryption, removes this key's entry so no partial record
                // remains.
                clearCachedSsoParameters(request);
                log.err("saveSsoParametersIfNeeded failed", t);
            }
        } else {
            log.err(String.format("saveSsoParametersIfNeeded: failed to save %s, %s or %s is missing", ssoResult, "USERID", "XYZAB"));
            clearCachedSsoParameters(request);
        }
    }

    public static void clearCachedSsoParameters(SsoRequest request) {
        // Removes only this request's key and rewrites the rest; unparsable stored data is logged
        // and left as it is.
        final String ssoData = AppConfig.instance.getCachedSsoParams();
        if (CoreUtils.isEmpty(ssoData)) {
            // nothing to clear
            return;
        }
        try {
            final JSONObject object = new JSONObject(ssoData);
            object.remove(buildCacheKey(request));
            AppConfig.instance.setCachedSsoParams(object.toString());
        } catch (Exception ex) {
            log.err(ex);
        }
    }

    public static void handleSsoParamsWithCallbacks(SsoRequest session, Properties response, UrlCallback br, FailureCallback sl) {
        // Pass-through to handleSsoParams, used by both listeners.
        AssoAuthenticator.handleSsoParams(session, response, br, sl);
    }

    public static String describeSsoParams(boolean isSingleStepAuth, String params) {
        // Request bodies are masked by BaseUIUtil.maskSensitive unless sensitive logging is
        // enabled.
        return String.format("SSO Params%s: ", isSingleStepAuth ? "(SingleStepAuth)" : "")
                + (!AuthenticationHandler.isSensitiveLogEnabled() ? BaseUIUtil.maskSensitive(params) : params);
    }
}
