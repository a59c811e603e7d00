/*
 * Callback for an FX precision change. After the change is applied, it sets the precision switch
 * from AppConfig. If AppConfig now allows precise orders, it also unlocks and checks that switch.
 */
package app.settings;

import android.app.Activity;

import app.notify2.CapabilitySet;

import sab.gt.shared.activity.config.ConfigCapabilityCallback;
import app.shared.persistent.AppConfig;

public class FxPrecisionSyncTask extends ConfigCapabilityCallback {
    public final FxPrecisionListener pl;

    public FxPrecisionSyncTask(FxPrecisionListener l,
                               CapabilitySet set,
                                String reqName) {
        super(set, reqName);
        pl  = l;
    }

    @Override
    public Activity getHostActivity() {
        return ConfigPreferenceLogic.getFxPrecisionSyncHost(pl.logic).getActivity();
    }

    @Override
    public void onConfigApplied() {
        // sync the switch with the stored value
        if(pl.showFxPrecisionPref.isChecked() !=
           AppConfig.instance.shouldShowFxPrecision()) {
            pl.showFxPrecisionPref
              .setChecked(AppConfig.instance.shouldShowFxPrecision());
        }

        // When precise orders are not allowed, the precise orders switch keeps whatever state
        // FxPrecisionListener gave it.
        if(!AppConfig.instance.shouldAllowFxPreciseOrders()) {
            return;
        }

        // The precise orders switch is non-null here, because FxPrecisionListener refuses the
        // change before sending when that switch is missing.
        pl.allowFxPreciseOrdersPref.setSelectable(true);
        pl.allowFxPreciseOrdersPref.setEnabled(true);
        pl.allowFxPreciseOrdersPref.setChecked(true);
    }
}
