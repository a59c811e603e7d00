package utils;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import app.misc.FeaturesMessage;
import app.misc.WebDriverAdapter;
import app.shared.persistent.UserPersistentStorage;
import control.Control;

/**
 * A/B feature flags sent by the server in reply to a "JP"/FEATURES request. The reply is a JSON
 * object {"features": {name: value, ...}, "forced": {name: value, ...}}; the last reply is kept in
 * the user's storage so the flags are known before the next reply arrives.
 */
public class FeaturesHelper extends FeatureToggle {

    private static final FeaturesHelper s_instance = new FeaturesHelper();

    private final Map<String, String> features = new ConcurrentHashMap<>();
    private final Map<AbFeature, Boolean> forced = Collections.synchronizedMap(new EnumMap<>(AbFeature.class));
    private volatile boolean failed;

    public FeaturesHelper() {
        super("FeaturesHelper->");
    }

    public static FeaturesHelper getInstance() {
        return s_instance;
    }

    public static FeaturesHelper instance() {
        return s_instance;
    }

    /**
     * Loads the cached flags of the current user and asks the server for fresh ones.
     */
    public static void initialize() {
        UserPersistentStorage storage = UserPersistentStorage.instance;
        JSONObject cached = storage != null ? storage.getAbFeaturesCache() : null;
        if (cached != null) {
            s_instance.apply(cached);
            s_instance.setReady(true);
        }
        s_instance.requestFeatures();
    }

    public static Map<String, String> getAllFeatures() {
        return new HashMap<>(s_instance.features);
    }

    /**
     * A failed load leaves the cached (or default) values in use; waiting callers are released.
     */
    public static void markFailed(FeaturesHelper helper, boolean failed) {
        helper.failed = failed;
        if (failed) {
            helper.setReady(true);
            helper.notifyListeners(true);
        }
    }

    /**
     * Takes the server reply; returns true when it differs from the cached one (then it is cached).
     */
    public static boolean saveChanged(FeaturesHelper helper, JSONObject data) {
        helper.failed = false;
        UserPersistentStorage storage = UserPersistentStorage.instance;
        JSONObject cached = storage != null ? storage.getAbFeaturesCache() : null;
        boolean changed = cached == null || !cached.toString().equals(data.toString());
        helper.apply(data);
        helper.setReady(true);
        if (changed && storage != null) {
            storage.setAbFeaturesCache(data);
        }
        return changed;
    }

