/*
 * Connects the native host to the home-page web app and routes messages both ways. loadWebApp
 * builds the telemetry and URL logic and registers listeners with the pending-task and
 * recurring-investment managers. onRelease removes those listeners and destroys the URL logic.
 * Calls from the page arrive through processUrl, routed by address, and through
 * preProcessReceivedData, where BT messages mark sections visible. Replies go out through
 * sendToWebApp as JSON objects keyed by "action". Header right fields are gathered by
 * HomepageListener into the listeners set and configFields and flushed to the fragment's toolbar,
 * while HomepageTelemetry stamps the load stages and sends at most one heartbeat when loading took
 * longer than the feature threshold.
 */
package sab.gt.activity.homepage;

import android.app.Activity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.activity.contractdetails.SsoTradingUtils;
import sab.gt.activity.crypto.IHomePageNavigationActivity;
import app.activity.webdriver.ActivityHost;
import app.activity.webdriver.WebDrivenHostView;
import app.activity.webdriver.WebDrivenSubscription;
import app.activity.webdriver.WebappConfigureMenuState;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.quotes.QuotePageType;
import shared.app.BaseTwsPlatform;
import app.shared.fenlemex.WatchlistToCcpStorageMgr;
import app.shared.recurringinvestment.RecurringInvestmentListener;
import app.shared.recurringinvestment.RecurringInvestmentManager;
import app.shared.util.BaseUIUtil;
import app.shared.web.WebAppParams;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.DebugSettings;
import utils.EncryptionUtils;
import utils.FeaturesHelper;
import utils.MessageUtils;
import utils.UrlParams;

import account.RecurringInvestmentAccountListener;
import fix.message.ActionContext;
import fenlemex.ScannerRecord;
import app.command.ResponseHandler;
import control.Control;
import app.misc.HeartbeatMessage;
import app.net.CqeManager;
import app.net.ErrorCode;
import app.quote.QuoteDetailsParser;
import text.CoreUtils;

import webdriver.HandshakePayload;
import webdriver.RestWebAppDescriptor;
import webdriver.RestWebAppType;
import webdriver.WebAppDescriptorsDownloadRequest;
import webdriver.WebDrivenCommand;

/**
 * Class that handles javascript callbacks from WebDriven
 */
public class HomepageSubscription extends WebDrivenSubscription {

    /**
     * Names of the actions the page may invoke, returned by getAllowedActions; the list is
     * unmodifiable, so a new action means editing this literal.
     */
    public static final List ALLOWED_ACTIONS =
            Collections.unmodifiableList(Arrays.asList(
                    "get_fyis", "get_accounts", "get_quote",
                    "get_market_updates", "get_top_positions", "get_market_indices", "get_top_news",
                    "get_top_portfolio_news", "get_wl_list",
                    "save_settings_remote", "load_settings_remote", "get_crypto_watchlist"
            ));

    /**
     * Replaced on each loadWebApp call after the previous instance is destroyed, and destroyed
     * again in onRelease; while it is null, isUrlHandled reports false.
     */
    public RestWebAppUrlLogic urlLogic;
    /**
     * Created anew by loadWebApp only when the descriptor has URL params, so it can be null and
     * every caller checks it first.
     */
    public HomepageTelemetry telemetry;

    /**
     * Set by HomepageListener.setTitle from the header; it stays empty until a title arrives.
     */
    public String currentSection = "";

    /**
     * Holds header right-field codes between one flush and the next; only COD_CONFIG_DONE is ever
     * added. Being copy-on-write, notifyConfigured iterates a snapshot while other threads add.
     */
    public final Set listeners = new CopyOnWriteArraySet();

    /** The header's config actions (code -> text), collected from the right fields of the header. */
    public final Map<String, String> configFields = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * One parser instance is reused for every native_header message; as an inner class it writes
     * this subscription's listeners set, configFields and currentSection.
     */
    public final HomepageListener configListener = new HomepageListener();
    /**
     * Registered with CqeManager in loadWebApp; on a pending-task change the new state is pushed
     * only once the page has loaded.
     */
    public final CqeManager.CqeStateListener pendingTasksCallback = () -> {
        onPageLoaded();
    };
    /**
     * Account changes resend the recurring-investment feature flag, gated on isWebAppReady.
     */
    public final RecurringInvestmentAccountListener featureCallback = () -> {
        syncRecurringInvestmentFeature();
    };

