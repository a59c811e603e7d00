/*
 * Callback for a combo positions change sent by ConfigPreferenceLogic.onComboPositionsChanged. It
 * only supplies the settings host's activity; onConfigApplied has nothing to do because that
 * listener already returned true and the switch kept its new value.
 */
package app.settings;

import android.app.Activity;

import app.notify2.CapabilitySet;

import sab.gt.shared.activity.config.ConfigCapabilityCallback;

public class ComboPositionsSyncTask extends ConfigCapabilityCallback {

    public final ConfigPreferenceLogic  logic;

    public ComboPositionsSyncTask(ConfigPreferenceLogic l,
                               CapabilitySet set,
                               String reqName) {
        super(set, reqName);
        logic = l;
    }

    @Override
    public Activity getHostActivity() {
        return ConfigPreferenceLogic.getComboPositionsHost(logic).getActivity();
    }

    @Override
    public void onConfigApplied() {
    }

}
