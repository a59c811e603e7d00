/*
 * Holds the built-in English text for each UI text key in a single static ParsedProperties table,
 * filled once when the class loads and returned as that same instance by getStrings. Some values
 * are templates: %s marks where a caller's argument goes, and ${mobileTws} is a token that
 * BrandConfig's replacement map has an entry for. The same wording often appears under several
 * keys, and each key keeps its own copy, so editing one entry leaves the others as they are.
 */
package app.strings;

import app.webapp.ParsedProperties;

public abstract class UiStrings2
{
    public static final ParsedProperties strings;

    static
    {
        (strings = new ParsedProperties()).put(TextKeys.BALANCES, "Balances");
        // The angle brackets are part of the text that is shown.
        strings.put(TextKeys.CLICK_TO_CREATE_SCANNER, "< Click to create a Scanner >");
        strings.put(TextKeys.FUNDS, "Funds");
        strings.put(TextKeys.LOADING, "Loading");
        strings.put(TextKeys.LOADING_ELLIPSIS, "Loading...");
        strings.put(TextKeys.MARGINS, "Margins");
        strings.put(TextKeys.MKT_VALUE, "Mkt. Value");
        strings.put(TextKeys.SCANNER_NAME, "Scanner name");
        strings.put(TextKeys.UNKNOWN_TEXT, "Unknown");
        strings.put(TextKeys.NO_DATA, "No data");
        // ANY_OPTION is the bracketed choice label "<Any>", distinct from the upper-case ANY entry
        // further down.
        strings.put(TextKeys.ANY_OPTION, "<Any>");
        strings.put(TextKeys.PRICE, "Price");
        strings.put(TextKeys.PRICE_ALERT, "Price Alert");
        strings.put(TextKeys.TRADE, "Trade");
        strings.put(TextKeys.TRADE_ALERT, "Trade Alert");
        strings.put(TextKeys.MARGIN_CUSHION, "Margin Cushion");
        strings.put(TextKeys.MARGIN, "Margin");
        strings.put(TextKeys.UNKNOWN_CONDITION, "Unknown Condition");
        strings.put(TextKeys.TIME_CONDITION, "Time Condition");
        strings.put(TextKeys.VOLUME_CONDITION, "Volume Condition");
        // This is the key BrandConfig looks up when it builds its %TWS_ACCOUNT replacement, so
        // that value is read from whatever the lookup returns when BrandConfig loads.
        strings.put(TextKeys.TRADING_ACCOUNT, "trading account");
        strings.put(TextKeys.TWS_ACCOUNT, "TWS account");
        strings.put(TextKeys.INSTRUMENT, "Instrument");
        // The ampersand is stored as plain text; this table applies no escaping.
        strings.put(TextKeys.PNL, "P&L");
        strings.put(TextKeys.ASSET_CLASS, "Asset Class");
        strings.put(TextKeys.FAILED_TO_PROCESS_DATA, "Failed to process data");
        strings.put(TextKeys.SORT_BY, "Sort by");
        strings.put(TextKeys.SEARCH_FOR_SYMBOL, "Search for Symbol");
        // Kept lower case, like the buy and sell variants further down.
        strings.put(TextKeys.HALTED, "halted");
        strings.put(TextKeys.COST, "Cost");
        // MV and unrl P&L are short forms; MKT_VALUE and UNREALIZED_PNL hold the longer labels.
        strings.put(TextKeys.MV, "MV");
        strings.put(TextKeys.UNRL_PNL, "unrl P&L");
        // One %s slot; with the argument "server" the text reads "Connecting to server...".
        strings.put(TextKeys.CONNECTING_TO, "Connecting to %s...");
        strings.put(TextKeys.SERVER, "server");
        // One %s slot, and the colon is part of the text: with 2 it gives "Attempt 2:".
        strings.put(TextKeys.ATTEMPT, "Attempt %s:");
        strings.put(TextKeys.SECONDS_IN_BRACKETS, "(%s\u00a0seconds)");
        // Uses the same no-break space before "seconds"; with 10 the text reads "Connection error,
        // will retry in 10 seconds...".
        strings.put(TextKeys.CONNECTION_ERROR_RETRY, "Connection error, will retry in %s\u00a0seconds...");
        strings.put(TextKeys.CONNECTING, "Connecting\u2026");
        strings.put(TextKeys.COMBO, "Combo");
        strings.put(TextKeys.OPTION_CHAIN_COMBO_BUILDER, "Option Chain & Combo Builder");
        strings.put(TextKeys.STRUCTURED_PRODUCT, "Structured Product");
        strings.put(TextKeys.COMBO_LEGS, "Combo Legs");
        strings.put(TextKeys.STK, "Stk");
        strings.put(TextKeys.BUY, "Buy");
        strings.put(TextKeys.SELL, "Sell");
        strings.put(TextKeys.TOO_MANY_CONTRACTS, "Too many contracts. Select another watchlist.");
        strings.put(TextKeys.MAX_PAGES_EXCEEDED, "Maximum number of pages has been exceeded.");
        strings.put(TextKeys.BAR, "Bar");
        strings.put(TextKeys.LINE, "Line");
        strings.put(TextKeys.CANDLE, "Candle");
        // The escaped quotes become literal quotation marks around Read-Only Access.
        strings.put(TextKeys.ACTIVATE_READ_ONLY_ACCESS, "Activate \"Read-Only Access\"");
        strings.put(TextKeys.ACCOUNT_AUTHORIZATION_REQUIRED, "Account Authorization Required");
        // ${mobileTws} stays in the stored text and matches a key in BrandConfig's replacement
        // map. Each \n\n pair splits paragraphs, and this text ends with a newline.
        strings.put(TextKeys.READ_ONLY_ACCESS_INFO, "With Read-Only Access, ${mobileTws} will not require username/password to view real-time market and position data.\n\nPrior to any trading activity, you will be prompted to complete the full login.\n");
        // Also uses \n\n between paragraphs and ends in a newline, but holds no token.
        strings.put(TextKeys.READ_ONLY_AUTHORIZATION_INFO, "Before activating Read-Only Access on this device, your account must be authorized for the feature.\n\nPlease log in to the Account Management website Trade Configuration page to authorize this account for Read-Only Access.\n");
        // Contains ${mobileTws} like READ_ONLY_ACCESS_INFO, but has no trailing newline.
        strings.put(TextKeys.READ_ONLY_ACCESS_OFFER, "Want ${mobileTws} Read-Only Access?\n\nWith Read-Only Access, you skip the username/password step for viewing quotes & positions. Prior to trading, you are prompted for full authentication.\n\nAuthorize your account for Read-Only Access on the Account Management website.");
        strings.put(TextKeys.NO_THANKS, "No Thanks");
        strings.put(TextKeys.LAUNCH_ACCOUNT_MANAGEMENT, "Launch Account Management");
        strings.put(TextKeys.ACTIVATE, "Activate");
        strings.put(TextKeys.TRADING_LOGIN, "Trading Login");
        strings.put(TextKeys.READ_ONLY_ACCESS_ACTIVE, "Read-Only Access active");
        strings.put(TextKeys.ACTIVATING_READ_ONLY_ACCESS, "Activating Read-Only Access");
        strings.put(TextKeys.READ_ONLY_ACCESS_FAILED, "Read-Only Access failed");
        strings.put(TextKeys.CONNECTION_LOST, "Connection lost. Please relogin.");
        strings.put(TextKeys.SESSION_DISCONNECTED_BY_OTHER, "Another session with the same user name has disconnected your session.");
        strings.put(TextKeys.INVALID_QUANTITY, "Invalid Quantity.");
        strings.put(TextKeys.OR, "OR");
        strings.put(TextKeys.AND, "AND");
        strings.put(TextKeys.ANY, "ANY");
        strings.put(TextKeys.DEFAULT, "Default");
        strings.put(TextKeys.DOUBLE_BID_ASK, "Double Bid/Ask");
        strings.put(TextKeys.LAST, "Last");
        strings.put(TextKeys.DOUBLE_LAST, "Double Last");
        strings.put(TextKeys.BID_ASK, "Bid/Ask");
        strings.put(TextKeys.LAST_OR_BID_ASK, "Last or Bid/Ask");
        strings.put(TextKeys.MID_POINT, "Mid-point");
        strings.put(TextKeys.INCORRECT_SECURITY_CODE, "Incorrect security code");
        strings.put(TextKeys.SECURE_CODE_CARD_EXPIRED, "secure code card has expired");
        // Both connection failures begin with the same sentence; OUT_OF_COVERAGE replaces the
        // advice about internet access with a note on coverage.
        strings.put(TextKeys.NO_SERVER_CONNECTION, "Unable to communicate with server. Please verify that you have internet access and try again.");
        strings.put(TextKeys.OUT_OF_COVERAGE, "Unable to communicate with server. Out of coverage.");
        strings.put(TextKeys.CALL, "Call");
        strings.put(TextKeys.PUT, "Put");
        // These upper-case market-data state labels are separate from the title-case Delayed and
        // Frozen stored under the MKT_DATA_ keys further down.
        strings.put(TextKeys.REALTIME, "REALTIME");
        strings.put(TextKeys.DELAYED, "DELAYED");
        strings.put(TextKeys.FAUX_DATA, "FAUX DATA");
        strings.put(TextKeys.FROZEN, "FROZEN");
        strings.put(TextKeys.FAILED_BY_TIMEOUT, "Failed by timeout");
        // Lower-case forms of Buy and Sell, kept under their own keys rather than derived from BUY
        // and SELL.
        strings.put(TextKeys.BUY_LOWERCASE, "buy");
        strings.put(TextKeys.SELL_LOWERCASE, "sell");
        // With 3 as the argument this reads "Cancel 3 order(s) at price".
        strings.put(TextKeys.CANCEL_ORDERS_AT_PRICE, "Cancel %s order(s) at price");
        // Three lines joined by \n, with the Caps Lock key name in escaped quotes.
        strings.put(TextKeys.INVALID_CREDENTIALS, "Invalid username or password.\nPlease check the \"Caps Lock\" key; usernames must be lower case, and passwords are case sensitive.\nPlease note that login is possible beginning the day after account approval.");
        strings.put(TextKeys.AUTHENTICATION_ERROR, "Authentication error");
        strings.put(TextKeys.NSE_SSL_REQUIRED, "NSE user requires SSL connection. Please check 'Use SSL' in customer login");
        strings.put(TextKeys.UNREALIZED_PNL, "Unrealized P&L");
        // Singular and plural asset-class names are separate keys, as with STOCK and STOCKS here.
        strings.put(TextKeys.STOCK, "Stock");
        strings.put(TextKeys.STOCKS, "Stocks");
        strings.put(TextKeys.CRYPTO, "Crypto");
        // The same text also sits under FUTURES_NAME and PDF_SCANNER_FUTURE; changing one key
        // leaves the others unchanged.
        strings.put(TextKeys.FUTURES, "Futures");
        // Also stored under OPTIONS_MODERN_NAME, OPTIONS_NAME and PDF_SCANNER_OPTION as
        // independent entries.
        strings.put(TextKeys.OPTIONS, "Options");
        strings.put(TextKeys.INDEX, "Index");
        strings.put(TextKeys.INDEXES, "Indexes");
        strings.put(TextKeys.FUTURES_OPTIONS, "Futures Options");
        strings.put(TextKeys.WARRANT, "Warrant");
        strings.put(TextKeys.WARRANTS, "Warrants");
        strings.put(TextKeys.FOREX, "Forex");
        strings.put(TextKeys.FOREX_CONTRACTS, "Forex Contracts");
        strings.put(TextKeys.COMMODITY, "Commodity");
        strings.put(TextKeys.COMMODITIES, "Commodities");
        strings.put(TextKeys.CFDS, "CFDs");
        strings.put(TextKeys.EVENT_AND_FORECAST_CONTRACTS, "Event and Forecast Contracts");
        strings.put(TextKeys.EVENT_CONTRACTS, "Event Contracts");
        strings.put(TextKeys.DELTA, "Delta");
        strings.put(TextKeys.GAMMA, "Gamma");
        strings.put(TextKeys.VEGA, "Vega");
        strings.put(TextKeys.THETA, "Theta");
        strings.put(TextKeys.RHO, "Rho");
        strings.put(TextKeys.DEMO_SYSTEM, "Demo System");
        strings.put(TextKeys.SIMULATED_TRADING, "Simulated Trading");
        // ---- P2: built-in texts of the keys added for the code that uses them ----
        strings.put(TextKeys.ALL_GROUP, "All");
        strings.put(TextKeys.ANY_ACCOUNT, "Any account");
        strings.put(TextKeys.ASSET_LABEL, "Asset");
        // BAG_LABEL reuses the word "Combo" that is already stored under COMBO.
        strings.put(TextKeys.BAG_LABEL, "Combo");
        // The secondary and tertiary labels give the past tense and its abbreviation: Bought and
        // Bot here, Sold and Sld for the sell side.
        strings.put(TextKeys.BUY_SECONDARY_LABEL, "Bought");
        strings.put(TextKeys.BUY_TERTIARY_LABEL, "Bot");
        strings.put(TextKeys.CANCEL_LABEL, "Cancel");
        // The CONDITION_TYPE_ keys run from ONE to SEVEN; only ONE and FIVE also have a
        // _DESCRIPTION entry.
        strings.put(TextKeys.CONDITION_TYPE_ONE, "Price");
        strings.put(TextKeys.CONDITION_TYPE_ONE_DESCRIPTION, "Price alert");
        strings.put(TextKeys.CONDITION_TYPE_TWO, "Condition 2");
        strings.put(TextKeys.CONDITION_TYPE_THREE, "Time");
        strings.put(TextKeys.CONDITION_TYPE_FOUR, "Margin");
        strings.put(TextKeys.CONDITION_TYPE_FIVE, "Trade");
        strings.put(TextKeys.CONDITION_TYPE_FIVE_DESCRIPTION, "Trade alert");
        strings.put(TextKeys.CONDITION_TYPE_SIX, "Volume");
        strings.put(TextKeys.CONDITION_TYPE_SEVEN, "Percent change");
        strings.put(TextKeys.CONFIRM_TITLE, "Confirm");
        strings.put(TextKeys.DAYS_TO_LTD_LABEL, "Days to last trading day");
        strings.put(TextKeys.DEFAULT_COLUMN, "Value");
        strings.put(TextKeys.DEFAULT_NAME, "Default");
        strings.put(TextKeys.ERROR_INTERNAL, "Internal error");
        strings.put(TextKeys.EXCHANGE_LABEL, "Exchange");
        strings.put(TextKeys.EXCHANGE_SECONDARY_LABEL, "Exchanged");
        strings.put(TextKeys.EXERCISE_SECONDARY_LABEL, "Exercised");
        strings.put(TextKeys.FLAGGED_ORDER_LABEL, "Flagged");
        strings.put(TextKeys.FUND_LABEL, "Fund");
        strings.put(TextKeys.FUTURES_NAME, "Futures");
        // The legacy and modern names differ only by the "(legacy)" suffix, and
        // FUTURES_OPTIONS_NAME repeats the modern text.
        strings.put(TextKeys.FUTURES_OPTIONS_LEGACY_NAME, "Futures options (legacy)");
        strings.put(TextKeys.FUTURES_OPTIONS_MODERN_NAME, "Futures options");
        strings.put(TextKeys.FUTURES_OPTIONS_NAME, "Futures options");
        strings.put(TextKeys.GENERIC_ERROR, "Something went wrong");
        strings.put(TextKeys.IOPT_LABEL, "Structured product");
        strings.put(TextKeys.LEGS_PAGE_TITLE, "Legs");
        strings.put(TextKeys.LimitDisplayName, "Limit");
        // This key comes from UiStrings, not TextKeys, and carries the same text as
        // LimitDisplayName above.
        strings.put(UiStrings.LIMIT_ORDER, "Limit");
        strings.put(TextKeys.LimitIfTouched, "Limit if touched");
        strings.put(TextKeys.LimitOnClose, "Limit on close");
        strings.put(TextKeys.MKT_DATA_BOOK, "Book");
        strings.put(TextKeys.MKT_DATA_DELAYED, "Delayed");
        strings.put(TextKeys.MKT_DATA_DISPLAY, "Display");
        strings.put(TextKeys.MKT_DATA_FROZEN, "Frozen");
        strings.put(TextKeys.MKT_DATA_INDICATIVE, "Indicative");
        strings.put(TextKeys.MKT_DATA_NOT_AVAILABLE, "Not available");
        strings.put(TextKeys.MKT_DATA_PAPER, "Paper");
        strings.put(TextKeys.MKT_DATA_PROFESSIONAL, "Professional");
        strings.put(TextKeys.MKT_DATA_RESTRICTED, "Restricted");
        strings.put(TextKeys.MKT_DATA_SNAPSHOT, "Snapshot");
        strings.put(TextKeys.MKT_DATA_VIRTUAL, "Virtual");
        strings.put(TextKeys.MKT_DATA_ZERO, "Zero");
        strings.put(TextKeys.MarketDisplayName, "Market");
        // Also a UiStrings key, with the same text as MarketDisplayName.
        strings.put(UiStrings.MARKET_ORDER, "Market");
        strings.put(TextKeys.MarketIfTouched, "Market if touched");
        strings.put(TextKeys.Midprice, "Midprice");
        strings.put(TextKeys.MktOnClose, "Market on close");
        strings.put(TextKeys.MktProtect, "Market protect");
        strings.put(TextKeys.NETWORK_LOST, "Network connection lost");
        strings.put(TextKeys.NOTICE_MESSAGE, "Please read this notice.");
        strings.put(TextKeys.NO_ROWS_KEY, "No rows");
        strings.put(TextKeys.OPEN_LINK_BUTTON, "Open");
        strings.put(TextKeys.OPTIONS_LEGACY_NAME, "Options (legacy)");
        strings.put(TextKeys.OPTIONS_MODERN_NAME, "Options");
        strings.put(TextKeys.OPTIONS_NAME, "Options");
        strings.put(TextKeys.ORDER_PREVIEW_FAILED, "Order preview failed");
        strings.put(TextKeys.PDF_SCANNER_BOND, "Bonds");
        strings.put(TextKeys.PDF_SCANNER_FOREX, "Forex");
        strings.put(TextKeys.PDF_SCANNER_FUTURE, "Futures");
        strings.put(TextKeys.PDF_SCANNER_INDEX, "Indexes");
        strings.put(TextKeys.PDF_SCANNER_OPTION, "Options");
        strings.put(TextKeys.PDF_SCANNER_STOCK, "Stocks");
        // The PRICE_TYPE_ keys hold status words such as Filled, Cancelled and Rejected.
        strings.put(TextKeys.PRICE_TYPE_ACTIVE, "Active");
        strings.put(TextKeys.PRICE_TYPE_CANCELLED, "Cancelled");
        strings.put(TextKeys.PRICE_TYPE_EXPIRED, "Expired");
        strings.put(TextKeys.PRICE_TYPE_FILLED, "Filled");
        strings.put(TextKeys.PRICE_TYPE_NEW, "New");
        strings.put(TextKeys.PRICE_TYPE_NONE, "None");
        strings.put(TextKeys.PRICE_TYPE_PENDING, "Pending");
        strings.put(TextKeys.PRICE_TYPE_REJECTED, "Rejected");
        strings.put(TextKeys.PROD_INVALID_FOR_PAPER, "This login is not valid for paper trading.");
        strings.put(TextKeys.PROGRESS_MESSAGE, "Please wait...");
        strings.put(TextKeys.REGISTRATION_MESSAGE, "Registration is required.");
        strings.put(TextKeys.REQUEST_FAILED, "Request failed");
        strings.put(TextKeys.RESET_ERROR, "Reset failed");
        strings.put(TextKeys.Relative, "Relative");
        strings.put(TextKeys.SELL_SECONDARY_LABEL, "Sold");
        strings.put(TextKeys.SELL_TERTIARY_LABEL, "Sld");
        strings.put(TextKeys.SYMBOL_LABEL, "Symbol");
        strings.put(TextKeys.StopLimit, "Stop limit");
        // StopMarket is shown as just "Stop", while StopLimit and StopProtect keep both words, and
        // TrailingMarket below becomes "Trailing stop".
        strings.put(TextKeys.StopMarket, "Stop");
        strings.put(TextKeys.StopProtect, "Stop protect");
        // The TIF_ keys map each three-letter code to a spelled-out label, e.g. TIF_GTC to "Good
        // till cancelled"; TIF_PAX keeps the bare code as its text.
        strings.put(TextKeys.TIF_AUC, "Auction");
        strings.put(TextKeys.TIF_DAY, "Day");
        strings.put(TextKeys.TIF_DTC, "Day till cancelled");
        strings.put(TextKeys.TIF_FOK, "Fill or kill");
        strings.put(TextKeys.TIF_GTC, "Good till cancelled");
        strings.put(TextKeys.TIF_GTD, "Good till date");
        strings.put(TextKeys.TIF_GTX, "Good till extended");
        strings.put(TextKeys.TIF_IOC, "Immediate or cancel");
        strings.put(TextKeys.TIF_OND, "Overnight plus day");
        strings.put(TextKeys.TIF_OPG, "At the opening");
        strings.put(TextKeys.TIF_OVT, "Overnight");
        strings.put(TextKeys.TIF_PAX, "PAX");
        strings.put(TextKeys.TYPE_OTHER, "Other");
        strings.put(TextKeys.TrailingLimit, "Trailing stop limit");
        strings.put(TextKeys.TrailingMarket, "Trailing stop");
        strings.put(TextKeys.WARNING_MESSAGE, "Please read this warning.");
        strings.put(TextKeys.WARNING_TITLE, "Warning");
        strings.put(TextKeys.WILDCARD_HINT, "Use * as a wildcard");
        strings.put(TextKeys.ask_side, "Ask");
        strings.put(TextKeys.bid_side, "Bid");
        strings.put(TextKeys.scannersColumnTitle, "Scanners");
        // One %s slot; with "Buy" as the argument the text reads "Buy orders".
        strings.put(TextKeys.side_orders, "%s orders");
        // ---- end of added texts ----
    }

    /**
     * Returns the one shared table, so an entry put by any caller is seen by all later lookups.
     */
    public static ParsedProperties getStrings() {
        return UiStrings2.strings;
    }
}
