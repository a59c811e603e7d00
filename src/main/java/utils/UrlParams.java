/*
 * Builds query strings onto a StringBuilder the caller owns and returns that same builder for
 * chaining. Each append adds '?' before the first parameter and '&' between later ones, then
 * writes name=value. Empty names or values are skipped rather than written, so optional parameters
 * can be appended unconditionally. Values pass through CoreUtils.sanitize, and the Encoded
 * variants URL-encode them first. Some helpers read app-wide state such as AppConfig,
 * DebugSettings, the user session and the cached link list, and a later block of methods are alias
 * names that forward to these helpers.
 */
package utils;

import android.net.Uri;
import api.LinkItem;
import api.LinkType;
import control.LinksCacheManager;
import app.shared.persistent.AppConfig;
import app.config.AppServices;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import session.UserSession;
import text.CoreUtils;

/**
 * Basic URL formatting parameters set.
 */
public abstract class UrlParams {

    private static final String KEY_PLATFORM = "platform";
    private static final String VALUE_PLATFORM = "aTWS";

    private static final String KEY_PRIVACY_MODE = "privacyMode";

    /**
     * Built during field initialization, so getBaseUrl() runs on the subclass before the
     * subclass's own field initializers and constructor body.
     */
    public final ListeningLogger BASIC_PARAMS = new ListeningLogger(getBaseUrl());

    public abstract String getBaseUrl();

    /**
     * Append field <i>tid</i> with <b>advertisement ID</b>
     */
    public static StringBuilder appendTid(StringBuilder url) {
        // Adds TID only when an advertising id exists, and prefixes the value, e.g. id "abc" is
        // appended as TID=adid:abc.
        String adid = AppConfig.instance.getEffectiveAdid();
        if (CoreUtils.isNotEmpty(adid)) {
            return appendParam(url, "TID", "adid:" + adid);
        }

        return url;
    }

    /**
     * Append all field id's with provided {@code fid} values.
     */
    public static StringBuilder appendFids(StringBuilder url, String fidValues) {
        return appendParam(url, "FIDS", fidValues);
    }

    /**
     * Append string to url without any formatting.
     */
    public static StringBuilder appendRaw(StringBuilder url, String value) {

        // Writes the value with no sanitizing or encoding, so it must already be a complete
        // name=value fragment.
        if (CoreUtils.isNotEmpty(value)) {
            if (!url.toString().contains("?")) {
                url.append("?");
            } else if (!url.toString().endsWith("&")) {
                url.append("&");
            }

            url.append(value);
        }

        return url;
    }

    /**
     * Append pair field={@literal {@code Device key value}} to request.
     */
    public static StringBuilder appendHardwareInfo(StringBuilder url) {
        // DebugSettings.getKey() gives null unless both device ids are non-empty, and appendParam
        // then logs a warning and adds nothing.
        return appendParam(url, "hardware_info", DebugSettings.getInstance().getKey());
    }

    public static StringBuilder appendParam(StringBuilder url, String fieldName, int val) {
        // Always appends, because the text of an int is never empty; 0 gives name=0.
        return appendParam(url, fieldName, Integer.valueOf(val).toString());
    }

    public static StringBuilder appendParam(StringBuilder url, String fieldName, Boolean val) {
        // A null Boolean or Long leaves the URL unchanged without the warning that an empty string
        // triggers.
        return val != null ? appendParam(url, fieldName, val.toString()) : url;
    }

    public static StringBuilder appendParam(StringBuilder url, String fieldName, Long val) {
        return val != null ? appendParam(url, fieldName, val.toString()) : url;
    }

    /**
     * Append parameter <i>fieldName</i> with value <i>fieldVal</i>
     *
     * @param url       string to modify
     * @param fieldName field name to append
     * @param fieldVal  field value
     */
    public static StringBuilder appendParam(StringBuilder url, String fieldName, String fieldVal) {
        if (CoreUtils.isNotEmpty(fieldName) && CoreUtils.isNotEmpty(fieldVal)) {
            // The '?' test searches the whole builder; e.g. "/a" gets "?x=1" and then "&y=2", and
            // a builder already ending in '&' gets no extra separator.
            if (!url.toString().contains("?")) {
                url.append("?");
            } else if (!url.toString().endsWith("&")) {
                url.append("&");
            }

            url.append(fieldName);
            url.append("=");
            url.append(CoreUtils.sanitize(fieldVal));
        } else if (CoreUtils.isNotEmpty(fieldName)) {
            MessageUtils.logWarning("BaseUrlLogic.appendParam Parameter '" + fieldName + "' will not be appended. Value is empty");
        }

        return url;
    }

