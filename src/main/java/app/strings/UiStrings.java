package app.strings;

import app.compat.AndroidResources;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lang.StringTable;

import res.StringIds2;

import text.CoreUtils;

import utils.MessageUtils;
import utils.StringVector;

/**
 * Central table of UI string keys and their lookup: the platform translator first, then fallback
 * strings, with brand placeholder replacement.
 */
public abstract class UiStrings {
    public static Translator platformTranslator;
    /**
     * Every key made by registerKey is recorded here so checkResources can verify each one against
     * the platform.
     */
    public static final StringVector registry = new StringVector();
    /**
     * Brand placeholder map; assigned in the static block below, after all key fields have
     * registered.
     */
    public static final HashMap replacements;

    /**
     * Each constant holds its own key text, so a constant's value equals the key passed in, not a
     * translation.
     */
    public static final String BALANCES = registerKey("BALANCES");
    public static final String CLICK_TO_CREATE_SCANNER = registerKey("CLICK_TO_CREATE_SCANNER");
    public static final String FUNDS = registerKey("FUNDS");
    public static final String BONDS = registerKey("BONDS");
    public static final String CRYPTO = registerKey("CRYPTO");
    public static final String LOADING = registerKey("LOADING");
    public static final String LOADING_DOTTED = registerKey("LOADING_DOTTED");
    public static final String MARGINS = registerKey("MARGINS");
    public static final String MKT_VALUE = registerKey("MKT_VALUE");
    public static final String SCANNER_NAME = registerKey("SCANNER_NAME");
    public static final String UNKNOWN = registerKey("UNKNOWN");
    public static final String UNKNOWN_ERROR = registerKey("UNKNOWN_ERROR");

    public static final String NO_DATA = registerKey("NO_DATA");
    public static final String ANY_WATERMARK = registerKey("ANY_WATERMARK");

    public static final String PRICE = registerKey("PRICE");
    public static final String PRICE_ALERT = registerKey("PRICE_ALERT");
    public static final String TRADE = registerKey("TRADE");
    public static final String TRADE_ALERT = registerKey("TRADE_ALERT");
    public static final String MARGIN_CUSHION = registerKey("MARGIN_CUSHION");
    public static final String MARGIN = registerKey("MARGIN");
    public static final String UNKNOWN_CONDITION = registerKey("UNKNOWN_CONDITION");
    public static final String TIME_CONDITION = registerKey("TIME_CONDITION");
    public static final String VOLUME_CONDITION = registerKey("VOLUME_CONDITION");
    public static final String PERCENT_CHANGE = registerKey("PERCENT_CHANGE");
    public static final String INSTRUMENT = registerKey("INSTRUMENT");
    /**
     * Key text differs from the field name here; lookups use the text "PnL".
     */
    public static final String PNL = registerKey("PnL");
    public static final String ASSET_CLASS = registerKey("ASSET_CLASS");

    public static final String DATA_PROCESSING_ERROR = registerKey("DATA_PROCESSING_ERROR");
    public static final String SORT_BY = registerKey("SORT_BY");
    public static final String SEARCH_FOR_SYMBOL = registerKey("SEARCH_FOR_SYMBOL");
    public static final String HALTED = registerKey("HALTED");
    public static final String COST = registerKey("COST");
    public static final String MV = registerKey("MV");
    public static final String UNRL_PNL = registerKey("UNRL_PNL");

