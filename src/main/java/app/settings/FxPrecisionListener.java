/*
 * Handles the FX precision switch. It builds one CapabilitySet carrying "fxp", and also "pfxo"
 * false when precision is turned off while precise orders are on. It locks or unlocks the precise
 * orders switch to match, then sends the set with an FxPrecisionSyncTask that reads both switches
 * from this listener.
 */
package app.settings;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import app.notify2.CapabilityChange;
import app.notify2.CapabilitySet;

import utils.MessageUtils;

public class FxPrecisionListener implements Preference.OnPreferenceChangeListener {
    public final TwoStatePreference showFxPrecisionPref;
    /**
     * Looked up once in the constructor and never refreshed. If it is null, every change fails.
     */
    public TwoStatePreference allowFxPreciseOrdersPref;
    public final ConfigPreferenceLogic  logic;

    public FxPrecisionListener(ConfigPreferenceLogic l,
                               TwoStatePreference showFxPrecisionPref) {
        logic = l;

        this.showFxPrecisionPref          = showFxPrecisionPref;
        this.allowFxPreciseOrdersPref     = (TwoStatePreference)
                                            ConfigPreferenceLogic.getFxPrecisionHost(l).findPreference("ALLOW_FX_PRECISE_ORDERS");
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false here refuses the change and sends nothing.
        if(null == allowFxPreciseOrdersPref) {
        	MessageUtils.logError("AppCompatConfigurationActLogic.setupFxPrecision ALLOW_FX_PRECISE_ORDERS preference not found");
        	return false;
        }

        CapabilitySet set = new CapabilitySet();
        boolean showFxPrecision = (Boolean)newValue;
        set.putBoolean("fxp",
                       showFxPrecision);

        // Example: precision is on with precise orders checked, and the user turns precision off.
        // The set becomes fxp=false and pfxo=false, the precise orders switch ends locked and
        // unchecked, and one send carries both values.
        if(showFxPrecision) {
            allowFxPreciseOrdersPref.setEnabled(true);
            allowFxPreciseOrdersPref.setSelectable(true);
        } else {
            allowFxPreciseOrdersPref.setEnabled(false);
            allowFxPreciseOrdersPref.setSelectable(false);
            if(allowFxPreciseOrdersPref.isChecked()) {
                set.putBoolean("pfxo",
                        false);

                // precise orders are turned off together with the precision
                allowFxPreciseOrdersPref.setChecked(false);
            }
        }

        CapabilityChange.send(set,
                new FxPrecisionSyncTask(this,
                        set,
                        "setupFxPrecision"));

        // Returning true lets the precision switch take the new value at once.
        return true;
    }
}
