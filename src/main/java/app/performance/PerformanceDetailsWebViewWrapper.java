/*
 * Hosts a web app page in a WebView inside the parent view's container and forwards load, send and
 * handshake calls to a WebAppProcessor. The constructor registers a local broadcast receiver and
 * inflates the layout. Each inflation that yields the web view layout replaces the processor and
 * sets webViewReady, and that flag gates the load and send paths. A URL reaches the page through
 * loadWebViewData, either directly to loadUrl or, when the debug URL setting is on, through an
 * editable dialog whose dismissal calls loadUrl. release unregisters the receiver and destroys the
 * processor.
 */
package app.performance;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import control.AllowedFeatures;

import app.activity.webdriver.IntegerCallback;
import app.activity.webdriver.WebDrivenHostView;
import app.activity.webdriver.WebDrivenSubscription;
import sab.gt.activity.melneno.restapiwebapp.WebAppProcessor;
import sab.gt.app.R;
import app.shared.activity.base.ActivityHost;
import app.shared.util.WebHtmlUtil;
import app.shared.web.WebAppParams;

import text.CoreUtils;

import utils.MessageUtils;

import webdriver.WebAppType;
import webdriver.WebViewUrlSpec;

public abstract class PerformanceDetailsWebViewWrapper implements WebDrivenHostView {
    public Activity activity;
    public WebDrivenSubscription subscription;
    public final WebAppType webAppType;
    public View contentView;
    public WebAppProcessor webAppProcessor;
    /**
     * Set to false only in the constructor, before the first inflation, and set to true by each
     * inflation that yields the web view layout. Once true it stays true, even after release.
     */
    public boolean webViewReady;
    public WebView webView;
    public View loadingSign;
    public TextView loadingText;
    public ProgressBar progressBar;
    public LocalBroadcastManager broadcastManager;
    public BroadcastReceiver receiver;
    /**
     * Receives the web app version in onWebappReady. It is cleared in release.
     */
    public IntegerCallback readyListener;
    public final int layoutId;

    public PerformanceDetailsWebViewWrapper(View parentView, final Activity activity, WebAppType type, int layoutId) {
        contentView = parentView;
        webAppType = type;
        this.layoutId = layoutId;

        // The container is looked up once and captured by the receiver, so every reload
        // re-inflates into the same container.
        final FrameLayout layout = (FrameLayout) parentView.findViewById(R.id.web_driven_layout_container);
        webViewReady = false;
        // With a null activity there is no receiver and no inflation. webViewReady stays false, so
        // load and send calls do nothing and getResources returns null.
        if (activity != null) {
            receiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    WebDrivenSubscription sub = subscription();
                    if (sub != null) {
                        // Re-inflation comes before reload, so the reload runs against the fresh
                        // web view and processor. Nothing happens while no subscription is set.
                        inflateLayout(activity, layout);
                        sub.reload();
                    }
                }
            };