    public static final String CONNECTING = registerKey("CONNECTING");
    public static final String SERVER = registerKey("SERVER");
    public static final String ATTEMPT = registerKey("ATTEMPT");
    public static final String CONNECTING_SECONDS = registerKey("CONNECTING_SECONDS");
    public static final String NEXT_RECONNECT_IN = registerKey("NEXT_RECONNECT_IN");
    public static final String INITIAL_RECONNECT = registerKey("INITIAL_RECONNECT");
    public static final String TRADING_ACCOUNT = registerKey("TRADING_ACCOUNT");
    public static final String TWS_ACCOUNT = registerKey("TWS_ACCOUNT");
    /**
     * Mixed-case keys must match the resource names exactly, since lookups are case sensitive.
     */
    public static final String COMBO = registerKey("Combo");
    public static final String OPTION_CHAIN_COMBO_BUILDER = registerKey("Option_Chain_Combo_Builder");
    public static final String OPTION_CHAIN_STRATEGY = registerKey("Option_Chain_Strategy");
    public static final String FUTURES_OPTION_CHAIN_SPREADS = registerKey("Futures_Option_Chain_Spreads");
    public static final String STRUCTURED_PRODUCT = registerKey("Structured_Product");
    public static final String COMBO_LEGS = registerKey("COMBO_LEGS");
    public static final String STK = registerKey("STK");
    public static final String BUY = registerKey("BUY");
    public static final String SELL = registerKey("SELL");
    public static final String BOUGHT = registerKey("BOUGHT");
    public static final String BOT = registerKey("BOT");
    public static final String SOLD = registerKey("SOLD");
    public static final String SLD = registerKey("SLD");
    public static final String EXERCISE = registerKey("EXERCISE");
    public static final String EXERCISED = registerKey("EXERCISED");
    public static final String INVEST = registerKey("INVEST");
    public static final String DIVEST = registerKey("DIVEST");
    public static final String REBALANCE_SHORT = registerKey("REBALANCE_SHORT");
    public static final String INTENT_TO_DELIVER = registerKey("INTENT_TO_DELIVER");
    public static final String INTENT_TO_RECEIVE = registerKey("INTENT_TO_RECEIVE");
    public static final String REQUEST_TO_DELIVER = registerKey("REQUEST_TO_DELIVER");
    public static final String EXCHANGE_POSITION = registerKey("EXCHANGE_POSITION");
    public static final String EXCHANGED = registerKey("EXCHANGED");
    public static final String SELECT_ACCOUNT = registerKey("SELECT_ACCOUNT");
    public static final String TOO_MANY_CONTRACTS = registerKey("TOO_MANY_CONTRACTS");
    public static final String MAXIMUM_NUMBER_OF_PAGES_EXCEEDED = registerKey("MAXIMUM_NUMBER_OF_PAGES_EXCEEDED");

