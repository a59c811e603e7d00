/*
 * Handles a change of the FX precise orders switch. It sends the new value under key "pfxo"
 * through CapabilityChange.send, together with an FxPreciseOrdersSyncTask. It keeps the switch and
 * the logic in fields so that task can find the host and correct the switch later.
 */
package app.settings;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import app.notify2.CapabilityChange;
import app.notify2.CapabilitySet;

public class FxPreciseOrdersListener implements Preference.OnPreferenceChangeListener {

    public final TwoStatePreference allowFxPreciseOrdersPref;
    public final ConfigPreferenceLogic  logic;

    public FxPreciseOrdersListener(ConfigPreferenceLogic l,
                                   TwoStatePreference allowFxPreciseOrdersPref) {
        logic = l;
        this.allowFxPreciseOrdersPref = allowFxPreciseOrdersPref;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        CapabilitySet set = new CapabilitySet();
        set.putBoolean("pfxo",
                       (Boolean) newValue);

        CapabilityChange.send(set,
                                new FxPreciseOrdersSyncTask(this,
                                                            set,
                                                            "setupFxPreciseOrders"));

        // Returning true lets the switch take the new value now. The sync task changes it if
        // AppConfig disagrees once the change is applied.
        return true;
    }
}
