/*
 * Portfolio pages, each tied to a short symbol. bySymbol returns the first page whose symbol
 * matches by CoreUtils.stringsEqual, or null when no page matches.
 */
package app.activity.portfolio;

import text.CoreUtils;

public enum PortfolioPageNames {
    POSITIONS("P"),
    OPTIONS("O"),
    ORDERS("OR"),
    IMPACT_LENS("I"),
    FIN_LENS("F"),
    BALANCES("B");

    private final String m_symbol;

    PortfolioPageNames(String symbol) {
        m_symbol = symbol;
    }

    public static PortfolioPageNames bySymbol(String symbol) {
        for (PortfolioPageNames pgName : values()) {
            if (CoreUtils.stringsEqual(symbol, pgName.m_symbol)) return pgName;
        }

        return null;
    }

    public String symbol() {
        return m_symbol;
    }
}
