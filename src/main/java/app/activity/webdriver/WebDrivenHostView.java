/*
 * Contract between a web-driven screen and the code that drives its WebView: implementers expose
 * the activity, WebView, loading widgets, subscription and WebAppProcessor, and accept data to
 * send to the web app. Default methods fix WebView behaviour that implementers may override: no
 * new windows, no user gesture needed for media, both scrollbars shown, focusable, overscroll
 * never, transparent background and PDF as the expected download type. The default and static
 * helpers combine these accessors: handlesSSO checks the web app type and a global SSO switch,
 * onAttemptToLoadEmptyURL swaps the WebView for a failure message, and showLoadingResult ends the
 * loading state.
 */
package app.activity.webdriver;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import sab.gt.activity.melneno.restapiwebapp.WebAppProcessor;
import app.shared.util.BaseUIUtil;
import app.shared.web.DownloadManagerMediator;
import app.shared.web.WebAppParams;

import ssoserver.RestWebAppSsoParamsMgr;

import text.CoreUtils;

import webdriver.WebAppType;
import webdriver.WebViewUrlSpec;

import sab.gt.app.R;

public interface WebDrivenHostView {

     Activity activity();


     WebAppParams webappInitData();


     WebView webView();

     View contentView();

     boolean pageLoaded();


     boolean sendToWebApp(String data);


     void sendHttpResponseToWebApp(String response);


     void sendHandshakeIfNeeded();

     void onWebappReady(String serviceName, Integer requestId);


     WebAppProcessor webAppProcessor();


     WebView renewWebView();


     TextView loadingText();

     View loadingSign();

     ProgressBar loadingProgressBar();


     void loadWebViewData(WebViewUrlSpec spec);


     WebDrivenSubscription subscription();


     boolean openUrl(String url);


     default boolean allowToOpenNewWindow() {
          return false;
     }


     default boolean isWebViewMediaPlaybackRequiresUserGesture() {
          return false;
     }


     default boolean isWebViewVScrollVisible() {
          return true;
     }


     /**
      * @return true by default
      */
     default boolean isWebViewHScrollVisible() {
          return true;
     }

     /**
      * Whether the web view takes focus (sections embedded in a scrolling page return false so the page does not jump to them).
      */
     default boolean focusable() {
          return true;
     }


     boolean isWebViewZoomAllowed();


     /**
      * This view {@link View#getOverScrollMode()} value
      */
     default int webViewOverscrollMode() {
          return View.OVER_SCROLL_NEVER;
     }


     /**
      * This view background color setting
      */
     default int webViewBackgroundColor() {
          return Color.TRANSPARENT;
     }


     default String expectedMimeTypeForDownload() {
          return "application/pdf";
     }


     WebAppType webappType();


     default boolean handlesSSO() {
          // SSO is handled only when the web app type needs a token and the SSO type checked by
          // isSsoDisallowed is allowed.
          return webappType().needSSOToken() && !isSsoDisallowed();
     }


     /**
      * Static, so implementers cannot override it; every host view gets the same answer from the
      * global setting.
      */
     static boolean isSsoDisallowed() {
          return !RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2.isAllowed();
     }


     default void onAttemptToLoadEmptyURL() {
          // 1. Hide WebView:
          BaseUIUtil.setVisibleOrGone(webView(), false);

          // 2. Show the message that the page cannot be loaded:
          TextView loadingText = loadingText();
          // The failure message is shown only if the implementer provides a loading text view; the
          // loading sign is hidden in both cases.
          if (loadingText != null) {
               loadingText.setText(R.string.WEB_APP_LOADING_FAILED);
               BaseUIUtil.setVisibleOrGone(loadingText, true);
          }

          BaseUIUtil.setVisibleOrGone(loadingSign(), false);
     }


     default boolean supportsWebappHeightInstruction() {
          return false;
     }

     Resources getResources();

     default boolean contentIsEmpty() {
          // Content counts as empty when the subscription has no source URL, or when that source
          // equals the URL held by the download listener.
          DownloadManagerMediator downloadListener = webAppProcessor().getDownloadListener();
          String downloadUrl = (downloadListener != null) ? downloadListener.getUrl() : null;

          WebDrivenSubscription subscription = subscription();
          String sourceUrl = (subscription != null) ? subscription.sourceUrl() : null;

          return sourceUrl == null || CoreUtils.stringsEqual(sourceUrl, downloadUrl);
     }

     static void showLoadingResult(int result, String message, WebDrivenHostView hostView) {
          // Does nothing when there is no WebView, leaving the loading widgets untouched.
          if (hostView.webView() != null) {
               WebDrivenSubscription.showLoading(false, hostView);

               TextView loadingText = hostView.loadingText();
               if (loadingText != null) {
                    loadingText.setText(message);
               }

               BaseUIUtil.setVisibleOrGone(hostView.loadingSign(), false);

               if (hostView.loadingProgressBar() != null) {
                    // The progress bar stays visible only when result equals 200; any other code
                    // hides it.
                    BaseUIUtil.setVisibleOrGone(hostView.loadingProgressBar(), (result == 200));
               }
          }
     }
}
