/*
 * Holds the UI string keys and resolves them to text. Each key constant is created by registerKey,
 * which records it in registry so that checkResources can later report keys the platform
 * translator lacks. Alias constants reuse an existing key's String and are not recorded again. get
 * and translate try the platform Translator and then the fallback properties loaded in the static
 * block; setPlatform drops that fallback and adds the support contacts replacement.
 * expandTemplate, expandArgs and getTemplate substitute brand placeholders from the replacements
 * map.
 */
package app.strings;

import app.compat.AndroidResources;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.webapp.ParsedProperties;

import res.StringIds2;

import text.CoreUtils;

import utils.MessageUtils;
import utils.StringVector;

/**
 * Every member is static, and because the class is abstract it cannot be instantiated directly.
 */
public abstract class UiStrings {
    /**
     * Assigned by setPlatform and public, so it can also be set directly. While it is null,
     * translate reads only fallbackStrings, translateFormat returns null and checkResources does
     * nothing.
     */
    public static Translator platformTranslator;
    /**
     * Must stay declared above the key constants. Static initializers run in textual order, so
     * every registerKey call below needs registry already built; moved lower, the first call would
     * hit a null registry and throw NullPointerException during class initialization.
     */
    public static final StringVector registry = new StringVector();
    /**
     * Assigned in the static block, which runs after every key initializer, so no key initializer
     * may call expandTemplate or getTemplate. Entries are cast to String when read, so a
     * non-String key or value would throw ClassCastException in expandTemplate or getTemplate.
     */
    public static final HashMap replacements;

    /**
     * Each constant's value is exactly the literal passed to registerKey. Translators receive that
     * text, not the field name, so renaming a field leaves lookups unchanged, while editing a
     * literal changes the key looked up and the entry checkResources reports.
     */
    public static final String BALANCES = registerKey("BALANCES");
    public static final String CLICK_TO_CREATE_SCANNER = registerKey("CLICK_TO_CREATE_SCANNER");
    public static final String FUNDS = registerKey("FUNDS");
    public static final String BONDS = registerKey("BONDS");
    public static final String CRYPTO = registerKey("CRYPTO");
    public static final String LOADING = registerKey("LOADING");
    /**
     * LOADING and LOADING_DOTTED are separate keys, each needing its own translation; the aliases
     * LOADING_KEY and loadingText below both resolve to LOADING.
     */
    public static final String LOADING_DOTTED = registerKey("LOADING_DOTTED");
    public static final String MARGINS = registerKey("MARGINS");
    public static final String MKT_VALUE = registerKey("MKT_VALUE");
    public static final String SCANNER_NAME = registerKey("SCANNER_NAME");
    public static final String UNKNOWN = registerKey("UNKNOWN");
    /**
     * UNKNOWN_ERROR is also reached through the alias ERROR_UNKNOWN further down, so changing this
     * literal changes both names.
     */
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
     * The key text here is the mixed-case "PnL" rather than the field name, and the alias
     * PNL_LABEL below carries the same text.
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
     * From COMBO to STRUCTURED_PRODUCT the literals are mixed case, e.g. COMBO registers "Combo",
     * so resources must be stored under those exact texts.
     */
    public static final String COMBO = registerKey("Combo");
    public static final String OPTION_CHAIN_COMBO_BUILDER = registerKey("Option_Chain_Combo_Builder");
    public static final String OPTION_CHAIN_STRATEGY = registerKey("Option_Chain_Strategy");
    public static final String FUTURES_OPTION_CHAIN_SPREADS = registerKey("Futures_Option_Chain_Spreads");
    public static final String STRUCTURED_PRODUCT = registerKey("Structured_Product");
    public static final String COMBO_LEGS = registerKey("COMBO_LEGS");
    public static final String STK = registerKey("STK");
    /**
     * BUY and SELL are aliased below by BUY_LABEL and SELL_LABEL, while BUY_SECONDARY_LABEL,
     * BUY_TERTIARY_LABEL and their SELL counterparts register keys of their own.
     */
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
    /**
     * LOGIN_FAILED is aliased by ERROR_GENERAL_LOGIN_FAILED, and CONNECTION_LOST just above by
     * ERROR_CONNECTION_LOST, so each pair shares one translation.
     */
    public static final String LOGIN_FAILED = registerKey("LOGIN_FAILED");
    public static final String CONNECTION_LOST = registerKey("CONNECTION_LOST");
    public static final String UNABLE_TO_ESTABLISH_SECURE_CONNECT = registerKey("UNABLE_TO_ESTABLISH_SECURE_CONNECT");
    /**
     * The two certificate keys are aliased below, the not-yet-valid one by
     * ERROR_CERTIFICATE_INVALID and the expired one by ERROR_CERTIFICATE_EXPIRED.
     */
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
    /**
     * BUY_ and SELL_ differ from BUY and SELL only by the trailing underscore, and that underscore
     * is part of the key text, so they are four distinct registry entries.
     */
    public static final String BUY_ = registerKey("BUY_");
    public static final String SELL_ = registerKey("SELL_");
    public static final String CANCEL_ORDER_AT_PRICE = registerKey("CANCEL_ORDER_AT_PRICE");
    /**
     * This key backs two aliases below, ERROR_INVALID_CREDENTIALS and INVALID_CREDENTIALS; the
     * _RESET_PWD variant on the next line is a separate key.
     */
    public static final String INVALID_USR_OR_PWD = registerKey("INVALID_USR_OR_PWD");
    public static final String INVALID_USR_OR_PWD_RESET_PWD = registerKey("INVALID_USR_OR_PWD_RESET_PWD");
    public static final String AUTH_ERROR = registerKey("AUTH_ERROR");
    public static final String DISCONNECTED_BY_CONCURRENT = registerKey("DISCONNECTED_BY_CONCURRENT");
    public static final String NSE_USER_REQUIRES_SSL = registerKey("NSE_USER_REQUIRES_SSL");
    public static final String UNRLEALIZED_P_L = registerKey("UNRLEALIZED_P_L");
    /**
     * PROD_PAPER_INVALID_CHOICE is aliased by INVALID_PROD_CHOICE, and NSE_USER_REQUIRES_SSL just
     * above by NSE_SSL_REQUIRED.
     */
    public static final String PROD_PAPER_INVALID_CHOICE = registerKey("PROD_PAPER_INVALID_CHOICE");
    public static final String NO_PAPER_MAPPING = registerKey("NO_PAPER_MAPPING");
    public static final String MULTIPLE_PAPER_ERROR = registerKey("MULTIPLE_PAPER_ERROR");
    public static final String PAPER_TRADING_NOT_ALLOWED = registerKey("PAPER_TRADING_NOT_ALLOWED");