    private void apply(JSONObject data) {
        features.clear();
        forced.clear();
        JSONObject values = data.optJSONObject("features");
        if (values != null) {
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                features.put(key, values.optString(key));
            }
        }
        JSONObject forcedValues = data.optJSONObject("forced");
        if (forcedValues != null) {
            for (AbFeature feature : AbFeature.values()) {
                if (forcedValues.has(feature.tag())) {
                    forced.put(feature, parseBoolean(forcedValues.optString(feature.tag())));
                }
            }
        }
    }

    private void requestFeatures() {
        if (isAvailable() || (isReady() && !requested.get())) {
            requested.set(true);
            Control.getInstance().sendMessage(FeaturesMessage.create(), new WebDriverAdapter(new FeaturesLoadListener(this)));
        }
    }

    @Override
    public void refreshFeatures(FeatureCallback callback) {
        if (!isReady()) {
            addListener(callback);
        }
        requestFeatures();
        if (isReady()) {
            callback.onReady();
        }
    }

    /**
     * Runs the listener at once when the flags are known, else when they arrive.
     */
    public void whenReady(Listener listener) {
        if (isReady()) {
            listener.onReady();
        } else {
            addListener(listener);
            requestFeatures();
        }
    }

    public void runWhenFeaturesReceived(Runnable runnable) {
        whenReady(runnable::run);
    }

    public void reset() {
        features.clear();
        forced.clear();
        failed = false;
        requested.set(false);
        setReady(false);
    }

    /**
     * The flags as "name=value" pairs joined by commas, as passed to the web apps.
     */
    public String getAbFeatures() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : features.entrySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    public boolean isEnabled() {
        return isReady() && !failed;
    }

    private static boolean parseBoolean(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
    }

    private boolean flag(AbFeature feature) {
        Boolean f = forced.get(feature);
        if (f != null) {
            return f;
        }
        String value = features.get(feature.tag());
        return value != null && parseBoolean(value);
    }

    private Integer intValue(AbFeature feature) {
        String value = features.get(feature.tag());
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            getLogger().err("Bad value of AB feature " + feature.tag() + ": " + value);
            return null;
        }
    }

    public boolean isRestrictionEnabled() { return flag(AbFeature.RESTRICTION); }
    public boolean isDirectDebitEnabled() { return flag(AbFeature.DIRECT_DEBIT); }
    public boolean isTradePushEnabled() { return flag(AbFeature.TRADE_PUSH); }
    public boolean isTradePushAdsEnabled() { return flag(AbFeature.TRADE_PUSH_ADS); }
    public boolean tradePushPromoAllowed() { return flag(AbFeature.TRADE_PUSH_PROMO); }
    public boolean isModernSpreadsEnabled() { return flag(AbFeature.MODERN_SPREADS); }
    public Integer getEventContractsMode() { return intValue(AbFeature.EVENT_CONTRACTS_MODE); }
    public boolean isNewComboEnabled() { return flag(AbFeature.NEW_COMBO); }
    public boolean isAlertsPromptDisabled() { return flag(AbFeature.ALERTS_PROMPT_DISABLED); }
    public boolean isGarsaNorScoreEnabled() { return flag(AbFeature.GARSA_NOR_SCORE); }
    public boolean isRatingWizardEnabled() { return flag(AbFeature.RATING_WIZARD); }
    public boolean isFyiEnabled() { return flag(AbFeature.FYI); }
    public boolean isIaPortfoliosAllowed() { return flag(AbFeature.IA_PORTFOLIOS); }
    public boolean isPreventCloseOnBackPress() { return flag(AbFeature.PREVENT_LOGIN_MESSAGES_CLOSE); }
    public boolean unlimitedTradesEnabled() { return flag(AbFeature.UNLIMITED_TRADES); }
    public boolean isHelperFeatureEnabled() { return flag(AbFeature.HELPER); }
    public boolean isTradeEligible() { return flag(AbFeature.TRADE_ELIGIBLE); }
    public boolean isEventTradingSupported() { return flag(AbFeature.EVENT_TRADING); }
    public boolean isSideBySideEnabled() { return flag(AbFeature.SIDE_BY_SIDE); }
    public boolean isAllocationEnabled() { return flag(AbFeature.ALLOCATION); }
    public boolean isAltAllocationEnabled() { return flag(AbFeature.ALT_ALLOCATION); }
    public boolean homepageDebug() { return flag(AbFeature.HOMEPAGE_DEBUG); }
    public boolean hasHomepageThreshold() { return features.containsKey(AbFeature.HOMEPAGE_THRESHOLD.tag()); }
    public Integer homepageThreshold() { return intValue(AbFeature.HOMEPAGE_THRESHOLD); }

    /** Called when the flags change. */
    public interface FeatureListener {
        void onChanged();
    }

    /** Called once the flags are known. */
    public interface FeatureCallback extends FeatureListener {
        void onReady();

        @Override
        default void onChanged() {
            onReady();
        }
    }

    public interface Listener extends FeatureCallback {
    }

    public enum AbFeature {
        RESTRICTION("restriction"),
        DIRECT_DEBIT("direct_debit"),
        TRADE_PUSH("trade_push"),
        TRADE_PUSH_ADS("trade_push_ads"),
        TRADE_PUSH_PROMO("trade_push_promo"),
        MODERN_SPREADS("modern_spreads"),
        EVENT_CONTRACTS_MODE("event_contracts_mode"),
        NEW_COMBO("new_combo"),
        ALERTS_PROMPT_DISABLED("alerts_prompt_disabled"),
        GARSA_NOR_SCORE("garsa_nor_score"),
        RATING_WIZARD("rating_wizard"),
        FYI("fyi"),
        IA_PORTFOLIOS("ia_portfolios"),
        PREVENT_LOGIN_MESSAGES_CLOSE("prevent_login_messages_close"),
        UNLIMITED_TRADES("unlimited_trades"),
        HELPER("helper"),
        TRADE_ELIGIBLE("trade_eligible"),
        EVENT_TRADING("event_trading"),
        SIDE_BY_SIDE("side_by_side"),
        ALLOCATION("allocation"),
        ALT_ALLOCATION("alt_allocation"),
        HOMEPAGE_DEBUG("homepage_debug"),
        HOMEPAGE_THRESHOLD("homepage_threshold");

        private final String m_tag;

        AbFeature(String tag) {
            m_tag = tag;
        }

        public String tag() {
            return m_tag;
        }

        /** The flags the server forced, by tag. */
        public static Map<String, Boolean> forcedFeaturesMap() {
            Map<String, Boolean> ret = new HashMap<>();
            synchronized (s_instance.forced) {
                for (Map.Entry<AbFeature, Boolean> e : s_instance.forced.entrySet()) {
                    ret.put(e.getKey().tag(), e.getValue());
                }
            }
            return ret;
        }
    }

    /** Names of the event-contracts trading app shown in menus and texts. */
    public static final class EventTraderInfo {
        private static final String NAME = "Event Trader";

        private EventTraderInfo() {
        }

        public static String getName() { return NAME; }
        public static String getDisplayName() { return NAME; }
        public static String label() { return NAME; }
        public static String forecastTraderLabel() { return NAME; }
        public static String getInfo() { return NAME; }
    }
}
