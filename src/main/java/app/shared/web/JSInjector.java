/*
 * Builds and runs JavaScript snippets for a WebView. Two fixed script lists define page-side
 * bridge functions, and injectAll feeds such a list into the page one script at a time. injectNext
 * evaluates the head script, and its completion callback removes that script and recurses, so each
 * script waits for the previous one and the after-injection action runs once the list is empty.
 * prepareInjections assembles scripts that merge JSON into $app.option, built from tool flags,
 * dynamic app params and an optional public API map. saveBlob separately asks the page to read a
 * blob URL and hand its base64 content to a native bridge.
 */
package app.shared.web;

import app.config.AppServices;

import android.content.Context;
import android.util.Pair;
import android.webkit.WebView;

import app.shared.util.MobileTool;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import text.Logger;

import utils.BackPressAction;
import utils.PrefixedLogger;

public abstract class JSInjector {
    /**
     * Only the sendToNativeApp definition, which forwards a JSON-stringified value to the native
     * $app.sendJSON bridge.
     */
    public static final List sendToNativeAppScript = SingleArgList.of
        (
            "javascript:function sendToNativeApp(data) {var str = JSON.stringify(data); console.debug('sendToNativeApp data: '+ str); $app.sendJSON(str); }"
        );

    /**
     * The position in this list is the injection order once the list is passed to injectAll.
     */
    public static final List injectionScripts = TwoArgList.of
        (
            // first injection script defines the sendToNativeApp method
            "javascript:function sendToNativeApp(data) {var str = JSON.stringify(data); console.debug('sendToNativeApp data: '+ str); $app.sendJSON(str); }",
            // second injection script defines the nativeHttpRequest method
            "javascript:function nativeHttpRequest(data) { $app.nativeHttpRequest(JSON.stringify(data)); }"
        );

    public static List getInjections() {
        return injectionScripts;
    }

    public static List getBaseInjections() {
        return sendToNativeAppScript;
    }

    /**
     * The page fetches blobUrl as a blob, reads it into a base64 data URL and passes it with
     * fileName to $blobSupport.saveBlobData; nothing happens when the status is not 200, and the
     * evaluation result is ignored.
     */
    public static void saveBlob(WebView webView, String blobUrl, String fileName) {
        webView.evaluateJavascript(
                ("javascript: var xhr = new XMLHttpRequest();" +
                        "xhr.open('GET', '$BLOB_URL$', true);" +
                        "xhr.setRequestHeader('Content-type','application/pdf');" +
                        "xhr.responseType = 'blob';" +
                        "xhr.onload = function(e) {" +
                        "    if (this.status == 200) {" +
                        "        var blobPdf = this.response;" +
                        "        var reader = new FileReader();" +
                        "        reader.readAsDataURL(blobPdf);" +
                        "        reader.onloadend = function() {" +
                        "            base64data = reader.result;" +
                        "            $blobSupport.saveBlobData(base64data, '$FILE_NAME$');" +
                        "        }" +
                        "    }" +
                        "};xhr.send();")
                        .replace("$BLOB_URL$", escapeJsString(blobUrl))
                        .replace("$FILE_NAME$", escapeJsString(fileName)),
                null
        );
    }

