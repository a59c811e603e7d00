/*
 * Holds the details of one contract, filled either by fromResponse from a response's settings or
 * field by field through the public fields and setters. Several slots hold tags other than their
 * names suggest: fromResponse stores TEXT in description, SYMBOL in underlying and SEC_TYPE in
 * tradingClass. getSymbol, setSymbol and setSecType work on those same slots. Study capabilities
 * are built once in the constructor, while the chart periods are derived lazily from them. The id
 * and currency fields at the end are never set by a constructor, only through the public fields or
 * setAccountId.
 */
package app.contract2;

import app.study.StudyCapabilities;
import control.Control;
import history.TimePeriods;
import fix.message.ActionContext;
import fix.tag.FieldTags;
import text.CoreUtils;

public class ContractDetails {
	public String description;
	public String underlying;
	public String companyName;
	public String listingExchange;
	/**
	 * Cache for getAvailableChartPeriods; no constructor sets it, so it stays null until that
	 * method fills it.
	 */
	public String availableChartPeriods;
	
	/**
	 * Backs isFlagged and setFlagged; fromResponse fills it from the FLAG tag.
	 */
	public boolean sentinel;
	public String tradingClass;
	/**
	 * Null when the constructor got an empty capabilities string; getAvailableChartPeriods then
	 * falls back to the stream subscriber.
	 */
	public StudyCapabilities studyCapabilities;
	public String marketDataCode, underlyingSymbol, securityCode;
	public String category;
	public String sessionName;
	public String notes;
	
	
	/**
	 * Leaves the last seven values null; the null sentinel argument becomes false in the full
	 * constructor.
	 */
	public ContractDetails(String description, String underlying, String companyName, String listingExchange,
			String tradingClass, String avalailable) {
		this(description, underlying, companyName, listingExchange, tradingClass, avalailable, null,null, null, null, null, null, null);
	}
	
	public ContractDetails(String description, String underlying,
			String companyName, String listingExchange, String tradingClass,
			String avalailable, String marketDataCode, String underlyingSymbol,
			String securityCode, String category, String sessionName,
			String notes, Boolean sentinel) {
		this.description = description;
		this.underlying = underlying;
		this.companyName = companyName;
		this.listingExchange = listingExchange;
		this.tradingClass = tradingClass;
		// Only a non-empty capabilities string builds a StudyCapabilities, which is also given the
		// application's stream subscriber.
		this.studyCapabilities = CoreUtils.isEmpty(avalailable) ? null : new StudyCapabilities(Control.getInstance().getStreamSubscriber(), avalailable);
		
		this.marketDataCode = marketDataCode;
		this.underlyingSymbol = underlyingSymbol;
		this.securityCode = securityCode;
		this.category = category;
		this.sessionName = sessionName;
		this.notes = notes;
		// Unboxing a null Boolean would throw a NullPointerException, so null is mapped to false
		// first.
		this.sentinel = sentinel == null ? false : sentinel;
	}

	/**
	 * Leaves every field at its default (null or false); callers fill it through the setters and
	 * public fields.
	 */
	public ContractDetails() {
	}

	/**
	 * Every value is read with opt from the response's settings and handed to the full
	 * constructor, which builds the study capabilities and maps a null FLAG to false.
	 */
	public static ContractDetails fromResponse(ActionContext response) {
		String description = FieldTags.TEXT.opt(response.getSettings());
		String underlying = FieldTags.SYMBOL.opt(response.getSettings());
		String companyName = FieldTags.COMPANY_NAME.opt(response.getSettings());
		String listingExchange = FieldTags.LISTING_EXCHANGE.opt(response.getSettings());
		String avalailable = FieldTags.STUDY_CAPABILITIES.opt(response.getSettings());
		String tradingClass = FieldTags.SEC_TYPE.opt(response.getSettings());

		String marketDataCode = FieldTags.MARKET_DATA_CODE.opt(response.getSettings());
		String underlyingSymbol = FieldTags.UNDERLYING_SYMBOL.opt(response.getSettings());
		String securityCode = FieldTags.SECURITY_CODE.opt(response.getSettings());
		String category = FieldTags.CATEGORY.opt(response.getSettings());
		String sessionName = FieldTags.SESSION_NAME.opt(response.getSettings());
		String notes = FieldTags.NOTES.opt(response.getSettings());
		Boolean yes = FieldTags.FLAG.opt(response.getSettings());
		return new ContractDetails(description, underlying, companyName, listingExchange, tradingClass, avalailable, marketDataCode, underlyingSymbol, securityCode, category, sessionName, notes, yes);
	}