    /**
     * Recurring-investment changes notify the page, also gated on isWebAppReady.
     */
    public final RecurringInvestmentListener recurringUpdateCallback = () -> {
        onRecurringInvestmentUpdated();
    };
    /**
     * Sections the page has reported as rendered, cleared on release; in this class only a BT
     * crypto_watchlist message adds one.
     */
    public final Set visibleSections = new ConcurrentSkipListSet();
    /**
     * Holds at most one waiting scroll: a later scrollToSection to a hidden section replaces it.
     * It is cleared when sent and on release.
     */
    public IHomePageNavigationActivity.HomepageSection pendingSection;

    public HomepageSubscription(BaseSubscription.SubscriptionKey skey) {
        super(skey);
    }

    private void onPageLoaded() {
        final WebDrivenHostView controller = hostView();
        // With no host view or no loaded page the change is not sent here; onAttachTab pushes it
        // again when the tab returns and a task is known.
        if (controller != null && controller.pageLoaded()) {
            sendPendingTasksChanged();
        }
    }

    private void syncRecurringInvestmentFeature() {
        if (isWebAppReady()) {
            sendRecurringInvestmentFeature();
        }
    }

    public WebAppDescriptorsDownloadRequest createNativeBridge() {
        // Supplies no descriptor download request.
        return null;
    }

    public List getAllowedActions() {
        return ALLOWED_ACTIONS;
    }

    @Override
    public boolean handleError(final int operationId, final String error) {
        // Returns true in both branches: with a host view the error is shown for that operation
        // id, without one it is only logged.
        WebDrivenHostView controller = hostView();
        if (controller == null) {
            logger().err(".errorHandle: no consumer found");
            return true;
        } else {
            WebDrivenHostView.showLoadingResult(operationId, error, controller);
        }
        return true;
    }

    /** The page has loaded (its script is injected): telemetry notes it; an open configure menu closes. */
    @Override
    public void onWebAppLoaded(String url) {
        super.onWebAppLoaded(url);
        if (telemetry != null) {
            telemetry.onJsInjected();
        }
        onNavigated(url);
    }

    public String getPageTitle() {
        return null;
    }

    public boolean isUrlHandled(String url) {
        // Read once into a local so a concurrent loadWebApp or onRelease cannot swap the field
        // between the check and the call.
        RestWebAppUrlLogic lurlLogic = this.urlLogic;
        if (lurlLogic == null) {
            return false;
        }
        return lurlLogic.handleUrl(url, hostView());
    }

    @Override
    public HandshakePayload getWebDrivenHandler() {
        // The payload becomes {"HOME": {"WLIDS": [...]}} and is built when filled, from the stored
        // watchlists of type WATCHLIST. Example: records with ids "a", "" and "b" give WLIDS
        // ["a","b"], since blank ids are skipped.
        return new HandshakePayload(webAppVersion(), null) {
            @Override
            public void fillPayload(JSONObject data) throws JSONException {
                final List<ScannerRecord> wl = WatchlistToCcpStorageMgr.getWatchlistsOfType(QuotePageType.WATCHLIST);
                final JSONArray wlIds = new JSONArray();

                for (ScannerRecord record : wl) {
                    if (CoreUtils.isNotBlank(record.getId())) {
                        wlIds.put(record.getId());
                    }
                }

                JSONObject main = new JSONObject();
                main.put("WLIDS", wlIds);

                data.put("HOME", main);
            }
        };
    }

    public final void onFeaturesReceived() {
        // Scheduled by loadWebApp through runWhenFeaturesReceived; telemetry then reads the
        // threshold features.
        if (telemetry != null) {
            telemetry.onFeaturesReceived();
        }
    }

