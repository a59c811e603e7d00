package app.activity.webdriver;

import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.activity.main.RootContainerActivity;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import text.CoreUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONException;

import app.activity.base.BaseFragment;
import app.activity.base.ToolbarHost;
import app.activity.base.ViewState;
import app.shared.activity.base.BaseSubscription;
import app.shared.ui.TwsToolbar;
import app.shared.ui.component.GuardedWebView;
import app.shared.util.BaseUIUtil;
import app.shared.util.WebHtmlUtil;
import app.shared.web.WebAppParams;
import sab.gt.activity.melneno.restapiwebapp.WebAppProcessor;
import sab.gt.app.R;
import utils.BackPressAction;
import webdriver.WebAppType;
import webdriver.WebViewUrlSpec;

/**
 * A fragment that shows a web-driven page: it holds the WebView (in the layout's
 * {@code tws_web_view} container), the {@link WebAppProcessor} that drives it, the loading sign and
 * text, and attaches itself as the host view of its {@link WebDrivenSubscription}, which hands it
 * the address of the page.
 */
public abstract class WebDrivenFragment<T extends WebDrivenSubscription> extends BaseFragment<T>
        implements WebDrivenHostView, ConfigMenuProvider, RootContainerActivity.RootFragment {

    /** Logs the loading of every page. */
    public static boolean DEBUG_WEB_APPS = false;

    /** Where the page is shown. */
    public enum WebAppContainerType {
        FRAGMENT,
        BOTTOM_SHEET
    }

    /** A fragment shown as a bottom sheet that its subscription can close. */
    public interface BottomSheetHost {
        void dismissWebAppBottomSheet();
    }

    public interface WebDrivenHost extends BottomSheetHost {
    }

    public interface WebAppHost extends BottomSheetHost {
    }

    public interface Callbacks extends BottomSheetHost {
    }

    private View m_contentView;
    private ViewGroup m_webViewContainer;
    private WebView m_webView;
    private TextView m_loadingText;
    private View m_loadingSign;
    private ProgressBar m_progressBar;
    private WebAppProcessor m_processor;
    private WebAppParams m_initData;
    private boolean m_pageLoaded;

    // ------------------------------------------------------------------ what subclasses choose

    @Override
    public abstract WebAppType webappType();

    public int getWebDrivenLayout() {
        return R.layout.scrolling_web_driven_layout;
    }

    public WebAppContainerType webAppContainerType() {
        return WebAppContainerType.FRAGMENT;
    }

    /**
     * What the back key does while the page is loaded: {@link ViewState#NATIVE_BACK} (leave),
     * {@link ViewState#HISTORY_BACK} (back in the page's history) or {@link ViewState#VISIBLE} /
     * {@link ViewState#SEND_ACTION_TO_WEB_APP} (the page gets a "back" action).
     */
    public ViewState backPressActionForLoadedWebApp() {
        return ViewState.NATIVE_BACK;
    }

    /** The nav-menu button closes the screen instead of opening the menu. */
    public boolean closeOnNavMenuClick() {
        return false;
    }

    /** The page gets the privacy mode of the screen (masked values). */
    public boolean privacyModeSupport() {
        return false;
    }

    @Override
    public boolean isWebViewZoomAllowed() {
        return false;
    }

    public WebAppProcessor createWebDrivenWebAppProcessor() {
        return WebAppProcessor.newInstance(this);
    }

    public ToolbarHost twsToolbarAccessor() {
        return accessor();
    }

    // ------------------------------------------------------------------ life cycle

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        loadInitData();
    }

    /** The parameters the page was opened with (fragment arguments). */
    public void loadInitData() {
        if (m_initData == null) {
            m_initData = WebHtmlUtil.getWebAppUrlData(getArguments());
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getWebDrivenLayout(), container, false);
        m_contentView = root;
        View webHolder = root.findViewById(R.id.tws_web_view);
        if (webHolder instanceof WebView) {
            m_webView = (WebView) webHolder;
        } else if (webHolder instanceof ViewGroup) {
            m_webViewContainer = (ViewGroup) webHolder;
        }
        m_loadingText = root.findViewById(R.id.loading_text);
        m_loadingSign = root.findViewById(R.id.loading_sign);
        m_progressBar = root.findViewById(R.id.loadingProgressBar);
        return root;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_processor = createWebDrivenWebAppProcessor();
        WebView webView = webView();
        if (webView == null) {
            webView = renewWebView();
        } else {
            m_processor.setupWebView(webView);
            onWebViewInstanceUpdated(webView);
        }
        T subscription = getOrCreateSubscription();
        if (subscription != null) {
            subscription.attachHostView(this);
            // Open/close of the page's configure menu reaches onConfigureMenu while the view lives.
            subscription.configureMenu().observe(this);
        }
    }

    /**
     * The page's configure menu opened or closed (subclasses update the toolbar first); an open
     * one replaces the native page configuration dialog.
     */
    public void onConfigureMenu(ConfigureMenuController controller) {
        if (controller.isOpen()) {
            dismissPageConfigurationDialog();
        }
    }

    @Override
    public void onDestroyViewGuarded() {
        T subscription = getSubscription();
        if (subscription != null) {
            subscription.detachHostView(this);
        }
        if (m_processor != null) {
            m_processor.destroy();
            m_processor = null;
        }
        if (m_webView != null) {
            m_webView.destroy();
            m_webView = null;
        }
        m_pageLoaded = false;
        super.onDestroyViewGuarded();
    }

    public void onNewIntent(Intent intent) {
        T subscription = getSubscription();
        if (subscription != null) {
            subscription.reload();
        }
    }

    /**
     * @return true when the page takes the back key
     */
    public boolean onBackPressed() {
        if (!pageLoaded()) {
            return false;
        }
        ViewState action = backPressActionForLoadedWebApp();
        if (action == ViewState.HISTORY_BACK) {
            WebView webView = webView();
            return webView != null && historyGoBackImpl(webView);
        }
        if (action == ViewState.VISIBLE || action == ViewState.SEND_ACTION_TO_WEB_APP) {
            return sendBackPressToWebApp();
        }
        return false;
    }

    /** The back key goes to the page (the subscription's back message). @return true when it was sent */
    public boolean sendBackPressToWebApp() {
        T subscription = getSubscription();
        return subscription != null && subscription.sendBackPress() != null;
    }

    /**
     * One step back in the page's history.
     *
     * @return false when there is nothing to go back to
     */
    public boolean historyGoBackImpl(WebView webView) {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** The page has a configuration page of its own (reached through the page configuration menu). */
    public boolean webAppHasConfigPage() {
        return false;
    }

    @Override
    public boolean configItemsPresent() {
        return webAppHasConfigPage() || RootContainerActivity.RootFragment.super.configItemsPresent();
    }

    /** Pages that show the data of one account and follow the account selector say so. */
    public boolean supportsAccountChange() {
        return false;
    }

    /**
     * The account selector of the container picked an account: a page that follows the selector is
     * built again for it.
     */
    public void accountSelected(account.Account account) {
        T subscription = getSubscription();
        if (supportsAccountChange() && subscription != null && account != null
                && !CoreUtils.objectsEqual(subscription.getAccount(), account)) {
            subscription.setAccount(account);
            subscription.reload();
        }
    }

    /** The layout of the container's content changed (a subclass moves what hangs on it; nothing by default). */
    public void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    }

    /** The action of the back key: the page's view state when the page takes the key, none otherwise. */
    public BackPressAction backPressAction() {
        ViewState action = backPressActionForLoadedWebApp();
        return (pageLoaded() && action != ViewState.NATIVE_BACK && action != ViewState.HIDDEN)
                ? BackPressAction.of(action)
                : BackPressAction.empty();
    }

    /**
     * @return true to close the screen, false for the nav menu, null when handled here
     */
    public Boolean onNavMenuClick(View view) {
        return closeOnNavMenuClick() ? Boolean.TRUE : Boolean.FALSE;
    }

    // ------------------------------------------------------------------ WebDrivenHostView

    @Override
    public Activity activity() {
        return getActivity();
    }

    @Override
    public WebAppParams webappInitData() {
        loadInitData();
        return m_initData;
    }

    @Override
    public WebView webView() {
        return m_webView;
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    @Override
    public boolean pageLoaded() {
        return m_pageLoaded;
    }

    @Override
    public boolean sendToWebApp(String data) {
        return m_processor != null && m_processor.sendToWebApp(data);
    }

    @Override
    public void sendHttpResponseToWebApp(String response) {
        if (m_processor != null) {
            m_processor.sendHttpResponse(response);
        }
    }

    @Override
    public void sendHandshakeIfNeeded() {
        T subscription = getSubscription();
        if (subscription != null && webappType().iServerInteraction()) {
            subscription.sendHandshake();
        }
    }

    @Override
    public void onWebappReady(String serviceName, Integer requestId) {
        m_pageLoaded = true;
        WebDrivenSubscription.showLoading(false, this);
        BaseUIUtil.setVisibleOrGone(m_contentView, true);
    }

    @Override
    public WebAppProcessor webAppProcessor() {
        return m_processor;
    }

    /** Puts a new WebView in the container (the old one is destroyed). */
    @Override
    public WebView renewWebView() {
        if (m_webViewContainer == null || getActivity() == null) {
            return m_webView;
        }
        if (m_webView != null) {
            m_webViewContainer.removeView(m_webView);
            m_webView.destroy();
        }
        m_webView = new GuardedWebView(getActivity());
        m_webViewContainer.addView(m_webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_pageLoaded = false;
        if (m_processor != null) {
            m_processor.setupWebView(m_webView);
        }
        onWebViewInstanceUpdated(m_webView);
        return m_webView;
    }

    /** The page's WebView was (re)created and set up; subclasses hook their listeners to it here. */
    public void onWebViewInstanceUpdated(WebView webView) {
    }

    @Override
    public TextView loadingText() {
        return m_loadingText;
    }

    @Override
    public View loadingSign() {
        return m_loadingSign;
    }

    @Override
    public ProgressBar loadingProgressBar() {
        return m_progressBar;
    }

    @Override
    public void loadWebViewData(WebViewUrlSpec spec) {
        if (m_processor != null) {
            m_pageLoaded = false;
            WebDrivenSubscription.showLoading(true, this);
            m_processor.loadWebViewData(spec);
        }
    }

    @Override
    public T subscription() {
        return getSubscription();
    }

    @Override
    public boolean openUrl(String url) {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    /** The navigation icon that the page asked for, else the toolbar's default. */
    @Override
    public TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar toolbar) {
        T subscription = getSubscription();
        TwsToolbar.NavDefaultDrawable drawable = subscription != null ? subscription.navDrawable() : null;
        return drawable != null ? drawable : super.navigationType(toolbar);
    }

    public String getTitle() {
        WebAppParams params = webappInitData();
        return params != null ? params.getTitle() : null;
    }
}
