/*
 * Holds a map from server-provided keys to URLs and flags, and answers build-dependent lookups
 * over it. The static getters go through getMiscUrl, which reads from the SharedPersistentStorage
 * singleton rather than from this object's own store. The instance methods load, serialize, copy
 * or replace the store itself. Which key is read often depends on whether AppConfig reports
 * REST-synced misc URLs and on the build type.
 */
package app.shared.persistent;

import java.util.HashMap;
import java.util.Map;

import app.webapp.Loadable;
import app.webapp.ParsedProperties;
import app.webapp.Serializable2;
import control.AllowedFeatures;
import control.Control;
import text.CoreUtils;
import utils.MessageUtils;

public class MiscUrlStorage implements Serializable2, Loadable {

    /**
     * Serialized and loaded with the pair parser; setUrls and copyUrls lock on this object.
     */
    public final ParsedProperties store = new ParsedProperties() {
        @Override
        public PropertyParser getParser() {
            return ParsedProperties.pairParser;
        }
    };

    public static String getContinueApplicationUrl() {
        return getMiscUrl("continue_application");
    }

    public static String getFaqUrl() {
        return getMiscUrl("faq_tag");
    }

    public static String getBulletinsUrl() {
        final String maintenanceUrl = getMiscUrl("gstat_maintenance");
        // A null or empty server value falls back to the fixed bulletins address.
        return !CoreUtils.isNotEmpty(maintenanceUrl) ? "https://api.trading.example/v1/gstat/bulletins" : maintenanceUrl;
    }

    /**
     * Returns null and logs an error when the storage singleton hasn't been set yet, so callers of
     * these getters must handle null.
     */
    public static String getMiscUrl(String key) {
        final SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
        if (storage != null) {
            return storage.getMiscUrl(key);
        }
        final String errorMsg = "MiscUrlStorage#getMiscUrlFromStorage(String key): SharedPersistentStorage is not initialized";
        MessageUtils.logError(errorMsg);
        return null;
    }

    public static String getIbrokerAuthUrl() {
        return getMiscUrl("ibroker_auth");
    }

    /**
     * A read-only demo never counts as a demo account. Otherwise the demo value "email" or a demo
     * password qualifies.
     */
    public static boolean isDemoAccount() {
        if (isReadOnlyDemo()) {
            return false;
        }

        String demoMiscUrlValue = getMiscUrl("demo");
        return MessageUtils.equalsIgnoreCaseSafe(demoMiscUrlValue, "email") || isDemoPassword();
    }

    public static boolean isDemoPassword() {
        if (isReadOnlyDemo()) {
            return false;
        }

        String demoMiscUrlValue = getMiscUrl("demo");
        // The "pwd" demo value is honored only when Control.debugFlag is set.
        return Control.debugFlag && MessageUtils.equalsIgnoreCaseSafe(demoMiscUrlValue, "pwd");
    }

    public static boolean isMaxUserLimit() {
        final String maxUserKey = "maxuser";
        return MessageUtils.equalsIgnoreCaseSafe(getMiscUrl(maxUserKey), "63");
    }

    public static boolean isReadOnlyDemo() {
        return isDirectDemo() && Control.isMobileBuild();
    }

    public static boolean isDirectDemo() {
        // With REST-synced URLs the same "demo" key also serves isDemoAccount. So a "direct" value
        // there makes isReadOnlyDemo true on mobile builds, which forces isDemoAccount to false.
        String key = AppConfig.instance.getMiscUrlsRestSync() ? "demo" : "wbdemo";
        return MessageUtils.equalsIgnoreCaseSafe(getMiscUrl(key), "direct");
    }

    public static String getServerUrl() {
        return AppConfig.instance.getLogUploadUrl();
    }