	/** Computed on first use from the study capabilities; may be null. */
	public String getAvailableChartPeriods() {
		// The periods are rebuilt on every call while the cache is empty, so an empty join result
		// is tried again next time. With no trading class, nothing is computed and the cached
		// value, possibly null, is returned.
		if (CoreUtils.isEmpty(availableChartPeriods) && !CoreUtils.isEmpty(tradingClass)) {
			StudyCapabilities studies = studyCapabilities != null ? studyCapabilities : Control.getInstance().getStreamSubscriber();
			availableChartPeriods = studies.joinKeys(tradingClass, TimePeriods.standardPeriods);
		}
		return availableChartPeriods;
	}
	
	public String getUnderlyingSymbol() {
		return underlyingSymbol;
	}
	
	public String getDescription() {
		return description;
	}

	/** The underlying's symbol (callers read it as the contract's symbol). */
	public String getSymbol() {
		return underlying;
	}

	/** Stored where getSymbol reads it (the SYMBOL tag's slot). */
	public void setSymbol(String symbol) {
		this.underlying = symbol;
	}

	/** Stored where fromResponse puts the SEC_TYPE tag. */
	public void setSecType(String secType) {
		this.tradingClass = secType;
	}

	/** The symbol shown for the contract (getSymbol's). */
	public String getDisplaySymbol() {
		return getSymbol();
	}

	/** The name shown for the contract: its description, else the company name. */
	public String getDisplayName() {
		// An empty description also counts as missing, so a description of "" with company name X
		// returns X; the result is null when both are null.
		return description != null && !description.isEmpty() ? description : companyName;
	}

	/** The name of the market the contract lists on (its listing exchange). */
	public String getMarketName() {
		return getListingExchange();
	}

	/** The underlying's symbol (UNDERLYING_SYMBOL); a contract without one (a stock) is its own underlying (SYMBOL). */
	public String underlyingSymbol() {
		return CoreUtils.isNotEmpty(underlyingSymbol) ? underlyingSymbol : underlying;
	}

	public String getTradingClass() {
		return tradingClass;
	}

	public String getExchange() {
		return listingExchange;
	}

	public String getUnderlying() {
		return underlying;
	}

	public String getCompanyName() {
		return companyName;
	}
	
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	
	public String getSessionName() {
		return sessionName;
	}
	
	public String getSecurityCode() {
		return securityCode;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getMarketDataCode() {
		return marketDataCode;
	}

	/** Whether market data is available for the contract: the details carry a market data code. */
	public boolean isAvailable() {
		return !CoreUtils.isEmpty(marketDataCode);
	}
	
	public String getListingExchange() {
		return listingExchange;
	}
	
	public String getNotes() {
		return notes;
	}

	public void setListingExchange(String code) {
		this.listingExchange = code;
	}
	
	public void setTradingClass(String tradingClass) {
		this.tradingClass = tradingClass;
	}
	
	public void setDescription(String description){
		this.description = description;
	}
	
	public void setUnderlying(String underlying){
		this.underlying = underlying;
	}
	
	/**
	 * This is the same flag that the full constructor derives from the FLAG tag.
	 */
	public void setFlagged(boolean yes) {
		sentinel = yes;
	}
	
	public boolean isFlagged() {
		return sentinel;
	}
	
	@Override
	public String toString() {
		return "ContractDetails[description=" + description + ", underlying=" + underlying + 
				", companyName=" + companyName + ", listingExchange=" + listingExchange + 
				", availableChartPeriods=" + availableChartPeriods + "]";
	}


	/** The ids and currency that a record's updates bring (AccountState keeps them here). */
	public String primaryId, secondaryId, accountId, ownerId, currency;

	public String getPrimaryId() {
		return primaryId;
	}

	public String getSecondaryId() {
		return secondaryId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String getCurrency() {
		return currency;
	}
}
