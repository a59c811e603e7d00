/*
 * Turns a session id or a URI into the transaction bundle through static helpers of
 * LorvaViaEnableUserController. It then creates that controller with the host state, this fragment
 * and the bundle held in its arguments.
 */
package sab.gt.activity.lorvavia.enableuser.sessionid;

import android.net.Uri;
import android.os.Bundle;

import lorvavia.enableuser.LorvaViaEnableUserController;

import sab.gt.activity.lorvavia.LorvaViaHostFragment;

import app.session.SessionActivationController;

public class LorvaViaSIdEnableUserHostFragment extends LorvaViaHostFragment<LorvaViaEnableUserController, SessionActivationController> {


    /**
     * Both overloads build the same transaction bundle shape that LorvaViaEnableUserController reads.
     */
    public static Bundle createBundle(final String seesionId) {
        return LorvaViaEnableUserController.createTransactionArgs(seesionId);
    }

    public static Bundle createBundle(final Uri uri) {
        return LorvaViaEnableUserController.createArgsFromUri(uri);
    }

    @Override
    public LorvaViaEnableUserController createController(Bundle args, int containerId) {
        // getArguments() holds the transaction bundle that the activity set. The controller
        // receives it separately from the host-state args.
        return new LorvaViaEnableUserController(args, this, containerId, getArguments());
    }
}
