/*
 * Forwards WebView console messages to a logger prefixed with the client name and this instance's
 * hash, choosing the log call from the message level. onConsoleMessage always returns true, so the
 * console message counts as handled.
 */
package webdriver;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import shared.app.DeviceInfo;
import app.shared.util.BaseUIUtil;

import text.Logger;

import utils.PrefixedLogger;

public class ConsoleLogChromeClient extends WebChromeClient {

	public final Logger logger;

	public ConsoleLogChromeClient(Logger delegate) {
		// getClientName is called during construction, so a subclass override runs before the
		// subclass's own fields are set and must not depend on them.
		logger = new PrefixedLogger(delegate, getClientName() + "@" + hashCode());
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * Client name used as the log prefix
	 */
	public String getClientName() {
		return "BaseWebChromeClient";
	}

	@Override
	public boolean onConsoleMessage(final ConsoleMessage cm) {
		final String message = String.format("JBC: %s line=%s", BaseUIUtil.buildSymbolList(cm.message()), cm.lineNumber());
		switch (cm.messageLevel()) {
			case TIP:
				logger.log(message, DeviceInfo.isCountryOverrideEnabled());
				break;
			case LOG:
				logger.log(message, true);
				break;
			case WARNING:
				logger.warning(message);
				break;
			case ERROR:
				logger.err(message);
				break;
			case DEBUG:
				// DEBUG messages go to debug output unless the country override is on, in which
				// case they are logged like LOG messages.
				if (!DeviceInfo.isCountryOverrideEnabled()) {
					logger.debug(message);
				} else {
					logger.log(message, true);
				}
				break;
		}
		return true;
	}
}
