/*
 * A non-cancelable alert dialog that shows an HTML message in a WebView. It is sized to 70 percent
 * of the display height. If inflating the layout throws, it shows a fallback layout whose button
 * opens the store page of the Android System WebView package. Links that PhoneUtil recognizes as
 * phone URLs are handed to AssoAuthenticator; all other navigation stays in the WebView.
 */
package app.shared.fyi;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import res.LayoutIds;
import res.ViewIds;
import shared.app.BaseAlertDialog;
import shared.app.BaseClient;
import app.shared.util.BaseUIUtil;
import app.shared.util.WebHtmlUtil;
import sso.AssoAuthenticator;
import utils.MessageUtils;
import utils.PhoneUtil;

public class FyiWebViewDialog extends BaseAlertDialog {

    public Button closeButton;
    public WebView webView;

    public ViewGroup contentView4;


    /**
     * Factory wrapper that only calls the constructor with the activity as its context.
     */
    public static FyiWebViewDialog newInstance(Activity activity, String message) {
        final FyiWebViewDialog dialog = new FyiWebViewDialog(activity, message);
        return dialog;
    }

    public FyiWebViewDialog(Context context, String message) {
        super(context);
        boolean webInit = false;
        try {
            LayoutInflater factory = getLayoutInflater();
            contentView4 = (ViewGroup) factory.inflate(LayoutIds.fyi_web_view_dialog, null);

            webInit = true;
        } catch (Exception e) {
            MessageUtils.logErrorWithCause("Unable to initialize webview", e);

            ViewGroup v = (ViewGroup) getLayoutInflater().inflate(LayoutIds.webview_missing_dialog, null);
            Button webViewInstall = v.findViewById(ViewIds.install_webview_button);
            webViewInstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String link = BaseUIUtil.getMarketUrl("com.google.android.webview");
                    BaseClient.getInstance().openUrl(link, false);
                }
            });
            contentView4 = v;
        }

        // The view is set on both paths; closeButton and webView stay null on the fallback path.
        setView(contentView4);

        DisplayMetrics displayMetrics = BaseUIUtil.getDisplayMetricsFor(context);
        // Taps outside do not dismiss; the close button is the dialog's own way out.
        setCanceledOnTouchOutside(false);

        // Example: a 2000-pixel-high display gives a window height of 1400, truncated by the int
        // cast.
        getWindow().getAttributes().height = (int) (displayMetrics.heightPixels * 0.70);

        if (webInit) {
            // Get the buttons
            closeButton = contentView4.findViewById(ViewIds.close_button);
            webView = contentView4.findViewById(ViewIds.web_view);

            //setup the listeners for the buttons
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            configureWebView();

            WebHtmlUtil.loadHtmlData(webView, message);

            // Only the successful path calls sizeDialogWindow, after the content is loaded.
            BaseUIUtil.sizeDialogWindow(this);
        }
    }

    public final void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        // LOAD_CACHE_ELSE_NETWORK uses cached content when present, even if expired, and only goes
        // to the network otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // JavaScript is enabled for the loaded message.
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String urlString = request.getUrl().toString();
                // For phone URLs, handleLink's return value decides whether the WebView skips the
                // load.
                if (PhoneUtil.isPhoneUrl(urlString)) {
                    return AssoAuthenticator.handleLink(webView.getContext(), urlString);
                }
                // Other URLs fall to the default client behavior, which lets the WebView load them
                // itself.
                return super.shouldOverrideUrlLoading(view, request);
            }

        });
    }
}
