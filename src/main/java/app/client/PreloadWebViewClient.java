/*
 * Watches a preloading WebView and reports the end of the preload at most once through
 * PreloadCallback. startPreload arms a 10-second timer, and after each page load a JavaScript
 * bridge is injected so the page can send JSON back through sendJSON. The first of three events
 * ends the preload: a telemetry message whose data.a is "mounted" (the callback gets null), the
 * timeout, or a request error (the callback gets the error text). finish is reached from the timer
 * thread, the bridge thread and WebView callbacks, so its guard flag is checked under a lock.
 */
package app.client;

import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import shared.app.BaseTwsPlatform;
import app.shared.util.BaseUIUtil;
import app.shared.web.JSInjector;

import text.CoreUtils;
import text.Logger;

import utils.BackPressAction;
import utils.BaseLogger;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PreloadWebViewClient extends WebViewClient {
    public final Logger logger = new BaseLogger("PreloadWebViewClient.");
    public final PreloadCallback callback;
    /**
     * Cancelled by finish; a cancelled Timer rejects new tasks, so startPreload has to run before
     * the preload ends.
     */
    public final Timer timer = new Timer();
    public boolean appMounted;
    public long startTime;
    /**
     * Guarded by this object's monitor; once true, later finish calls return without cancelling or
     * calling back.
     */
    private boolean finished;

    public interface PreloadCallback {
        /**
         * Receives null on success, or a message that describes the timeout or the failed request.
         */
        void onFinished(String s);
    }

    public PreloadWebViewClient(PreloadCallback callback) {
        this.callback = callback;
    }

    /**
     * Defines sendToNativeApp in the page, which stringifies its argument and hands it to
     * $app.sendJSON; this reaches sendJSON below when this object is exposed under that name.
     */
    public final void injectBridge(final WebView view) {
        JSInjector.injectAll(view, Collections.singletonList("javascript:" +
                                                             "function sendToNativeApp(data) {" +
                                                             "var str = JSON.stringify(data); " +
                                                             "console.debug('sendToNativeApp data: '+ str); " +
                                                             "$app.sendJSON(str); " +
                                                             "}"), BackPressAction.instance(), logger);
    }

    public final void preLoadFinished() {
        logger.log("preLoadFinished duration: " + (System.currentTimeMillis() - startTime) + " ms", true);
        finish(null);
    }

    private void finish(String s) {
        // The check and the set happen under one lock, so only one thread can pass; the callback
        // then runs outside the lock.
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
        }
        timer.cancel();
        if (callback != null) {
            callback.onFinished(s);
        }
    }

    public void startPreload() {
        logger.log("Preload started", true);
        startTime = System.currentTimeMillis();
        // Example: if mounted telemetry arrives after 3,000 ms, finish cancels the timer and this
        // task never runs; otherwise the task ends the preload at 10,000 ms.
        final int timeout = 10000;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                String msg = " predownload finished by timeout. Timeout: " + timeout + " ms";
                logger.err(msg);
                finish(msg);
            }
        };
        timer.schedule(task, timeout);
    }

    public void processMessage(String rawData) {
        // Expected shape is {"action":"web_app_telemetry","data":{"a":"mounted"}}; any other
        // action or value is ignored and the preload keeps waiting.
        if (!appMounted) {
            try {
                JSONObject jsonObj = new JSONObject(rawData);
                String action = jsonObj.optString("action");
                if (CoreUtils.stringsEqual("web_app_telemetry", action)) {
                    JSONObject data = jsonObj.optJSONObject("data");
                    if (data != null && CoreUtils.stringsEqual("mounted", data.optString("a"))) {
                        appMounted = true;
                        preLoadFinished();
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON is only logged and does not end the preload.
                e.printStackTrace();
                logger.err("processMessageFromWebApp error parse to JSON rawData = " + rawData);
            }
        }
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        logger.log("onPageFinished URL: " + BaseUIUtil.buildSymbolList(url), true);
        super.onPageFinished(view, url);
        // Injection is posted rather than run inline, and it repeats on every finished page load.
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                injectBridge(view);
            }
        });
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        logger.log("shouldInterceptRequest " + request.getUrl().toString());
        return null;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String msg = "onReceivedError. Error occured on request URL: " + request.getUrl().toString() + " " + error.getDescription();
        logger.err(msg);
        finish(msg);
    }

    @JavascriptInterface
    public void sendJSON(String rawData) {
        logger.log("sendJSON rawData = " + rawData, true);
        processMessage(rawData);
    }
}
