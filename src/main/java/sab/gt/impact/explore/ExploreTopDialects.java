/*
 * Pairs each explore list with two strings, a message subtype code and an action name, which are
 * read back through codeName() and actionName().
 */
package sab.gt.impact.explore;

public enum ExploreTopDialects {
    TOP_MARKET_MOVERS("M", "get_top_market_movers"),
    IPOS("I", "get_ipos"),
    TOP_ESG("E", "get_top_esg"),
    SCANNER_FILTERS_STOCKS("SEM", "get_stock_scanner_meta"),
    /**
     * This entry uses the literal subtype "unspecified" rather than a short code like the others.
     */
    SCANNER_INSTRUMENTS_STOCKS("unspecified", "stock_scanner_query"),
    MOST_ACTIVE_OPTIONS("O", "get_top_us_options"),
    TOP_TRADE_VOLUME("V", "get_top_trade_volume");

    private final String m_messageSubType;
    private final String m_actionName;

    ExploreTopDialects(String messageSubType, String actionName) {
        m_messageSubType = messageSubType;
        m_actionName = actionName;
    }

    public String actionName() {
        return m_actionName;
    }

    /**
     * Returns the subtype string, which is the first constructor argument.
     */
    public String codeName() {
        return m_messageSubType;
    }
}
