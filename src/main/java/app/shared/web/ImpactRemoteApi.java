/*
 * Provides static calls to a remote REST service. Each public request method builds its path and
 * parameter map, then goes through sendRequest or directly through resolveAndSendRequest. That
 * method asks LinksCacheManager for a base URL of the given link type and falls back to the
 * built-in host when none is found or the lookup fails. resolveAndSend joins base and path,
 * submits a RestApiAccessTask to the shared HttpRequester and turns the byte response into a
 * String. The JsonArrayCallback and JsonObjectCallback wrappers parse that String before the
 * caller's callback sees it, while some methods hand the raw String straight through. The only
 * shared state is the static counter used by defaultHeaders.
 */
package app.shared.web;

import android.content.Context;

import api.LinkItem;
import api.LinkType;
import api.LinksListener;

import app.compat.AndroidResources;
import app.net.CqeManager;
import app.shared.activity.login.LanguageManager;
import app.shared.util.ThemeUtils;

import control.Control;
import control.LinksCacheManager;

import httprequester.HttpRequester;
import httprequester.SsoHttpRequestTask;

import res.DimenRes;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;

import utils.FeaturesHelper;
import utils.MessageUtils;
import utils.StringCallback;

public abstract class ImpactRemoteApi {

    /**
     * Base URL used when no link of the requested type can be resolved; paths are appended to it
     * with no separator added.
     */
    private static final String apiHost = "https://api.example/";
    /**
     * Next value for the x-request-id header; defaultHeaders reads and then increments it, so it
     * counts calls to that method, not all requests sent.
     */
    public static int requestCounter = 0;

    /**
     * HTTP task used for every request sent by resolveAndSend; it only changes the tag, the SSO
     * headers and the SSO type of its parent.
     */
    public static class RestApiAccessTask extends SsoHttpRequestTask {
        public RestApiAccessTask(HttpRequester httpRequester, String URL, String postData, String requestMethod,
                          Map httpHeaders, Map requestHeaders, Context context) {
            super(httpRequester, URL, postData, requestMethod, httpHeaders, requestHeaders, context);
        }

        @Override
        public String getTag() {
            return "RestAPIAccessHTTPTask";
        }

        @Override
        public Map getSsoHeaders(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
            final Map ssoHeaders = super.getSsoHeaders(ssoParams);

            // Adds the service marker to the SSO headers the parent builds; the parent's map is
            // modified in place and returned.
            ssoHeaders.put("X-SERVICE", SsoAction.WEB_APP.getAction());

            return ssoHeaders;
        }

        @Override
        public RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType() {
            return RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
        }
    }

    /**
     * Adapter that turns the raw String body into a JSONArray before passing it on; transport
     * failures are forwarded unchanged.
     */
    public static class JsonArrayCallback implements StringCallback {
        public final StringCallback callback;

        public JsonArrayCallback(StringCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(String message) {
            callback.onFailure(message);
        }

        @Override
        public void onSuccess(Object response) {
            // The response must be a String, which resolveAndSend ensures by decoding the bytes
            // first; any other type would throw ClassCastException here.
            String responseString = (String)response;
            parseArray(responseString);
        }

        public void parseArray(String responseString) {
            try {
                JSONArray json = new JSONArray(responseString);
                callback.onSuccess(json);
            } catch (JSONException e) {
                // A body that is not a JSON array, such as an object or an HTML error page,
                // reaches the caller as a failure carrying the whole raw text.
                callback.onFailure("Can't parse service response to JSON: " + responseString);
            }
        }
    }

    /**
     * Same as JsonArrayCallback but expects a JSON object, so an array body like "[1,2]" fails to
     * parse and is reported through onFailure.
     */
    public static class JsonObjectCallback implements StringCallback {
        public final StringCallback callback;

        public JsonObjectCallback(StringCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(String message) {
            callback.onFailure(message);
        }

        @Override
        public void onSuccess(Object response) {
            String responseString = (String)response;
            parseObject(responseString);
        }

        public void parseObject(String responseString) {
            try {
                JSONObject json = new JSONObject(responseString);
                callback.onSuccess(json);
            } catch (JSONException e) {
                callback.onFailure("Can't parse service response to JSON: " + responseString);
            }
        }
    }

    /**
     * Builds the three headers sent with handshake; each call uses up one counter value, so the
     * first call sends x-request-id "0" and the next sends "1".
     */
    public static Map defaultHeaders() {
        Map headers = new HashMap(3);
        headers.put("x-ccp-session-id", Control.getInstance().getClientTag());
        headers.put("x-embedded-in", CqeManager.platformCode());
        headers.put("x-request-id", Integer.toString(requestCounter++));
        return headers;
    }

    public static void postConfig(Context ctx, String data, StringCallback callback) {
        // The data string goes as the POST body with no extra headers or parameters, and the reply
        // is expected to be a JSON array.
        ImpactRemoteApi.sendRequest(ctx, "tws.proxy/ces/config", data, "POST", null, null, new ImpactRemoteApi.JsonArrayCallback(callback));
    }

    public static void loadImpactSettings(Context ctx, String accountId, StringCallback callback) {
        final Map params = new HashMap();
        params.put("accounts", accountId);
        ImpactRemoteApi.sendRequest(ctx, "tws.proxy/impact/settings/load", null, "GET",null, params, new ImpactRemoteApi.JsonObjectCallback(callback));
    }

