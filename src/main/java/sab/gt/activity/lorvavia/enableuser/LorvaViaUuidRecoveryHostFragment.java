/*
 * Hosts the UUID recovery controller and hands it this fragment's arguments, which createBundle
 * builds from the fromDisabledUser flag.
 */
package sab.gt.activity.lorvavia.enableuser;

import android.os.Bundle;

import app.lorvavia.RemoteRecoverySession;
import app.ixnedex.LorvaViaUuidChangedController;

import sab.gt.activity.lorvavia.LorvaViaHostFragment;

public class LorvaViaUuidRecoveryHostFragment
        extends LorvaViaHostFragment<LorvaViaUuidChangedController, RemoteRecoverySession> {

    @Override
    public LorvaViaUuidChangedController createController(Bundle savedInstanceState,
            int containerId) {
        // These are the arguments LorvaViaUuidRecoveryActivity read from its intent extra.
        return new LorvaViaUuidChangedController(savedInstanceState, this, containerId,
                getArguments());
    }

    /**
     * Create arguments for {@link LorvaViaUuidRecoveryHostFragment}
     * @return the newly created {@link Bundle}
     */
    public static Bundle createBundle(boolean fromDisabledUser) {
        // Delegates to createFallbackBundle, which defines the bundle's contents.
        return IxneDexBaseController.createFallbackBundle(fromDisabledUser);
    }
}