    public static final String BAR = registerKey("BAR");
    public static final String LINE = registerKey("LINE");
    public static final String CANDLE = registerKey("CANDLE");
    public static final String ACTIVATE = registerKey("ACTIVATE");
    public static final String EXPRESS_LOGIN_TITLE_ACTIVE = registerKey("EXPRESS_LOGIN_TITLE_ACTIVE");
    public static final String EXPRESS_LOGIN_TITLE_NOT_ACTIVE = registerKey("EXPRESS_LOGIN_TITLE_NOT_ACTIVE");
    public static final String EXPRESS_LOGIN_BODY_ACTIVE = registerKey("EXPRESS_LOGIN_BODY_ACTIVE");
    public static final String EXPRESS_LOGIN_BODY_NOT_ACTIVE = registerKey("EXPRESS_LOGIN_BODY_NOT_ACTIVE");
    public static final String EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD = registerKey("EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD");
    public static final String NO_THANKS = registerKey("NO_THANKS");
    public static final String LAUNCH_ACCOUNT_MANAGEMENT = registerKey("LAUNCH_ACCOUNT_MANAGEMENT");
    public static final String TRADING_LOGIN = registerKey("TRADING_LOGIN");
    public static final String EXPRESS_LOGIN_ACTIVE = registerKey("EXPRESS_LOGIN_ACTIVE");
    public static final String ACTIVATING_EXPRESS_LOGIN = registerKey("ACTIVATING_EXPRESS_LOGIN");
    public static final String EXPRESS_LOGIN_FAILED = registerKey("EXPRESS_LOGIN_FAILED");
    public static final String TST_LOGIN_FAILED = registerKey("TST_LOGIN_FAILED");
    public static final String LOGIN_FAILED = registerKey("LOGIN_FAILED");
    public static final String CONNECTION_LOST = registerKey("CONNECTION_LOST");
    public static final String UNABLE_TO_ESTABLISH_SECURE_CONNECT = registerKey("UNABLE_TO_ESTABLISH_SECURE_CONNECT");
    public static final String CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF = registerKey("CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF");
    public static final String CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF = registerKey("CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF");
    public static final String INVALID_QUANTITY = registerKey("INVALID_QUANTITY");
    public static final String AND = registerKey("AND");
    public static final String OR = registerKey("OR");
    public static final String ANY = registerKey("ANY");
    public static final String DEFAULT = registerKey("DEFAULT");
    public static final String DOUBLE_BID_ASK = registerKey("DOUBLE_BID_ASK");
    public static final String LAST = registerKey("LAST");
    public static final String DOUBLE_LAST = registerKey("DOUBLE_LAST");
    public static final String BID_ASK = registerKey("BID_ASK");
    public static final String LAST_OR_BID_ASK = registerKey("LAST_OR_BID_ASK");
    public static final String MID_POINT = registerKey("MID_POINT");
    public static final String INCORRECT_SECURITY_CODE = registerKey("INCORRECT_SECURITY_CODE");
    public static final String INCORRECT_MOBILE_AUTH_APP_CODE = registerKey("INCORRECT_MOBILE_AUTH_APP_CODE");
    public static final String SECURE_CODE_CARD_HAS_EXPIRED = registerKey("SECURE_CODE_CARD_HAS_EXPIRED");
    public static final String CONNECTION_ERROR_MSG = registerKey("CONNECTION_ERROR_MSG");
    public static final String NO_COVERAGE_MSG = registerKey("NO_COVERAGE_MSG");
    public static final String CALL = registerKey("CALL");
    public static final String PUT = registerKey("PUT");
    public static final String REALTIME = registerKey("REALTIME");
    public static final String DELAYED = registerKey("DELAYED");
    public static final String FAUX_DATA = registerKey("FAUX_DATA");
    public static final String FROZEN = registerKey("FROZEN");
    public static final String FAILED_BY_TIMEOUT = registerKey("FAILED_BY_TIMEOUT");
    public static final String BUY_ = registerKey("BUY_");
    public static final String SELL_ = registerKey("SELL_");
    public static final String CANCEL_ORDER_AT_PRICE = registerKey("CANCEL_ORDER_AT_PRICE");
    public static final String INVALID_USR_OR_PWD = registerKey("INVALID_USR_OR_PWD");
    public static final String INVALID_USR_OR_PWD_RESET_PWD = registerKey("INVALID_USR_OR_PWD_RESET_PWD");
    public static final String AUTH_ERROR = registerKey("AUTH_ERROR");
    public static final String DISCONNECTED_BY_CONCURRENT = registerKey("DISCONNECTED_BY_CONCURRENT");
    public static final String NSE_USER_REQUIRES_SSL = registerKey("NSE_USER_REQUIRES_SSL");
    /**
     * The key text is kept as spelled, because it must match the resource name.
     */
    public static final String UNRLEALIZED_P_L = registerKey("UNRLEALIZED_P_L");
    public static final String PROD_PAPER_INVALID_CHOICE = registerKey("PROD_PAPER_INVALID_CHOICE");
    public static final String NO_PAPER_MAPPING = registerKey("NO_PAPER_MAPPING");
    public static final String MULTIPLE_PAPER_ERROR = registerKey("MULTIPLE_PAPER_ERROR");
    public static final String PAPER_TRADING_NOT_ALLOWED = registerKey("PAPER_TRADING_NOT_ALLOWED");

