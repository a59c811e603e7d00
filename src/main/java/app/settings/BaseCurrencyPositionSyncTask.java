/*
 * Callback for a change to the base-currency position value switch. It supplies the settings
 * host's activity. In onConfigApplied it sets the SHOW_POSITION_VALUE_IN_BASE_CURRENCY switch from
 * AppConfig and makes it selectable again, which undoes the lock that
 * ConfigPreferenceLogic.onBaseCurrencyToggled set before sending the change.
 */
package app.settings;

import android.app.Activity;

import androidx.preference.TwoStatePreference;

import control.Control;

import app.notify2.CapabilitySet;

import sab.gt.shared.activity.config.ConfigCapabilityCallback;
import app.shared.persistent.AppConfig;

public class BaseCurrencyPositionSyncTask extends ConfigCapabilityCallback {

    public final ConfigPreferenceLogic  logic;
    public final TwoStatePreference     showPositionValuePref;

    public BaseCurrencyPositionSyncTask(ConfigPreferenceLogic l,
                                        CapabilitySet set,
                                        String reqName,
                                        TwoStatePreference showPositionValuePref) {
        super(set, reqName);
        logic = l;
        this.showPositionValuePref = showPositionValuePref;
    }

    @Override
    public Activity getHostActivity() {
        return ConfigPreferenceLogic.getBaseCurrencyHost(logic).getActivity();
    }

    @Override
    public void onConfigApplied() {
        // update local pref if need be
        if (showPositionValuePref.isChecked() !=
                AppConfig.instance.getShowPositionValueInBaseCurrency()) {
            showPositionValuePref
                    .setChecked(AppConfig.instance
                    .getShowPositionValueInBaseCurrency());
        }

        // The switch was made unselectable when the toggle was sent, and this is the only shown
        // place that unlocks it. Without this line the switch would stay unusable after one
        // change.
        showPositionValuePref.setSelectable(true);

        Control.getInstance().updateListenersState(false);

        Control.getInstance().sendNullLegs();
    }

}
