/*
 * Callback for an FX precise orders change. It reaches the host activity through the listener's
 * logic. Once the change is applied, it sets the ALLOW_FX_PRECISE_ORDERS switch to
 * AppConfig.shouldAllowFxPreciseOrders when the two differ, so the switch ends up showing the
 * stored value rather than the user's tap.
 */
package app.settings;

import android.app.Activity;

import app.notify2.CapabilitySet;

import sab.gt.shared.activity.config.ConfigCapabilityCallback;
import app.shared.persistent.AppConfig;

public class FxPreciseOrdersSyncTask extends ConfigCapabilityCallback {

    public final FxPreciseOrdersListener pl;

    public FxPreciseOrdersSyncTask(FxPreciseOrdersListener l,
                                   CapabilitySet set,
                                   String reqName) {
        super(set, reqName);
        pl  = l;
    }

    @Override
    public Activity getHostActivity() {
        return ConfigPreferenceLogic.getPreciseOrdersHost(pl.logic).getActivity();
    }

    @Override
    public void onConfigApplied() {
        // sync the switch with the stored value
        if(pl.allowFxPreciseOrdersPref.isChecked() !=
           AppConfig.instance.shouldAllowFxPreciseOrders()) {

            pl.allowFxPreciseOrdersPref
              .setChecked(AppConfig.instance.shouldAllowFxPreciseOrders());
        }
    }
}
