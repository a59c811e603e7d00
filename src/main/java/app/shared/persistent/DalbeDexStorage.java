/*
 * Holds option-chain display settings in four PersistentMap objects, each stored as a serialized
 * string under its own preference key. load reads all four only when the chain combo feature is
 * on. On a load with no stored defaults it seeds them, with narrower ranges for a new user, and
 * writes them back at once. Each save method replaces one map and immediately writes its
 * serialized form. Per-underlying settings are kept as one map from underlying to a nested
 * serialized map.
 */
package app.shared.persistent;

import java.util.HashMap;
import java.util.Map;

import control.Control;
import shared.app.BaseTwsPlatform;
import text.CoreUtils;
import app.webapp.FixedPropertyKeys;

public class DalbeDexStorage {

    public final PersistentMap defaultSettings = new PersistentMap();
    public final PersistentMap dalbeDex = new PersistentMap();
    public final PersistentMap customSettings = new PersistentMap();
    public final PersistentMap underlyingSettings = new PersistentMap();

    /**
     * Parses the nested entry for this underlying with the FIX prefix; when that yields no
     * entries, the stored defaults are copied into the result.
     */
    public Map getUnderlyingSettings(final String underlying) {
        final Map map = underlyingSettings.toMap();
        final PersistentMap result = new PersistentMap(FixedPropertyKeys.FIX_PREFIX);
        result.load(CoreUtils.sanitize((String)map.get(underlying)));
        final Map mapResult = result.toMap();
        if(mapResult.isEmpty()) {
            mapResult.putAll(defaultSettings.toMap());
        }
        return mapResult;
    }

    public Map getCustomValues() {
        return customSettings.toMap();
    }

    public Map getDalbeDex() {
        return dalbeDex.toMap();
    }

    public void load(final PreferencesWrapper properties) {
        if (Control.getInstance().getCacheManager().isFopChainComboEnabled()) {
            final String dataDefaults = properties.getString("chain_settings_defaults");
            // A null value means no defaults are stored yet; they are built once and written back,
            // so later loads take the else branch.
            if (dataDefaults == null) {
                final BaseTwsPlatform.UpgradeState state =
                        BaseTwsPlatform.UpgradeState.getByCodeName(AppConfig.INSTANCE.getLastUpgradeState());
                final Map newDefaults = new HashMap();
                if (BaseTwsPlatform.UpgradeState.NEW_USER == state) {

                    //new user: 8 strikes and 3 months
                    fillDefaults(properties, newDefaults, DalbeDexRowData.STRIKES_8.id(), DalbeDexRowData.MONTHS_3.id());
                } else {
                    //existing user: all strikes and the maximal period
                    fillDefaults(properties, newDefaults, DalbeDexRowData.STRIKES_ALL.id(), DalbeDexRowData.MAX.id());
                }
                defaultSettings.fromMap(newDefaults);
                properties.putString("chain_settings_defaults", defaultSettings.serialize());
            } else {
                defaultSettings.load(dataDefaults);
            }

            // The other three keys fall back to an empty string when absent.
            final String data = properties.getString("chain_settings_data", "");
            dalbeDex.load(data);
            final String dataUnderlying = properties.getString("chain_settings_by_underlying", "");
            underlyingSettings.load(dataUnderlying);
            final String customValues = properties.getString("chain_settings_custom_values", "");
            customSettings.load(customValues);
        }
    }

    /**
     * Splits the values between two maps. Strikes and the display flag are saved at once as the
     * main chain data; then the map is cleared and refilled with the time period and trading
     * class, which the caller stores as defaults. The clear keeps the first pair out of the
     * defaults.
     */
    public final void fillDefaults(final PreferencesWrapper properties, final Map newDefaults, final String strikes, final String mounthsStrike) {
        newDefaults.put("STRIKES", strikes);
        newDefaults.put("DISPLAY", String.valueOf(true));
        saveDalbeDex(properties, newDefaults);
        newDefaults.clear();
        newDefaults.put("TIME_PERIOD", mounthsStrike);
        newDefaults.put("TRADING_CLASS", DalbeDexRowData.ALL_CLASSES.id());
    }

    /**
     * Reads every stored underlying, replaces or adds this one's nested string, and writes the
     * whole map back under chain_settings_by_underlying.
     */
    public void saveUnderlyingSettings(final PreferencesWrapper properties, final String underlying,
                                       final Map settings) {
        final Map map = underlyingSettings.toMap();
        PersistentMap pesstValues = new PersistentMap(FixedPropertyKeys.FIX_PREFIX);
        pesstValues.fromMap(settings);
        map.put(underlying, pesstValues.serialize());
        underlyingSettings.fromMap(map);
        properties.putString("chain_settings_by_underlying", underlyingSettings.serialize());
    }

    public void saveCustomValues(final PreferencesWrapper properties, final Map values) {
        customSettings.fromMap(values);
        properties.putString("chain_settings_custom_values", customSettings.serialize());
    }

    public void saveDalbeDex(final PreferencesWrapper properties, final Map values) {
        dalbeDex.fromMap(values);
        properties.putString("chain_settings_data", dalbeDex.serialize());
    }

}
