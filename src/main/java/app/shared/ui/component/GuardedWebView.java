/*
 * A WebView with a static check of the installed WebView provider. setAcceptFileSchemeCookies
 * enables file-scheme cookies and, while state is still null, records AVAILABLE, UNAVAILABLE or
 * OLD_VERSION from the provider's version. isAvailable and isAvailableOrOld read that shared
 * state. Each instance installs GuardClient and increments a static counter, which finalize
 * decrements. Key and touch dispatch and destroy are wrapped to log exceptions, and loadUrl logs
 * the URL's cookies when the cache manager enables it.
 */
package app.shared.ui.component;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import control.Control;
import text.CoreUtils;

import java.util.concurrent.atomic.AtomicInteger;

import app.activity.base.ActivityDelegate;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

public class GuardedWebView extends WebView {

    private static final String WEBVIEW_VERSION_PATTERN = "^(\\s*(\\d+\\s*\\.)?)*\\s*(\\d+)?\\s*(\\d+)?\\s*(\\d+)?\\s*";
    public static final String MINIMAL_WEBVIEW_VERSION = "83.0.0";
    /**
     * Once the live-instance count passes this value, each new instance logs the count.
     */
    private static final int START_TO_LOG_AMMOUNT = 5;

    private static AtomicInteger s_counter = new AtomicInteger(0);

    public enum State {
        AVAILABLE, UNAVAILABLE, OLD_VERSION
    }
    /**
     * Null means the provider has not been checked yet. Only setAcceptFileSchemeCookies and
     * state(State) assign it.
     */
    private static State s_state = null;

    public static State state() {
        return s_state;
    }

    public static void state(final State state) {
        s_state = state;
    }

    public GuardedWebView(Context context) {
        super(context);
        setUpGuard();
    }

    public GuardedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpGuard();
    }

    public GuardedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpGuard();
    }

    private void setUpGuard() {
        setWebViewClient(new GuardClient());
        trackInstance(true);
    }

    public static boolean isAvailable() {
        return s_state == State.AVAILABLE;
    }

    public static boolean isAvailableOrOld() {
        return isAvailable() || s_state == State.OLD_VERSION;
    }

    /**
     * The cookie setting is applied on every call, but the version check runs only while the state
     * is null, so a state that is already set is kept. A missing version gives UNAVAILABLE, and a
     * negative compareVersions result gives OLD_VERSION. An IllegalArgumentException anywhere in
     * the try is logged as a comparison problem and sets AVAILABLE. Any other Throwable, such as
     * CookieManager failing, sets UNAVAILABLE.
     */
    public static void setAcceptFileSchemeCookies() {
        try {
            CookieManager.setAcceptFileSchemeCookies(true);
            if (s_state == null) {
                final String version = webViewVersion();
                if (version == null) {
                    s_state = State.UNAVAILABLE;
                    return;
                }
                if (CoreUtils.compareVersions(MINIMAL_WEBVIEW_VERSION, version, WEBVIEW_VERSION_PATTERN) < 0) {
                    s_state = State.OLD_VERSION;
                    return;
                }
                s_state = State.AVAILABLE;
            }
        } catch (IllegalArgumentException e) {
            MessageUtils.logWarning(
                    "WebView versions can't be compared. "
                            + "Minimal version is: " + MINIMAL_WEBVIEW_VERSION
                            + ". Compare issue"
                            + ": " + e.getMessage());
            s_state = State.AVAILABLE;
        } catch (Throwable e) {
            s_state = State.UNAVAILABLE;
            MessageUtils.logError("WebView is not available, CookieManager couldn't be set to accept FileSchemeCookies. "
                            + "Web Apps will fail to load.");
        }
    }

    public static String webViewVersion() {
        try {
            final PackageInfo info = WebView.getCurrentWebViewPackage();
            // A null PackageInfo and any Throwable both yield null, which
            // setAcceptFileSchemeCookies treats as UNAVAILABLE.
            return info != null ? CoreUtils.sanitize(info.versionName) : null;
        } catch (Throwable e) {
            MessageUtils.logErrorWithCause(".webViewVersion WebView is not available", e);
            return null;
        }
    }

    public final void trackInstance(boolean inc) {
        final AtomicInteger counter = s_counter;
        final int value = inc ? counter.incrementAndGet() : counter.decrementAndGet();
        // Only increments log. Example: the sixth live instance logs "GuardedWebView has 6
        // instances", and decrements never log.
        if (inc && value > START_TO_LOG_AMMOUNT) {
            MessageUtils.logInfo("GuardedWebView has " + value + " instances");
        }
    }

    @Override
    public void loadUrl(String url) {
        logCookieIfNeeded(url, url);
        super.loadUrl(url);
    }

    /**
     * The cookie lookup and the load both use nonEmptyUrl, while url only labels the log line.
     */
    public void loadUrl(String nonEmptyUrl, String url) {
        logCookieIfNeeded(nonEmptyUrl, url);
        super.loadUrl(nonEmptyUrl);
    }

    @Override
    public void destroy() {
        try {
            // Clients and the download listener are cleared before super.destroy. Any exception is
            // logged instead of propagating to the caller.
            setWebChromeClient(null);
            setWebViewClient(null);
            setDownloadListener(null);
            removeAllViews();
            super.destroy();
        } catch (Exception e) {
            MessageUtils.logErrorWithCause("Failed to destroy GuardedWebView: " + e, e);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean retValue = false;
        try {
            retValue = super.dispatchKeyEvent(event);
            // The character is forwarded only after super has handled the event, only on key up,
            // outside tab mode and when an Activity can be found. The returned value is always
            // super's result. getUnicodeChar gives 0 for keys with no character.
            if (event.getAction() != KeyEvent.ACTION_UP) return retValue;
            if (BaseUIUtil.isTabMode) return retValue;
            final Activity activity = BaseUIUtil.findActivity(this.getContext());
            if (activity == null) return retValue;
            final char ch = (char) event.getUnicodeChar();
            ActivityDelegate.getInstance().handleChar(ch, activity);
            return retValue;
        } catch (Exception e) {
            MessageUtils.logErrorWithCause("Failed dispatchKeyEvent: " + e, e);
        }
        return retValue;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean retValue = false;
        try {
            // An exception during touch dispatch is logged and reported as not handled (false).
            retValue = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            MessageUtils.logErrorWithCause("Failed dispatchTouchEvent: " + e, e);
        }
        return retValue;
    }

    @Override
    public void finalize() throws Throwable {
        // Balances the increment in setUpGuard when the instance is collected.
        trackInstance(false);
        super.finalize();
    }

    public static class GuardClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return true; // cancels every navigation request
        }
    }

    public void logCookieIfNeeded(final String URL, final String url) {
        // Cookies are read only when cookie logging is enabled and the URL is not blank. An empty
        // cookie string is logged as "no cookies have been set."
        if (Control.getInstance().getCacheManager().isCookieLoggingEnabled() && CoreUtils.isNotBlank(URL)) {
            final String cookie = CookieManager.getInstance().getCookie(URL);
            final boolean alwaysShowEarly = true;
            MessageUtils.logWithFlag("Cookies of URL(" + url + "): " + (CoreUtils.isEmpty(cookie) ? "no cookies have been set." : cookie), alwaysShowEarly);
        }
    }

}
