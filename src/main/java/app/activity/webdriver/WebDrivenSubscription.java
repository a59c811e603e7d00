package app.activity.webdriver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.activity.base.BaseActivity;
import app.shared.activity.base.BaseSubscription;
import app.shared.ui.TwsToolbar;
import app.shared.util.BaseUIUtil;
import app.shared.util.MobileTool;
import app.shared.web.OpenDownloadedContentBcastReceiver;
import control.Control;
import control.Record;
import shared.app.BaseTwsPlatform;
import ssoserver.RestWebAppSsoParamsMgr;
import text.CoreUtils;
import webdriver.HandshakePayload;
import webdriver.TagMessage;
import webdriver.WebCommandHandler;
import webdriver.WebDrivenCommand;
import webdriver.WebViewUrlSpec;

/**
 * The subscription behind a web-driven page. It outlives the fragment that shows the page (the
 * {@link WebDrivenHostView}); it knows the address of the page, hands it to the host view when one
 * is attached, and carries the messages between the page and the app:
 * <ul>
 * <li>page messages with an "action" go to {@link #processUrl}; what is not handled here goes to
 * {@link #onWebAppMessage(String, JSONObject)};</li>
 * <li>page messages with a "T" type are server messages (iServer web apps): "HS" answers the
 * handshake, the others go to the server as "et" messages, whose replies go back to the page.</li>
 * </ul>
 */
public abstract class WebDrivenSubscription extends app.shared.activity.base.ActivityStateHost implements WebDrivenHost {

    /** The navigation icon that a page asks for in its header. */
    public enum LeftIconType {
        BACK("back", TwsToolbar.NavDefaultDrawable.BACK),
        CLOSE("close", TwsToolbar.NavDefaultDrawable.CLOSE),
        MENU("menu", TwsToolbar.NavDefaultDrawable.HAMBURGER),
        NONE("none", TwsToolbar.NavDefaultDrawable.NONE);

        private final String m_codeName;
        private final TwsToolbar.NavDefaultDrawable m_navDrawable;

        LeftIconType(String codeName, TwsToolbar.NavDefaultDrawable navDrawable) {
            m_codeName = codeName;
            m_navDrawable = navDrawable;
        }

        public String codeName() {
            return m_codeName;
        }

        public TwsToolbar.NavDefaultDrawable navDrawable() {
            return m_navDrawable;
        }

        /** @return null for an unknown code */
        public static LeftIconType getByCodeName(String code) {
            for (LeftIconType type : values()) {
                if (type.m_codeName.equalsIgnoreCase(CoreUtils.sanitize(code))) {
                    return type;
                }
            }
            return null;
        }
    }

    /** Set once the page has loaded. */
    public final AtomicBoolean webAppReady = new AtomicBoolean(false);
    private final AtomicBoolean m_handshakeSent = new AtomicBoolean(false);
    private final AtomicBoolean m_handshakeReceived = new AtomicBoolean(false);
    private volatile WebDrivenHostView m_hostView;
    private volatile String m_sourceUrl;
    private WebViewUrlSpec m_lastSpec;
    private volatile boolean m_dataReady;
    private boolean m_initialized;
    private ConfigureMenuController m_configureMenu;
    private WebDrivenCommand m_command;
    private final java.util.List<String> m_keys = new java.util.concurrent.CopyOnWriteArrayList<>();
    private volatile TwsToolbar.NavDefaultDrawable m_navDrawable;

    public WebDrivenSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    // ------------------------------------------------------------------ host view

    public WebDrivenHostView webDrivenHost() {
        return m_hostView;
    }

    public WebDrivenHostView hostView() {
        return m_hostView;
    }

    public WebDrivenHostView host() {
        return m_hostView;
    }

    /** The fragment that shows the page, when the host view is one. */
    public Fragment hostFragment() {
        WebDrivenHostView view = m_hostView;
        return view instanceof Fragment ? (Fragment) view : null;
    }

    /**
     * A host view shows the page: the first one starts the subscription ({@link #onInitialize()}),
     * later ones get the address already known.
     */
    public void attachHostView(WebDrivenHostView hostView) {
        m_hostView = hostView;
        if (!m_initialized) {
            // a start may need its screen (Gen2WebViewSubscription: activityHost()); unbound yet: at onHostAttached
            if (activityHost() != null) {
                m_initialized = true;
                onInitialize();
            }
        } else if (m_lastSpec != null && !hostView.pageLoaded()) {
            hostView.loadWebViewData(m_lastSpec);
        }
    }