    /**
     * return HOMEPAGE
     *
     * @return HOMEPAGE
     */
    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.HOMEPAGE;
    }

    public final void onRecurringInvestmentUpdated() {
        if (isWebAppReady()) {
            sendRecurringInvestmentUpdated();
        }
    }

    /**
     * Configures fields for specified sections
     *
     * @param data JSONObject with configuration
     */
    public final void onNativeHeaderMessage(JSONObject data) {
        // Parsing fires HomepageListener callbacks that update currentSection, the configure menu
        // state and the collected config codes.
        configListener.parseResponse(data);
    }

    /** The page is shown (its fragment attached again). */
    @Override
    public void onAttachTab(app.activity.base.ActivityHost tab) {
        super.onAttachTab(tab);
        // The pending-task flag is pushed only when a task is known. The feature flag is pushed
        // every time, and its eligibility check decides whether anything is sent.
        if (CqeManager.getManager().getPendingMessage().isKnown()) {
            sendPendingTasksChanged();
        }
        sendRecurringInvestmentFeature();

    }

    public final void openPendingTask() {
        // processUrl runs this through runOnUiOrPlatform; the task's name is opened as the URL.
        final ErrorCode pending = CqeManager.getManager().getPendingMessage();
        if (pending.isKnown()) {
            openUrl(pending.getName(), false, loggerName());
        } else {
            logger().err(".preProcessCustomSentData can't open URL. Pending task descriptor is wrong");
        }
    }

    public void onNavigated(String url) {
        // Closing the menu also flushes the collected config codes, so the toolbar gets the
        // actions gathered so far and the set empties.
        if (configureMenu().isOpen()) {
            configureMenu().setState(WebappConfigureMenuState.CLOSED);
            configListener.flushConfiguredSections();
        }
    }

    public final void sendActionToWebapp(String action) {
        try {
            // Sends {"action": action}; a JSON error is logged and nothing is sent.
            sendToWebApp(new JSONObject().put("action", action).toString());
        } catch (JSONException e) {
            logger().err(".sendActionToWebapp " + action, e);
        }
    }

    /** The subscription starts with its first host view: the page loads through the URL logic. */
    @Override
    public void onInitialize() {
        loadWebApp();
    }

    public void loadWebApp() {
        // Each call destroys the old URL logic before building new telemetry and URL logic. These
        // are built only when the HOMEPAGE descriptor has URL params; otherwise no page loads, but
        // the three manager listeners are still added.
        if (urlLogic != null) {
            urlLogic.destroy();
        }

        final RestWebAppDescriptor holder = getWebAppHolder();
        final WebAppParams params = holder != null ? holder.getUrlSpec() : null;
        if (params != null) {
            // Telemetry is made before the URL logic, which keeps this same instance to record the
            // composed URL.
            telemetry = new HomepageTelemetry();
            telemetry.onStartLoad(params.getBaseUrl());
            // HomepageUrlLogic loads the page once the SSO parameters are ready.
            urlLogic = new HomepageUrlLogic(this, RestWebAppType.HOMEPAGE, telemetry);
            urlLogic.init();
            final WebDrivenHostView view = hostView();
            if (view != null) {
                // The loading indicator is shown only if a host view already exists.
                showLoading(true, view);
            }

            // The method reference reads the telemetry field when it runs, so it reaches whichever
            // telemetry is current by then.
            FeaturesHelper.instance().runWhenFeaturesReceived(this::onFeaturesReceived);

        }
        // These three registrations are undone in onRelease.
        CqeManager.getManager().addListener(pendingTasksCallback);
        RecurringInvestmentManager.getInstance().addAccountListener(featureCallback);
        RecurringInvestmentManager.getInstance().addListener(recurringUpdateCallback);
    }

    @Override
    public String loggerName() {
        return "HomepageSubscription";
    }

    public final void addTradingPermissionAsync(JSONObject data) {
        final Activity act = activity();
        // The activity is taken on the calling thread; without one the request is dropped,
        // otherwise the work runs through BaseTwsPlatform.execute.
        if (act != null) {
            BaseTwsPlatform.execute(() ->
                    addTradingPermission(data, act));
        }
    }

    public static void addTradingPermission(JSONObject data, Activity activity) {
        try {
            // Expects {"data": {"secType": ...}}; for example {"data":{"secType":"STK"}} opens
            // trading permissions with the map sectype=STK. A missing inner object throws and is
            // logged; a blank secType is logged and nothing opens.
            data = data.getJSONObject("data");
            final String secType = data.optString("secType");
            if (CoreUtils.isNotBlank(secType)) {
                final Map secTypeMapping = new HashMap();
                secTypeMapping.put("sectype", secType);
                SsoTradingUtils.openTradingPermissions(activity, secTypeMapping);
            } else {
                MessageUtils.logError("secType was not provided for add_trading_permission action");
            }
        } catch (JSONException e) {
            MessageUtils.logErrorWithCause("Error during parsing add_trading_permission action.", e);
        }
    }

    /**
     * Recheck if we was awaiting to scroll to specific place and send to scroll if the place available
     */
    public void recheckDelayedScroll() {
        // Acts only once the waiting section is visible. The action goes out 500 ms later, and
        // pendingSection is cleared at once so a second recheck cannot send it again.
        if (pendingSection != null && visibleSections.contains(pendingSection)) {
            final String action = pendingSection.action();
            logger().debug(".recheckDelayedScroll sending delayed message to webapp " + action);
            postDelayed(() -> sendActionToWebapp(action), 500);

            pendingSection = null;
        }
    }

    public final RestWebAppDescriptor getWebAppHolder() {
        // May return null; isReady and loadWebApp both allow for that.
        return RestWebAppDescriptor.byType(RestWebAppType.HOMEPAGE);
    }

    /**
     * a potencial scroll action. If the action is not possible right now, we will store it to perform it in time.
     *
     * @param section desired section
     */
    public void scrollToSection(IHomePageNavigationActivity.HomepageSection section) {
        if (visibleSections.contains(section)) {
            logger().debug(".scrollToSection " + section.name());
            // it's already visible section, can simply send the scroll to home page
            sendActionToWebapp(section.action());
        } else {
            // have to store it for a future
            pendingSection = section;
        }
    }

    /**
     * Sends notification about pending tasks
     */
    public final void sendPendingTasksChanged() {
        // Sends {"action":"has_pending_tasks","data":{...}}, where button and message come from
        // the task's description and code only when a task is known. Example: with no task, data
        // is just {"flag":false}.
        final ErrorCode pending = CqeManager.getManager().getPendingMessage();
        final boolean hasPending = pending.isKnown();
        try {
            JSONObject data = new JSONObject()
                    .put("flag", hasPending);
            if (hasPending) {
                data.put("button", pending.getDescription())
                        .put("message", pending.getCode());
            }

            final JSONObject msg = new JSONObject()
                    .put("action", "has_pending_tasks")
                    .put("data", data);
            sendToWebApp(msg.toString());
        } catch (JSONException e) {
            logger().err(".sendPendingTasksChangedMessage Pending task parsing error occurred.", e);
        }
    }

    @Override
    public void onWebAppMessage(String message) {
        try {
            // A parse failure is logged, but the raw string still reaches the superclass, since
            // that call sits outside the try.
            onWebAppMessage(new JSONObject(message));
        } catch (JSONException e) {
            logger().err(".onWebAppMessage " + e.getMessage());
        }
        super.onWebAppMessage(message);
    }

    public void onWebAppMessage(JSONObject message) {
        if (message != null) {
            // Only "mounted" under key "a" is acted on: it stamps telemetry's mounted time, which
            // can trigger the heartbeat.
            if (CoreUtils.stringsEqual("mounted", message.optString("a")) && telemetry != null) {
                telemetry.onMounted();
            }
        }
    }

    public final void sendRecurringInvestmentFeature() {
        // Only true is ever sent, and only for an eligible account; an ineligible account gets no
        // message.
        if (RecurringInvestmentManager.getInstance().isCurrentAccountEligible()) {
            try {
                final JSONObject data = new JSONObject()
                        .put("recurringInvestmentAllowed", true);

                final JSONObject msg = new JSONObject()
                        .put("action", "set_recurring_investment_feature")
                        .put("data", data);
                sendToWebApp(msg.toString());
            } catch (JSONException e) {
                logger().err(".setRecurringInvestmentFeature json error occurred.", e);
            }
        }
    }

    public final void sendRecurringInvestmentUpdated() {
        // Uses the same eligibility gate as the feature flag; this message carries no data.
        if (RecurringInvestmentManager.getInstance().isCurrentAccountEligible()) {
            try {

                final JSONObject msg = new JSONObject()
                        .put("action", "recurringInvestmentUpdated");
                sendToWebApp(msg.toString());
            } catch (JSONException e) {
                logger().err(".setRecurringInvestmentFeature json error occurred.", e);
            }
        }
    }

    /** The page loads only while its web app is described (RestWebAppDescriptor HOMEPAGE). */
    @Override
    public boolean isReady() {
        return getWebAppHolder() != null && super.isReady();
    }

    @Override
    public String processUrl(JSONObject data, String address) throws JSONException {
        // The URL logic gets the first look, so an address it handles never reaches the branches
        // below.
        if (isUrlHandled(address)) {
            logger().debug(".processUrl handled by the URL logic: " + address);
        } else if (CoreUtils.stringsEqual("native_header", address)) {
            // Header parsing is posted onto the UI thread, because it changes the configure menu
            // state.
            postToUiThread(() -> onNativeHeaderMessage(data));
        } else if ("open_pending_tasks".equals(address)) {
            BaseUIUtil.runOnUiOrPlatform(this::openPendingTask);
        } else if ("add_trading_permission".equals(address)) {
            addTradingPermissionAsync(data);
        } else {
            return super.processUrl(data, address);
        }
        // No reply is sent back to the page.
        return null;
    }

    @Override
    public String preProcessReceivedData(JSONObject data) {
        try {
            // Expects {"T": type, "P": payload}; if either is missing, a JSONException is logged
            // and null is returned.
            JSONObject msg = data.getJSONObject("P");
            final String type = data.getString("T");

            if (logger().extLogEnabled()) {
                // The logged text passes through replaceEncrypted with UrlParams.secureKeys()
                // first.
                logger().log(String.format(".preProcessReceivedData: type=%s (data=%s)", type,
                        EncryptionUtils.replaceEncrypted(data.toString(), UrlParams.secureKeys())));
            }

            // Only type BT, in any case, returns its payload; other types return null. Example:
            // {"T":"bt","P":{"action":"crypto_watchlist"}} marks CryptoWatchlist visible, sends a
            // scroll waiting for it and returns the payload. A BT payload without "action" throws,
            // so null is returned.
            if (MessageUtils.equalsIgnoreCaseSafe(type, "BT")) {
                final String action = msg.getString("action");

                if (action.equals("crypto_watchlist")) {
                    visibleSections.add(IHomePageNavigationActivity.HomepageSection.CryptoWatchlist);
                }

                // Runs for every BT message, even when no section was added.
                recheckDelayedScroll();
            } else {
                msg = null;
            }

            return msg == null ? null : msg.toString();
        } catch (JSONException e) {
            logger().err(".preProcessReceivedData" + e.getMessage());
        }
        return null;
    }

    public void addConfigField(String label, String code, String icon) {
        // Only code to label is kept, and a repeated code overwrites its earlier label; the icon
        // is not stored.
        configFields.put(code, label);
    }

    /**
     * The config actions of the last header are known: the home page's toolbar shows them (a tap
     * sends the code to the page as a command, as the configure menu's cancel does); none clears it.
     */
    public void notifyConfigured(Set codes) {
        // A LinkedHashMap keeps the codes' iteration order, and codes with no stored label are
        // dropped. Example: {COD_CONFIG_DONE} with stored label "Done" gives
        // {COD_CONFIG_DONE:"Done"}; an empty set gives an empty map.
        final Map<String, String> actions = new java.util.LinkedHashMap<>();
        for (Object code : codes) {
            String label = configFields.get(code);
            if (label != null) {
                actions.put((String) code, label);
            }
        }
        final WebDrivenHostView view = hostView();
        // Only a HomepageFragment host receives the actions; any other view gets nothing.
        if (view instanceof HomepageFragment) {
            postToUiThread(() -> ((HomepageFragment<?>) view).showConfigActions(actions));
        }
    }

    @Override
    public void onThemeChanged() {
        super.onThemeChanged();
        final WebDrivenHostView view = hostView();
        if (view instanceof HomepageFragment) {
            ((HomepageFragment<?>) view).onThemeChange();
        }
    }

    /** The home page was opened again (new intent): the page refreshes its content. */
    public void handleNewIntent() {
        invokeAction("refresh");
    }

    public String getCurrentSection() {
        return currentSection;
    }

    @Override
    public void onRelease() {
        // Removes the three listeners that loadWebApp added, then resets the waiting scroll and
        // visible sections so a later load starts empty.
        CqeManager.getManager().removeListener(pendingTasksCallback);
        RecurringInvestmentManager.getInstance().removeAccountListener(featureCallback);
        RecurringInvestmentManager.getInstance().removeListener(recurringUpdateCallback);

        final RestWebAppUrlLogic lurlLogic = this.urlLogic;
        if (lurlLogic != null) {
            lurlLogic.destroy();
        }
        pendingSection = null;
        visibleSections.clear();

        super.onRelease();
    }

    /**
     * URL logic for the HOMEPAGE web app; composeUrl adds allowConfigure when allowed and reports
     * the final URL to telemetry.
     */
    public static class HomepageUrlLogic extends RestWebAppInitDataLogic {
        public final HomepageTelemetry telemetry;

        public HomepageUrlLogic(ActivityHost activityHost, RestWebAppType type, HomepageTelemetry telemetry) {
            super(activityHost, type, null);
            this.telemetry = telemetry;
        }

        @Override
        public boolean shouldSkipSso() {
            // SSO is skipped whenever WebDrivenHostView reports it disallowed.
            return WebDrivenHostView.isSsoDisallowed();
        }

        public String getName() {
            return "HomepageUrlLogic";
        }

        @Override
        public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams params)
                throws RestWebAppUrlLogic.URLComposeException {
            final StringBuilder builder = super.composeUrl(params);
            // allowConfigure=true is appended only when the cache manager allows configuration.
            if (Control.getInstance().getCacheManager().isConfigureAllowed()) {
                UrlParams.appendParam(builder, "allowConfigure", Boolean.TRUE);
            }
            // The SSO parameters are ready and the URL is known: telemetry records it, so later
            // reports can give webapp_url.
            telemetry.onSsoAuthorization(builder.toString());
            return builder;
        }
    }

    /**
     * onRightStart, onNoRightFields and onRightMissing all flush, so each header's fields start
     * from an empty set, and a header with no right fields clears the toolbar.
     */
    public class HomepageListener extends QuoteDetailsParser {

        @Override
        public void setConfigPage(Boolean configPage) {
            // A null configPage counts as false and closes the menu.
            configureMenu().setState(MessageUtils.boolOrDefault(configPage, false) ?
                    WebappConfigureMenuState.HOME_SHORTCUTS : WebappConfigureMenuState.CLOSED);
        }

        @Override
        public void onNoRightFields() {
            flushConfiguredSections();
        }

        @Override
        public void onRightMissing() {
            flushConfiguredSections();
        }

        @Override
        public void onRightField(String code, String label, String icon) {
            // Other right-field codes are ignored.
            if ("COD_CONFIG_DONE".equals(code)) {
                handleConfigDone(code, label, icon);
            }
        }

        /**
         * addConfigField takes the arguments in the order label, code, icon, not the order they were
         * received.
         */
        public final void handleConfigDone(String code, String label, String icon) {
            addConfigField(label, code, icon);
            listeners.add(code);
        }

        @Override
        public void onRightStart() {
            flushConfiguredSections();
        }

        @Override
        public void setTitle(String value) {
            currentSection = value;
        }

        public void flushConfiguredSections() {
            // notifyConfigured copies the codes into its own map before the set is cleared.
            notifyConfigured(listeners);
            listeners.clear();
        }
    }

    /**
     * Registers how fast the page is loaded
     */
    public class HomepageTelemetry {

        /**
         * Wall-clock milliseconds; mountedTimestamp stays 0 until the page mounts, which blocks
         * sending.
         */
        public long startTimestamp;
        public long mountedTimestamp;
        public long heartBeatTimestamp;
        /**
         * Once set, no further heartbeat is sent for this telemetry instance.
         */
        public boolean sent;
        public String webAppUrl;
        /**
         * MAX_VALUE means no threshold is known and blocks sending; -1 lets any load time pass;
         * otherwise the value is seconds times 1000.
         */
        public int threshold = Integer.MAX_VALUE;

        public void onStartLoad(String url) {
            startTimestamp = System.currentTimeMillis();
            logger().debug("TI: onStartLoad loadUrl=" + url + "; startTimestamp=" + startTimestamp);
            // Each stage adds a "HomepageWebapp" event to the session stats.
            Control.getInstance().ensureSessionStats().addEvent("HomepageWebapp", "sso authorization");
        }

        public void onSsoAuthorization(String url) {
            webAppUrl = url;
            logger().debug("TI: onSsoAuthorization webAppUrl=" + url
                    + "; ssoAuthTimestamp=" + System.currentTimeMillis());
            Control.getInstance().ensureSessionStats().addEvent("HomepageWebapp", "open url: " + url);
        }

        public void onMounted() {
            mountedTimestamp = System.currentTimeMillis();
            logger().debug("TI: onMounted mountedTimestamp=" + mountedTimestamp);
            sendTelemetryIfNeeded();
        }

        public void onJsInjected() {
            logger().debug("TI: onJsInjected jsInjectedTimestamp=" + System.currentTimeMillis());
            Control.getInstance().ensureSessionStats().addEvent("HomepageWebapp", "JavaScript injection");
        }

        public void onFeaturesReceived() {
            final FeaturesHelper fh = FeaturesHelper.instance();

            final boolean debug = fh.homepageDebug();
            final boolean hasThreshold = fh.hasHomepageThreshold();
            final Integer thresholdSeconds = fh.homepageThreshold();

            logger().debug("TI: onFeaturesReceived homepageDebug=" + debug + "; "
                    + "hasThreshold=" + hasThreshold
                    + "; thresholdValue=" + thresholdSeconds);

            if (debug) {
                threshold = -1; //send immediately
            } else if (hasThreshold && thresholdSeconds != null &&
                    thresholdSeconds != 0) {
                // Example: a threshold of 5 seconds becomes 5000 ms; a null or 0 value leaves the
                // earlier threshold in place.
                threshold = thresholdSeconds * 1000;
            }

            // Features may arrive before or after mounting, and both paths call the check, so
            // either order reaches it.
            sendTelemetryIfNeeded();
        }

        public void onHeartbeatReceived() {
            try {
                // Milliseconds since the heartbeat was sent. The report reads
                // "signal=...|heartbeat=...|webapp_url=...", with webapp_url null if composeUrl
                // never ran.
                final long heartBeat = System.currentTimeMillis() - heartBeatTimestamp;

                logger().debug("TI: onHeartbeatReceived heartbeat=" + heartBeat);

                final DebugSettings ds = DebugSettings.instance();
                final String message = "signal=" + ds.signal() + "|heartbeat=" + heartBeat +
                        "|webapp_url=" + webAppUrl;
                logger().debug("TI: REPORT: " + message);
                Control.getInstance().ensureSessionStats().addEvent("HomepageWebapp", message);
            } catch (Exception e) {
                logger().err("onHeartbeatReceived error: " + e, e);
            }
        }

        /**
         * synchronized, so the check of sent and its setting cannot interleave between onMounted
         * and onFeaturesReceived.
         */
        public final synchronized void sendTelemetryIfNeeded() {
            final long loadingTime = mountedTimestamp - startTimestamp;

            logger().debug("TI: sendTelemetryIfNeeded sent=" + sent
                    + "; mountedTimestamp=" + mountedTimestamp
                    + "; threshold=" + threshold
                    + "; loadingTime=" + loadingTime);

            // Example: start 1000 and mounted 7000 give loadingTime 6000; a 5000 threshold sends a
            // heartbeat, and an 8000 one does not.
            if (!sent && mountedTimestamp != 0 && threshold != Integer.MAX_VALUE && loadingTime > threshold) {
                sent = true;
                // Stamped just before sending, so onHeartbeatReceived measures the round trip.
                heartBeatTimestamp = System.currentTimeMillis();
                logger().debug("TI:   send HeartbeatMessage heartbeatTimestamp=" + heartBeatTimestamp);
                final HeartbeatMessage msg = HeartbeatMessage.createDefault();
                Control.getInstance().sendMessage(msg, new ResponseHandler() {
                    @Override
                    public void process(ActionContext context) {
                        onHeartbeatReceived();
                    }
                });
            }
        }
    }
}