    public static final String PROD_INVALID_FOR_PREVIEW = registerKey("PROD_INVALID_FOR_PREVIEW");
    public static final String UNCONFIRMED_EMAIL = registerKey("UNCONFIRMED_EMAIL");
    public static final String FUTURES_SPREAD = registerKey("FUTURES_SPREAD");
    public static final String FUTURES_OPTION_CHAIN = registerKey("FUTURES_OPTION_CHAIN");
    public static final String SNAPSHOT = registerKey("SNAPSHOT");
    public static final String DETAILS = registerKey("DETAILS");
    public static final String BOOK_TRADER = registerKey("BOOK_TRADER");
    public static final String EXIT_STRATEGY_TOOL = registerKey("EXIT_STRATEGY_TOOL");
    public static final String LAPSE = registerKey("LAPSE");
    public static final String ASSIGNED = registerKey("ASSIGNED");
    public static final String EXPIRED = registerKey("EXPIRED");
    public static final String AUTOEXERCISE = registerKey("AUTOEXERCISE");
    public static final String NETTING = registerKey("NETTING");
    public static final String TRANSFER = registerKey("TRANSFER");
    public static final String DAYS_TILL_EXPIRATION = registerKey("DAYS_TILL_EXPIRATION");
    public static final String OPTION_ACCOUNT_BROKER_DEALER = registerKey("OPTION_ACCOUNT_BROKER_DEALER");
    public static final String OPTION_ACCOUNT_CUSTOMER = registerKey("OPTION_ACCOUNT_CUSTOMER");
    public static final String OPTION_ACCOUNT_FIRM = registerKey("OPTION_ACCOUNT_FIRM");
    public static final String OPTION_ACCOUNT_FAR_MM = registerKey("OPTION_ACCOUNT_FAR_MM");
    public static final String OPTION_ACCOUNT_MARKET_MAKER = registerKey("OPTION_ACCOUNT_MARKET_MAKER");
    public static final String OPTION_ACCOUNT_SPECIALIST = registerKey("OPTION_ACCOUNT_SPECIALIST");
    public static final String OPTION_ACCOUNT_PROFESSIONAL = registerKey("OPTION_ACCOUNT_PROFESSIONAL");
    public static final String OPTION_ACCOUNT_PER_ACCOUNT = registerKey("OPTION_ACCOUNT_PER_ACCOUNT");
    public static final String STOCK = registerKey("STOCK");
    public static final String STOCKS = registerKey("STOCKS");
    public static final String FUTURES = registerKey("FUTURES");
    public static final String OPTIONS = registerKey("OPTIONS");
    public static final String INDEX = registerKey("INDEX");
    public static final String INDEXES = registerKey("INDEXES");
    public static final String FUTURES_OPTIONS = registerKey("FUTURES_OPTIONS");
    public static final String WARRANT = registerKey("WARRANT");
    public static final String WARRANTS = registerKey("WARRANTS");
    public static final String FOREX = registerKey("FOREX");
    public static final String COMMODITY = registerKey("COMMODITY");
    public static final String COMMODITIES = registerKey("COMMODITIES");
    public static final String FOREX_CONTRACTS = registerKey("FOREX_CONTRACTS");
    public static final String CFDS = registerKey("CFDS");
    public static final String EVENT_AND_FORECAST_CONTRACTS = registerKey("EVENT_AND_FORECAST_CONTRACTS");
    public static final String EVENT_CONTRACTS = registerKey("EVENT_CONTRACTS");

