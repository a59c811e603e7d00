/*
 * Drives a WebView that hosts a web app. It loads the URL on the UI thread, sets up the WebView's
 * clients, settings and download listener, and exposes native objects to page script under the
 * names "$app", "$blobSupport" and "$ws". Page events flow from WebAppViewClient into onPageReady,
 * which either shows the UI at once or waits for the web app's "ready" message routed through
 * Gen2BaseWebappBridge.sendJSON and handleWebappMessage. Shared state is the host view in
 * contextProvider, the ready flag in loading and the last recorded error in httpError; destroy
 * closes the bridges and clears contextProvider, so callbacks that check it stop there.
 * setupWebView has to run before a page is loaded, because script interfaces added to a WebView
 * are seen only by pages loaded afterwards.
 */
package sab.gt.activity.melneno.restapiwebapp;

import com.connection.auth2.AuthenticationHandler;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import sso.AssoAuthenticator;


import org.json.JSONException;
import org.json.JSONObject;

import app.activity.base.IAccountChooserProvider;
import app.activity.base.NavigationHost;
import app.activity.webdriver.WebDrivenFragment;
import app.activity.webdriver.WebDrivenHostView;
import app.activity.webdriver.WebDrivenSubscription;
import sab.gt.app.R;
import sab.gt.app.TwsApp;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.login.LanguageManager;
import app.compat.AndroidResources;
import shared.app.BaseClient;
import shared.app.BaseTwsPlatform;
import shared.app.DeviceInfo;
import app.shared.persistent.SharedPersistentStorage;
import app.shared.ui.component.GuardedWebView;
import app.shared.ui.component.PrivacyAware;
import app.shared.util.BaseUIUtil;
import app.shared.util.MobileTool;
import app.shared.util.WebHtmlUtil;
import app.shared.util.SystemLinks;
import app.shared.util.ThemeUtils;
import app.shared.web.DynamicWebAppParams;
import app.shared.web.DownloadManagerMediator;
import app.shared.web.WebChromeClientWithInjections;
import app.shared.web.JSInjector;
import app.shared.web.WebPageHost;

import ssoserver.RestWebAppSsoParamsMgr;

import control.Control;

import text.CoreUtils;
import text.Logger;

import utils.BackPressAction;
import utils.ListeningLogger;
import utils.MessageUtils;
import utils.PhoneUtil;
import utils.PrefixedLogger;
import utils.StringHelper;
import utils.UrlEncoder;
import utils.UrlParams;

import webdriver.ConsoleLogChromeClient;
import webdriver.WebAppType;
import webdriver.WebViewUrlSpec;

import ws.StompRequest;
import ws.WebSocketConnection;
import ws.services.BaseWebSocketService;

public class WebAppProcessor implements WebPageHost, DownloadManagerMediator.DownloadHost {

    /**
     * Hosts whose http or https links WebAppViewClient opens outside the WebView instead of
     * loading them inline. The list is immutable and matched by exact host equality, so
     * "play.google.com" matches but a subdomain of it does not.
     */
    public static final List<String> allowedHosts = Collections.singletonList("play.google.com");
    /**
     * Shared by every instance, so ids from getWebAppUID keep rising across processors: the first
     * call anywhere yields "web-rq-0", the next "web-rq-1".
     */
    public static final AtomicInteger requestCounter = new AtomicInteger(0);
    public final ListeningLogger logger;
    public final Map appParams;
    public final Map userOptions;
    /**
     * Bridges keyed by the global script name they are registered under. buildBridges fills it,
     * and destroy empties it after closing each bridge.
     */
    public final Map bridges = new ConcurrentHashMap();
    public WebDrivenHostView contextProvider;
    /**
     * True means the page has been reported ready. onPageReady sets it once per load and
     * resetLoading clears it when a new page starts, so loadWebViewDataInt treats false as not
     * loaded yet.
     */
    public AtomicBoolean loading = new AtomicBoolean(false);
    public WebChromeClientWithInjections chromeClient;
    public DownloadFileListener downloadListener;
    /**
     * The error code passed to the last onPageReady that acted, or null for a load with no
     * recorded error; updateUi hands it to the host.
     */
    public Integer readyCode;

    /**
     * The last error or HTTP status that WebAppViewClient recorded for the current load. It is
     * cleared before each loadUrl, so a code does not carry over to the next page.
     */
    public Integer httpError = null;

    public WebAppProcessor(WebDrivenHostView contextProvider) {
        this(contextProvider, null, null);
    }

    public WebAppProcessor(WebDrivenHostView contextProvider, Map appParams, Map userOptions) {
        this.contextProvider = contextProvider;
        // The logger name joins getProcessorName and the identity hash, for example
        // "Gen2BaseWebAppProcessor@12345", so lines from two processors can be told apart. Because
        // getProcessorName is called from the constructor, a subclass override runs before that
        // subclass's fields are set and must not rely on them.
        this.logger = new ListeningLogger(getProcessorName() + "@" + hashCode());
        this.logger.log(".new instance");

        // Both maps are wrapped read-only, and a null argument stays null; the bridges and
        // JSInjector receive these views.
        this.appParams = appParams == null ? null : Collections.unmodifiableMap(appParams);
        this.userOptions = userOptions == null ? null : Collections.unmodifiableMap(userOptions);
    }

    public static WebAppProcessor newInstance(WebDrivenHostView contextProvider) {
        return newInstance(contextProvider, null, null);
    }

    public static WebAppProcessor newInstance(WebDrivenHostView contextProvider, Map appParams, Map userOptions) {
        return new WebAppProcessor(contextProvider, appParams, userOptions);
    }

    /**
     * Gets the scripts for this processor from JSInjector.prepareInjections, using appParams, and
     * injects them all. onPageReady calls this only after an error-free load of a web app type
     * that needs injections.
     */
    public void injectScripts(WebView webView) {
        ListeningLogger logger = getLogger();
        List<String> scripts = JSInjector.prepareInjections(this, appParams, logger);
        JSInjector.injectAll(webView, scripts, BackPressAction.defaultAction(), logger);
    }

    /**
     * The map keys become the global script names: "$app" carries the options and params,
     * "$blobSupport" saves blob downloads and "$ws" bridges web sockets. A later call puts new
     * bridge objects under the same keys.
     */
    public Map buildBridges() {
        Gen2BaseWebappBridge appBridge = new Gen2BaseWebappBridge();
        appBridge.setExtra(appParams);
        appBridge.setParams(userOptions);
        bridges.put("$app", appBridge);
        bridges.put("$blobSupport", new BlobSupportWebappBridge());
        bridges.put("$ws", new WebSocketWebappBridge());
        return bridges;
    }

    /**
     * Moves the load onto the UI thread, where WebView calls must run. With no host view nothing
     * happens; with no activity the request is only logged.
     */
    public void loadWebViewData(WebViewUrlSpec urlSpec) {
        WebDrivenHostView context = contextProvider;
        if (context != null) {
            Activity activity = context.activity();
            if (activity != null) {
                activity.runOnUiThread(() -> loadWebViewDataOnUiThread(urlSpec));
            } else {
                logger.err(".loadWebViewData Webapp is not loaded. Activity is null");
            }
        }
    }