    public static String encodeParamValue(String arg) {
        try {
            // Encodes in form style with UTF-8, e.g. "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(arg, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            MessageUtils.logErrorWithCause("BaseUrlLogic.encodeParamValue can't encode param. Exception occurred:", e);
            // Every Java platform must support UTF-8, so this branch should not be reached; its
            // empty result would make appendParam skip the field.
            return "";
        }
    }

    /*
     * Adds parameter to URL with URL encoded parameter value
     */
    public static StringBuilder appendParamEncoded(StringBuilder url, String fieldName, String fieldVal) {
        if (CoreUtils.isNotEmpty(fieldVal)) {
            // appendParam passes the encoded value through CoreUtils.sanitize as well.
            String encodedFieldVal = encodeParamValue(fieldVal);
            return appendParam(url, fieldName, encodedFieldVal);
        } else {
            MessageUtils.logWarning("BaseUrlLogic.appendParamWithEncodeValue Can't encode value of param " + fieldName + " due value is empty");
        }
        return url;
    }

    public static Map parseQueryParams(Uri uri) {
        Map params = new HashMap<>();
        // With no query string this returns an empty map, not null; a failure while reading names
        // is logged and the entries read so far are kept.
        if (!CoreUtils.isNotEmpty(uri.getQuery())) return params;

        try {
            Set<String> queryParams = uri.getQueryParameterNames();
            for (String queryParam : queryParams) {
                params.put(queryParam, uri.getQueryParameter(queryParam));
            }
        } catch (Exception e) {
            MessageUtils.logException(e);
        }

        return params;
    }

    public static StringBuilder appendParams(StringBuilder url, Map params) {
        return appendParams(url, params, false);
    }

    /**
     * Add parameter to url with encoded param value or add plain value
     */
    public static StringBuilder appendParams(StringBuilder url, Map<String, String> params, boolean encode) {
        if (CoreUtils.isEmptyMap(params)) {
            return url;
        }

        // Order follows the map's key iteration, which a HashMap does not fix, and each empty
        // value is skipped on its own.
        for (String key : params.keySet()) {
            String fieldVal = params.get(key);
            if (encode) {
                appendParamEncoded(url, key, fieldVal);
            } else {
                appendParam(url, key, fieldVal);
            }
        }
        return url;
    }

    public static boolean containsParam(StringBuilder source, String key) {
        // Matches the key anywhere in the builder, even inside another name or a value, e.g. "id"
        // is found in "?userid=5".
        return source.indexOf(key) > -1;
    }

    /**
     * Replace parameter with new value.
     *
     * @param strBuilder string to modify
     * @param oldValue   original value
     * @param newValue   value to set
     */
    public static StringBuilder replaceParam(StringBuilder strBuilder, String oldValue, String newValue) {
        // Replaces only the first occurrence; a null newValue deletes it.
        int valueIndex = strBuilder.indexOf(oldValue);
        if (valueIndex > -1) {
            String val = newValue == null ? "" : newValue;
            strBuilder.replace(valueIndex, valueIndex + oldValue.length(), val);
        }
        return strBuilder;
    }

    public static String getUserId() {
        String userId = null;

        UserSession user = AppServices.getInstance().getUserSession();
        if (user != null) {
            // Gives null when there is no session.
            userId = user.getUser().getAccountId();
        }

        return userId;
    }

    /**
     * The REST API host the server's link list names (LinkType.restApi), as the REST requests resolve their relative
     * "tws.proxy/..." paths against it; null until the links are loaded (callers then skip the request).
     */
    public static String baseUrl() {
        LinkItem link = LinksCacheManager.getInstance().getLink(LinkType.restApi);
        return link != null ? link.getResolvedUrl() : null;
    }