    public void detachHostView(WebDrivenHostView hostView) {
        if (m_hostView == hostView) {
            m_hostView = null;
        }
    }

    /** Called once, when the first host view is attached; loads {@link #getWebAppUrl()} when there is one. */
    public void onInitialize() {
        String url = getWebAppUrl();
        if (CoreUtils.isNotEmpty(url)) {
            onWebAppAction(new WebViewUrlSpec(url));
        }
    }

    /** The address of a page that needs no URL logic; subclasses that build it return null. */
    public String getWebAppUrl() {
        return null;
    }

    @Override
    public void onAttachActivity(Activity activity) {
        super.onAttachActivity(activity);
        if (activity instanceof BaseActivity) {
            onAttachActivity((BaseActivity) activity);
        }
    }

    /** A screen attached to the subscription: a page whose address is known but not shown yet is loaded. */
    public void onAttachActivity(BaseActivity activity) {
        loadPendingPage();
    }

    public void onAttach2(Activity activity) {
        onAttachActivity((BaseActivity) activity);
    }

    @Override
    public void onHostAttached(app.activity.base.ActivityHost host) {
        super.onHostAttached(host);
        if (!m_initialized && m_hostView != null) {
            m_initialized = true;
            onInitialize();
        }
        onAttachTab(host);
    }

    /** A fragment (tab) attached to the subscription: as for a screen, a known page not shown yet is loaded. */
    public void onAttachTab(app.activity.base.ActivityHost tab) {
        loadPendingPage();
    }

    @Override
    public void onHostDetached(app.activity.base.ActivityHost host) {
        super.onHostDetached(host);
        onDetachTab(host);
    }

    /** Hook: the fragment (tab) that showed the page no longer shows this subscription. */
    public void onDetachTab(app.activity.base.ActivityHost tab) {
    }

    @Override
    public void onFragmentPaused(app.activity.base.ActivityHost fragment) {
        super.onFragmentPaused(fragment);
        onPauseTab(fragment);
    }

    /** Hook: the fragment (tab) that shows the page is paused. */
    public void onPauseTab(app.activity.base.ActivityHost tab) {
    }

    /** Whether the page may be shown now; subclasses whose page needs data first wait for {@link #isDataReady()}. */
    public boolean shouldShowContent() {
        return true;
    }

    /** The page has loaded (onWebAppLoaded) since its address was last set. */
    public boolean isWebAppReady() {
        return webAppReady.get();
    }

    /** Whether the web app is ready (DeliverySubscription: once its page has loaded). */
    public boolean isReady() {
        return true;
    }

    /** Whether the web app can be loaded now (subclasses wait for what its URL needs, e.g. a widget id). */
    public boolean isLoadable() {
        return true;
    }

    public boolean isDataReady() {
        return m_dataReady;
    }

    /** The data the page needs has arrived (or is gone again); a page held back until now is loaded. */
    public void setDataReady(boolean dataReady) {
        m_dataReady = dataReady;
        if (dataReady) {
            BaseTwsPlatform.runOnUiThread(this::loadPendingPage);
        }
    }

    /** Loads the known page into the host view when it is not shown yet and may be shown. */
    private void loadPendingPage() {
        WebDrivenHostView view = m_hostView;
        if (view != null && m_lastSpec != null && !view.pageLoaded() && shouldShowContent() && isLoadable()) {
            view.loadWebViewData(m_lastSpec);
        }
    }

    // ------------------------------------------------------------------ ActivityHost (web driver)

    /** The address of the page is known: the host view loads it. */
    @Override
    public boolean onWebAppAction(WebViewUrlSpec spec) {
        m_sourceUrl = spec.getUrl();
        m_lastSpec = spec;
        m_handshakeSent.set(false);
        m_handshakeReceived.set(false);
        webAppReady.set(false);
        final WebDrivenHostView view = m_hostView;
        if (view == null) {
            logger().log(".onWebAppAction no host view yet, the page loads when one attaches");
            return false;
        }
        if (!shouldShowContent() || !isLoadable()) {
            logger().log(".onWebAppAction page held back until its data is ready");
            return false;
        }
        BaseTwsPlatform.runOnUiThread(() -> view.loadWebViewData(spec));
        return true;
    }

    @Override
    public boolean onSsoRequestFailed(int errorCode, String errorMessage) {
        return handleError(errorCode, errorMessage);
    }

