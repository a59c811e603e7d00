/*
 * Creates this welcome screen's controller from the saved view-model state bundle and its id,
 * handing the fragment itself to the controller as a reference.
 */
package sab.gt.impact.welcome;

import android.os.Bundle;

import app.lorvavia.WelcomeSession;

import sab.gt.activity.lorvavia.LorvaViaHostFragment;

public final class ImpactWelcomeHostFragment extends LorvaViaHostFragment<
        ImpactWelcomeController, WelcomeSession> {

    @Override
    public ImpactWelcomeController createController(Bundle vmState, int vmStateId) {
        return new ImpactWelcomeController(vmState, this, vmStateId);
    }
}
