package utils;

import app.uar.UarDataManager;
import account.Account;
import account.AccountDetails;
import control.AllowedFeatures;
import control.Control;
import shared.app.BaseClient;
import uar.UserAccessRight;

/**
 * Static access checks that read the current Control singleton on every call, so the results
 * follow live state.
 */
public abstract class FinancialAccessChecks {

	public static final boolean isDetailsCheckEnabled() {
		return Control.getInstance().getCacheManager().isDetailsCheckEnabled();
	}

	/**
	 * True only when the details check is enabled and the current account has details that report
	 * eligible; a missing account or missing details gives false.
	 */
	public static final boolean isAccountDetailsEligible() {
		final Account acct = Control.getInstance().getCurrentAccount();
		if (null != acct) {
			final AccountDetails det = acct.getDetails();
			if (isDetailsCheckEnabled() && null != det && det.isEligible()) return true;
		}
		return false;
	}

	public static final boolean isAccountCheckEnabled() { return Control.getInstance().getCacheManager().isAccountCheckEnabled(); }

	public static final boolean isAccountEligible() {
		return (isAccountCheckEnabled() && Account.isEligible(Control.getInstance().getCurrentAccount()));
	}
	
	/**
	 * Needs an active desktop session as well as the inbound access right.
	 */
	public static final boolean hasFinancialInboundAccess() {
		return AllowedFeatures.isDesktopSessionActive() && UarDataManager.INSTANCE.hasAccessRight(UserAccessRight.FINANCIAL_INBOUND);
	}
	
	/**
	 * False on mobile and internal builds, whatever the client reports.
	 */
	public static final boolean isClientFeatureEnabled() {
		return !Control.isMobileBuild() && !AllowedFeatures.isInternalBuild() && BaseClient.getInstance().isFeatureEnabled();
	}
	
	public static final boolean hasFinancialOutboundAccess() {
		return AllowedFeatures.isDesktopSessionActive() && UarDataManager.INSTANCE.hasAccessRight(UserAccessRight.FINANCIAL_OUTBOUND);
	}

	public static final boolean hasInboundFinancialRight() {
		return hasFinancialInboundAccess();
	}

	/** A desktop session with a financial access right is active (its options follow in the page config menu). */
	public static final boolean isSessionReady() {
		return hasFinancialInboundAccess() || hasFinancialOutboundAccess();
	}

	public static final boolean hasOutboundFinancialRight() {
		return hasFinancialOutboundAccess();
	}
}