    public static Map getDefaultParams() {
        // A single-entry map that cannot be changed, so callers cannot add to it.
        return Collections.singletonMap("p", "upload,scanner");
    }

    public static StringBuilder appendPlatform(StringBuilder url) {
        return appendParam(url, KEY_PLATFORM, VALUE_PLATFORM);
    }

    public static StringBuilder appendPrivacyMode(StringBuilder url) {

        // Always appends, since both texts are non-empty, so the URL gets privacyMode=true or
        // privacyMode=false.
        return appendParam(url,
                KEY_PRIVACY_MODE,
                (AppConfig.instance.shouldEnforcePrivacyMode()) ? "true" : "false");
    }

    // --- the same helpers under the other names the callers use

    public static StringBuilder addParam(StringBuilder url, String fieldName, String fieldVal) {
        return appendParam(url, fieldName, fieldVal);
    }

    public static StringBuilder addParam(StringBuilder url, String fieldName, Boolean val) {
        return appendParam(url, fieldName, val);
    }

    public static StringBuilder addParam(StringBuilder url, String fieldName, int val) {
        return appendParam(url, fieldName, val);
    }

    public static StringBuilder addParam(StringBuilder url, String fieldName, Long val) {
        return appendParam(url, fieldName, val);
    }

    public static StringBuilder add(StringBuilder url, String fieldName, String fieldVal) {
        return appendParam(url, fieldName, fieldVal);
    }

    public static StringBuilder append(StringBuilder url, String fieldName, String fieldVal) {
        return appendParam(url, fieldName, fieldVal);
    }

    public static StringBuilder appendStringParam(StringBuilder url, String fieldName, String fieldVal) {
        return appendParam(url, fieldName, fieldVal);
    }

    public static StringBuilder appendFlag(StringBuilder url, String fieldName, boolean val) {
        // Boxing makes the value "true" or "false", so the flag is always appended.
        return appendParam(url, fieldName, Boolean.valueOf(val));
    }

    public static StringBuilder appendEncodedParam(StringBuilder url, String fieldName, String fieldVal) {
        return appendParamEncoded(url, fieldName, fieldVal);
    }

    public static StringBuilder addParams(StringBuilder url, Map params) {
        return appendParams(url, params);
    }

    public static StringBuilder appendQueryParams(StringBuilder url, Map params) {
        return appendParams(url, params);
    }

    public static StringBuilder replace(StringBuilder url, String oldValue, String newValue) {
        return replaceParam(url, oldValue, newValue);
    }

    public static Map parse(Uri uri) {
        return parseQueryParams(uri);
    }

    public static Map defaultParams() {
        return getDefaultParams();
    }

    /** The platform and privacy mode parameters every app URL carries. */
    public static StringBuilder addStandardParams(StringBuilder url) {
        // Platform goes first and privacy mode second, so "/h" gets platform=aTWS and then
        // privacyMode.
        appendPlatform(url);
        return appendPrivacyMode(url);
    }

    public static StringBuilder appendCommonParams(StringBuilder url) {
        return addStandardParams(url);
    }

    /** Drops a trailing '&' or '?' left after the parameters. */
    public static StringBuilder normalize(StringBuilder url) {
        int length = url.length();
        // Strips repeatedly, so "/a?x=1&&" becomes "/a?x=1" and "/a?" becomes "/a"; an empty
        // builder stays empty.
        while (length > 0 && (url.charAt(length - 1) == '&' || url.charAt(length - 1) == '?')) {
            url.setLength(--length);
        }
        return url;
    }

    /** The login name of the current session, or null. */
    public static String userName() {
        UserSession session = AppServices.getInstance().getUserSession();
        // Checks both the session and its user for null before reading the login.
        return session != null && session.getUser() != null ? session.getUser().getEffectiveLogin() : null;
    }

    /** The value that is masked before a message is logged: the login name. */
    public static String secureParams() {
        return userName();
    }

    public static String secureKeys() {
        // Gives the same login name as secureParams.
        return userName();
    }
}