            broadcastManager = LocalBroadcastManager.getInstance(activity);
            // The receiver is registered with the app-local broadcast manager. It stays registered
            // until release unregisters it.
            broadcastManager.registerReceiver(receiver, new IntentFilter("sab.gt.CONTINUE_WITH_CURRENT_WEBVIEW_ACTION"));
            inflateLayout(activity, layout);
        } else {
            MessageUtils.logError("PerformanceDetailsWebViewWrapper can't inflate layout due activity is null");
        }
    }

    /**
     * Writes the trimmed text of the edit field into the spec. Because this runs before the
     * dismiss listener, pressing OK makes the later loadUrl use the edited URL.
     */
    public static void applyUrl(WebViewUrlSpec spec, EditText editText, DialogInterface dialog, int which) {
        spec.setUrl(editText.getText().toString().trim());
    }

    public Activity activity() {
        return activity;
    }

    @Override
    public View contentView() {
        return contentView;
    }

    public void inflateLayout(Activity activity, ViewGroup layout) {
        // The first value of the pair decides whether the web view parts are wired up, with false
        // taken when it gives no answer. The second value is added to the container in both cases.
        Pair<Boolean, View> tdLayoutPair = WebHtmlUtil.inflateWebViewOrFallback(activity.getLayoutInflater(), layoutId, null, false, true, true);
        View childLayout = tdLayoutPair.second;

        if (MessageUtils.boolOrDefault(tdLayoutPair.first, false)) {
            if (webAppProcessor != null) {
                // The earlier processor is destroyed before a new one is created, so re-inflation
                // from the broadcast receiver does not leave two processors attached.
                webAppProcessor.destroy();
            }
            webViewReady = true;
            webView = (WebView) childLayout.findViewById(R.id.tws_web_view);
            loadingSign = childLayout.findViewById(R.id.loading_sign);
            loadingText = (TextView) childLayout.findViewById(R.id.loading_text);
            progressBar = (ProgressBar) childLayout.findViewById(R.id.loading_progress);
            // The activity field is assigned only here, so activity() and showUrlDialog see null
            // until an inflation has yielded the web view layout.
            this.activity = activity;
            webAppProcessor = WebAppProcessor.newInstance(this);
            webAppProcessor.setupWebView(webView);
        }

        // Clearing the container first keeps exactly one child layout in it after each inflation.
        layout.removeAllViews();
        layout.addView(childLayout);
    }

    public final void onUrlDialogDismissed(WebViewUrlSpec spec, DialogInterface dialogInterface) {
        // Runs on every dismissal. After OK, the edited URL is loaded; after any other dismissal,
        // the spec's existing URL is loaded unchanged.
        loadUrl(spec);
    }

    public final void showUrlDialog(final WebViewUrlSpec spec) {
        // Without a stored activity no dialog is shown, and so nothing is loaded through this
        // path.
        if (activity != null) {
            EditText editText = new EditText(activity);
            editText.setText(spec.getUrl());
            new AlertDialog.Builder(activity).setView(editText).setTitle("WebApp URL").setMessage("This URL will be loaded into WebView").setPositiveButton("OK", (dialog, which) -> {
                applyUrl(spec, editText, dialog, which);
            }).setOnDismissListener(dialog -> onUrlDialogDismissed(spec, dialog)).create().show();
        }
    }

    @Override
    public Resources getResources() {
        // Resources come from the web view, so this returns null until a web view layout has been
        // inflated.
        if (webViewReady && webView != null) {
            return webView.getResources();
        }
        return null;
    }

    public final void loadUrl(WebViewUrlSpec spec) {
        if (webViewReady) {
            // The processor performs the load on the UI thread. Nothing is loaded before the web
            // view is ready.
            webAppProcessor.loadWebViewDataOnUiThread(spec);
        }
    }

    public void release() {
        // The receiver is unregistered only if it was registered, which needs a non-null activity
        // in the constructor.
        if (broadcastManager != null && receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
        readyListener = null;
        if (webViewReady) {
            // The processor is destroyed only if one was created. The fields keep their references
            // afterwards.
            webAppProcessor.destroy();
        }
    }

    public boolean isWebViewZoomAllowed() {
        return false;
    }

    public void setSubscription(WebDrivenSubscription subscription) {
        this.subscription = subscription;
    }

    public void setReadyListener(IntegerCallback readyListener) {
        this.readyListener = readyListener;
    }

    @Override
    public void loadWebViewData(final WebViewUrlSpec spec) {
        if (webViewReady) {
            // Continues only when the spec is non-null and isNotBlank on its URL is true; everything
            // else is logged.
            if (spec != null && CoreUtils.isNotBlank(spec.getUrl())) {
                // With the debug URL setting on, the load is deferred to the dialog shown on the
                // UI thread, and the dialog's dismissal performs it.
                if (AllowedFeatures.debugWebappUrlSetting.isEnabled()) {
                    if (activity != null) {
                        activity.runOnUiThread(() -> showUrlDialog(spec));
                    }
                } else {
                    loadUrl(spec);
                }
            } else {
                // The logged text starts with the runtime class's simple name, which is followed
                // directly by the fixed text.
                MessageUtils.logError(getClass().getSimpleName() + "PerformanceDetailsWebViewWrapper.loadWebViewData failed data is null ");
            }
        }
    }

    @Override
    public ProgressBar loadingProgressBar() {
        return progressBar;
    }

    @Override
    public View loadingSign() {
        return loadingSign;
    }

    @Override
    public TextView loadingText() {
        return loadingText;
    }

    @Override
    public void onWebappReady(String webappUrl, Integer webappVersion) {
        if (readyListener != null) {
            readyListener.onResult(webappVersion);
        }
    }

    @Override
    public final boolean openUrl(String url) {
        WebDrivenSubscription host = subscription;
        // Returns false when no subscription is set. Otherwise the result of the subscription's
        // openUrlWithOptions call is returned.
        return host != null && host.openUrlWithOptions(url, true, null, true, null, null, null);
    }

    @Override
    public boolean pageLoaded() {
        // Reports the processor's isLoading value, and false before any processor exists.
        return webAppProcessor != null ? webAppProcessor.isLoading() : false;
    }

    @Override
    public WebView renewWebView() {
        // Returns null when no web view was ever bound. Otherwise the web view is replaced within
        // contentView and the field points to the new view, which is set up with the processor
        // only when the web view is ready.
        if (webView == null) {
            return null;
        }
        WebView newWebView = WebHtmlUtil.replaceWebView(contentView);
        webView = newWebView;
        if (webViewReady && newWebView != null) {
            if (webAppProcessor != null) {
                webAppProcessor.setupWebView(newWebView);
            } else {
                MessageUtils.logError(".renewWebView can not setup webView. m_webAppProcessor is null");
            }
        }
        return newWebView;
    }

    @Override
    public void sendHandshakeIfNeeded() {
        // The subscription is used without a null check, so setSubscription must have been called
        // before this method.
        subscription.sendHandshake();
    }

    @Override
    public void sendHttpResponseToWebApp(String token) {
        if (webViewReady) {
            // Token responses are forwarded only once the web view is ready. Before that they are
            // dropped.
            webAppProcessor.sendHttpResponse(token);
        }
    }

    @Override
    public boolean sendToWebApp(String messageSequence) {
        if (webViewReady) {
            // Returns the processor's result when the web view is ready, and false when it is not.
            return webAppProcessor.sendToWebApp(messageSequence);
        }
        return false;
    }

    public WebDrivenSubscription subscription() {
        return subscription;
    }

    public WebAppProcessor webAppProcessor() {
        return webAppProcessor;
    }

    public WebView webView() {
        return webView;
    }

    /**
     * Follows the chain activity, intent and extras, and returns null as soon as any link is
     * missing.
     */
    public WebAppParams webappInitData() {
        Intent intent;
        Activity act = activity;
        Bundle bundle = null;
        if (act != null) {
            intent = act.getIntent();
        } else {
            intent = null;
        }
        if (intent != null) {
            bundle = intent.getExtras();
        }
        return bundle != null ? WebHtmlUtil.getWebAppUrlData(bundle) : null;
    }

    @Override
    public WebAppType webappType() {
        return webAppType;
    }
}
