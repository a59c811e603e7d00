/*
 * Supplies LorvaViaEnableUserController as the controller for the enable-user flow, passing on the
 * saved state and controller id.
 */
package sab.gt.activity.lorvavia.enableuser;

import android.os.Bundle;

import app.lorvavia.EnableUserModel;

import sab.gt.activity.lorvavia.LorvaViaHostFragment;

public class LorvaViaEnableUserHostFragment extends LorvaViaHostFragment<LorvaViaEnableUserController, EnableUserModel> {

    @Override
    public LorvaViaEnableUserController createController(Bundle savedInstanceState, int controllerId) {
        return new LorvaViaEnableUserController(savedInstanceState, this, controllerId);
    }
}