    /** Shows the error in place of the page. */
    public boolean handleError(int level, String message) {
        final WebDrivenHostView view = m_hostView;
        logger().err(".handleError " + level + ": " + message);
        if (view == null) {
            return false;
        }
        BaseTwsPlatform.runOnUiThread(() -> WebDrivenHostView.showLoadingResult(level, message, view));
        return true;
    }

    /**
     * The title and affected items a page's tool link opens its tool with (MobileTool.open: the title of the tool's
     * screen, the items its web app gets as display rules), and the record it is about. A subscription whose page
     * is about a contract gives its own (CD4 fundamentals).
     */
    public static class ToolDataProvider implements MobileTool.DataProvider {
        private final String m_title;
        private final List m_affectedFields;

        public ToolDataProvider(String title, List affectedFields) {
            m_title = title;
            m_affectedFields = affectedFields;
        }

        @Override
        public String getTitle() {
            return m_title;
        }

        @Override
        public List getItems() {
            return m_affectedFields;
        }

        /** The record the page is about; none by default. */
        public Record getRecord() {
            return null;
        }
    }

    /** The data a tool link of the page opens its tool with (WebAppProcessor's web view client asks for it). */
    public MobileTool.DataProvider createTitledSubscription(List affectedFields, String title) {
        return new ToolDataProvider(title, affectedFields);
    }

    /**
     * Shows or hides the host's content view (a web app type that hides its container until the
     * page is loaded shows it through here once the page is ready).
     */
    public void setContentVisible(boolean visible) {
        WebDrivenHostView view = m_hostView;
        if (view != null) {
            BaseUIUtil.setVisibleOrGone(view.contentView(), visible);
        }
    }

    /** Hides or shows the page while it loads. */
    public static void showLoading(boolean loading, WebDrivenHostView hostView) {
        BaseUIUtil.setVisibleOrGone(hostView.loadingSign(), loading);
        BaseUIUtil.setVisibleOrGone(hostView.webView(), !loading);
    }

    /** A command of the page was carried out: the error text shown before is taken away. */
    public static void notifyCommandHandled(boolean handled, WebDrivenHostView hostView) {
        if (handled && hostView != null) {
            TextView text = hostView.loadingText();
            if (text != null) {
                BaseUIUtil.setVisibleOrGone(text, false);
            }
        }
    }

    /** The user-name header that pages get. */
    public static Pair<String, String> getUserName() {
        return Pair.create("X-USERNAME", Control.getInstance().getUserName());
    }

    // ------------------------------------------------------------------ toolbar and threads

    /** The navigation icon that the page asked for (see {@link WebDrivenFragment#navigationType}); null for the default. */
    public void setNavDrawable(TwsToolbar.NavDefaultDrawable navDrawable) {
        m_navDrawable = navDrawable;
    }

    public TwsToolbar.NavDefaultDrawable navDrawable() {
        return m_navDrawable;
    }

    /** The toolbar of the screen is built again (title, navigation icon, tools). */
    public void refreshToolbar() {
        final Activity activity = activity();
        if (activity instanceof app.activity.base.ToolbarHost) {
            runOnUi(((app.activity.base.ToolbarHost) activity)::refreshToolbar);
        }
    }

    public void postToUiThread(Runnable task) {
        BaseTwsPlatform.runOnUiThread(task);
    }

    public void postDelayed(Runnable task, long delayMillis) {
        BaseTwsPlatform.postDelayed(task, delayMillis);
    }

    /** The account chosen for the page (its account chooser); null: the current account. */
    private volatile account.Account m_account;

    /** The account the page shows: the one chosen for it, else the current one. */
    public account.Account getAccount() {
        account.Account chosen = m_account;
        return chosen != null ? chosen : Control.getInstance().getCurrentAccount();
    }

    public void setAccount(account.Account account) {
        m_account = account;
    }

    // ------------------------------------------------------------------ state

    public String sourceUrl() {
        return m_sourceUrl;
    }

    public boolean handshakeSent() {
        return m_handshakeSent.get();
    }

    public boolean handshakeReceived() {
        return m_handshakeReceived.get();
    }

    public boolean isPageLoaded() {
        WebDrivenHostView view = m_hostView;
        return view != null && view.pageLoaded();
    }

    /** Pages get the privacy mode of the activity when their fragment supports it. */
    public boolean supportsPrivacyMode() {
        Fragment fragment = hostFragment();
        return fragment instanceof WebDrivenFragment && ((WebDrivenFragment<?>) fragment).privacyModeSupport();
    }