    public static final String ORDER_TYPE  = registerKey("ORDER_TYPE");
    public static final String TIF  = registerKey("TIF");
    public static final String OUTSIDE_RTH  = registerKey("OUTSIDE_RTH");
    public static final String LIMIT_PRICE  = registerKey("LIMIT_PRICE");
    public static final String STOP_PRICE  = registerKey("STOP_PRICE");
    public static final String TRAILING_AMOUNT  = registerKey("TRAILING_AMOUNT");
    public static final String TRAILING_UNIT  = registerKey("TRAILING_UNIT");
    public static final String RELATIVE_OFFSET_AMOUNT  = registerKey("RELATIVE_OFFSET_AMOUNT");
    public static final String TOUCH_TRIGGER_PRICE  = registerKey("TOUCH_TRIGGER_PRICE");
    public static final String PROFIT_TAKER  = registerKey("PROFIT_TAKER");
    public static final String STOP_LOSS  = registerKey("STOP_LOSS");
    public static final String SIZE  = registerKey("SIZE");
    public static final String DISPLAY_SIZE  = registerKey("DISPLAY_SIZE");
    public static final String INVALID  = registerKey("INVALID");
    public static final String NONE  = registerKey("NONE");

    public static final String DAY  = registerKey("DAY");
    public static final String GTC  = registerKey("GTC");
    public static final String GTD  = registerKey("GTD");
    public static final String OPG  = registerKey("OPG");
    public static final String IOC  = registerKey("IOC");
    public static final String DTC  = registerKey("DTC");
    public static final String GTX  = registerKey("GTX");
    public static final String FOK  = registerKey("FOK");
    public static final String AUC  = registerKey("AUC");
    public static final String PAX  = registerKey("PAX");
    public static final String OVERNIGHT_TIF  = registerKey("OVERNIGHT_TIF");
    public static final String OVERNIGHT_PLUS_DAY_TIF  = registerKey("OVERNIGHT_PLUS_DAY_TIF");

    public static final String TRAILING  = registerKey("TRAILING");
    public static final String STOP_LIMIT  = registerKey("STOP_LIMIT");
    public static final String STOP  = registerKey("STOP");
    public static final String RELATIVE  = registerKey("RELATIVE");
    public static final String MARKET  = registerKey("MARKET");
    public static final String LIMIT  = registerKey("LIMIT");
    public static final String MARKET_ON_CLOSE  = registerKey("MARKET_ON_CLOSE");
    public static final String LIMIT_ON_CLOSE  = registerKey("LIMIT_ON_CLOSE");
    public static final String MARKET_IF_TOUCHED  = registerKey("MARKET_IF_TOUCHED");
    public static final String LIMIT_IF_TOUCHED  = registerKey("LIMIT_IF_TOUCHED");
    public static final String MARKET_PROTECT  = registerKey("MARKET_PROTECT");
    public static final String STOP_PROTECTION  = registerKey("STOP_PROTECTION");
    public static final String TRAIL_LIMIT  = registerKey("TRAIL_LIMIT");
    public static final String TRAIL  = registerKey("TRAIL");

    public static final String STREAMING  = registerKey("STREAMING");
    public static final String MIDPRICE  = registerKey("MIDPRICE");
    public static final String INCOMPLETE = registerKey("INCOMPLETE");
    public static final String NO_VDR = registerKey("NO_VDR");

    public static final String DELTA = registerKey("DELTA");
    public static final String GAMMA = registerKey("GAMMA");
    public static final String VEGA = registerKey("VEGA");
    public static final String THETA = registerKey("THETA");
    public static final String RHO = registerKey("RHO");

    public static final String OK = registerKey("Ok");
    public static final String YES = registerKey("Yes");
    public static final String NO = registerKey("No");
    public static final String ACCEPT = registerKey("Accept");
    public static final String DECLINE = registerKey("Decline");
    public static final String CONFIRM = registerKey("Confirm");
    public static final String CANCEL = registerKey("Cancel");
    /**
     * Keys may contain spaces; the translator must hold them exactly as written.
     */
    public static final String ACCEPT_AND_CONTINUE = registerKey("Accept and Continue");