    public static String getPassResetUrl() {
        // REST-synced URLs use one key for every build. Otherwise the key is chosen by build type,
        // and the first match wins in the order internal-only, non-standard, mobile, default.
        if (AppConfig.instance.getMiscUrlsRestSync()) {
            return getMiscUrl("pass_reset");
        }
        final String key;
        if (AllowedFeatures.isInternalOnlyBuild()) {
            key = "pass_reset_impact";
        } else if (AllowedFeatures.isNonStandardBuild()) {
            key = "pass_reset_gt";
        } else if (Control.isMobileBuild()) {
            key = "pass_reset_wb";
        } else {
            key = "pass_reset";
        }
        return getMiscUrl(key);
    }

    /**
     * Get promotion url for specified build
     */
    public static String getPromotionUrl() {
        if (AppConfig.instance.getMiscUrlsRestSync()) {
            return getMiscUrl("promo");
        }
        String key = "promotion_atws";
        if (AllowedFeatures.isInternalOnlyBuild()) {
            key = "promotion-imp";
        } else if (AllowedFeatures.isNonStandardBuild()) {
            key = "promotion-gt";
        }
        return getMiscUrl(key);
    }

    public static String getSignUpUrl() {
        if (AppConfig.instance.getMiscUrlsRestSync()) {
            return getMiscUrl("sign_up");
        }
        String key = "sign_up";
        if (AllowedFeatures.isInternalOnlyBuild()) {
            key = "sign_up_impact";
        } else if (AllowedFeatures.isNonStandardBuild()) {
            key = "sign_up_gt";
        }
        return getMiscUrl(key);
    }

    public static String getWhyIbUrl() {
        return getMiscUrl("whyib");
    }

    public static String readLogUploadUrl() {
        return getMiscUrl("log_upload");
    }

    /** The auth service URL the server names, or null when it names none. */
    public static String getAuthServiceUrl() {
        return getMiscUrl("auth_service");
    }

    @Override
    public String serialize() {
        return store.serialize();
    }

    @Override
    public void load(String json) {
        store.load(json);
    }

    public String getUrl(String key) {
        Object value = store.get(key);
        // Non-null values are turned to text and passed through CoreUtils.sanitize.
        return CoreUtils.sanitize(value == null ? null : value.toString());
    }

    public void logUrls() {
        MessageUtils.logWithFlag("MiscUrlStorage urls:\n" + serialize(), true);
    }

    public Map copyUrls() {
        synchronized (store) {
            return new HashMap(store);
        }
    }

    public void setUrls(Map urls) {
        // A null or empty map leaves the current URLs untouched instead of wiping them.
        if (urls == null || urls.size() == 0) {
            return;
        }
        synchronized (store) {
            if (urls.containsKey("log_upload")) {
                // The log upload URL is pushed into AppConfig before the swap, and getServerUrl
                // reads it from there rather than from this store.
                AppConfig.instance.setLogUploadUrl((String)urls.get("log_upload"));
            }
            store.clear();
            store.putAll(urls);
        }
        logUrls();
    }

    /**
     * Falls back in steps: first the "pass_reset_dir" value, then the build-specific reset URL,
     * then a fixed address per build from getDefaultPassResetUrl.
     */
    public String getPassResetDirUrl() {
        String url = getMiscUrl("pass_reset_dir");
        if (!CoreUtils.hasContent(url)) {
            url = getDefaultPassResetUrl();
        }
        return url;
    }

    public String getDefaultPassResetUrl() {
        String url = getPassResetUrl();
        if (!CoreUtils.hasContent(url)) {
            // Non-standard builds are checked before internal builds, and any other build gets the
            // general reset page address.
            if (AllowedFeatures.isNonStandardBuild()) {
                url = "https://ndcdyn.trading.example/credential.recovery/login-help?globalt=T";
            } else if (AllowedFeatures.isInternalBuild()) {
                url = "https://ndcdyn.trading.example/credential.recovery/login-help?impact=T";
            } else {
                url = "https://ndcdyn.trading.example/Universal/servlet/AccountAccess.PasswordReset";
            }
        }
        return url;
    }
}
