package app.shared.util;

/**
 * Codes of the screens started for a result (startActivityForResult) and of the results they
 * return. Each is distinct, above the platform's RESULT_FIRST_USER and below 16 bits, so fragments
 * may use them too.
 */
public final class RequestCodes {

    private RequestCodes() {
    }

    public static final int ADD_WATCHLIST = 1000;
    public static final int BIOMETRIC_ENROLL = 1001;
    public static final int BOTTOM_NAV_EDITOR = 1002;
    public static final int BOTTOM_NAV_REFRESH = 1003;
    public static final int CHAIN = 1004;
    public static final int CLOSE_CURRENCIES = 1005;
    public static final int COLUMNS_CHOOSER = 1006;
    public static final int COLUMNS_CONFIG = 1007;
    public static final int COMBO = 1008;
    public static final int COMBO_RESULT = 1009;
    public static final int CONDITIONS_SAVED = 1010;
    public static final int CONTRACT_DETAILS = 1011;
    public static final int CONTRACT_DETAILS_REQ_CODE = 1012;
    public static final int CONTRACT_REQUEST = 1013;
    public static final int CONTRACT_SELECT = 1014;
    public static final int CREATE_SCANNER = 1015;
    public static final int CUSTOMIZE_NAV_BAR = 1016;
    public static final int DELAYED_RESULT_REQUEST = 1017;
    public static final int DIALOG_REQUEST = 1018;
    public static final int DIRECT_DEBIT = 1019;
    public static final int EDIT_COLUMNS = 1020;
    public static final int EDIT_CONDITION = 1021;
    public static final int EDIT_SCANNER = 1022;
    public static final int EDIT_SCANNER_LIST = 1023;
    public static final int EDIT_TABS = 1024;
    public static final int EDIT_WATCHLIST = 1025;
    public static final int ESG_SETTINGS = 1026;
    public static final int EXIT_STRATEGY = 1027;
    public static final int FILE_CHOOSER = 1028;
    public static final int FILTERS_RESULT = 1029;
    public static final int FUNDAMENTALS = 1030;
    public static final int IMPACT_LENS_SETTINGS = 1031;
    public static final int IMPACT_LENS_UPDATE = 1032;
    public static final int LAYOUT_EDIT = 1033;
    public static final int LEGACY_OPTION_CHAIN = 1034;
    public static final int LOCAL_SEARCH = 1035;
    public static final int LOGIN_REQUEST_CODE = 1036;
    public static final int LORVAVIA_DD_AUTH = 1037;
    public static final int NEW_SCANNER = 1038;
    public static final int NO_REFRESH_ON_CANCEL = 1039;
    public static final int OCA_RESULT = 1040;
    public static final int OPEN_SCANNER = 1041;
    public static final int OPEN_WEBAPP = 1042;
    public static final int OPTION_CHAIN = 1043;
    public static final int ORDER_CONDITIONS_RESULT = 1044;
    public static final int ORDER_SUBMIT = 1045;
    public static final int PAGE_EDIT_REQUEST = 1046;
    public static final int PICK_SCANNER_TYPE = 1047;
    public static final int PORTFOLIO_REFRESH = 1048;
    public static final int QUOTES_FROM_SCANNER = 1049;
    public static final int REFRESH_REQUEST = 1050;
    public static final int REFRESH_WEB_APP = 1051;
    public static final int RELOAD_REQUEST = 1052;
    public static final int RELOAD_SCANNERS = 1053;
    public static final int REQUEST_CODE = 1054;
    public static final int REQUEST_COLUMNS = 1055;
    public static final int REQUEST_CONTRACT_SEARCH = 1056;
    public static final int REQUEST_EDIT_SYMBOLS = 1057;
    public static final int REQUEST_EXIT_STRATEGY = 1058;
    public static final int REQUEST_SCANNER = 1059;
    public static final int REQUEST_SCANNER_INSTRUMENT = 1060;
    public static final int REQUEST_SEARCH = 1061;
    public static final int REQUEST_START = 1062;
    public static final int REQUEST_TABS = 1063;
    public static final int RESET_SCROLL = 1064;
    public static final int RESTART_REQUEST = 1065;
    public static final int RESULT_FILTERS_APPLIED = 1066;
    public static final int SCANNER_RESULT = 1067;
    public static final int SEARCH = 1068;
    public static final int SEARCH_RESULTS_REQUEST = 1069;
    public static final int SELECT_CONTRACT = 1070;
    public static final int SELECT_CONTRACT_REDIRECT = 1071;
    public static final int SELECT_INSTRUMENT = 1072;
    public static final int SELECT_SCANNER_TYPE = 1073;
    public static final int SETUP_SCANNER = 1074;
    public static final int SIGN_UP = 1075;
    public static final int SWAP_CONTRACT_SEARCH = 1076;
    public static final int TRANSACTIONS_WEB_APP = 1077;
    public static final int WATCHLIST_LIBRARY = 1078;
    public static final int WEB_APP_COMBO = 1079;
    public static final int WEB_APP_REFRESH = 1080;
    public static final int WEB_APP_REQUEST = 1081;
    public static final int conditionAdd = 1082;
    public static final int conditionEdit = 1083;
    public static final int confirmCredentialsCode = 1084;
}