    /**
     * PROD_INVALID_FOR_PREVIEW and the later PROD_INVALID_FOR_PAPER are unrelated registrations
     * that need separate resources.
     */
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
    /**
     * Singular and plural forms are separate keys. The alias block maps the *_LABEL names to the
     * singular (STOCK_LABEL is STOCK) and the *_ALT_LABEL names to the plural (STOCK_ALT_LABEL is
     * STOCKS); INDEX, WARRANT, COMMODITY and FOREX follow the same pattern.
     */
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
    /**
     * TIF here is a single key; the per-value texts are the plain keys starting at DAY and the
     * TIF_ keys in the alias block.
     */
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

    /**
     * DAY through PAX are separate keys from TIF_DAY through TIF_PAX further down. Translating one
     * set does not cover the other, and checkResources reports each set on its own.
     */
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

    /**
     * These order-type keys differ from the camel-case ones below: STOP_LIMIT registers
     * "STOP_LIMIT", StopLimit registers "StopLimit", and MARKET_ON_CLOSE and MktOnClose are
     * likewise two entries.
     */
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

    /**
     * From OK to ACCEPT_AND_CONTINUE the literals are title case, and "Accept and Continue"
     * contains spaces; the translator receives them exactly so. CANCEL is aliased by CANCEL_BUTTON
     * further down.
     */
    public static final String OK = registerKey("Ok");
    public static final String YES = registerKey("Yes");
    public static final String NO = registerKey("No");
    public static final String ACCEPT = registerKey("Accept");
    public static final String DECLINE = registerKey("Decline");
    public static final String CONFIRM = registerKey("Confirm");
    public static final String CANCEL = registerKey("Cancel");
    public static final String ACCEPT_AND_CONTINUE = registerKey("Accept and Continue");

    public static final String EQUAL_QUANTITY = registerKey("EQUAL_QUANTITY");
    public static final String AVAILABLE_EQUITY = registerKey("AVAILABLE_EQUITY");
    public static final String ALLOCATION_PCT_CHANGE = registerKey("ALLOCATION_PCT_CHANGE");
    public static final String NET_LIQ = registerKey("NET_LIQ");
    public static final String ALL_ACCOUNTS = registerKey("ALL_ACCOUNTS");
    /**
     * These two literals also contain spaces, so a resource key for them must keep the space.
     */
    public static final String DEMO_SYSTEM = registerKey("Demo System");
    public static final String SIMULATED_TRADING = registerKey("Simulated Trading");

    // Token protocol translations.
    public static final String IB_TOKEN_PROTOCOL_NAME_3 = registerKey("IB_TOKEN_PROTOCOL_NAME_3");
    public static final String IB_TOKEN_PROTOCOL_NAME_4 = registerKey("IB_TOKEN_PROTOCOL_NAME_4");
    public static final String IB_TOKEN_PROTOCOL_NAME_4_1 = registerKey("IB_TOKEN_PROTOCOL_NAME_4_1");
    public static final String IB_TOKEN_PROTOCOL_NAME_4_2 = registerKey("IB_TOKEN_PROTOCOL_NAME_4_2");
    public static final String IB_TOKEN_PROTOCOL_NAME_5 = registerKey("IB_TOKEN_PROTOCOL_NAME_5");
    public static final String IB_TOKEN_PROTOCOL_NAME_5_1 = registerKey("IB_TOKEN_PROTOCOL_NAME_5_1");
    /**
     * The literal keeps a lowercase suffix letter, "…_5_2a", though the field name ends in an
     * uppercase A; the same holds for _5_2I here and for both WHITE_LABEL variants.
     */
    public static final String IB_TOKEN_PROTOCOL_NAME_5_2A = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2a");
    public static final String IB_TOKEN_PROTOCOL_NAME_5_2I = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2i");
    public static final String IB_TOKEN_PROTOCOL_NAME_6 = registerKey("IB_TOKEN_PROTOCOL_NAME_6");

    /**
     * The WHITE_LABEL variants register their own keys, so the plain _5_2a and _5_2i translations
     * do not cover them.
     */
    public static final String IB_TOKEN_PROTOCOL_NAME_5_2I_WHITE_LABEL = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2i_WHITE_LABEL");
    public static final String IB_TOKEN_PROTOCOL_NAME_5_2A_WHITE_LABEL = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2a_WHITE_LABEL");

    public static final String PERFORMANCE_DETAILS = registerKey("PERFORMANCE_DETAILS");


    /**
     * These four keys back the aliases TYPE_ACCOUNT, TYPE_MODEL, TYPE_GROUP and TYPE_PROFILE,
     * while TYPE_NAME and TYPE_OTHER register their own keys.
     */
    public static final String ACCOUNT = registerKey("ACCOUNT");
    public static final String MODEL = registerKey("MODEL");
    public static final String GROUP = registerKey("GROUP");
    public static final String PROFILE = registerKey("PROFILE");

// Market open / closed
    public static final String MARKET_OPEN = registerKey("MARKET_OPEN");
    public static final String MARKET_CLOSED = registerKey("MARKET_CLOSED");
    public static final String OVERNIGHT_TRADING = registerKey("OVERNIGHT_TRADING");
    /**
     * RECURRING_INVESTMENTS is aliased by RECURRING_INVEST below.
     */
    public static final String RECURRING_INVESTMENTS = registerKey("RECURRING_INVESTMENTS");


    public static final String CQE_SWITCH_TO_RW_DLG_TITLE = registerKey("CQE_SWITCH_TO_RW_DLG_TITLE");
    public static final String CQE_SWITCH_TO_RW_DLG_MESSAGE = registerKey("CQE_SWITCH_TO_RW_DLG_MESSAGE");
    public static final String CQE_SWITCH_TO_RW_POSITIVE_BTN = registerKey("CQE_SWITCH_TO_RW_POSITIVE_BTN");
    public static final String CQE_SWITCH_TO_RW_NEGATIVE_BTN = registerKey("CQE_SWITCH_TO_RW_NEGATIVE_BTN");

