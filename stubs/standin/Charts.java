package standin;

/**
 * Stand-in for the trading server (stubs/ only): what the server tells the app about the charts of a contract.
 * CAPABILITIES is the chart capabilities text of a record (its CACHE_KEY market data value, read by the app's
 * app.study.StudyCapabilities): the "#S" series "price" (the chart's default series, shown as bars) and the "#T"
 * record "bars" listing, in its second column, the bar sizes the stand-in's history ("w", Session.onHistory /
 * Prices.bars) serves; ChartSubscription picks its bar size from them. The "#I" input "v", which the "price" series
 * takes in its third column (StudyCapabilities.listAllowedKeys), is the bars' volume: a chart that wants volume asks
 * for it in its series ("%v", History.putBars).
 */
final class Charts {
    /** The bar sizes Session.barSeconds reads ("min", "h", "d", "w" labels as ChartSubscription.parseBarSize reads them). */
    static final String CAPABILITIES = "#S|price=price:bars:v|#T|bars=bars:1min,5min,15min,1h,4h,1d,1w|#I|v=v";

    private Charts() {
    }
}