    // escapes a value placed inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again; e.g. it's.pdf becomes it\'s.pdf.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public static void injectAll(WebView webView, List scripts, BackPressAction<Runnable> actionAfterInjection, Logger logger) {
        // Works on a copy because removeAndInjectNext removes from the list it is given, which
        // leaves the caller's list, such as the shared constants, untouched.
        final List copied = new ArrayList(scripts);
        injectNext(webView, copied, actionAfterInjection, new PrefixedLogger(logger, LOG_TAG));
    }

    /**
     * Recursion is driven by the evaluateJavascript callback, so the next script starts only after
     * the previous one reports back; the list passed in must be mutable.
     */
    public static void injectNext(WebView webView, List scripts, BackPressAction<Runnable> actionAfterInjection, Logger logger) {
        if (scripts.isEmpty()) {
            // Runs the after-injection action by handing it a Runnable runner; an empty input list
            // reaches this point on the first call.
            actionAfterInjection.apply(Runnable::run);
            return;
        }

        final String script = (String) scripts.get(0);
        if (logger.logAll()) {
            logger.log(LOG_TAG + ".makeJSinjectionInt injection: " + script);
        }
        webView.evaluateJavascript(
                script,
                (value) -> removeAndInjectNext(scripts, script, webView, actionAfterInjection, logger, value)
            );
    }

    public static void removeAndInjectNext(List scripts, String script, WebView webView,
                                            BackPressAction actionAfterInjection, Logger logger, String result)
    {
        // Removes by value; because script is the list head, the first equal element is the one
        // removed even when duplicates exist. The evaluation result is not used.
        scripts.remove(script);
        injectNext(webView, scripts, actionAfterInjection, logger);
    }

    public static void putPair(JSONObject json, Logger logger, Pair pair) {
        try {
            // The pair key must be a String or the cast throws; a JSON error only logs and skips
            // the pair.
            json.put((String) pair.first, pair.second);
        } catch (JSONException e) {
            logger.err(".shortListOfInjections flag was not added", e);
        }
    }

    /**
     * Nested maps become nested JSON objects through recursion; null values are logged and left
     * out, so {a:1, b:null} yields {"a":1}.
     */
    public static JSONObject mapToJson(Map m, Logger logger) {
        final Logger l = new PrefixedLogger(logger, LOG_TAG);
        JSONObject json = new JSONObject();

        for (String key : (Set<String>) m.keySet()) {
            final Object val = m.get(key);
            if (val != null) {
                try {
                    if (val instanceof Map) {
                        json.put(key, JSInjector.mapToJson((Map) val, l));
                    } else {
                        json.put(key, val);
                    }
                } catch (JSONException e) {
                    l.err(".mapToJSON Error occurred while encoding map to JSON object for key name " + key + ": " + e.getMessage());
                }
            } else {
                l.err(".mapToJSON Error occurred while encoding map to JSON object for key name " + key + ": value is null");
            }
        }
        return json;
    }

    public static List prepareInjections(final WebPageHost activity, final Map publicApiMap, final Logger logger) {
        final Logger l = new PrefixedLogger(logger, LOG_TAG);
        final List list = new ArrayList();
        final JSONObject enabledTools = new JSONObject();
        // Each tool feature flag pair becomes one key of the first options object.
        MobileTool.getToolsFeatureFlags().forEach((it) -> putPair(enabledTools, l, it));

        try {
            enabledTools.put("supportsSSOAction", AllowedFeatures.isDesktopSessionActive());
        } catch (final JSONException e) {
            l.err(".shortListOfInjections flag was not added", e);
        }
        // Merges with object spread, so keys in later scripts override earlier ones with the same
        // name; e.g. {"x":true} yields $app.option = { ...$app.option, ...{"x":true} }.
        list.add("$app.option = { ...$app.option, ...{json_data} }".replace("{json_data}", enabledTools.toString()));
        // Without a host activity the application context is used, so the dynamic params can still
        // be read.
        final Context activityIm = activity != null ? activity.getActivity() : null;
        list.addAll(prepareOptionsInjections(
                DynamicWebAppParams.asMap(activityIm != null ? activityIm : AppServices.getInstance().getApplication().getApplicationContext()), logger)
        );

        // Added last, so public API values win over same-named tool flags and dynamic params.
        if (null != publicApiMap) {
            list.add("$app.option = { ...$app.option, ...{json_data} }".replace("{json_data}", mapToJson(publicApiMap, logger).toString()));
        }

        return list;
    }

    public static List prepareOptionsInjections(final Map options, final Logger logger) {
        final Logger l = new PrefixedLogger(logger, LOG_TAG);
        final List list = new ArrayList();
        // Null or empty options yield no script rather than an empty merge.
        if (options == null || options.isEmpty()) {
            return list;
        }

        final JSONObject injectionActiveJsons = new JSONObject();
        try {
            for (Object item : options.keySet()) {
                final Object paramValue = options.get(item);
                if (null != paramValue) {
                    // Keys must be DynamicWebAppParams; their paramName is the JSON key, and null
                    // values are skipped.
                    injectionActiveJsons.put(((DynamicWebAppParams)item).paramName(), paramValue);
                }
            }
            list.add("$app.option = { ...$app.option, ...{json_data} }".replace("{json_data}", injectionActiveJsons.toString()));
        } catch (JSONException e) {
            l.err(".prepareJSInjectionsForOptions JSON exception occurred", e);
        }
        return list;
    }

    /**
     * Prefix for the loggers this class wraps and for the injection log line.
     */
    private static final String LOG_TAG = "JSInjector";
}