    /**
     * These two keys back the aliases Limit and Market below and are distinct from the LIMIT and
     * MARKET keys above.
     */
    public static final String LIMIT_ORDER = registerKey("LIMIT_ORDER");
    public static final String MARKET_ORDER = registerKey("MARKET_ORDER");

    // ---- P2: keys added for the code that uses them ----
    // Keys the code uses under these names. A name that stands for an existing key holds that key.
    public static final String ALL = ALL_ACCOUNTS;
    /**
     * ALL_GROUP registers its own key even though ALL, on the line above, names ALL_ACCOUNTS; the
     * two need separate translations.
     */
    public static final String ALL_GROUP = registerKey("ALL_GROUP");
    public static final String ANY_ACCOUNT = registerKey("ANY_ACCOUNT");
    public static final String ASSET_LABEL = registerKey("ASSET_LABEL");
    /**
     * An alias reuses the String object of the constant it names and skips registerKey, so
     * registry holds that key once. The named constant must be declared above the alias, because
     * Java rejects a simple-name forward reference in a static initializer.
     */
    public static final String ASSIGNED_LABEL = ASSIGNED;
    public static final String AUTH_PREFIX = registerKey("AUTH_PREFIX");
    public static final String AUTOEXERCISE_LABEL = AUTOEXERCISE;
    public static final String BAG_LABEL = registerKey("BAG_LABEL");
    /**
     * BALANCE resolves to the plural key BALANCES, and BOND_LABEL two lines below resolves to
     * BONDS.
     */
    public static final String BALANCE = BALANCES;
    public static final String BAR_CHART = BAR;
    public static final String BOND_LABEL = BONDS;
    public static final String BUY_LABEL = BUY;
    public static final String BUY_SECONDARY_LABEL = registerKey("BUY_SECONDARY_LABEL");
    public static final String BUY_TERTIARY_LABEL = registerKey("BUY_TERTIARY_LABEL");
    public static final String CALL_LABEL = CALL;
    public static final String CANCEL_BUTTON = CANCEL;
    /**
     * CANCEL_BUTTON resolves to "Cancel" while CANCEL_LABEL resolves to "CANCEL_LABEL", so the two
     * can show different text.
     */
    public static final String CANCEL_LABEL = registerKey("CANCEL_LABEL");
    public static final String CANDLE_CHART = CANDLE;
    public static final String CFD_ALT_LABEL = CFDS;
    public static final String CLOSE_KEY = registerKey("CLOSE_KEY");
    public static final String CLOSE_MESSAGE = registerKey("CLOSE_MESSAGE");
    public static final String CLOSE_TOPIC = registerKey("CLOSE_TOPIC");
    public static final String COMMODITY_ALT_LABEL = COMMODITIES;
    public static final String COMMODITY_LABEL = COMMODITY;
    public static final String CONDITION_TYPE_FIVE = registerKey("CONDITION_TYPE_FIVE");
    public static final String CONDITION_TYPE_FIVE_DESCRIPTION = registerKey("CONDITION_TYPE_FIVE_DESCRIPTION");
    public static final String CONDITION_TYPE_FOUR = registerKey("CONDITION_TYPE_FOUR");
    public static final String CONDITION_TYPE_ONE = registerKey("CONDITION_TYPE_ONE");
    public static final String CONDITION_TYPE_ONE_DESCRIPTION = registerKey("CONDITION_TYPE_ONE_DESCRIPTION");
    public static final String CONDITION_TYPE_SEVEN = registerKey("CONDITION_TYPE_SEVEN");
    public static final String CONDITION_TYPE_SIX = registerKey("CONDITION_TYPE_SIX");
    public static final String CONDITION_TYPE_THREE = registerKey("CONDITION_TYPE_THREE");
    public static final String CONDITION_TYPE_TWO = registerKey("CONDITION_TYPE_TWO");
    public static final String CONFIRM_BUTTON = CONFIRM;
    public static final String CONFIRM_TITLE = registerKey("CONFIRM_TITLE");
    public static final String CONNECTION_ID_SUFFIX = registerKey("CONNECTION_ID_SUFFIX");
    public static final String CONNECTION_NAME = registerKey("CONNECTION_NAME");
    public static final String CRYPTO_LABEL = CRYPTO;
    public static final String DAYS_TO_LTD_LABEL = registerKey("DAYS_TO_LTD_LABEL");
    public static final String DEFAULT_COLUMN = registerKey("DEFAULT_COLUMN");
    public static final String DEFAULT_HOST = registerKey("DEFAULT_HOST");
    public static final String DEFAULT_NAME = registerKey("DEFAULT_NAME");
    public static final String DIVEST_LABEL = DIVEST;
    /**
     * Each ERROR_ name from here through ERROR_UNKNOWN reuses an earlier key, except
     * ERROR_INTERNAL, which registers its own.
     */
    public static final String ERROR_CERTIFICATE_EXPIRED = CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF;
    public static final String ERROR_CERTIFICATE_INVALID = CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF;
    public static final String ERROR_CONCURRENT_SESSION = DISCONNECTED_BY_CONCURRENT;
    public static final String ERROR_CONNECTION_LOST = CONNECTION_LOST;
    public static final String ERROR_GENERAL_LOGIN_FAILED = LOGIN_FAILED;
    public static final String ERROR_INCORRECT_MOBILE_AUTH_CODE = INCORRECT_MOBILE_AUTH_APP_CODE;
    public static final String ERROR_INCORRECT_SECURITY_CODE = INCORRECT_SECURITY_CODE;
    public static final String ERROR_INTERNAL = registerKey("ERROR_INTERNAL");
    public static final String ERROR_INVALID_CREDENTIALS = INVALID_USR_OR_PWD;
    /**
     * ERROR_READ_ONLY_FAILED resolves to the EXPRESS_LOGIN_FAILED key, not to a key of its own.
     */
    public static final String ERROR_READ_ONLY_FAILED = EXPRESS_LOGIN_FAILED;
    public static final String ERROR_SECURE_CONNECT_FAILED = UNABLE_TO_ESTABLISH_SECURE_CONNECT;
    public static final String ERROR_SECURITY_CODE_CARD_EXPIRED = SECURE_CODE_CARD_HAS_EXPIRED;
    public static final String ERROR_TST_FAILED = TST_LOGIN_FAILED;
    public static final String ERROR_UNKNOWN = UNKNOWN_ERROR;
    public static final String EXCHANGE_LABEL = registerKey("EXCHANGE_LABEL");
    public static final String EXCHANGE_SECONDARY_LABEL = registerKey("EXCHANGE_SECONDARY_LABEL");
    public static final String EXERCISE_LABEL = EXERCISE;
    public static final String EXERCISE_SECONDARY_LABEL = registerKey("EXERCISE_SECONDARY_LABEL");
    public static final String EXPIRED_LABEL = EXPIRED;
    public static final String FIRST_KEY = registerKey("FIRST_KEY");
    public static final String FLAGGED_ORDER_LABEL = registerKey("FLAGGED_ORDER_LABEL");
    public static final String FOREX_ALT_LABEL = FOREX_CONTRACTS;
    public static final String FOREX_LABEL = FOREX;
    public static final String FUND_LABEL = registerKey("FUND_LABEL");
    public static final String FUTURES_LABEL = FUTURES;
    public static final String FUTURES_NAME = registerKey("FUTURES_NAME");
    public static final String FUTURES_OPTIONS_LABEL = FUTURES_OPTIONS;
    public static final String FUTURES_OPTIONS_LEGACY_NAME = registerKey("FUTURES_OPTIONS_LEGACY_NAME");
    public static final String FUTURES_OPTIONS_MODERN_NAME = registerKey("FUTURES_OPTIONS_MODERN_NAME");
    public static final String FUTURES_OPTIONS_NAME = registerKey("FUTURES_OPTIONS_NAME");
    public static final String GENERIC_ERROR = registerKey("GENERIC_ERROR");
    public static final String INDEX_ALT_LABEL = INDEXES;
    public static final String INDEX_LABEL = INDEX;
    public static final String INTENT_TO_DELIVER_LABEL = INTENT_TO_DELIVER;
    public static final String INTENT_TO_RECEIVE_LABEL = INTENT_TO_RECEIVE;
    public static final String INVALID_CREDENTIALS = INVALID_USR_OR_PWD;
    public static final String INVALID_PROD_CHOICE = PROD_PAPER_INVALID_CHOICE;
    public static final String INVEST_LABEL = INVEST;
    public static final String IOPT_LABEL = registerKey("IOPT_LABEL");
    public static final String KEY = registerKey("KEY");
    public static final String LABEL_CODE_B = registerKey("LABEL_CODE_B");
    public static final String LABEL_CODE_C = registerKey("LABEL_CODE_C");
    public static final String LABEL_CODE_F = registerKey("LABEL_CODE_F");
    public static final String LABEL_CODE_M = registerKey("LABEL_CODE_M");
    public static final String LABEL_CODE_N = registerKey("LABEL_CODE_N");
    public static final String LABEL_CODE_P = registerKey("LABEL_CODE_P");
    public static final String LABEL_CODE_V = registerKey("LABEL_CODE_V");
    public static final String LABEL_CODE_Y = registerKey("LABEL_CODE_Y");
    public static final String LAPSE_LABEL = LAPSE;
    public static final String LEGS_PAGE_TITLE = registerKey("LEGS_PAGE_TITLE");
    public static final String LINE_CHART = LINE;
    public static final String LINK_TEMPLATE = registerKey("LINK_TEMPLATE");
    public static final String LOADING_KEY = LOADING;
    /**
     * Limit and Market resolve to LIMIT_ORDER and MARKET_ORDER, while LimitDisplayName,
     * LimitIfTouched, LimitOnClose and the Market* names each register their own key.
     */
    public static final String Limit = LIMIT_ORDER;
    public static final String LimitDisplayName = registerKey("LimitDisplayName");
    public static final String LimitIfTouched = registerKey("LimitIfTouched");
    public static final String LimitOnClose = registerKey("LimitOnClose");
    public static final String MARKET_VALUE_LABEL = MKT_VALUE;
    public static final String MKT_DATA_BOOK = registerKey("MKT_DATA_BOOK");
    /**
     * MKT_DATA_DELAYED and MKT_DATA_FROZEN are separate keys from DELAYED and FROZEN declared
     * earlier.
     */
    public static final String MKT_DATA_DELAYED = registerKey("MKT_DATA_DELAYED");
    public static final String MKT_DATA_DISPLAY = registerKey("MKT_DATA_DISPLAY");
    public static final String MKT_DATA_FROZEN = registerKey("MKT_DATA_FROZEN");
    public static final String MKT_DATA_INDICATIVE = registerKey("MKT_DATA_INDICATIVE");
    public static final String MKT_DATA_NOT_AVAILABLE = registerKey("MKT_DATA_NOT_AVAILABLE");
    public static final String MKT_DATA_PAPER = registerKey("MKT_DATA_PAPER");
    public static final String MKT_DATA_PROFESSIONAL = registerKey("MKT_DATA_PROFESSIONAL");
    public static final String MKT_DATA_RESTRICTED = registerKey("MKT_DATA_RESTRICTED");
    public static final String MKT_DATA_SNAPSHOT = registerKey("MKT_DATA_SNAPSHOT");
    public static final String MKT_DATA_VIRTUAL = registerKey("MKT_DATA_VIRTUAL");
    public static final String MKT_DATA_ZERO = registerKey("MKT_DATA_ZERO");
    public static final String Market = MARKET_ORDER;
    public static final String MarketDisplayName = registerKey("MarketDisplayName");
    public static final String MarketIfTouched = registerKey("MarketIfTouched");
    public static final String Midprice = registerKey("Midprice");
    /**
     * MktOnClose and MktProtect register camel-case texts unrelated to MARKET_ON_CLOSE and
     * MARKET_PROTECT.
     */
    public static final String MktOnClose = registerKey("MktOnClose");
    public static final String MktProtect = registerKey("MktProtect");
    public static final String NETTING_LABEL = NETTING;
    public static final String NETWORK_LOST = registerKey("NETWORK_LOST");
    public static final String NOTICE_MESSAGE = registerKey("NOTICE_MESSAGE");
    public static final String NO_ROWS_KEY = registerKey("NO_ROWS_KEY");
    public static final String NSE_SSL_REQUIRED = NSE_USER_REQUIRES_SSL;
    public static final String OPEN_LINK_BUTTON = registerKey("OPEN_LINK_BUTTON");
    public static final String OPTIONS_LABEL = OPTIONS;
    public static final String OPTIONS_LEGACY_NAME = registerKey("OPTIONS_LEGACY_NAME");
    public static final String OPTIONS_MODERN_NAME = registerKey("OPTIONS_MODERN_NAME");
    public static final String OPTIONS_NAME = registerKey("OPTIONS_NAME");
    public static final String ORDER_PREVIEW_FAILED = registerKey("ORDER_PREVIEW_FAILED");
    /**
     * PCT_CHANGE resolves to PERCENT_CHANGE, and MARKET_VALUE_LABEL above resolves to MKT_VALUE.
     */
    public static final String PCT_CHANGE = PERCENT_CHANGE;
    public static final String PDF_SCANNER_BOND = registerKey("PDF_SCANNER_BOND");
    public static final String PDF_SCANNER_FOREX = registerKey("PDF_SCANNER_FOREX");
    public static final String PDF_SCANNER_FUTURE = registerKey("PDF_SCANNER_FUTURE");
    public static final String PDF_SCANNER_INDEX = registerKey("PDF_SCANNER_INDEX");
    public static final String PDF_SCANNER_OPTION = registerKey("PDF_SCANNER_OPTION");
    public static final String PDF_SCANNER_STOCK = registerKey("PDF_SCANNER_STOCK");
    public static final String PNL_LABEL = PNL;
    public static final String PRICE_TYPE_ACTIVE = registerKey("PRICE_TYPE_ACTIVE");
    public static final String PRICE_TYPE_CANCELLED = registerKey("PRICE_TYPE_CANCELLED");
    public static final String PRICE_TYPE_EXPIRED = registerKey("PRICE_TYPE_EXPIRED");
    public static final String PRICE_TYPE_FILLED = registerKey("PRICE_TYPE_FILLED");
    public static final String PRICE_TYPE_NEW = registerKey("PRICE_TYPE_NEW");
    public static final String PRICE_TYPE_NONE = registerKey("PRICE_TYPE_NONE");
    public static final String PRICE_TYPE_PENDING = registerKey("PRICE_TYPE_PENDING");
    public static final String PRICE_TYPE_REJECTED = registerKey("PRICE_TYPE_REJECTED");
    /**
     * Separate from PROD_INVALID_FOR_PREVIEW and from the PROD_PAPER_INVALID_CHOICE key behind
     * INVALID_PROD_CHOICE.
     */
    public static final String PROD_INVALID_FOR_PAPER = registerKey("PROD_INVALID_FOR_PAPER");
    public static final String PROGRESS_MESSAGE = registerKey("PROGRESS_MESSAGE");
    public static final String PUT_LABEL = PUT;
    public static final String REBALANCE_LABEL = REBALANCE_SHORT;
    public static final String RECURRING_INVEST = RECURRING_INVESTMENTS;
    public static final String REGISTRATION_MESSAGE = registerKey("REGISTRATION_MESSAGE");
    public static final String REQUEST_FAILED = registerKey("REQUEST_FAILED");
    public static final String REQUEST_TO_DELIVER_LABEL = REQUEST_TO_DELIVER;
    public static final String RESET_ERROR = registerKey("RESET_ERROR");
    public static final String Relative = registerKey("Relative");
    public static final String SECOND_KEY = registerKey("SECOND_KEY");
    public static final String SELL_LABEL = SELL;
    public static final String SELL_SECONDARY_LABEL = registerKey("SELL_SECONDARY_LABEL");
    public static final String SELL_TERTIARY_LABEL = registerKey("SELL_TERTIARY_LABEL");
    public static final String STOCK_ALT_LABEL = STOCKS;
    public static final String STOCK_LABEL = STOCK;
    public static final String SYMBOL_LABEL = registerKey("SYMBOL_LABEL");
    /**
     * StopLimit, StopMarket and StopProtect register camel-case texts, distinct from STOP_LIMIT,
     * STOP and STOP_PROTECTION above.
     */
    public static final String StopLimit = registerKey("StopLimit");
    public static final String StopMarket = registerKey("StopMarket");
    public static final String StopProtect = registerKey("StopProtect");
    /**
     * TIF_AUC through TIF_PAX are registered in their own right. TIF_OND and TIF_OVT have no plain
     * counterpart named the same way; the overnight keys above are OVERNIGHT_TIF and
     * OVERNIGHT_PLUS_DAY_TIF.
     */
    public static final String TIF_AUC = registerKey("TIF_AUC");
    public static final String TIF_DAY = registerKey("TIF_DAY");
    public static final String TIF_DTC = registerKey("TIF_DTC");
    public static final String TIF_FOK = registerKey("TIF_FOK");
    public static final String TIF_GTC = registerKey("TIF_GTC");
    public static final String TIF_GTD = registerKey("TIF_GTD");
    public static final String TIF_GTX = registerKey("TIF_GTX");
    public static final String TIF_IOC = registerKey("TIF_IOC");
    public static final String TIF_OND = registerKey("TIF_OND");
    public static final String TIF_OPG = registerKey("TIF_OPG");
    public static final String TIF_OVT = registerKey("TIF_OVT");
    public static final String TIF_PAX = registerKey("TIF_PAX");
    public static final String TYPE_ACCOUNT = ACCOUNT;
    public static final String TYPE_GROUP = GROUP;
    public static final String TYPE_MODEL = MODEL;
    public static final String TYPE_NAME = registerKey("TYPE_NAME");
    public static final String TYPE_OTHER = registerKey("TYPE_OTHER");
    public static final String TYPE_PROFILE = PROFILE;
    /**
     * TrailingLimit and TrailingMarket are distinct from TRAIL_LIMIT, TRAILING and TRAIL above.
     */
    public static final String TrailingLimit = registerKey("TrailingLimit");
    public static final String TrailingMarket = registerKey("TrailingMarket");
    public static final String WARNING_MESSAGE = registerKey("WARNING_MESSAGE");
    public static final String WARNING_TITLE = registerKey("WARNING_TITLE");
    public static final String WARRANT_ALT_LABEL = WARRANTS;
    public static final String WARRANT_LABEL = WARRANT;
    public static final String WILDCARD_HINT = registerKey("WILDCARD_HINT");
    /**
     * These literals are lowercase and snake case, exactly as the field names are written.
     */
    public static final String ask_side = registerKey("ask_side");
    public static final String bid_side = registerKey("bid_side");
    /**
     * loadingText and LOADING_KEY are both aliases of LOADING, so three field names share a single
     * registry entry.
     */
    public static final String loadingText = LOADING;
    public static final String scannersColumnTitle = registerKey("scannersColumnTitle");
    public static final String side_orders = registerKey("side_orders");

