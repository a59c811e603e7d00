/*
 * Hosts the check flow by building a LorvaViaCheckController from the saved state, itself, a
 * controller id and its own arguments; createBundle builds those arguments from the deposit flag.
 */
package sab.gt.activity.lorvavia.depositcheck;

import android.os.Bundle;

import lorvavia.check.LorvaViaCheckModel;

import sab.gt.activity.lorvavia.LorvaViaHostFragment;

public class LorvaViaCheckHostFragment extends LorvaViaHostFragment<LorvaViaCheckController, LorvaViaCheckModel> {
    @Override public LorvaViaCheckController createController(Bundle state, int controllerId) {
        return new LorvaViaCheckController(state, this, controllerId, getArguments());
    }

    public static Bundle createBundle(boolean deposit) {
        return LorvaViaCheckController.createArguments(deposit);
    }
}
