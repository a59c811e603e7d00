package control;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.flags.MarketDataField;

/**
 * Market data fields asked in addition to the quote fields when the user shows portfolio values
 * (position, values and P&L) on the quote screens.
 */
public final class ExtraFields {

    public static final List<Integer> PORTFOLIO_FIELDS = Collections.unmodifiableList(Arrays.asList(
            MarketDataField.POSITION, MarketDataField.MARKET_VALUE, MarketDataField.AVG_PRICE,
            MarketDataField.COST_BASIS, MarketDataField.UNREALIZEDPNL, MarketDataField.UNREALIZED_PNL_PERC,
            MarketDataField.REALIZED_PNL, MarketDataField.DAILY_PNL));

    private ExtraFields() {
    }
}