    // Keys that the platform translator (app.compat.PlatformLang) maps to string resources; the key text is the field name.
    public static final String A = registerKey("A");
    /**
     * Like every key above, each of these passes through registerKey, so checkResources reports
     * any that platformTranslator.get returns null for.
     */
    public static final String A0 = registerKey("A0");
    public static final String A1 = registerKey("A1");
    public static final String A2 = registerKey("A2");
    public static final String A3 = registerKey("A3");
    public static final String B = registerKey("B");
    public static final String B0 = registerKey("B0");
    public static final String B1 = registerKey("B1");
    public static final String B2 = registerKey("B2");
    public static final String B3 = registerKey("B3");
    public static final String C = registerKey("C");
    public static final String C0 = registerKey("C0");
    public static final String C1 = registerKey("C1");
    public static final String C2 = registerKey("C2");
    public static final String C3 = registerKey("C3");
    public static final String D = registerKey("D");
    public static final String D0 = registerKey("D0");
    public static final String D1 = registerKey("D1");
    public static final String D2 = registerKey("D2");
    public static final String D3 = registerKey("D3");
    public static final String E = registerKey("E");
    public static final String E0 = registerKey("E0");
    public static final String E1 = registerKey("E1");
    public static final String E2 = registerKey("E2");
    public static final String E3 = registerKey("E3");
    public static final String F = registerKey("F");
    public static final String F0 = registerKey("F0");
    public static final String F1 = registerKey("F1");
    public static final String F2 = registerKey("F2");
    public static final String F3 = registerKey("F3");
    public static final String G = registerKey("G");
    public static final String G0 = registerKey("G0");
    public static final String G1 = registerKey("G1");
    public static final String G2 = registerKey("G2");
    public static final String G3 = registerKey("G3");
    public static final String H = registerKey("H");
    public static final String H0 = registerKey("H0");
    public static final String H1 = registerKey("H1");
    public static final String H2 = registerKey("H2");
    public static final String H3 = registerKey("H3");
    public static final String I = registerKey("I");
    public static final String I0 = registerKey("I0");
    public static final String I1 = registerKey("I1");
    public static final String I2 = registerKey("I2");
    public static final String I3 = registerKey("I3");
    public static final String J = registerKey("J");
    public static final String J0 = registerKey("J0");
    public static final String J1 = registerKey("J1");
    public static final String J2 = registerKey("J2");
    public static final String J3 = registerKey("J3");
    public static final String K = registerKey("K");
    public static final String K0 = registerKey("K0");
    public static final String K2 = registerKey("K2");
    public static final String K3 = registerKey("K3");
    public static final String L = registerKey("L");
    public static final String L0 = registerKey("L0");
    public static final String L1 = registerKey("L1");
    public static final String L2 = registerKey("L2");
    public static final String L3 = registerKey("L3");
    public static final String M = registerKey("M");
    public static final String M0 = registerKey("M0");
    public static final String M1 = registerKey("M1");
    public static final String M2 = registerKey("M2");
    public static final String M3 = registerKey("M3");
    public static final String N = registerKey("N");
    public static final String N0 = registerKey("N0");
    public static final String N1 = registerKey("N1");
    public static final String N2 = registerKey("N2");
    public static final String N3 = registerKey("N3");
    public static final String O = registerKey("O");
    public static final String O0 = registerKey("O0");
    public static final String O1 = registerKey("O1");
    public static final String O2 = registerKey("O2");
    public static final String O3 = registerKey("O3");
    public static final String P = registerKey("P");
    public static final String P0 = registerKey("P0");
    public static final String P1 = registerKey("P1");
    public static final String P2 = registerKey("P2");
    public static final String P3 = registerKey("P3");
    public static final String Q = registerKey("Q");
    public static final String Q0 = registerKey("Q0");
    public static final String Q1 = registerKey("Q1");
    public static final String Q2 = registerKey("Q2");
    public static final String Q3 = registerKey("Q3");
    public static final String R = registerKey("R");
    public static final String R0 = registerKey("R0");
    public static final String R1 = registerKey("R1");
    public static final String R2 = registerKey("R2");
    public static final String R3 = registerKey("R3");
    public static final String S = registerKey("S");
    public static final String S0 = registerKey("S0");
    public static final String S1 = registerKey("S1");
    public static final String S2 = registerKey("S2");
    public static final String S3 = registerKey("S3");
    public static final String T = registerKey("T");
    public static final String T0 = registerKey("T0");
    public static final String T1 = registerKey("T1");
    public static final String T2 = registerKey("T2");
    public static final String T3 = registerKey("T3");
    public static final String U = registerKey("U");
    public static final String U0 = registerKey("U0");
    public static final String U1 = registerKey("U1");
    public static final String U2 = registerKey("U2");
    public static final String U3 = registerKey("U3");
    public static final String V = registerKey("V");
    public static final String V0 = registerKey("V0");
    public static final String V1 = registerKey("V1");
    public static final String V2 = registerKey("V2");
    public static final String V3 = registerKey("V3");
    public static final String W = registerKey("W");
    public static final String W0 = registerKey("W0");
    public static final String W1 = registerKey("W1");
    public static final String W2 = registerKey("W2");
    public static final String X = registerKey("X");
    public static final String X0 = registerKey("X0");
    public static final String X1 = registerKey("X1");
    public static final String X2 = registerKey("X2");
    public static final String Y = registerKey("Y");
    public static final String Y0 = registerKey("Y0");
    public static final String Y1 = registerKey("Y1");
    public static final String Y2 = registerKey("Y2");
    public static final String Z = registerKey("Z");
    public static final String Z0 = registerKey("Z0");
    public static final String Z1 = registerKey("Z1");
    public static final String Z2 = registerKey("Z2");
    /**
     * Lowercase literals are distinct strings from uppercase ones, so B and b, for instance, are
     * two separate registry entries.
     */
    public static final String a0 = registerKey("a0");
    public static final String a1 = registerKey("a1");
    public static final String a2 = registerKey("a2");
    public static final String a3 = registerKey("a3");
    public static final String b = registerKey("b");
    public static final String b0 = registerKey("b0");
    public static final String b1 = registerKey("b1");
    public static final String b2 = registerKey("b2");
    public static final String c = registerKey("c");
    public static final String c0 = registerKey("c0");
    public static final String c1 = registerKey("c1");
    public static final String c2 = registerKey("c2");
    public static final String c3 = registerKey("c3");
    public static final String d = registerKey("d");
    public static final String d0 = registerKey("d0");
    public static final String d1 = registerKey("d1");
    public static final String d2 = registerKey("d2");
    public static final String d3 = registerKey("d3");
    public static final String e = registerKey("e");
    /**
     * e0_3 and t2_3 register the texts "e0_3" and "t2_3" unchanged.
     */
    public static final String e0_3 = registerKey("e0_3");
    public static final String e1 = registerKey("e1");
    public static final String e2 = registerKey("e2");
    public static final String e3 = registerKey("e3");
    public static final String f = registerKey("f");
    public static final String f0 = registerKey("f0");
    public static final String f1 = registerKey("f1");
    public static final String f2 = registerKey("f2");
    public static final String f3 = registerKey("f3");
    public static final String g = registerKey("g");
    public static final String g0 = registerKey("g0");
    public static final String g1 = registerKey("g1");
    public static final String g2 = registerKey("g2");
    public static final String g3 = registerKey("g3");
    public static final String h = registerKey("h");
    public static final String h0 = registerKey("h0");
    public static final String h1 = registerKey("h1");
    public static final String h2 = registerKey("h2");
    public static final String h3 = registerKey("h3");
    public static final String i = registerKey("i");
    public static final String i0 = registerKey("i0");
    public static final String i1 = registerKey("i1");
    public static final String i2 = registerKey("i2");
    public static final String i3 = registerKey("i3");
    public static final String j = registerKey("j");
    public static final String j0 = registerKey("j0");
    public static final String j1 = registerKey("j1");
    public static final String j2 = registerKey("j2");
    public static final String j3 = registerKey("j3");
    public static final String k = registerKey("k");
    public static final String k0 = registerKey("k0");
    public static final String k1 = registerKey("k1");
    public static final String k2 = registerKey("k2");
    public static final String k3 = registerKey("k3");
    public static final String l = registerKey("l");
    public static final String l0 = registerKey("l0");
    public static final String l1 = registerKey("l1");
    public static final String l2 = registerKey("l2");
    public static final String l3 = registerKey("l3");
    public static final String m = registerKey("m");
    public static final String m0 = registerKey("m0");
    public static final String m1 = registerKey("m1");
    public static final String m2 = registerKey("m2");
    public static final String m3 = registerKey("m3");
    public static final String n = registerKey("n");
    public static final String n0 = registerKey("n0");
    public static final String n1 = registerKey("n1");
    public static final String n2 = registerKey("n2");
    public static final String n3 = registerKey("n3");
    public static final String o = registerKey("o");
    public static final String o0 = registerKey("o0");
    public static final String o1 = registerKey("o1");
    public static final String o2 = registerKey("o2");
    public static final String o3 = registerKey("o3");
    public static final String p = registerKey("p");
    public static final String p0 = registerKey("p0");
    public static final String p1 = registerKey("p1");
    public static final String p2 = registerKey("p2");
    public static final String p3 = registerKey("p3");
    public static final String q = registerKey("q");
    public static final String q0 = registerKey("q0");
    public static final String q1 = registerKey("q1");
    public static final String q2 = registerKey("q2");
    public static final String q3 = registerKey("q3");
    public static final String r = registerKey("r");
    public static final String r0 = registerKey("r0");
    public static final String r1 = registerKey("r1");
    public static final String r2 = registerKey("r2");
    public static final String r3 = registerKey("r3");
    public static final String s = registerKey("s");
    public static final String s0 = registerKey("s0");
    public static final String s1 = registerKey("s1");
    public static final String s2 = registerKey("s2");
    public static final String s3 = registerKey("s3");
    public static final String t = registerKey("t");
    public static final String t0 = registerKey("t0");
    public static final String t1 = registerKey("t1");
    public static final String t2_3 = registerKey("t2_3");
    public static final String t3 = registerKey("t3");
    public static final String u = registerKey("u");
    public static final String u0 = registerKey("u0");
    public static final String u1 = registerKey("u1");
    public static final String u2 = registerKey("u2");
    public static final String u3 = registerKey("u3");
    public static final String v = registerKey("v");
    public static final String v0 = registerKey("v0");
    public static final String v1 = registerKey("v1");
    public static final String v2 = registerKey("v2");
    public static final String v3 = registerKey("v3");
    public static final String w = registerKey("w");
    public static final String w0 = registerKey("w0");
    public static final String w1 = registerKey("w1");
    public static final String w2 = registerKey("w2");
    public static final String w3 = registerKey("w3");
    public static final String x = registerKey("x");
    public static final String x0 = registerKey("x0");
    public static final String x1 = registerKey("x1");
    public static final String x2 = registerKey("x2");
    public static final String x3 = registerKey("x3");
    public static final String y = registerKey("y");
    public static final String y0 = registerKey("y0");
    public static final String y1 = registerKey("y1");
    public static final String y2 = registerKey("y2");
    public static final String y3 = registerKey("y3");
    public static final String z = registerKey("z");
    public static final String z0 = registerKey("z0");
    public static final String z1 = registerKey("z1");
    public static final String z2 = registerKey("z2");
    /**
     * The last registerKey call in declaration order; the static block below runs only after it.
     */
    public static final String z3 = registerKey("z3");
    // ---- end of added keys ----

