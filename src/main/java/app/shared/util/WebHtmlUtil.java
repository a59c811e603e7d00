/*
 * Provides static helpers for HTML shown in WebViews: cookies, a theme-coloured style block
 * injected into a page's head, right-to-left direction and Base64 loading. Inflation goes through
 * inflateWebViewOrFallback, which reads the shared GuardedWebView state. When the WebView cannot
 * be used, it inflates a fallback layout and fills in and binds that layout's version, update and
 * continue views. The continue action sets the shared state to AVAILABLE and broadcasts a continue
 * action, so a later inflate call takes the WebView path. replaceWebView swaps a page's WebView
 * for a new one of the matching class and destroys the old one.
 */
package app.shared.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import control.Control;

import res.ColorIds;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import text.CoreUtils;

import app.compat.AndroidResources;
import shared.app.BaseClient;
import app.shared.ui.component.GuardedWebView;
import app.shared.ui.component.NestedScrollingWebView;
import app.shared.web.WebAppParams;

import sso.AssoAuthenticator;

import utils.MessageUtils;

import java.util.AbstractMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods for manipulation of html content.
 */
public abstract class WebHtmlUtil {
    /**
     * Sets two name=value cookies for the URL, the current theme name and the client app name;
     * flush then writes them to persistent storage.
     */
    public static void setWebCookies(String url, Context ctx) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, String.format("%s=%s", "IB_THEME", ThemeUtils.getThemeName(ctx)));
        cookieManager.setCookie(url, String.format("%s=%s", "client_app", AssoAuthenticator.getClientAppName()));
        cookieManager.flush();
    }

    /**
     * Builds html style tag
     */
    static public String buildStyleTag(final Map.Entry<String, String>... tagAttributes) {
        // Each entry becomes selector{declarations} with no separator; for example ("body",
        // "color:#000;") gives <style>body{color:#000;}</style>. Keys and values are appended as
        // given, and zero entries give <style></style>.
        final StringBuilder str = new StringBuilder();
        str.append("<style>");
        for (Map.Entry<String, String> record : tagAttributes) {
            str.append(record.getKey());
            str.append('{');
            str.append(record.getValue());
            str.append('}');
        }
        str.append("</style>");
        return str.toString();
    }

    /**
     * Make style tag content to match theme colors.
     */
    @NonNull
    static public String buildThemeStyle(final Context ctx) {
        // Each colour is resolved from the theme of ctx and turned into a hex string; the body
        // rule sets text and background colour, the a:link rule sets link colour.
        final String bgColor = BaseUIUtil.toHexColor(BaseUIUtil.getThemeColor(ctx, android.R.attr.windowBackground));
        final String textColor = BaseUIUtil.toHexColor(BaseUIUtil.getThemeColor(ctx, ColorIds.textColor));
        final String linkColor = BaseUIUtil.toHexColor(BaseUIUtil.getThemeColor(ctx, ColorIds.linkColor));

        return WebHtmlUtil.buildStyleTag(
                new AbstractMap.SimpleImmutableEntry<>("body", "color:" + textColor + ";background-color:" + bgColor + ";"),
                new AbstractMap.SimpleImmutableEntry<>("a:link", "color:" + linkColor + ";"));
    }

    /**
     * Adds the client tag as data.SESSIONID only when it is non-empty; for tag "t1" the result is
     * {"action":"connection_restored","data":{"SESSIONID":"t1"}}. On JSONException it logs and
     * returns an empty string.
     */
    public static String createReconnectMessage() {
        try {
            final JSONObject object = new JSONObject();
            object.putOpt("action", "connection_restored");
            String tag = Control.getInstance().getClientTag();

            if (CoreUtils.isNotEmpty(tag)) {
                final JSONObject data = new JSONObject();
                data.put("SESSIONID", tag);
                object.put("data", data);
            }

            return object.toString();
        }
        catch (JSONException ex) {
            MessageUtils.logErrorWithCause(
                "WebHtmlUtil.createReconnectMessage", ex);
            return "";
        }
    }

    /**
     * Utility method to obtain working webview.
     */
    static public Pair<Boolean,View> inflateWebView(LayoutInflater inflater, @LayoutRes int resId) {
        // Inflates without a parent and without attaching, through the four-argument overload.
        return inflateWebView(inflater, resId, null, false);
    }

    /**
     * Utility method to obtain working webview.
     */
    static public Pair<Boolean,View> inflateWebView(LayoutInflater inflater, @LayoutRes int resId, ViewGroup root, boolean attach) {
        // Passes true for both binding flags, so the fallback layout gets its update click and,
        // when the WebView is too old, its continue button.
        return inflateWebViewOrFallback(inflater, resId, root, attach, true, true);
    }

    /**
     * Utility method to obtain working webview.
     */
    static public Pair<Boolean,View> inflateWebViewOrFallback(LayoutInflater inflater, @LayoutRes int resId,
                                                              ViewGroup root, boolean attach, boolean bindUpdate, boolean bindContinue) {
        // The returned pair holds whether resId itself was inflated and the inflated root, either
        // that layout or the fallback. resId is tried only in state AVAILABLE. Any Throwable from
        // inflation is logged, with its cause when extended logging is on, and leads to the
        // fallback.
        View rootView = null;
        boolean available = false;

        GuardedWebView.State state = GuardedWebView.state();
        if (state == GuardedWebView.State.AVAILABLE) {
            try {
                rootView = inflater.inflate(resId, root, attach);
                available = true;
            }
            catch (Throwable ex) {
                if (MessageUtils.isExtLogEnabled()) {
                    MessageUtils.logErrorWithCause("Unable to initialize webview", ex);
                }
                else {
                    MessageUtils.logError("Unable to initialize webview");
                }
            }
        }

        // The fallback uses the same root and attach arguments. In state OLD_VERSION it also shows
        // the required version, the update-required text and, if bindContinue, a continue button;
        // in every fallback the update view is then bound or hidden according to bindUpdate.
        if (!available) {
            rootView = inflater.inflate(LayoutIds.webview_unavailable, root, attach);

            if (state == GuardedWebView.State.OLD_VERSION) {
                BaseUIUtil.findViewAndConsume(rootView, ViewIds.webview_version, WebHtmlUtil::setVersionText);
                BaseUIUtil.findViewAndConsume(rootView, ViewIds.webview_update, WebHtmlUtil::setErrorText);

                if (bindContinue) {
                    BaseUIUtil.findViewAndConsume(rootView, ViewIds.webview_continue, v -> bindContinueClick(inflater, v));
                }
            }

            BaseUIUtil.findViewAndConsume(rootView, ViewIds.webview_update, v -> bindWebViewUpdate(bindUpdate, v));
        }

        return Pair.create(available, rootView);
    }

    /**
     * Injects the content of 'headContent' into 'html'
     */
    static public String injectHeadContent(@NonNull final String html, @NonNull String headContent) {
        final StringBuilder content = new StringBuilder(html.length() + headContent.length());

        final String HEAD_BEGIN = "<head>";
        final String HTML_BEGIN = "<html>";
        final String HTML_END = "</html>";
        final String BODY_BEGIN = "<body>";

        // With a <head> tag, headContent goes right after it. Otherwise a head element is built
        // after <html>, or at the start with <html> and </html> added when absent, and a <body>
        // wrapper is added when the page has none. Matching is exact and case-sensitive, so <HEAD>
        // is not found. For example "<p>x</p>" with headContent S becomes
        // <html><head>S</head><body><p>x</p></body></html>.
        final int pos = html.indexOf(HEAD_BEGIN);
        if (pos < 0) {
            int bodyStart = 0;
            final int htmlStart = html.indexOf(HTML_BEGIN);
            if (htmlStart < 0)  {
                content.append(HTML_BEGIN);
            }
            else {
                final int htmlStartLen = HTML_BEGIN.length();
                bodyStart = htmlStart + htmlStartLen;
                // Copies the text up to and including <html> so the head lands right after it;
                // bodyStart marks where the rest resumes.
                content.append(html, 0, bodyStart);
            }

            content.append(HEAD_BEGIN);
            content.append(headContent);
            content.append("</head>");
            if (html.indexOf(BODY_BEGIN) < 0) {
                content.append(BODY_BEGIN);
                final int htmlEnd = html.indexOf(HTML_END);

                // Uses > 0 rather than >= 0, so a </html> at index 0 is treated as absent and the
                // whole text goes inside the body.
                if (htmlEnd > 0) {
                    content.append(html, bodyStart, htmlEnd);
                    content.append("</body>");
                    content.append(html, htmlEnd, html.length());
                } else {
                    content.append(html, bodyStart, html.length());
                    content.append("</body>");
                }
            }
            else {
                content.append(html, bodyStart, html.length());
            }

            if (htmlStart < 0) {
                content.append(HTML_END);
            }
        }
        else {
            final int len = HEAD_BEGIN.length();
            content.append(html, 0, pos + len);
            content.append(headContent);
            content.append(html, pos + len, html.length());
        }

        return content.toString();
    }

    /**
     * Adds dir attribute to html tag when the layout is right-to-left
     */
    public static String applyRtlDirection(final @NonNull String html) {
        return BaseUIUtil.isRtlLayout()
            ? applyRtlDirectionImpl(html)
            : html;
    }

    private static String applyRtlDirectionImpl(final @NonNull String html) {
        /**
         * Adds dir attribute for html tag.
         */
        final String HTML_BEGIN = "<html>";
        final String HTML_BEGIN_RTL = "<html dir=\"rtl\">";
        final String result;

        // Only the first exact <html> is rewritten; a tag with attributes such as <html lang="en">
        // does not match and the text is returned unchanged. For example "<html><p/></html>"
        // becomes "<html dir="rtl"><p/></html>".
        final int pos = html.indexOf(HTML_BEGIN);
        if (pos >= 0) {
            final int htmlStartLen = HTML_BEGIN.length();
            result = html.substring(0, pos) + HTML_BEGIN_RTL + html.substring(pos + htmlStartLen);
        }
        else {
            result = html;
        }

        return result;
    }

    /**
     * Inject theme color styling into html as given view appearance.
     */
    static public String wrapWithTheme(final Context ctx, final String content) {
        // content must not be null, since injectHeadContent reads its length to size the builder.
        final String style = WebHtmlUtil.buildThemeStyle(ctx);
        return WebHtmlUtil.injectHeadContent(content, style);
    }

    public static void setVersionText(TextView tv) {
        // Fills the version-required message with the fixed version string passed here.
        tv.setText(AndroidResources.getFormattedString(StringIds2.webview_version_required, "83.0.0"));
    }

    public static void setErrorText(TextView tv) {
        tv.setText(StringIds2.webview_update_required);
    }

    /**
     * Sets the shared GuardedWebView state to AVAILABLE before broadcasting, so receivers of
     * CONTINUE_WITH_CURRENT_WEBVIEW_ACTION that inflate again take the WebView path.
     */
    public static void continueWithWebView(LayoutInflater inflater, View continueV) {
        GuardedWebView.state(GuardedWebView.State.AVAILABLE);
        Context ctx = inflater.getContext();
        Intent intent = new Intent("sab.gt.CONTINUE_WITH_CURRENT_WEBVIEW_ACTION");
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public static void bindContinueClick(LayoutInflater inflater, View continueV) {
        // The continue view is shown only here; unless this runs, it keeps the visibility the
        // layout gives it.
        continueV.setOnClickListener(v -> continueWithWebView(inflater, v));
        BaseUIUtil.setVisibleOrGone(continueV, true);
    }

    /**
     * Open page to update webview implementation.
     */
    public static void openWebViewUpdate(View updateV) {
        // Builds the market URL for the system WebView package and hands it to
        // BaseClient.loginWithFlag with the flag false.
        String updateUrl = BaseUIUtil.getMarketUrl("com.google.android.webview");
        BaseClient.getInstance().loginWithFlag(updateUrl, false);
    }

    public static void bindWebViewUpdate(boolean bind, View updateV) {
        // With bind true the view gets the update click listener; with false it is set to gone,
        // because setVisibleOrGone receives that same false.
        if (bind) {
            updateV.setOnClickListener(WebHtmlUtil::openWebViewUpdate);
        }
        else {
            BaseUIUtil.setVisibleOrGone(updateV, bind);
        }
    }

    /**
     * Encodes passed html data with Base64 and loads it into webview.
     */
    public static void loadHtmlData(WebView webView, final String data) {
        // Base64 is used so that loadData, told the encoding is base64, does not read characters
        // such as # or % as URL syntax; getBytes uses the platform default charset and the output
        // has no padding.
        webView.loadData(Base64.encodeToString(data.getBytes(), Base64.NO_PADDING), "text/html", "base64");
    }

    /**
     * Returns null when the WebView is unavailable, when page is null or has no view with id
     * webview, or when that view has no parent. Otherwise the replacement takes the old view's id,
     * layout params and visibility in the same parent, and the old view is destroyed, with a
     * failure there only logged.
     */
    public static WebView replaceWebView(final View page) {
        WebView old = null;
        WebView replacement = null;

        if (GuardedWebView.isAvailable()) {
            if (page != null) {
                old = page.findViewById(ViewIds.webview);
            }
            ViewGroup tabRoot = null;

            if (old != null) {
                tabRoot = (ViewGroup)old.getParent();
            }
            if (tabRoot == null) {
                return null;
            }

            tabRoot.removeView(old);

            // A NestedScrollingWebView is replaced by the same class; any other WebView becomes a
            // GuardedWebView.
            if (old instanceof NestedScrollingWebView) {
                replacement = new NestedScrollingWebView(page.getContext());
            } else {
                replacement = new GuardedWebView(page.getContext());
            }

            replacement.setId(ViewIds.webview);
            // The replacement is appended after the parent's other children, reusing the removed
            // view's layout params.
            tabRoot.addView(replacement, old.getLayoutParams());
            replacement.setVisibility(old.getVisibility());

            try {
                old.destroy();
            }
            catch (Throwable ex) {
                MessageUtils.logErrorWithCause("Failed to destroy", ex);
            }
        }

        return replacement;
    }

    /**
     * A null WebView is ignored; otherwise both file and content URL access are turned on in its
     * settings.
     */
    public static void allowFileAccess(final WebView webView) {
        if (webView == null)
            return;

        final WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
    }

    /**
     * Reads the params put by LinksUtils under the same key; the typed getParcelable exists from
     * API 33.
     */
    static public WebAppParams getWebAppUrlData(Bundle args) {
        // Returns null for null args or when nothing is stored under the key; both branches read
        // the same key.
        if (args != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return args.getParcelable("sab.gt.activity.webapp.url.data", WebAppParams.class);
            }
            else {
                return (WebAppParams)args.getParcelable("sab.gt.activity.webapp.url.data");
            }
        }
        return null;
    }
}
