/*
 * Routes every static call to one shared AxisRange held in delegate, so callers reach the
 * application's services, mode flags, login and session state without holding a reference.
 * setDelegate must run before any other method here: until then delegate is null and every
 * forwarding call throws NullPointerException. Only getAppName adds logic of its own, combining
 * three mode flags into a display name. Replacing the delegate redirects all later calls at once.
 */
package utils;

import api.LinkType;
import com.connection.auth2.EncryptedPayload;
import control.LoginTelemetryBase;
import control.LoginTelemetryCallback;
import dialogs.QueueItem;
import app.fyi.FyiConfigFactory;
import login.UserCredentials;
import ssoserver.SsoListener;
import text.Logger;
import app.webapp.WebAppUrlHolder;

import java.util.Map;

public abstract class AppContextFacade {

	/**
	 * Shared by all callers through static access; set through setDelegate, or written directly
	 * because the field is public.
	 */
	public static AxisRange delegate;
	public static boolean enabled;
	/** When set, colors parsed by style.StyleSpec get full alpha. */
	public static boolean opaqueColors;

	public static boolean isNonStandardMode() {
		return delegate.isNonStandardMode();
	}

	public static boolean isInternalMode() {
		return delegate.isInternalMode();
	}

	public static boolean isQualified() {
		return delegate.isQualified();
	}

	public static boolean isSettingsSupported() {
		return delegate.isSettingsSupported();
	}

	public static boolean isFxConversionSupported() {
		return delegate.isFxConversionSupported();
	}

	public static boolean isTaxOptimizerSupported() {
		return delegate.isTaxOptimizerSupported();
	}

	/** Same as getMainController(). */
	public static LoginTelemetryBase getLoginTelemetry() {
		return delegate.getMainController();
	}

	/**
	 * Replaces the target of every forwarding method; a later call overrides an earlier one, and
	 * passing null makes every forwarding call fail.
	 */
	public static void setDelegate(AxisRange delegate) {
		AppContextFacade.delegate = delegate;
	}

	public static String encodeToken(EncryptedPayload token) {
		return delegate.encodeToken(token); 
	}

	public static EncryptedPayload decodeToken(String token) {
		return delegate.decodeToken(token);
	}

	public static CharSequence formatText(String s) {
		return delegate.formatText(s);
	}

	public static FyiConfigFactory getPortfolio() {
		return delegate.getPortfolio();
	}
	
	public static void connect(SsoListener listener, boolean forceFull) {
		delegate.connect(listener, forceFull);
	}
	
	public static void postTask(Runnable task) {
		delegate.postTask(task);
	}
	
	public static boolean isDemoMode() {
		return delegate.isDemoMode();
	}
	
	public static boolean isPaperTrading() {
		return delegate.isPaperTrading();
	}
	
	public static boolean isPartnerMode() {
		return delegate.isPartnerMode();
	}
	
	public static boolean isImpactMode() {
		return delegate.isImpactMode();
	}
	
	public static boolean checkLogin(UserCredentials credentials) {
		return delegate.checkLogin(credentials);
	}
	
	public static boolean isShutdown() {
		return delegate.isShutdown();
	}
	
	public static String lookupSetting(String key) {
		return delegate.lookupSetting(key);
	}
	
	public static void stopService() {
		delegate.stopService();
	}
	
	public static void reportTo(String message, Logger logger) {
		delegate.reportTo(message, logger);
	}
	
	public static LoginTelemetryBase getMainController() {
		return delegate.getMainController();
	}
	
	public static LoginTelemetryCallback getTradeController() {
		return delegate.getTradeController();
	}
	
	public static LoginTelemetryCallback getQuoteController() {
		return delegate.getQuoteController();
	}
	
	public static String resolveName(String s) {
		return delegate.resolveName(s);
	}
	
	public static boolean hasPendingUpdates() {
		return delegate.hasPendingUpdates();
	}
	
	public static AsyncProcessor getProfile() {
		return delegate.getProfile();
	}
	
	public static void setProfile(AsyncProcessor profile) {
		delegate.setProfile(profile);
	}
	
	/**
	 * Forwards all six arguments unchanged; the raw Map types carry no key or value types, so
	 * callers and the delegate must agree on what headers and params hold.
	 */
	public static void startSession(String host, String username, String password, Map headers,
			Map params, StringCallback callback) {

		delegate.startSession(host, username, password, headers, params, callback);
	}
	
	public static boolean isLoggedIn() {
		return delegate.isLoggedIn();
	}
	
	public static boolean isConnected() {
		return delegate.isConnected();
	}
	
	public static boolean isBusy() {
		return delegate.isBusy();
	}
	
	public static WebAppUrlHolder getTradingAccount() {
		return delegate.getTradingAccount();
	}
	
	/**
	 * Checks run in order and the first match wins: impact alone gives IMPACT, paper without
	 * partner gives GLOBAL, and partner wins over both. For example impact=true, paper=true,
	 * partner=false fails the first test because paper is set, then returns GLOBAL. With all three
	 * false the fallback name is returned.
	 */
	public static String getAppName() {
		// Each flag is read once from the delegate, so all three tests see the same values.
		boolean impact = isImpactMode(), paper = isPaperTrading(), partner = isPartnerMode();
		if (impact && !paper && !partner)
			return "IMPACT";
		if (paper && !partner)
			return "GLOBAL";
		if (partner)
			return "Partner Trading";
		return "Example Brokerage";
	}
	
	public static String getSessionToken() {
		return delegate.getSessionToken();
	}
	
	public static String getCurrentUserId() {
		return delegate.getCurrentUserId();
	}
	
	public static void reset() {
		delegate.reset();
	}
	
	public static void dispatchCommand(LinkType linkType, String payload) {
		delegate.dispatchCommand(linkType, payload);
	}
	
	public static void setOnline(boolean online) {
		delegate.setOnline(online);
	}
	
	public static void showMessage(String message) {
		delegate.showMessage(message);
	}
	
	public static void handleEvent(QueueItem event) {
		delegate.handleEvent(event);
	}
	
	public static boolean isReady() {
		return delegate.isReady();
	}

}