    static
    {
        // Runs after every key initializer above, because static blocks and field initializers
        // execute in textual order. fallbackStrings receives the bundled strings that translate
        // reads until setPlatform clears them.
        UiStrings.fallbackStrings = UiStrings2.getStrings();
        // replacements is final, so this is its only assignment. Later, setPlatform calls
        // BrandConfig.putReplacement for ${support_contacts}.
        replacements = BrandConfig.getReplacements();
    }

    /**
     * Appends the key to registry and returns the same reference, so each constant's value is
     * exactly its literal. It does no lookup, so registration works before any translator or
     * fallback exists.
     */
    public static String registerKey(String key) {
        registry.addItem(key);
        return key;
    }

    /**
     * Applies each placeholder-to-value pair of replacements through CoreUtils.replaceAllIn on one
     * shared StringBuilder. Pairs come in HashMap iteration order, which is unspecified, so no
     * replacement value should contain another placeholder. Example: after setPlatform,
     * "Contact${support_contacts}" becomes "Contact" followed by a space and the support contacts
     * resource text. A null template throws NullPointerException from the StringBuilder
     * constructor.
     */
    public static String expandTemplate(final String template) {
        final StringBuilder builder = new StringBuilder(template);
        for (Map.Entry e : (Set<Map.Entry>) replacements.entrySet())
            CoreUtils.replaceAllIn(builder, (String) e.getKey(), (String) e.getValue());
        return builder.toString();
    }

