package webdriver;

import text.CoreUtils;

/**
 * Web app types keyed by the code name used in config and messages.
 */
public enum RestWebAppType {
	UNKNOWN("unknown"),
	DAM_SSO("dam_sso"),
	FUNDAMENTALS("fundamentals"),
	HOMEPAGE("home"),
	NEWS_READER("news-reader"),
	TAX_OPTIMIZER("taxopt"),
	POST_TRADE("posttrade"),
	IMPACT_LENS("impact_dashboard"),
	FIN_LENS("financial_lens"),
	SEARCHABLE_NEWS("searchable_news"),
	PHYSICAL_DELIVERY("physical_delivery"),
	ADS_MANAGER("ad_display"),
	HOT_NEWS("hotnews"),
	TRADE_WORLDWIDE("trade_worldwide"),
	CALENDAR("calendar"),
	CONTACT_US("contact_us2"),
	CARBON_OFFSETS("carbon_offset"),
	TRADING_VIEW("trading_view"),
	OPTION_CHAINS("option_chains"),
	OPTION_EXERCISE("option_exercise"),
	OPTION_WIZARD("option_wizard"),
	/**
	 * Code names need not match constant names, as here.
	 */
	CES_and_RATING2("feedback"),
	DISCOVER("discover"),
	PERFORMANCE_DETAILS("performance_details"),
	MARKETS("markets"),
	BALANCES("portfolio_balances"),
	OPTION_ANALISYS("option_analysis"),
	DISCLOSURES("disclosures");
	private final String m_codeName;

	/**
	 * The constructor sets the code name for webapp as it comes in the config or message
	 */
	RestWebAppType(String codeName) {
		m_codeName = codeName;
	}

	/**
	 * Linear match on code name; null or unmatched names give UNKNOWN, never null.
	 */
	public static RestWebAppType byCodeName(String name) {
		for (RestWebAppType type : values()) {
			if (CoreUtils.stringsEqual(type.m_codeName, name)) {
				return type;
			}
		}
		return UNKNOWN;
	}

	/**
	 * @return the webapp type code name as it is in the message
	 */
	public String codeName() {
		return m_codeName;
	}
}
