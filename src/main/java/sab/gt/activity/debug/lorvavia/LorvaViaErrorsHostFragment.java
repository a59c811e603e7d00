/*
 * Host fragment for the debug errors screen. It creates a LorvaViaErrorsController for the given
 * saved state and frame, passing itself as the host.
 */
package sab.gt.activity.debug.lorvavia;

import android.os.Bundle;

import app.lorvavia.LorvaViaModel;

import sab.gt.activity.lorvavia.LorvaViaHostFragment;

public class LorvaViaErrorsHostFragment extends LorvaViaHostFragment<LorvaViaErrorsController, LorvaViaModel> {
   // LorvaViaFragmentController:

   @Override public LorvaViaErrorsController createController(Bundle savedInstanceState, int frameLayoutId) {
      return new LorvaViaErrorsController(savedInstanceState, this, frameLayoutId);
   }
}