    /**
     * Must run on the UI thread; loadWebViewData posts it there.
     */
    public final void loadWebViewDataOnUiThread(WebViewUrlSpec urlSpec) {
        if (contextProvider != null) {
            WebView webView;
            // A reload asks the host for a fresh WebView through renewWebView; otherwise the
            // current one is reused.
            if (urlSpec.isReloadRequired()) {
                webView = contextProvider.renewWebView();
            } else {
                webView = contextProvider.webView();
            }
            if (webView != null) {
                // An empty URL is not loaded, and the host is told through onAttemptToLoadEmptyURL
                // instead.
                if (CoreUtils.isNotEmpty(urlSpec.getUrl())) {
                    loadWebViewDataInt(webView, urlSpec);
                } else {
                    contextProvider.onAttemptToLoadEmptyURL();
                    logger.log(".loadWebViewData Web app not loaded, url is null", WebDrivenFragment.DEBUG_WEB_APPS);
                }
            }
        } else {
            logger.err(".loadWebViewData Webapp is not loaded. context is null");
        }
    }

    /**
     * Compares the requested URL with the WebView's current URL and loads only when needed, so a
     * repeated call for the page already shown and ready does nothing.
     */
    public void loadWebViewDataInt(WebView webView, WebViewUrlSpec urlSpec) {
        if (contextProvider == null) {
            return;
        }
        // The current URL is decoded before the comparison, so an encoded form of the same address
        // is not taken as a change.
        String currentUrl = webView.getUrl();
        if (CoreUtils.isNotEmpty(currentUrl)) {
            currentUrl = MessageUtils.decodeUrl(currentUrl, getLogger());
        }
        String requestedUrl = CoreUtils.normalize(urlSpec.getUrl());
        // Any one of four conditions triggers a load. For example, with the same URL already
        // shown, the handshake received, no reload requested and the ready flag set, the call does
        // nothing; if the ready flag is still false, the same URL is loaded again.
        boolean handshakePending = contextProvider.webappType().iServerInteraction() && !contextProvider.subscription().handshakeReceived();
        boolean reloadRequested = urlSpec.isReloadRequired();
        boolean urlChanged = !CoreUtils.areEqual(currentUrl, requestedUrl);
        boolean notLoaded = !isLoading();
        // Reload only when something requires it; otherwise the page already shown is kept
        if (handshakePending || reloadRequested || urlChanged || notLoaded) {
            // Cookies for the requested URL are set before loadUrl, so the first request carries
            // them.
            WebHtmlUtil.setWebCookies(requestedUrl, webView.getContext());
            // The WebView gets the raw URL while logs get the sanitizeUrl form; a GuardedWebView
            // receives both.
            String logUrl = sanitizeUrl(requestedUrl);
            // Clearing the error here keeps a code from the previous page from being reported for
            // this one.
            httpError = null;
            if (webView instanceof GuardedWebView) {
                ((GuardedWebView) webView).loadUrl(requestedUrl, logUrl);
            } else {
                webView.loadUrl(requestedUrl);
            }
            logger.log(".loadWebViewDataInt Web app loaded. URL = " + logUrl, WebDrivenFragment.DEBUG_WEB_APPS);
            // The reason follows the order of the checks: handshake, then reload, then URL change,
            // then not ready. When several conditions hold, only the first is reported.
            if (getLogger().extLogEnabled()) {
                String reason = handshakePending ? "Webapp with iServer handshake. Handshake is not received yet"
                        : reloadRequested ? "Reload requested programmatically"
                        : urlChanged ? "URL are different. currentURL: " + currentUrl + " requestedURL: " + requestedUrl : "Page was not loaded";
                logger.debug(".loadWebViewDataInt loading reason: " + reason);
            }
        }
    }

    public ListeningLogger getLogger() {
        return logger;
    }

    public String getProcessorName() {
        return "Gen2BaseWebAppProcessor";
    }

    /**
     * Only the first call per load acts, because getAndSet returns the earlier value; later calls
     * before resetLoading are ignored. result is the load's error code, null on success, and
     * scripts are injected only when it is null. When the web app type wants an on-ready message,
     * the UI update waits for the "ready" message handled by handleWebappMessage; otherwise the UI
     * is shown here. With no host view, updateUi is still called and only logs.
     */
    public void onPageReady(Integer result) {
        if (!loading.getAndSet(true)) {
            readyCode = result;
            if (contextProvider != null) {
                WebView webView = contextProvider.webView();
                WebAppType webAppType = contextProvider.webappType();
                boolean delayOnReady = webAppType.showOnReadyMessage();
                if (result == null && webView != null && webAppType.needJSInjections()) {
                    injectScripts(webView);
                }
                if (delayOnReady) {
                    return;
                }
            }
            updateUi(null);
        }
    }

    public boolean isLoading() {
        return loading.get();
    }

    /**
     * The message is inserted unquoted, so it must already be a script expression such as a JSON
     * object. For {"a":1} the page runs sendToWebApp({"a":1}) when that function exists, and
     * $app.receive({"a":1}) otherwise.
     */
    public String buildReceiveScript(String message) {
        return "javascript: if (typeof sendToWebApp === 'function') { sendToWebApp(" + message + ") } else { $app.receive(" + message + ") }";
    }

    /**
     * Rebuilds the bridges and registers each under its map key; every value must be a
     * WebappBridge for the cast to succeed.
     */
    public void addJsInterfaces(WebView webView) {
        Map bridgeMap = buildBridges();
        for (String key : (Set<String>) bridgeMap.keySet()) {
            WebappBridge value = (WebappBridge) bridgeMap.get(key);
            webView.addJavascriptInterface(value, key);
        }
    }

    /**
     * Called when a page starts. Clearing the flag lets the next onPageReady act again, and the
     * chrome client, if one with injections was created, resets its injection state.
     */
    public void resetLoading() {
        getLogger().debug(".resetLoading");
        loading.set(false);

        WebChromeClientWithInjections chromeClient = this.chromeClient;
        if (chromeClient != null) {
            chromeClient.resetInjectionState();
        }
    }

    public void restartDownload() {
        if (contextProvider != null) {
            downloadListener.restartDownload();
        }
    }

    /**
     * Works like sendToWebApp but calls the page's nativeHttpResponse function with the response
     * inserted as is. Nothing is sent without a response, a host view, an activity and a WebView.
     */
    public void sendHttpResponse(String httpResponse) {
        if (httpResponse == null || contextProvider == null) return;
        String nativeHttpResponse = "javascript:nativeHttpResponse(" + httpResponse + ")";
        Activity activity = contextProvider.activity();
        WebView webView = contextProvider.webView();
        if ((activity != null) && (webView != null)) {
            activity.runOnUiThread(() -> {
                JSInjector.injectAll(webView, Collections.singletonList(nativeHttpResponse), BackPressAction.defaultAction(), getLogger());
            });
        }
    }

