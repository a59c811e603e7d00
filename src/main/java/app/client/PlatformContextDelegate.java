package app.client;

import java.util.Map;

import api.LinkType;
import app.fyi.FyiConfigFactory;
import app.uar.UarDataManager;
import app.webapp.WebAppUrlHolder;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.EncryptedPayload;
import control.AllowedFeatures;
import control.Control;
import control.LoginTelemetryBase;
import control.LoginTelemetryCallback;
import dialogs.QueueItem;
import login.UserCredentials;
import ssoserver.SsoListener;
import text.BigNumber;
import text.Logger;
import uar.UserAccessRight;
import utils.AppState;
import utils.AsyncProcessor;
import utils.AxisRange;
import utils.RoundingUtils;
import utils.StringCallback;

/**
 * The app context behind utils.AppContextFacade: set once by TwsApp.onCreate. The calls go to the
 * platform bridge (RoundingUtils: the same contract under its own names) or to the session state
 * the names ask for.
 */
public final class PlatformContextDelegate implements AxisRange {

    private final RoundingUtils bridge;

    public PlatformContextDelegate(RoundingUtils bridge) {
        this.bridge = bridge;
    }

    // ---- tokens and texts

    /** UserCredentials keeps the password as a payload; its text is the decrypted payload. */
    @Override
    public String encodeToken(EncryptedPayload token) {
        return bridge.decryptString(token);
    }

    @Override
    public EncryptedPayload decodeToken(String token) {
        return bridge.encryptString(token);
    }

    @Override
    public CharSequence formatText(String s) {
        return bridge.bidiWrap(s);
    }

    /** PriceRule parses the text: the bidi marks are taken out. */
    @Override
    public String resolveName(String s) {
        return bridge.stripBidiChars(s);
    }

    /** The link map's text as logged (LinksCacheManager): its symbols listed. */
    @Override
    public String lookupSetting(String key) {
        return bridge.buildSymbolList(key);
    }

    // ---- services

    @Override
    public FyiConfigFactory getPortfolio() {
        return bridge.getFyiConfigFactory();
    }

    @Override
    public void connect(SsoListener listener, boolean forceFull) {
        bridge.requestSsoParameters(listener, forceFull);
    }

    @Override
    public void postTask(Runnable task) {
        bridge.runOnUi(task);
    }

    @Override
    public void startSession(String host, String username, String password, Map headers, Map params,
                             StringCallback callback) {
        bridge.sendWebRequest(host, username, password, headers, params, callback);
    }

    @Override
    public WebAppUrlHolder getTradingAccount() {
        return bridge.getWebAppUrlHolder();
    }

    @Override
    public void dispatchCommand(LinkType linkType, String payload) {
        bridge.setBaseUrl(linkType, payload);
    }

    /** LinksCacheManager hands the telemetry url of the links. */
    @Override
    public void showMessage(String message) {
        bridge.setTelemetryUrl(message);
    }

    @Override
    public void handleEvent(QueueItem event) {
        bridge.enqueueDialog(event);
    }

    @Override
    public void reportTo(String message, Logger logger) {
        bridge.openLoginMessages(message, logger);
    }

    /** After the features-used report (TelemetryManager2): the A/B features analytics event. */
    @Override
    public void stopService() {
        bridge.logAbFeatures();
    }

    @Override
    public void reset() {
        bridge.resetApplicationState();
    }

    @Override
    public AsyncProcessor getProfile() {
        return bridge.getCryptoProvider();
    }

    @Override
    public void setProfile(AsyncProcessor profile) {
        bridge.setCryptoProvider(profile);
    }

    // ---- telemetry

    @Override
    public LoginTelemetryBase getMainController() {
        return bridge.getLoginTelemetry();
    }

    @Override
    public LoginTelemetryCallback getTradeController() {
        return bridge.getOauthTelemetry();
    }

    @Override
    public LoginTelemetryCallback getQuoteController() {
        return bridge.getSsoTelemetry();
    }

    // ---- session state

    @Override
    public boolean checkLogin(UserCredentials credentials) {
        return bridge.isFirstTimeUser(credentials);
    }

    @Override
    public boolean isDemoMode() {
        return Control.isDemoMode();
    }

    @Override
    public boolean isPaperTrading() {
        Client client = Client.getInstance();
        return client != null && client.isPaperUser();
    }

    @Override
    public boolean isLoggedIn() {
        return Control.isLoggedInOf(Control.getInstance());
    }

    @Override
    public boolean isConnected() {
        return Control.getInstance().isConnected();
    }

    /** A reconnect is under way. */
    @Override
    public boolean isBusy() {
        return AppState.instance.isReconnecting();
    }

    @Override
    public void setOnline(boolean online) {
        AppState.instance.setDeviceOnline(online);
    }

    @Override
    public String getSessionToken() {
        // The current authentication's session token; none before the first authentication.
        Object handler = AuthenticationHandler.currentHandler.get();
        BigNumber token = handler instanceof AuthenticationHandler ? ((AuthenticationHandler) handler).getSessionToken() : null;
        return token != null ? token.toString(16) : null;
    }

    @Override
    public String getCurrentUserId() {
        return Control.getInstance().getUserName();
    }

    /** The app is being left (TwsPlatform finishing). */
    @Override
    public boolean isShutdown() {
        TwsPlatform platform = TwsPlatform.getInstance();
        return platform != null && platform.isFinishing();
    }

    /** Pending updates are asked with the portfolio status: the user is inside a session. */
    @Override
    public boolean hasPendingUpdates() {
        return Control.isLoggedInOf(Control.getInstance());
    }

    /** The CCP password login is simulated (LoginSessionHandler then sends simulation auth params). */
    @Override
    public boolean isReady() {
        return bridge.isSimulateCcpPwdLogin();
    }

    // ---- build and account modes (AllowedFeatures)

    @Override
    public boolean isPartnerMode() {
        return bridge.isImpactBuildSimulation();
    }

    @Override
    public boolean isImpactMode() {
        return bridge.isImpactBuildSimulation();
    }

    @Override
    public boolean isNonStandardMode() {
        return bridge.isPartnerBuildSimulation();
    }

    @Override
    public boolean isInternalMode() {
        return bridge.isAlvoNorSimulation();
    }

    @Override
    public boolean isQualified() {
        return bridge.isAccountReady();
    }

    /** Trading settings and the utilities are the standard app's; the partner (impact) build has neither. */
    @Override
    public boolean isSettingsSupported() {
        return !AllowedFeatures.isImpactBuild();
    }

    /** A currency conversion is a cash trade: the user needs the trading right (asked in the impact build). */
    @Override
    public boolean isFxConversionSupported() {
        return UarDataManager.INSTANCE.hasAccessRight(UserAccessRight.TRADE_PERM);
    }

    @Override
    public boolean isTaxOptimizerSupported() {
        return bridge.hasTaxBasisDeclarationRight();
    }
}