    public static final String EQUAL_QUANTITY = registerKey("EQUAL_QUANTITY");
    public static final String AVAILABLE_EQUITY = registerKey("AVAILABLE_EQUITY");
    public static final String ALLOCATION_PCT_CHANGE = registerKey("ALLOCATION_PCT_CHANGE");
    public static final String NET_LIQ = registerKey("NET_LIQ");
    public static final String ALL_ACCOUNTS = registerKey("ALL_ACCOUNTS");
    public static final String DEMO_SYSTEM = registerKey("Demo System");
    public static final String SIMULATED_TRADING = registerKey("Simulated Trading");

    // Token protocol translations.
    public static final String IB_TOKEN_PROTOCOL_NAME_3 = registerKey("IB_TOKEN_PROTOCOL_NAME_3");
    public static final String IB_TOKEN_PROTOCOL_NAME_4 = registerKey("IB_TOKEN_PROTOCOL_NAME_4");
    public static final String IB_TOKEN_PROTOCOL_NAME_4_1 = registerKey("IB_TOKEN_PROTOCOL_NAME_4_1");
    public static final String IB_TOKEN_PROTOCOL_NAME_4_2 = registerKey("IB_TOKEN_PROTOCOL_NAME_4_2");
    public static final String IB_TOKEN_PROTOCOL_NAME_5 = registerKey("IB_TOKEN_PROTOCOL_NAME_5");
    public static final String IB_TOKEN_PROTOCOL_NAME_5_1 = registerKey("IB_TOKEN_PROTOCOL_NAME_5_1");
    public static final String IB_TOKEN_PROTOCOL_NAME_5_2A = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2a");
    public static final String IB_TOKEN_PROTOCOL_NAME_5_2I = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2i");
    public static final String IB_TOKEN_PROTOCOL_NAME_6 = registerKey("IB_TOKEN_PROTOCOL_NAME_6");

    public static final String IB_TOKEN_PROTOCOL_NAME_5_2I_WHITE_LABEL = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2i_WHITE_LABEL");
    public static final String IB_TOKEN_PROTOCOL_NAME_5_2A_WHITE_LABEL = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2a_WHITE_LABEL");

    public static final String PERFORMANCE_DETAILS = registerKey("PERFORMANCE_DETAILS");


    public static final String ACCOUNT = registerKey("ACCOUNT");
    public static final String MODEL = registerKey("MODEL");
    public static final String GROUP = registerKey("GROUP");
    public static final String PROFILE = registerKey("PROFILE");

// Market open / closed
    public static final String MARKET_OPEN = registerKey("MARKET_OPEN");
    public static final String MARKET_CLOSED = registerKey("MARKET_CLOSED");
    public static final String OVERNIGHT_TRADING = registerKey("OVERNIGHT_TRADING");
    public static final String RECURRING_INVESTMENTS = registerKey("RECURRING_INVESTMENTS");


    public static final String CQE_SWITCH_TO_RW_DLG_TITLE = registerKey("CQE_SWITCH_TO_RW_DLG_TITLE");
    public static final String CQE_SWITCH_TO_RW_DLG_MESSAGE = registerKey("CQE_SWITCH_TO_RW_DLG_MESSAGE");
    public static final String CQE_SWITCH_TO_RW_POSITIVE_BTN = registerKey("CQE_SWITCH_TO_RW_POSITIVE_BTN");
    public static final String CQE_SWITCH_TO_RW_NEGATIVE_BTN = registerKey("CQE_SWITCH_TO_RW_NEGATIVE_BTN");

    public static final String LIMIT_ORDER = registerKey("LIMIT_ORDER");
    public static final String MARKET_ORDER = registerKey("MARKET_ORDER");

    /**
     * Static initialisers run in text order, so this block runs after every key field above has
     * been registered.
     */
    static
    {
        // Installs fallback strings so lookups work before setPlatform is called.
        UiStrings.fallbackStrings = UiStrings2.getStrings();
        replacements = BrandConfig.getReplacements();
    }

    /**
     * Returns the key unchanged, so a field can be declared and registered in one expression; a
     * duplicate key is added again.
     */
    public static String registerKey(String key) {
        registry.addItem(key);
        return key;
    }