    /**
     * Hands a web app message to the host's subscription. Without a host view the message is
     * dropped silently; without a subscription the failure is logged.
     */
    public void sendToNativeApp(String message) {
        if (contextProvider == null) {
            return;
        }

        WebDrivenSubscription subscription = contextProvider.subscription();
        if (subscription != null) {
            subscription.onWebAppMessage(message);
        } else {
            logger.err(".sendToNativeApp failed due null subscription");
        }
    }

    /**
     * Returns true once the injection is posted to the UI thread, not when the page has received
     * it. Returns false when there is no host view, no data, no activity or no WebView. The data
     * is logged, masked, only while Control.isGlobalPaused() is true.
     */
    public boolean sendToWebApp(String processedData) {
        if (contextProvider == null) {
            return false;
        }
        if (processedData != null) {
            if (Control.isGlobalPaused()) {
                this.logger.log(".sendToWebApp processedData: " + mask(processedData), true);
            }

            Activity activity = contextProvider.activity();
            WebView webView = contextProvider.webView();
            if ((activity != null) && (webView != null)) {
                activity.runOnUiThread(() -> {
                    JSInjector.injectAll(webView, Collections.singletonList(buildReceiveScript(processedData)), BackPressAction.defaultAction(), getLogger());
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing without a host view. Clients, scroll bars, focus, script interfaces and the
     * download listener are all set here, so this must come before loadWebViewData for the page to
     * see the bridges.
     */
    public void setupWebView(WebView webView) {
        if (contextProvider == null) {
            return;
        }

        // Keep the content container hidden until the web app is loaded if the web app type asks for it
        BaseUIUtil.setVisibleOrGone(contextProvider.contentView(), !contextProvider.webappType().hideContainerBeforeWebappLoaded());

        // setup our webView
        configureSettings(webView);

        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(createChromeClient());
        webView.setVerticalScrollBarEnabled(contextProvider.isWebViewVScrollVisible());
        webView.setHorizontalScrollBarEnabled(contextProvider.isWebViewHScrollVisible());
        webView.setFocusable(contextProvider.focusable());
        webView.setFocusableInTouchMode(contextProvider.focusable());

        addJsInterfaces(webView);

        // The listener is kept in downloadListener, where restartDownload and getDownloadListener
        // read it.
        webView.setDownloadListener(downloadListener = createDownloadListener(contextProvider.subscription()));
        // applyBackground reads the host view without a null check, which is why it runs here
        // after the guard at the top.
        applyBackground(webView);
    }

    /**
     * JavaScript and DOM storage are always enabled. The zoom, window, media and file access
     * options come from the host view and are skipped without one.
     */
    public void configureSettings(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The same width-based value is sent to the page as the "fontSize" option in
        // buildOptionsMap, so both sides use one size.
        settings.setDefaultFontSize(BaseUIUtil.getAdjustedWidthCount());
        // Fixing text zoom at 100 keeps the system font scale from resizing page text.
        settings.setTextZoom(100);

        if (contextProvider != null) {
            if (contextProvider.isWebViewZoomAllowed()) enableZoom(settings);
            settings.setSupportMultipleWindows(contextProvider.allowToOpenNewWindow());
            settings.setMediaPlaybackRequiresUserGesture(contextProvider.isWebViewMediaPlaybackRequiresUserGesture());

            WebHtmlUtil.allowFileAccess(webView);
        }
    }

    public void enableZoom(WebSettings settings) {
        // setup zoom support
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        settings.setDisplayZoomControls(false);
    }

    /**
     * The sign is shown only while the page is not yet ready; once onPageReady has set the flag,
     * this call changes nothing.
     */
    public void showLoadingSign() {
        if ((contextProvider != null) && (!loading.get())) {
            BaseUIUtil.setVisibleOrGone(contextProvider.loadingSign(), true);
        }
    }

    @Override
    public Integer getInstanceId() {
        // Returns the error recorded for the current load, or null when none was recorded.
        return this.httpError;
    }

    /**
     * Shows the web app UI once the web app reports that it is ready.
     */
    public final void updateUiOnReady(Integer height) {
        updateUi(height);
    }

    /**
     * height is in pixels and is applied only when positive and the host accepts height
     * instructions; null or 0 keep the current layout height. For example, a "ready" message with
     * height "120px" arrives here as 120 and sets the WebView's layout height to 120. The loading
     * views are then hidden, the host is told the URL and readyCode, and the account chooser is
     * shown when both the type and the host support it.
     */
    public void updateUi(Integer height) {
        if (contextProvider == null) {
            getLogger().log(".updateUIonWebappReady UI can't be updated. Context provider is null");
            return;
        }

        WebView webView = contextProvider.webView();
        if (webView != null) {
            int webViewHeight = MessageUtils.intOrDefault(height, 0);
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            if (webViewHeight > 0 && contextProvider.supportsWebappHeightInstruction()) {
                layoutParams.height = webViewHeight;
                webView.setLayoutParams(layoutParams);
            }
            BaseUIUtil.setVisibleOrGone(contextProvider.webView(), true);
        }
        BaseUIUtil.setVisibleOrGone(contextProvider.loadingSign(), false);
        BaseUIUtil.setVisibleOrGone(contextProvider.loadingText(), false);
        if (contextProvider.loadingProgressBar() != null) {
            BaseUIUtil.setVisibleOrGone(contextProvider.loadingProgressBar(), false);
        }
        WebDrivenSubscription subscription = contextProvider.subscription();
        // Only types that hid the container in setupWebView make it visible again here.
        if (subscription != null && contextProvider.webappType().hideContainerBeforeWebappLoaded()) {
            // The container hidden by setupWebView is shown now that the page is ready.
            subscription.setContentVisible(true);
        }
        // readyCode is null after an error-free load and holds the recorded error code otherwise,
        // so the host can tell the two cases apart.
        contextProvider.onWebappReady(webView != null ? webView.getUrl() : null, readyCode);

        if ((contextProvider.webappType().supportAccountChooser()) && (contextProvider instanceof IAccountChooserProvider)) {
            ((IAccountChooserProvider) contextProvider).showAccountChooserInGUI(true);
        }
    }

    @Override
    public void clearPendingRequest() {
        if (contextProvider != null) {
            // show the loading sign with the download message in place of the WebView
            BaseUIUtil.setVisibleOrGone(contextProvider.loadingSign(), true);
            // Hiding the WebView leaves only the loading sign and the download text on screen.
            BaseUIUtil.setVisibleOrGone(contextProvider.webView(), false);
            final TextView loadingTextV = contextProvider.loadingText();
            if (loadingTextV != null) {
                String downloadText = AndroidResources.getString(R.string.DOWNLOADING_FILE);
                loadingTextV.setText(downloadText);
                BaseUIUtil.setVisibleOrGone(loadingTextV, true);
            }
        }
    }

    @Override
    public boolean hasPendingRequest() {
        // True when the host's content is empty; DownloadFileListener then suppresses its success
        // message.
        return (contextProvider != null) && (contextProvider.contentIsEmpty());
    }

    @Override
    public Activity getActivity() {
        return contextProvider != null ? contextProvider.activity() : null;
    }

    /**
     * Replaces the host view that every later callback and bridge reads.
     */
    public void setContextProvider(WebDrivenHostView contextProvider) {
        this.contextProvider = contextProvider;
        this.logger.log(".contextProvider: " + contextProvider);
    }

    public DownloadFileListener createDownloadListener(WebDrivenSubscription subscription) {
        return new DownloadFileListener(this, logger, subscription);
    }

    /**
     * Only a web app type that needs injections gets a WebChromeClientWithInjections, kept in
     * chromeClient for resetLoading and destroy. Without a host view, or without injections, a
     * logging ConsoleLogChromeClient is returned and chromeClient keeps its earlier value.
     */
    public WebChromeClient createChromeClient() {
        if (contextProvider == null) {
            getLogger().err(".createWebChromeClient context provider missed. Using BaseWebChromeClient");
            return new ConsoleLogChromeClient(getLogger());
        }
        if (contextProvider.webappType().needJSInjections()) {
            this.chromeClient = new WebChromeClientWithInjections(this, getLogger());
            return this.chromeClient;
        } else {
            return new ConsoleLogChromeClient(getLogger());
        }
    }

    public WebViewClient createWebViewClient() {
        return new WebAppViewClient();
    }

    public void applyBackground(WebView webView) {
        webView.setBackgroundColor(contextProvider.webViewBackgroundColor());
        webView.setOverScrollMode(contextProvider.webViewOverscrollMode());
    }

    /**
     * Each bridge is closed before the map is cleared, so the web socket bridge removes its state
     * listeners. With contextProvider null afterwards, the null checks in the bridges and clients
     * stop their later callbacks.
     */
    public void destroy() {
        getLogger().log(".destroy");

        bridges.forEach((BiConsumer<String, WebappBridge>) WebAppProcessor::destroyBridge);
        bridges.clear();
        contextProvider = null;
        if (chromeClient != null) {
            chromeClient.detach();
        }
    }

    public DownloadManagerMediator getDownloadListener() {
        return downloadListener;
    }

    public String sanitizeUrl(String url) {
        return BaseUIUtil.buildSymbolList(url);
    }

    public static void destroyBridge(String key, WebappBridge bridge) {
        bridge.close();
    }

    /**
     * Log text is passed with the current user name to StringHelper.replaceEncrypted before it is
     * written.
     */
    public static String mask(String value) {
        return StringHelper.replaceEncrypted(value, UrlParams.userName());
    }

    /**
     * Bridge registered as "$app". It gives the page its options and params as JSON, opens URLs,
     * forwards native HTTP requests and carries JSON messages to the native side.
     */
    public class Gen2BaseWebappBridge extends WebappBridge {

        public Map extra;
        public Map params;
        public final AtomicBoolean handlingUrl = new AtomicBoolean();

        /**
         * The built options come first, and extra (the processor's appParams) is copied over them,
         * so a key present in both takes the extra value. For example, an extra "platform" entry
         * replaces "android".
         */
        public final Map getAllOptions() {
            Map result = this.buildOptionsMap();
            if (!CoreUtils.isEmptyMap(this.extra)) {
                result.putAll(this.extra);
            }
            return result;
        }

        /**
         * Same merge for params: userOptions overwrite the built map, so a supplied "extLogs"
         * replaces the one set by buildParamsMap.
         */
        public final Map getAllParams() {
            Map result = this.buildParamsMap();
            if (!CoreUtils.isEmptyMap(this.params)) {
                result.putAll(this.params);
            }
            return result;
        }

        public void setExtra(Map dataMap) {
            this.extra = dataMap;
        }

        public void setParams(Map paramsMap) {
            this.params = paramsMap;
        }

        /**
         * Joins language and country with an underscore, for example "en_US", or gives just "en"
         * when the locale has no country. A Hebrew app locale always starts with "he" whatever
         * getLanguage returned.
         */
        public String getLanguageTag() {
            Locale appLocale = LanguageManager.getAppLocale();
            String tag = appLocale.getLanguage();
            String country = appLocale.getCountry();
            if (LanguageManager.isHebrewLocale()) {
                tag = "he";
            }
            if (CoreUtils.isNotEmpty(country)) {
                tag = tag + "_" + country;
            }
            return tag;
        }

        /**
         * Called from page script. The handlingUrl flag drops repeated calls until openUrlInternal
         * resets it 350 ms after opening, so a double tap opens one URL. If the host view is gone,
         * the flag is not reset and later calls are ignored.
         */
        @JavascriptInterface
        public void handleURLOpen(String url) {
            if (handlingUrl.getAndSet(true)) {
                return;
            }
            BaseUIUtil.runOnUiOrPlatform(() -> {
                openUrlInternal(url);
            });
        }

        public final void resetHandling() {
            handlingUrl.set(false);
        }

        /**
         * Opens the URL and allows the next open request after a short delay.
         */
        public final void openUrlInternal(final String url) {
            WebDrivenHostView context = contextProvider;
            if (context != null) {
                context.openUrl(url);
                // The reset is posted to the main looper, so the flag clears 350 ms after the host
                // was asked to open the URL.
                new Handler(Looper.getMainLooper()).postDelayed(
                        this::resetHandling, 350
                );
            }
        }

        /**
         * Fixed keys are set first and the dynamic name-value pairs from DynamicWebAppParams are
         * merged over them, so a dynamic entry with the same name wins. "privacyMode" is written
         * afterwards and cannot be replaced that way. Without a host view, the dynamic params come
         * from the application context and no privacy or SSO keys are added.
         */
        public Map buildOptionsMap() {
            Map optionMap = new HashMap();
            optionMap.put("englishNumbers", true);
            optionMap.put("platform", "android");
            optionMap.put("fontSize", BaseUIUtil.getAdjustedWidthCount());
            optionMap.put("language", getLanguageTag());

            WebDrivenHostView context = contextProvider;
            if (context != null) {
                WebDrivenSubscription subscription = context.subscription();
                Activity activity = context.activity();
                optionMap.putAll(DynamicWebAppParams.asNameValueMap(contextProvider.activity()));
                // privacyMode is true only if the subscription supports it, the activity
                // implements PrivacyAware and that activity reports it on; every other case sends
                // false.
                boolean activatePrivacy = subscription != null && subscription.supportsPrivacyMode() && activity instanceof PrivacyAware;
                boolean privacyMode = activatePrivacy ? ((PrivacyAware) activity).privacyMode() : false;
                optionMap.put("privacyMode", privacyMode);
                // For hosts that handle SSO, valid parameters add "userid" and a "header" map with
                // the token, the user id, the user name when one is set, and the service. Invalid
                // parameters add neither, and the failure is logged.
                if (context.handlesSSO()) {
                    RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType = RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
                    RestWebAppSsoParamsMgr.SsoParams ssoParams = RestWebAppSsoParamsMgr.paramsFor(ssoType);
                    if (ssoParams.isValid()) {
                        optionMap.put("userid", ssoParams.userId());
                        Map headerMap = new HashMap();
                        headerMap.put("X-XYZAB", ssoParams.token());
                        headerMap.put("X-USERID", ssoParams.userId());
                        if (CoreUtils.isNotEmpty(UrlParams.userName())) {
                            headerMap.put("X-USERNAME", UrlParams.userName());
                        }
                        headerMap.put("X-SERVICE", ssoType.ssoAction().getService());
                        optionMap.put("header", headerMap);
                    } else {
                        WebAppProcessor.this.getLogger().err(".SSOGen2WebappBridge.mandatoryOptionsMap can't add option userid due ssoResponseParamsHolder is invalid");
                    }
                }
            } else {
                optionMap.putAll(DynamicWebAppParams.asNameValueMap(TwsApp.getInstance().getApplicationContext()));
            }
            return optionMap;
        }

        /**
         * "extLogs" is set only when DeviceInfo reports a country override; otherwise the map is
         * empty.
         */
        public Map buildParamsMap() {
            Map paramMap = new HashMap();
            if (DeviceInfo.isCountryOverrideEnabled()) {
                paramMap.put("extLogs", true);
            }
            return paramMap;
        }

        /**
         * Called from page script. A null URL, a missing host view or a missing subscription drops
         * the request; only the last case writes a log line.
         */
        @JavascriptInterface
        public void nativeHttpRequest(String url) {
            if (url != null) {
                WebDrivenHostView contextProvider = WebAppProcessor.this.contextProvider;
                if (contextProvider != null) {
                    WebDrivenSubscription subscription = contextProvider.subscription();
                    if (subscription != null) {
                        subscription.sendNativeHttpRequest(url);
                    } else {
                        WebAppProcessor.this.logger.err(".Gen2BaseWebappBridge.nativeHttpRequest failed due null subscription");
                    }
                }
            }
        }

        /**
         * Returns the merged options as a JSON string, synchronously to the calling script. The
         * data is logged, masked, only when the logger logs everything.
         */
        @JavascriptInterface
        public final String requestedOption() {
            JSONObject devices = JSInjector.mapToJson(getAllOptions(), WebAppProcessor.this.getLogger());
            String data = devices.toString();
            if (WebAppProcessor.this.getLogger().logAll()) {
                WebAppProcessor.this.getLogger().log(".Gen2BaseWebappBridge.requestedOption data = " + WebAppProcessor.this.mask(data));
            }
            return data;
        }

        /**
         * Same as requestedOption, for the merged params.
         */
        @JavascriptInterface
        public final String requestedParam() {
            JSONObject device = JSInjector.mapToJson(getAllParams(), WebAppProcessor.this.getLogger());
            String data = device.toString();
            if (WebAppProcessor.this.getLogger().logAll()) {
                WebAppProcessor.this.getLogger().log(".Gen2BaseWebappBridge.requestedParam data = " + WebAppProcessor.this.mask(data));
            }
            return data;
        }

        /**
         * Empty or null messages go straight to sendToNativeApp. handleWebappMessage returns false
         * on every path, so every non-empty message, including a "ready" one it acted on, is also
         * forwarded to sendToNativeApp.
         */
        @JavascriptInterface
        public void sendJSON(String rawData) {
            boolean paused = Control.isGlobalPaused();
            if (paused) {
                WebAppProcessor.this.logger.log(".Gen2BaseWebappBridge.sendJSON rawData: " + (CoreUtils.isNotEmpty(rawData) ? WebAppProcessor.this.mask(rawData) : "empty string"), WebDrivenFragment.DEBUG_WEB_APPS);
            }
            if ((!CoreUtils.isNotEmpty(rawData)) || (!WebAppProcessor.this.handleWebappMessage(rawData))) {
                WebAppProcessor.this.sendToNativeApp(rawData);
            }
        }
    }

    /**
     * Base of the JavaScript bridges; close() releases the bridge's resources.
     */
    public abstract static class WebappBridge {

        /**
         * The default does nothing; destroy calls close on every registered bridge.
         */
        public void close() {
        }
    }

    /**
     * Bridge that lets the web app use the native web socket services.
     */
    public class WebSocketWebappBridge extends WebappBridge {

        /**
         * Log lines from this bridge carry a "WebSocketWebappBridge" prefix on the processor's
         * logger.
         */
        public final PrefixedLogger logger = new PrefixedLogger(WebAppProcessor.this.getLogger(), "WebSocketWebappBridge");

        /**
         * Services this bridge listens to, keyed by service name; close removes the listener from
         * each one.
         */
        public final Map services = new ConcurrentHashMap();

        /**
         * One listener instance is shared by all services, so removeStateListener can find the
         * same object that addStateListener added.
         */
        public final BaseWebSocketService.StateListener stateListener = this::onServiceState;

        @Override
        public void close() {
            services.forEach((BiConsumer<String, BaseWebSocketService>) this::unregisterService);
            services.clear();
        }

        /**
         * An empty target is rejected. The service is registered first so that later state changes
         * reach the page. An already connected service is reported at once, because no state
         * change will follow; a disconnected or failed one is started; any other state is left for
         * the listener to report.
         */
        @JavascriptInterface
        public void connect(String target) {
            if (!CoreUtils.isNotEmpty(target)) {
                WebAppProcessor.this.getLogger().err(".WebSocketWebappBridge.connect: target is empty or null");
                return;
            }
            BaseWebSocketService service = Control.getInstance().getWebSocket().getService(target);
            registerService(service);
            switch (service.getState()) {
                case CONNECTED:
                    notifyConnected(target);
                    break;
                case DISCONNECTED:
                case ERROR:
                    service.startConnecting();
                    break;
            }
        }

        /**
         * The service key is taken from the parsed payload, and a service not yet known is fetched
         * and registered. Each reply routed to the command reaches the page with its subscription
         * id as requester. An error reaches it with the error code as requester and the error text
         * as payload.
         */
        @JavascriptInterface
        public void send(String target, String payload) {
            StompRequest.SendRequest sendRequest = StompRequest.SendRequest.parse(payload, logger);
            if (sendRequest == null) {
                logger.err(".send: request was not parsed successfully");
                return;
            }

            String serviceKey = sendRequest.getTarget();
            BaseWebSocketService service = (BaseWebSocketService) services.get(serviceKey);
            if (service == null) {
                service = Control.getInstance().getWebSocket().getService(serviceKey);
                registerService(service);
            }
            service.sendMessage(sendRequest, new BaseWebSocketService.AbstractCommand(logger, "WsWebAppCommand") {

                @Override
                public boolean matchesSubscription(String subscriptionId, String payload, String dest, String transId) {
                    // Returning true claims every message routed to this command.
                    notifyReceive(subscriptionId, payload);
                    return true;
                }

                @Override
                public void handleError(String errorCode, String errorText, String notice) {
                    notifyReceive(errorCode, errorText);
                }
            });
        }

        /**
         * Ids are unique within the process, because the counter is static and incremented
         * atomically.
         */
        @JavascriptInterface
        public String getWebAppUID() {
            return "web-rq-" + requestCounter.getAndIncrement();
        }

        /**
         * Runs one script through JSInjector; evaluateScript posts this call.
         */
        public final void evaluateOnView(WebView webView, String script) {
            JSInjector.injectAll(webView, ObjectListHelper.asList(script), BackPressAction.defaultAction(), logger);
        }

        /**
         * The page is expected to keep an array of callbacks at $ws.connected, and each is called
         * with the target. A failing callback is logged to the console without stopping the rest.
         * If the array is missing or empty, nothing runs.
         */
        public final void notifyConnected(String target) {
            final String name = String.format("%s.connected", "$ws");
            String formatScript = String.format(
                    "try{ \n" +
                            "    if (Array.isArray(%s) && %s.length > 0) { \n" +
                            "        for (const connectedCb of %s) { \n" +
                            "            try { \n" +
                            "                connectedCb('%s'); \n" +
                            "            } catch(err) { \n" +
                            "                console.log('Problem acking connect for particular callback. Target: %s Error: ' + err); \n" +
                            "            } \n" +
                            "        } \n" +
                            "    } \n" +
                            "} catch(err) { \n" +
                            "    console.log('Problem acking connection. Target: %s Error:' + err); \n" +
                            "}\n",
                    name,
                    name,
                    name,
                    target,
                    target,
                    target
            );
            evaluateScript(formatScript);
        }

        /**
         * Backslashes are doubled first, so the backslashes added for quotes and newlines are not
         * doubled again. For example, the payload a'b becomes a\'b, and a line break becomes a
         * backslash followed by n. Callbacks in $ws.receive get requester and payload as strings.
         */
        public final void notifyReceive(String requester, String payload) {
            // escape the payload so it stays inside the quoted JavaScript string
            payload = payload.replace("\\", "\\\\").replace("'", "\\'").replaceAll("\n", "\\\\n");
            final String name = String.format("%s.receive", "$ws");
            String formatScript = String.format("try{ \n" +
                            "    if (Array.isArray(%s) && %s.length > 0) {\n" +
                            "        for (const receiveCb of %s) {\n" +
                            "            try {\n" +
                            "                receiveCb('%s','%s');\n" +
                            "            } catch(err) {\n" +
                            "                console.log('Problem passing data on onReceive for particular callback. Request id: %s Error:' + err);\n" +
                            "            }\n" +
                            "        }\n" +
                            "    }\n" +
                            "} catch(err) {\n" +
                            "    console.log('Problem passing data for request with id: %s. Error:' + err); \n" +
                            "}\n",
                    name,
                    name,
                    name,
                    requester,
                    payload,
                    requester,
                    requester);
            evaluateScript(formatScript);
        }

        /**
         * Same shape as notifyConnected, for the callbacks in $ws.disconnected.
         */
        public final void notifyDisconnected(String target) {
            final String name = String.format("%s.disconnected", "$ws");
            String formatScript = String.format("try{ \n" +
                            "    if (Array.isArray(%s) && %s.length > 0) { \n" +
                            "        for (const disconnectedCb of %s) { \n" +
                            "            try { \n" +
                            "                disconnectedCb('%s'); \n" +
                            "            } catch(err) { \n" +
                            "                console.log('Problem acking disconnect for particular callback. Target: %s Error:' + err); \n" +
                            "            } \n" +
                            "        } \n" +
                            "    } \n" +
                            "} catch(err) { \n" +
                            "    console.log('Problem acking disconnection. Target: %s Error:' + err); \n" +
                            "}\n",
                    name,
                    name,
                    name,
                    target,
                    target,
                    target
            );
            evaluateScript(formatScript);
        }

        /**
         * A service is registered once per name. The listener is added only when the name is new,
         * and a second service object under a known name is neither listened to nor stored.
         */
        public final void registerService(BaseWebSocketService service) {
            String key = service.getServiceName();
            if (!services.containsKey(key)) {
                service.addStateListener(stateListener);
                services.putIfAbsent(key, service);
            }
        }

        /**
         * Only removes the listener; close clears the map afterwards.
         */
        public final void unregisterService(String key, BaseWebSocketService service) {
            service.removeStateListener(stateListener);
        }

        /**
         * DISCONNECTED and ERROR both reach the page as a disconnect; other states are not
         * reported.
         */
        public final void onServiceState(BaseWebSocketService service, WebSocketConnection.State state) {
            String key = service.getServiceName();
            switch (state) {
                case CONNECTED:
                    notifyConnected(key);
                    break;
                case DISCONNECTED:
                case ERROR:
                    notifyDisconnected(key);
                    break;
            }
        }

        /**
         * Skipped without a host view or WebView. The WebView is read now, and the injection
         * itself runs later through BaseTwsPlatform.post.
         */
        public final void evaluateScript(String script) {
            WebDrivenHostView contextProvider = WebAppProcessor.this.contextProvider;
            if (contextProvider != null) {
                WebView webView = contextProvider.webView();
                if (webView != null) {
                    BaseTwsPlatform.post(() -> evaluateOnView(webView, script));
                }
            }
        }
    }

    /**
     * Bridge that saves blob data passed by the web app into the downloads folder and opens it.
     */
    public class BlobSupportWebappBridge extends WebappBridge {

        /**
         * Called from page script with a data URL. For "data:image/png;base64,AAAA" the MIME type
         * is the text between the first colon and the first semicolon, "image/png", and the data
         * is everything after the first comma. An empty type falls back to one from the file name,
         * then to the host's expected type. The bytes from UrlEncoder.decode overwrite any file of
         * that name in the public downloads folder. The file is then offered to other apps through
         * the FileProvider with read permission granted.
         */
        @JavascriptInterface
        public void saveBlobData(String blobUrl, String name) {
            WebDrivenHostView contextProvider = WebAppProcessor.this.contextProvider;
            if (contextProvider != null) {
                String mimeType = blobUrl.substring(blobUrl.indexOf(":") + 1, blobUrl.indexOf(";"));
                if (CoreUtils.isEmpty(mimeType)) {
                    mimeType = BaseUIUtil.getMimeTypeFromUrl(name);
                }
                if (CoreUtils.isEmpty(mimeType)) {
                    mimeType = contextProvider.expectedMimeTypeForDownload();
                }
                String data = blobUrl.substring(blobUrl.indexOf(",") + 1);
                byte[] buffer = UrlEncoder.decode(data.getBytes());
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                final File file = new File(downloadsDir + "/" + name);
                // Names that resolve outside the downloads folder, such as "../x", are refused
                // before anything is written.
                if (!isInsideFolder(downloadsDir, file)) {
                    getLogger().err("BlobSupportWebappBridge.saveBlobData can't save file outside of downloads folder: " + name);
                    return;
                }
                try (FileOutputStream stream = new FileOutputStream(file, false)) {
                    stream.write(buffer);
                    stream.flush();
                    Activity activity = contextProvider.activity();
                    Uri uri = FileProvider.getUriForFile(activity, "sab.gt.fileprovider", file);
                    BaseUIUtil.openUrlExternallyIfPossible(activity, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION, mimeType, getLogger());
                } catch(Exception e) {
                    getLogger().err("BlobSupportWebappBridge.saveBlobData can't save file "+ file);
                }
            }
        }

        /**
         * Compares canonical paths, which resolve ".." parts, and adds a trailing separator to the
         * base. A sibling such as "/sdcard/Download2/a" therefore does not pass as inside
         * "/sdcard/Download". A path that cannot be resolved counts as outside.
         */
        private boolean isInsideFolder(File folder, File file) {
            try {
                String base = folder.getCanonicalPath();
                String path = file.getCanonicalPath();
                return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Decides which navigations stay in the WebView, records load errors and drives the ready step
     * when a page finishes.
     */
    public class WebAppViewClient extends WebViewClient {

        /**
         * Fallback info with no title and no items.
         */
        public final MobileTool.Info defaultInfo = new MobileTool.Info() {
            @Override
            public String getTitle() {
                return null;
            }

            @Override
            public List getItems() {
                return null;
            }
        };

        public final void injectWhiteText(WebView webView) {
            List script = Collections.singletonList("document.body.style.color = \"white\"");
            JSInjector.injectAll(webView, script, BackPressAction.defaultAction(), getLogger());
        }

        public MobileTool.Info getInfo() {
            // The page's subscription gives the tool its data (the default one carries what defaultInfo does).
            WebDrivenHostView context = contextProvider;
            WebDrivenSubscription subscription = context != null ? context.subscription() : null;
            return subscription != null
                    ? subscription.createTitledSubscription(defaultInfo.getItems(), defaultInfo.getTitle())
                    : defaultInfo;
        }

        /**
         * A null answer from overrideUrlLoading leaves the decision to the default WebViewClient
         * behaviour.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Boolean result = overrideUrlLoading(view, request.getUrl());
            return result != null ? result : super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * true means the WebView does not load the URL, false lets it load and null defers to the
         * default. Checks run in this order: SSO scheme, mobile tool links, blob URLs, http or
         * https, web app URIs, then any other URI is opened externally. Without a host view the
         * WebView loads the URL; without an activity the result is null.
         */
        public final Boolean overrideUrlLoading(WebView view, Uri uri) {
            WebDrivenHostView context = contextProvider;
            if (context == null) {
                return false;
            }
            Activity activity = context.activity();
            if (activity != null) {
                String requestUrl = uri.toString();
                String scheme = uri.getScheme();
                if (PhoneUtil.isSsoScheme(scheme)) {
                    // With a current token and a logged-in session, the SSO link is opened
                    // directly. Otherwise part of the request URL is appended to a login address
                    // and passed to loginWithFlag.
                    if ((AuthenticationHandler.currentToken() != null) && (Control.getInstance().isLoggedIn())) {
                        return AssoAuthenticator.openSsoLink(activity, requestUrl);
                    } else {
                        String ssoUrl = "https://login.example/sso/Login?" + requestUrl.substring(6);
                        return BaseClient.getInstance().loginWithFlag(ssoUrl, true);
                    }
                }
                // A null result from openMobileToolUri ends the handling with true, so the WebView
                // does not load that URI.
                if (SystemLinks.openMobileToolUri(activity, uri, getInfo()) == null) {
                    return true;
                }
                scheme = uri.getScheme();
                // Blob URLs are left to the WebView.
                if (PhoneUtil.isBlobScheme(scheme)) {
                    return false;
                }
                // Hosts outside allowedHosts stay inside the WebView, after their cookies are set.
                // A listed host is opened by another app; if that succeeds the web app activity is
                // finished, and if it throws, the error is logged and the checks below continue.
                if ((PhoneUtil.isHttpScheme(scheme)) || (PhoneUtil.isHttpsScheme(scheme))) {
                    boolean isAllowedHost = getAllowedHosts().stream().anyMatch(item -> isHostMatch(uri, item));
                    if (!isAllowedHost) {
                        WebHtmlUtil.setWebCookies(requestUrl, view.getContext());
                        return false;
                    }
                    try {
                        boolean result = BaseUIUtil.openUriExternally(activity, uri, getLogger());
                        if (result) {
                            if (activity instanceof NavigationHost) {
                                ((NavigationHost) activity).finishWebAppActivity();
                            } else {
                                activity.finish();
                            }
                        }
                        return result;
                    } catch(Throwable e) {
                        getLogger().err(String.format("failed to open \"%s\" externally", uri), e);
                    }
                }
                // A web app URI that reaches this check is kept in the WebView rather than opened
                // externally.
                if (SharedPersistentStorage.getInstance().isWebAppUri(uri)) {
                    getLogger().err(String.format("Gen2BaseWebAppProcessor '%s' can't be opened externally", uri));
                    return false;
                }
                if (getLogger().extLogEnabled()) {
                    String logUrl = contextProvider.webAppProcessor().sanitizeUrl(requestUrl);
                    getLogger().log(".WebViewClient.overrideUrlLoading: request " + logUrl + " overridden");
                }
                // Any remaining URI goes to an external app; an exception gives null, which defers
                // to the default behaviour.
                try {
                    return BaseUIUtil.openUriExternally(activity, uri, getLogger());
                } catch(Throwable e) {
                    getLogger().err(String.format("failed to open \"%s\" externally", uri), e);
                    return null;
                }
            } else {
                getLogger().err(".WebViewClient.shouldOverrideUrlLoading: can't get activity to start dialer");
                return null;
            }
        }

        /**
         * Page events are acted on only while the host view and its subscription exist and the
         * subscription is active; otherwise a warning is logged.
         */
        public final boolean isProcessingAllowed() {
            if (contextProvider == null) {
                getLogger().warning(".processingAllowed Context provider missed");
                return false;
            }
            BaseSubscription subscription = contextProvider.subscription();
            if (subscription == null) {
                getLogger().warning(".processingAllowed Context subscription missed");
                return false;
            }
            return subscription.isActive();
        }

        /**
         * Clearing the ready flag here lets onPageFinished report the new page as ready again.
         * httpError is not cleared here, only before loadUrl.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            String logUrl = sanitizeUrl(url);
            getLogger().log(".onPageStarted URL: " + logUrl + (httpError != null ? " with HTTP error: " + httpError : ""));
            if (isProcessingAllowed()) {
                resetLoading();
            }
            super.onPageStarted(view, url, favicon);
        }

        /**
         * When processing is allowed, an error-free load sends the handshake if the web app type
         * needs one and none was sent, then tells the subscription the decoded URL. onPageReady is
         * called in both cases with httpError, so a failed load still ends the loading state, with
         * the error code as readyCode.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            String logUrl = sanitizeUrl(url);
            getLogger().log(".onPageFinished URL: " + logUrl + (httpError != null ? " with HTTP error: " + httpError : ""));
            super.onPageFinished(view, url);

            if (isProcessingAllowed()) {
                if (httpError == null) {
                    WebDrivenHostView context = contextProvider;
                    if (context != null) {
                        WebDrivenSubscription subscription = context.subscription();
                        if (subscription != null) {
                            // send Handshake after webApp is loaded if it is needed
                            if ((contextProvider.webappType().iServerInteraction()) && (!subscription.handshakeSent())) {
                                contextProvider.sendHandshakeIfNeeded();
                            }

                            url = MessageUtils.decodeUrl(url, getLogger());
                            subscription.onWebAppLoaded(url);
                        }
                    }
                } else if (view != null && ThemeUtils.isDarkMode(view.getContext())) {
                    // On an HTTP error in dark mode, make the page text white after a short delay
                    BaseTwsPlatform.postDelayed(() -> injectWhiteText(view), 100);
                }
                onPageReady(httpError);
            }
        }

        /**
         * A code is recorded only while webView.getOriginalUrl() is null; errors reported after
         * that leave httpError as it is.
         */
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError e) {
            super.onReceivedError(webView, request, e);
            if (webView.getOriginalUrl() == null) {
                httpError = e.getErrorCode();
            }
        }

        /**
         * Same rule as onReceivedError, storing the HTTP status code instead.
         */
        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse e) {
            super.onReceivedHttpError(webView, request, e);
            if (webView.getOriginalUrl() == null) {
                httpError = e.getStatusCode();
            }
        }

        public List<String> getAllowedHosts() {
            return WebAppProcessor.allowedHosts;
        }

        /**
         * Plain string equality, so case and subdomain must match exactly.
         */
        public static boolean isHostMatch(Uri uri, String host) {
            return host.equals(uri.getHost());
        }
    }

    /**
     * Download listener with this processor as its host. It uses the subscription's completion
     * receiver when there is one, and hands blob URLs to the page instead of the system download
     * path.
     */
    public class DownloadFileListener extends DownloadManagerMediator {

        public final WebDrivenSubscription subscription;

        /**
         * A null subscription is allowed; completion then falls back to the default receiver.
         */
        public DownloadFileListener(DownloadHost host, Logger logger, WebDrivenSubscription subscription) {
            super(host, logger, null);
            this.subscription = subscription;
        }

        @Override
        public BroadcastReceiver createCompletionReceiver(long downloadReference) {
            if (subscription != null) {
                return subscription.createDownloadReceiver(downloadReference);
            } else {
                return super.createCompletionReceiver(downloadReference);
            }
        }

        /**
         * No success message is given while hasPendingRequest reports the host's content as empty.
         */
        @Override
        public String getDownloadSuccessMessage() {
            return (getHelper().hasPendingRequest() ? null : super.getDownloadSuccessMessage());
        }

        /**
         * Without a host view nothing is downloaded. The URL and MIME type come from the
         * mediator's getters. A blob download needs a URL, a MIME type and a WebView; the file
         * name is composed from the URL, the content disposition and the MIME type, and
         * JSInjector.saveBlob passes it to the page. Any other scheme goes to the default download
         * path.
         */
        @Override
        public void enqueueDownload(Activity context, String url, String userAgent, String contentDisposition) {
            if (WebAppProcessor.this.contextProvider == null) {
                return;
            }
            String downloadUrl = getUrl();
            String scheme = Uri.parse(downloadUrl).getScheme();
            if (PhoneUtil.isBlobScheme(scheme)) {
                WebView webView = WebAppProcessor.this.contextProvider.webView();
                // Blob URLs are read by the page script and saved locally
                String fileName;
                String mimeType = getMimeType();
                if (!CoreUtils.isNotEmpty(downloadUrl) || !CoreUtils.isNotEmpty(mimeType) || webView == null) {
                    WebAppProcessor.this.getLogger().err(".DownloadFileListener.addDownloadRequest failed. downloadURL: " + downloadUrl + " mimeType: " + mimeType + " webView: " + webView);
                    return;
                }
                fileName = composeFileName(downloadUrl, getContentDisposition(), mimeType);
                JSInjector.saveBlob(webView, downloadUrl, fileName);
            } else {
                super.enqueueDownload(context, url, userAgent, contentDisposition);
            }
        }

        @Override
        public String getLoggerName() {
            return "DownloadFileListener";
        }
    }

    /**
     * Handles the "ready" message of the web app by showing its UI.
     *
     * @return if true this message should not be handled by the native application
     */
    public final boolean handleWebappMessage(String message) {
        // Only the "ready" action is acted on. Other actions, and a missing action, which
        // optString turns into an empty string, fall through. Text that is not valid JSON is
        // logged. Every path returns false.
        JSONObject json;
        try {
            json = new JSONObject(message);
            String action = json.optString("action");
            switch (action) {
                case "ready": {
                    JSONObject data = json.optJSONObject("data");
                    Integer height = null;
                    if (data != null) {
                        // "120px" gives 120, "50dp" gives dpToPx(50) and "300" gives 300. A value
                        // such as "12em" or "abc" fails parseInt, is logged and leaves height
                        // null, which updateUi treats as 0 and ignores.
                        String h = data.optString("height");
                        if (CoreUtils.isNotEmpty(h)) {
                            try {
                                if (h.endsWith("px")) {
                                    height = Integer.parseInt(h.substring(0, h.length() - 2));
                                } else if (h.endsWith("dp")) {
                                    int dp = Integer.parseInt(h.substring(0, h.length() - 2));
                                    height = BaseUIUtil.dpToPx(dp);
                                }
                                if (height == null) {
                                    height = Integer.parseInt(h);
                                }
                            } catch(NumberFormatException nfe) {
                                getLogger().err(".handleSpecificWebappMessages can't parse string: '" + h + "' as integer");
                            }
                        }
                    }
                    // The UI update is posted to the UI thread, because script interface calls
                    // such as sendJSON arrive on another thread.
                    Activity activity = contextProvider.activity();
                    if (activity != null) {
                        Integer finalHeight = height;
                        activity.runOnUiThread(() -> updateUiOnReady(finalHeight));
                    } else {
                        getLogger().err(".handleSpecificWebappMessages can't update UI. Activity is null");
                    }
                }
            }
        } catch(JSONException je) {
            getLogger().err(".handleSpecificWebappMessages can't parse string: '" + message + "' to JSON object");
        }
        return false;
    }
}
