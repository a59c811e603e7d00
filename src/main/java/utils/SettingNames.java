/*
 * Builds, once during class initialization, a map from the setting labels shown to the user to
 * fixed setting key strings, and first turns on WebView content debugging when the app config is
 * in AQA mode. Most labels come from localized string resources, so the map keys follow the
 * language in effect when the class is first used; a few labels are literal English text. When two
 * puts share a label, the later one replaces the earlier one.
 */
package utils;

import android.webkit.WebView;

import app.compat.AndroidResources;
import app.shared.persistent.AppConfig;
import java.util.HashMap;
import java.util.Map;
import res.StringIds2;

public abstract class SettingNames
{
    // Maps displayed setting labels to their setting keys.
    public static final Map labelToKey;
    
    /**
     * Any exception, including a NullPointerException when AppConfig.instance is null, is caught
     * and logged, so a failure here cannot abort the static initializer that calls this method.
     */
    public static void enableWebViewDebugging() {
        try {
            if (AppConfig.instance.getAqaMode()) {
                // Android turns on debugging of web contents for every WebView in the app process.
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        catch (Exception ex) {
            MessageUtils.logError("Unable to initialize webview");
        }
    }
    
    static {
        // The map is created before any put below. The string lookups that follow are not guarded,
        // so a failing lookup makes class initialization fail with ExceptionInInitializerError.
        labelToKey = new HashMap();
        // Runs during class initialization, so the AQA check happens on the first access to
        // SettingNames.
        enableWebViewDebugging();
        // If two resources resolve to the same text in the current language, the later put wins
        // and the earlier key is lost.
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.save_username), "SAVE_USERNAME");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.auto_logout), "AUTO_LOGOUT");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.auto_reconnect), "AUTO_RECONNECT");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.reconnect_security), "RECONNECT_SECURITY");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.express_login), "EXPRESS_LOGIN");
        // The two SSL labels join the SSL string, a colon and a space, and the on or off string,
        // so they match only a label shown with exactly that separator.
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.ssl) + ": " + AndroidResources.getString(StringIds2.on), "SSL_ON");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.ssl) + ": " + AndroidResources.getString(StringIds2.off), "SSL_OFF");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.send_to_email), "SEND_TO_EMAIL");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.beep_and_vibrate), "BEEP_AND_VIBRATE");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.bulletins), "BULLETINS");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.suppressed_msgs), "SUPPRESSED_MSGS");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.sync_columns_layout), "SYNC_COLUMNS_LAYOUT");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.daily_p_l), "DAILY_P_L");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.order_presets), "ORDER_PRESETS");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.show_company_name), "SHOW_COMPANY_NAME");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.hide_exchange_codes), "HIDE_EXCHANGE_CODES");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.view_fx_precision_title), "VIEW_FX_PRECISION_TITLE");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.trade_fx_precision_title), "TRADE_FX_PRECISION_TITLE");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.future_roll), "FUTURE_ROLL");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.cloud), "CLOUD");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.save_watchlists_to_cloud), "SAVE_WATCHLISTS_TO_CLOUD");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.trading_settings), "TRADING_SETTINGS");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.watchlist_import_summary), "WATCHLIST_IMPORT_SUMMARY");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.device_name), "DEVICE_NAME");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.language), "LANGUAGE");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.theme), "THEME");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.back_button_behavior), "BACK_BUTTON_BEHAVIOR");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.simplified_user_interface), "SIMPLIFIED_USER_INTERFACE");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.trade_button_sell_buy), "TRADE_BUTTON_SELL_BUY");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.report_problem), "REPORT_PROBLEM");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.debug_mode), "DEBUG_MODE");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.extended_log), "EXTENDED_LOG");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.farm), "FARM");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.last_farm), "LAST_FARM");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.reset_quotes), "RESET_QUOTES");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.aqa_mode), "AQA_MODE");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.reset_scanners), "RESET_SCANNERS");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.public_network), "PUBLIC_NETWORK");
        // Repeats an earlier put with the same label and key, so the map does not change; the same
        // holds for the debug mode entry on the next line.
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.extended_log), "EXTENDED_LOG");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.debug_mode), "DEBUG_MODE");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.use_nearest_server), "USE_NEAREST_SERVER");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.enable_telemetry), "ENABLE_TELEMETRY");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.use_secure_connect), "USE_SECURE_CONNECT");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.debug_keys), "DEBUG_KEYS");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.invoke_debug_key), "INVOKE_DEBUG_KEY");
        // This label and the other labels given as literals are not localized, so they match only
        // this exact English text, whatever the language.
        SettingNames.labelToKey.put("QA mode (IB Key)", "IB_KEY_QA_MODE");
        SettingNames.labelToKey.put("Recovery (IB Key)", "IB_KEY_RECOVERY_TITLE");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.enable_push), "ENABLE_IB_PUSH");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.push_service_farm), "IB_PUSH_SERVICE_FARM");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.push_test_secure_connect), "IB_PUSH_TEST_SECURE_CONNECT");
        SettingNames.labelToKey.put("IB TWS version", "IB_VERSION");
        SettingNames.labelToKey.put("Dev version", "DEV_VERSION");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.build_date), "BUILD_DATE");
        SettingNames.labelToKey.put("Build branch", "BUILD_BRANCH");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.device_version), "DEVICE_VERSION");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.os_version), "OS_VERSION");
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.device_manufacture), "DEVICE_MANUFACTURE");
        // The report problem label was mapped to REPORT_PROBLEM above; this later put replaces
        // that entry, so the label now looks up UPLOAD_DIAGNOSTICS.
        SettingNames.labelToKey.put(AndroidResources.getString(StringIds2.report_problem), "UPLOAD_DIAGNOSTICS");
    }
}