    /**
     * Unlike expandTemplate, this substitutes only the placeholders listed in keys, each with its
     * getTemplate value. With no keys, the template comes back unchanged as a new String. Example:
     * expandArgs("Call${support_contacts}", "${support_contacts}") after setPlatform gives "Call"
     * plus the space-prefixed support text.
     */
    public static String expandArgs(final String template, String... keys) {
        final StringBuilder builder = new StringBuilder(template);
        for (String k : keys)
            CoreUtils.replaceAllIn(builder, k, getTemplate(k));
        return builder.toString();
    }

    /**
     * Declared without an initializer, so the value set in the static block above survives. Adding
     * "= null" here would run after that block and wipe the fallback strings.
     */
    public static ParsedProperties fallbackStrings;

    /** Same lookup as get. */
    public static String getString(String key) {
        return get(key);
    }

    /** The template with the brand placeholders replaced. */
    public static String getWhiteLabeled(String template) {
        return expandTemplate(template);
    }

    /**
     * The plain, unformatted lookup; getString delegates here.
     */
    public static String get(String key) {
        return translate(key, false);
    }

    /**
     * Tries platformTranslator first, using getFormatted when format is true and get otherwise,
     * then fallbackStrings when the platform gave null or is absent. Each miss is logged. Example:
     * after setPlatform, a key the translator lacks is logged once and yields sanitize(null),
     * since fallbackStrings is then null.
     */
    public static String translate(String key, boolean format) {
        String val = null;
        // A key failing CoreUtils.isNotBlank skips both sources and logs nothing; val stays null.
        if (CoreUtils.isNotBlank(key)) {
            if (platformTranslator != null) {
                val = (format ? platformTranslator.getFormatted(key) : platformTranslator.get(key));
                if (val == null)
                    MessageUtils.logError("no platform string translation for key='" + key + "'");
            }
            // Reached both when no translator is set and when the translator lacks the key, so a
            // set fallback covers platform misses.
            if (val == null && fallbackStrings != null) {
                val = (String) fallbackStrings.get(key);
                if (val == null)
                    MessageUtils.logError("no string translation for key='" + key + "'");
            }
        }
        // sanitize receives null whenever no source had the key, so callers get whatever
        // CoreUtils.sanitize makes of null.
        return CoreUtils.sanitize(val);
    }

