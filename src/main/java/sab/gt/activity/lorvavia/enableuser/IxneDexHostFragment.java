package sab.gt.activity.lorvavia.enableuser;

import android.os.Bundle;

import app.lorvavia.LocalRecoverySession;

import sab.gt.activity.lorvavia.LorvaViaHostFragment;

/**
 * Passes its arguments bundle to each controller, which reads the fallback flag from it.
 */
public class IxneDexHostFragment extends LorvaViaHostFragment<LorvaViaLocalDataRecoveryController, LocalRecoverySession> {

    @Override
    public LorvaViaLocalDataRecoveryController createController(Bundle savedInstanceState, int controllerNo) {
        return new LorvaViaLocalDataRecoveryController(savedInstanceState, this, controllerNo, getArguments());
    }

    /**
     * Creates an arguments bundle
     * @param startFallback fallback flag stored in the bundle
     * @return bundle
     */
    public static Bundle createBundle(boolean startFallback)
    {
        // The bundle format belongs to IxneDexBaseController, so the reader and writer of
        // the flag stay in one class.
        return IxneDexBaseController.createFallbackBundle(startFallback);
    }
}