    /**
     * Replaces every placeholder from the map in the template; the map's iteration order decides
     * the outcome when replacements overlap.
     */
    public static String expandTemplate(final String template) {
        final StringBuilder builder = new StringBuilder(template);
        for (Map.Entry e : (Set<Map.Entry>) replacements.entrySet())
            CoreUtils.replaceAllIn(builder, (String) e.getKey(), (String) e.getValue());
        return builder.toString();
    }

    /**
     * Each argument is both the text searched for and the key looked up in the replacement map; a
     * missing key still takes part, with whatever sanitize returns.
     */
    public static String expandArgs(final String template, String... keys) {
        final StringBuilder builder = new StringBuilder(template);
        for (String k : keys)
            CoreUtils.replaceAllIn(builder, k, getTemplate(k));
        return builder.toString();
    }

    public static StringTable fallbackStrings;

    public static String get(String key) {
        return translate(key, false);
    }

    /**
     * A blank key skips both lookups. A missing platform value falls back to the table, and each
     * miss is logged.
     */
    public static String translate(String key, boolean format) {
        String val = null;
        if (CoreUtils.isNotBlank(key)) {
            if (platformTranslator != null) {
                val = (format ? platformTranslator.getFormatted(key) : platformTranslator.get(key));
                if (val == null)
                    MessageUtils.logError("no platform string translation for key='" + key + "'");
            }
            if (val == null && fallbackStrings != null) {
                val = (String) fallbackStrings.get(key);
                if (val == null)
                    MessageUtils.logError("no string translation for key='" + key + "'");
            }
        }
        // Every result goes through sanitize, including the null produced when both lookups fail.
        return CoreUtils.sanitize(val);
    }

    /**
     * Uses only the platform translator; the fallback table is never tried, so this returns null
     * before setPlatform.
     */
    public static String translateFormat(String key, boolean formatWithParams, Object... params)
    {
        String val = null;
        if (platformTranslator != null)
        {
            // true uses format; false uses formatOrDefault.
            val = formatWithParams
                ? platformTranslator.format(key, params)
                : platformTranslator.formatOrDefault(key, params);
            if (val == null)
            {
                MessageUtils.logError("no platform string translation for key='" + key + "'");
            }
        }
        return val;
    }

    public static String format(String key, Object... params)
    {
        return translateFormat(key, /*format with params*/ false, params);
    }

    /**
     * Looks in the replacement map, not in translations; a missing key passes null to sanitize.
     */
    public static String getTemplate(String key) {
        return CoreUtils.sanitize((String) replacements.get(key));
    }

    /**
     * Once a platform is set the fallback table is dropped, so later misses are looked up on the
     * platform only.
     */
    public static void setPlatform(Translator translator) {
        platformTranslator = translator;
        fallbackStrings = null;
        // The leading space lets the support text be appended straight after preceding words in
        // templates.
        final String support = " " + AndroidResources.getString(StringIds2.support_contacts);
        BrandConfig.putReplacement("${support_contacts}", support);
    }

    /**
     * Every "%s" is replaced with arg; returns an empty string when value is empty or arg is null.
     */
    public static String replaceArg(final String value, String arg) { // replace an arg in a format specification
        if (CoreUtils.isEmpty(value) || arg == null)
            return "";
        else return value.replace("%s", arg);
    }

    /**
     * Does nothing until a platform translator is set; then logs each registered key that it
     * lacks.
     */
    public static void checkResources() {
        if (platformTranslator != null) {
            for (Enumeration enumeration = UiStrings.registry.elements(); enumeration.hasMoreElements(); ) {
                String key = (String) enumeration.nextElement();
                if (platformTranslator.get(key) == null) {
                    MessageUtils.logError("no resource for key '" + key + "' found in platform lang");
                }
            }
        }
    }
}