    /** The address as it may be written to the log (subclasses mask what must not be logged). */
    public String getLoggableUrl(String url) {
        return url;
    }

    public ConfigureMenuController configureMenu() {
        if (m_configureMenu == null) {
            m_configureMenu = new ConfigureMenuController(this);
        }
        return m_configureMenu;
    }

    // ------------------------------------------------------------------ page -> app

    public void onWebAppLoaded(String url) {
        webAppReady.set(true);
        logger().log(".onWebAppLoaded " + getLoggableUrl(url));
    }

    /** A message of the page (JSON). */
    public void onWebAppMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            String type = json.optString("T", null);
            if (type != null) {
                onServerMessage(type, json, message);
                return;
            }
            String action = json.optString("action", null);
            String reply = processUrl(json, action);
            if (reply != null) {
                sendToWebApp(reply);
            }
        } catch (JSONException e) {
            logger().err(".onWebAppMessage not a JSON message: " + message, e);
        }
    }

    /**
     * Handles an action of the page. The base handles "close", "back" and "open_url"; any other
     * action goes to {@link #onWebAppMessage(String, JSONObject)}.
     *
     * @return the reply to send to the page, or null
     */
    public String processUrl(JSONObject json, String action) throws JSONException {
        Activity activity = activity();
        JSONObject data = json.optJSONObject("data");
        if ("close".equals(action)) {
            return handleExitAction(json);
        } else if ("back".equals(action)) {
            if (activity instanceof BaseActivity) {
                handleBack((BaseActivity) activity);
            } else if (activity != null) {
                activity.runOnUiThread(activity::onBackPressed);
            }
        } else if ("open_url".equals(action)) {
            String url = data != null ? data.optString("url") : null;
            if (activity != null && CoreUtils.isNotEmpty(url)) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } else {
            onWebAppMessage(action, data);
        }
        return null;
    }

    /** The page asks the screen to go back ("back" action): the base presses back on the screen. */
    public void handleBack(BaseActivity activity) {
        activity.runOnUiThread(activity::onBackPressed);
    }

    /**
     * The page asks to leave ("close" action; its data may ask for a confirmation first): the base closes the screen.
     *
     * @return the reply to send to the page, or null
     */
    public String handleExitAction(JSONObject json) {
        Activity activity = activity();
        if (activity != null) {
            activity.finish();
        }
        return null;
    }

    /** An action of the page that no one handled before. */
    public void onWebAppMessage(String type, JSONObject data) {
        logger().log(".onWebAppMessage action not handled: " + type);
    }

    private void onServerMessage(String type, JSONObject json, String raw) {
        if ("HS".equals(type)) {
            m_handshakeReceived.set(true);
            logger().log(".onServerMessage handshake received");
            return;
        }
        Control.getInstance().sendMessage(new TagMessage(raw), command());
    }

    /** The command that carries the server replies back to the page. */
    private synchronized WebDrivenCommand command() {
        if (m_command == null) {
            m_command = newCommand();
        }
        return m_command;
    }

    /** A new command that carries the server replies (see preProcessReceivedData) back to the page. */
    protected WebDrivenCommand newCommand() {
        WebDrivenCommand.Type type = getCommandType();
        return new WebDrivenCommand(new WebCommandHandler() {
            @Override
            public void handleText(String message) {
                sendToWebApp(message);
            }

            @Override
            public void handleJson(JSONObject data, fix.message.ActionContext context) {
                String message = preProcessReceivedData(data);
                if (message != null) {
                    sendToWebApp(message);
                }
            }
        }, m_sourceUrl, type != null ? type.type() : null);
    }

    /**
     * A server reply (JSON with the message type "T" and its payload "P") on its way to the page.
     *
     * @return what the page gets, or null to send nothing
     */
    public String preProcessReceivedData(JSONObject response) {
        return response.toString();
    }

    /** The kind of server commands of this page; null when it sends none. */
    public WebDrivenCommand.Type getCommandType() {
        return null;
    }

    /** The handshake version the pages speak (the "1" the other handshake payloads send). */
    public String webAppVersion() {
        return "1";
    }

    /** The handshake that iServer pages expect; null when there is none. */
    public HandshakePayload getWebDrivenHandler() {
        return null;
    }

    public void sendHandshake() {
        HandshakePayload payload = getWebDrivenHandler();
        if (payload != null && !m_handshakeSent.getAndSet(true)) {
            String message = payload.buildMessage(null);
            if (message != null) {
                sendToWebApp(message);
            }
        }
    }

    /** The page asks for an HTTP GET with the SSO headers; the answer goes back to it. */
    public void sendNativeHttpRequest(final String url) {
        new Thread(() -> {
            String response;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                RestWebAppSsoParamsMgr.SsoParams sso = RestWebAppSsoParamsMgr.paramsFor(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2);
                if (sso.isValid()) {
                    connection.setRequestProperty("X-XYZAB", sso.getToken());
                    connection.setRequestProperty("X-USERID", sso.getUserId());
                }
                int code = connection.getResponseCode();
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null) {
                    try {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                }
                response = new JSONObject().put("url", url).put("status", code).put("body", out.toString("UTF-8")).toString();
            } catch (Exception e) {
                logger().err(".sendNativeHttpRequest " + url + " failed: " + e);
                try {
                    response = new JSONObject().put("url", url).put("status", 0).put("error", String.valueOf(e.getMessage())).toString();
                } catch (JSONException je) {
                    return;
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            WebDrivenHostView view = m_hostView;
            if (view != null) {
                view.sendHttpResponseToWebApp(response);
            }
        }, "WebAppHttp").start();
    }

    public BroadcastReceiver createDownloadReceiver(long downloadId) {
        return new OpenDownloadedContentBcastReceiver(downloadId, null, logger());
    }

    // ------------------------------------------------------------------ app -> page

    public boolean sendToWebApp(String data) {
        WebDrivenHostView view = m_hostView;
        if (view == null) {
            logger().err(".sendToWebApp no host view");
            return false;
        }
        return view.sendToWebApp(data);
    }

    /** What the page gets when the back key is passed to it (by default its "back" action). */
    public BackPressMessage getBackPressMessage() {
        return createBackPressMessage();
    }

    /** The "back" action message; subclasses send an action of their own instead. */
    public BackPressMessage createBackPressMessage() {
        try {
            return new BackPressMessage(new JSONObject().put("action", "back").toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /** Passes the back key to the page. @return the message sent, null when none was sent */
    public BackPressMessage sendBackPress() {
        BackPressMessage message = getBackPressMessage();
        return message != null && sendToWebApp(message.getMessage()) ? message : null;
    }

    /** Asks the page to do an action of its own. */
    public boolean invokeAction(String action) {
        try {
            return sendToWebApp(new JSONObject().put("action", action).toString());
        } catch (JSONException e) {
            return false;
        }
    }

    /** @return the message sent to close the configure menu of the page, null when it could not be sent */
    public String closeConfigureMenu() {
        try {
            String message = new JSONObject().put("action", "close_configure").toString();
            return sendToWebApp(message) ? message : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void sendCommand(String command) {
        try {
            sendToWebApp(new JSONObject().put("action", "command").put("data", command).toString());
        } catch (JSONException e) {
            logger().err(".sendCommand " + command, e);
        }
    }

    /** Reloads the page from its address. */
    public void reload() {
        if (m_lastSpec != null) {
            onWebAppAction(m_lastSpec.setReloadRequired(true));
        }
    }

    // ------------------------------------------------------------------ server subscriptions of the page

    /** A server subscription key that the page opened through this subscription. */
    public void addPendingKey(String key) {
        if (CoreUtils.isNotEmpty(key) && !m_keys.contains(key)) {
            m_keys.add(key);
        }
    }

    public void onKeyRemoved(String key) {
        m_keys.remove(key);
    }

    /** Closes the server subscriptions of the page. */
    public void unsubscribeAll() {
        for (String key : m_keys) {
            Control.getInstance().unsubscribe(key);
        }
    }

    /** While paused the server replies are not taken; the command is made again on the next message. */
    public void onSubscriptionPause() {
        releaseWebDriven(false);
    }

    @Override
    public void pause() {
        super.pause();
        onSubscriptionPause();
    }

    // ------------------------------------------------------------------ release

    /** Lets go of the page: unregisters the server command and (when asked) the host view. */
    public void releaseWebDriven(boolean releaseHost) {
        synchronized (this) {
            if (m_command != null) {
                Control.getInstance().unsetCommand(m_command);
                m_command = null;
            }
        }
        if (releaseHost) {
            m_hostView = null;
        }
        webAppReady.set(false);
    }

    @Override
    public void onRelease() {
        unsubscribeAll();
        releaseWebDriven(true);
    }
}