    public static void handshake(Context ctx, StringCallback callback) {
        // Unlike the other paths this one starts with a slash, and it is joined directly to the
        // resolved base URL.
        final String visitLogPath = "/entry_points/discover/handshake";
        final Map headers = defaultHeaders();
        // Five UI settings of this client: theme name, app language tag, default time zone id, A/B
        // feature string and the font size dimension in pixels.
        final Map params = new HashMap(5);
        params.put("theme", ThemeUtils.getThemeName(ctx));
        params.put("lang", LanguageManager.getAppLanguageTag());
        params.put("tz", TimeZone.getDefault().getID());
        params.put("abfeatures", FeaturesHelper.getInstance().getAbFeatures());
        params.put("font_size", Integer.toString(AndroidResources.getDimensionPixels(DimenRes.font_size)));
        // Uses the iframe link type rather than restApi, so the base URL can differ from the other
        // calls while apiHost stays the fallback.
        ImpactRemoteApi.resolveAndSendRequest(ctx, LinkType.restIframes, apiHost, visitLogPath, null, "GET",
                headers, params, new ImpactRemoteApi.JsonObjectCallback(callback));
    }

    public static void getPopular(Context ctx, String id, StringCallback callback) {
        final Map params = new HashMap();
        params.put("id", id);
        ImpactRemoteApi.sendRequest(ctx, "tws.proxy/impact/popular/get", null, "GET",
                null, params, new ImpactRemoteApi.JsonObjectCallback(callback));
    }

    public static void restoreSettings(Context ctx, StringCallback callback) {
        // No JSON wrapper here: the callback receives the raw response String, as with the two
        // recurring investment calls below.
        ImpactRemoteApi.sendRequest(ctx, "tws.proxy/impact/settings/restore", null, "POST", null, null, callback);
    }

    public static void getRecurringInvestments(Context ctx, List<String> accountIds, StringCallback callback) {
        final Map params = new HashMap();
        // Account ids are sent as one comma-separated value, e.g. ["A1","B2"] becomes "A1,B2"; an
        // empty list sends an empty string.
        params.put("custacctnumber", String.join(",", accountIds));
        ImpactRemoteApi.sendRequest(ctx, "tws.proxy/recinv/recurringInvestment", null, "GET",
                null, params, callback);
    }

    public static void getRecurringInvestmentTrade(Context ctx, String tradeId, StringCallback callback) {
        final String REC_INV_BY_TRADE_PATH = "tws.proxy/recinv/recurringInvestments/trade/{0}/recurringInvestmentId";

        // MessageFormat fills {0}, so tradeId "42" gives
        // "tws.proxy/recinv/recurringInvestments/trade/42/recurringInvestmentId".
        final String path = MessageFormat.format(REC_INV_BY_TRADE_PATH, tradeId);
        ImpactRemoteApi.sendRequest(ctx, path, null, "GET", null, null, callback);
    }

    public static void getApplicationStatus(Context ctx, String applicationCode, StringCallback callback) {
        Map params = new HashMap();
        params.put("platform", applicationCode);
        ImpactRemoteApi.sendRequest(ctx, "tws.proxy/acesws/applicationStatus", null, "GET", null, params,
                new ImpactRemoteApi.JsonObjectCallback(callback));
    }

    public static void getAccountCapabilities(Context ctx, String accountId, StringCallback callback) {
        Map params = new HashMap();
        params.put("accountId", accountId);
        ImpactRemoteApi.sendRequest(ctx, "tws.proxy/acesws/accountCapabilities", null, "GET", null, params,
                new ImpactRemoteApi.JsonObjectCallback(callback));
    }

    /**
     * Default route for REST calls: resolves the restApi link and falls back to apiHost.
     */
    public static void sendRequest(Context ctx, String path, String postData, String method,
                                   Map httpHeaders, Map params, StringCallback callback) {
        resolveAndSendRequest(ctx, LinkType.restApi, apiHost, path, postData, method, httpHeaders, params, callback);
    }

    /**
     * Asynchronous: returns at once, and the request is sent only when the link lookup answers
     * through the listener.
     */
    public static void resolveAndSendRequest(Context ctx, LinkType linkType, String localUrl, String path,
                                              String postData, String method,
                                              Map httpHeaders, Map params, StringCallback callback) {
        LinksCacheManager.getInstance().requestLinks(linkType, new LinksListener() {
            @Override
            public void onLinksLoaded(Map links) {
                final LinkItem restLink = LinksCacheManager.findLinkForDescriptorType(linkType, links);
                // A links map with no entry for this type also falls back to the local URL.
                final String resolvedUrl = (restLink != null) ? restLink.getResolvedUrl() : localUrl;
                ImpactRemoteApi.resolveAndSend(resolvedUrl, path, postData, method, httpHeaders, params, ctx, callback);
            }

            @Override
            public void onFailure(String reason) {
                MessageUtils.logError("ImpactRemoteAPI.resolveAPIHostAndRequest can't receive link with type '"
                        + linkType + "' from iServer. Reason: '" + reason + "'");
                // A lookup failure is logged but does not fail the call; the request still goes
                // out to the fallback host.
                ImpactRemoteApi.resolveAndSend(localUrl, path, postData, method, httpHeaders, params, ctx, callback);
            }
        });
    }

    private static void resolveAndSend(String apiHost, String path, String postData, String method,
                                       Map httpHeaders, Map params, Context ctx, StringCallback callback) {
        final String fullURL = apiHost + path;

        final HttpRequester httpRequester = HttpRequester.getInstance();
        // httpHeaders fills the task's httpHeaders argument and the params map fills its
        // requestHeaders argument.
        httpRequester.submit(new RestApiAccessTask(httpRequester, fullURL, postData, method, httpHeaders, params, ctx),
                new StringCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        handleBytes((byte[]) result);
                    }
                    @Override
                    public void onFailure(String errorMessage) {
                        callback.onFailure(errorMessage);
                    }
                    private void handleBytes(byte[] result) {
                        // Decodes the response bytes with the platform default charset before the
                        // callback, or a JSON wrapper around it, sees them.
                        callback.onSuccess(new String(result));
                    }
                });
    }
}