    /**
     * Uses only platformTranslator: there is no blank-key check, no fallbackStrings lookup and no
     * sanitize. It therefore returns null both when no translator is set and when the translator
     * returns null.
     */
    public static String translateFormat(String key, boolean formatWithParams, Object... params)
    {
        String val = null;
        if (platformTranslator != null)
        {
            // true selects Translator.format and false selects formatOrDefault; params are passed
            // on as given.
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

    /**
     * Passes false, so this always takes the formatOrDefault route; call translateFormat with true
     * to use Translator.format.
     */
    public static String format(String key, Object... params)
    {
        return translateFormat(key, /*format with params*/ false, params);
    }

    /**
     * Looks the key up directly in replacements, so the key is the placeholder itself, e.g.
     * "${support_contacts}", not a translation key. A missing entry yields sanitize(null).
     */
    public static String getTemplate(String key) {
        return CoreUtils.sanitize((String) replacements.get(key));
    }

    /**
     * Switches lookups to the given translator and nulls fallbackStrings, so from then on
     * translate does not read the bundled strings unless the field is reassigned.
     */
    public static void setPlatform(Translator translator) {
        platformTranslator = translator;
        fallbackStrings = null;
        // The leading space is part of the stored value, so a template that puts the placeholder
        // directly after a word still gets a gap.
        final String support = " " + AndroidResources.getString(StringIds2.support_contacts);
        BrandConfig.putReplacement("${support_contacts}", support);
    }

    /**
     * Returns "" when CoreUtils.isEmpty reports value empty or when arg is null. Otherwise
     * String.replace swaps every literal "%s", so replaceArg("%s of %s", "10") gives "10 of 10";
     * other specifiers such as %d stay as they are.
     */
    public static String replaceArg(final String value, String arg) { // replace an arg in a format specification
        if (CoreUtils.isEmpty(value) || arg == null)
            return "";
        else return value.replace("%s", arg);
    }

    /**
     * Walks every key recorded by registerKey and logs each one that platformTranslator.get
     * returns null for; aliases add no entries of their own. It checks only the unformatted get,
     * not getFormatted, and does nothing when no translator is set.
     */
    public static void checkResources() {
        if (platformTranslator != null) {
            for (Enumeration enumeration = UiStrings.registry.elements(); enumeration.hasMoreElements(); ) {
                String key = (String) enumeration.nextElement();
                // A null from get is the only signal of a missing resource here; an empty string
                // would not be reported.
                if (platformTranslator.get(key) == null) {
                    MessageUtils.logError("no resource for key '" + key + "' found in platform lang");
                }
            }
        }
    }
}
