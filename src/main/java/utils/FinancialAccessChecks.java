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

	/**
	 * The currency conversion switch of the session (ConvertOrCloseCurrencyBottomSheetFragment: off = convert is
	 * unavailable for the account). The four checks below are named as their callers call them (switch + eligibility).
	 */
	public static final boolean isSessionFlagged() {
		return Control.getInstance().getCacheManager().isDetailsCheckEnabled();
	}

	/**
	 * True only when the details check is enabled and the current account has details that report
	 * eligible; a missing account or missing details gives false.
	 */
	public static final boolean isSessionChecked() {
		final Account acct = Control.getInstance().getCurrentAccount();
		if (null != acct) {
			final AccountDetails det = acct.getDetails();
			if (isSessionFlagged() && null != det && det.isEligible()) return true;
		}
		return false;
	}

	/** The close-all-positions switch of the session (PortfolioConfigActions: off = unavailable for the account). */
	public static final boolean isSessionActive() { return Control.getInstance().getCacheManager().isAccountCheckEnabled(); }

	/** The current account may close all positions (else "please select an account"). */
	public static final boolean isAdminAccount() {
		return (isSessionActive() && Account.isEligible(Control.getInstance().getCurrentAccount()));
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
