/*
 * Hosts the welcome screen. It builds a WelcomeController from this fragment's arguments.
 * createBundle supplies the button flags computed at call time. Dialogs requested through
 * WelcomeController.showDialog are created and prepared by DemoLoginLogic.
 */
package sab.gt.activity.image;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import app.shared.activity.login.DemoLoginLogic;

import app.lorvavia.WelcomeSession;

public class WelcomeHostFragment
    extends
        LorvaViaHostFragment< WelcomeController, WelcomeSession >
{
    @Override
    public WelcomeController
    createController(
          Bundle savedState
        , int startedLaunchKey ) {
        return new WelcomeController( savedState, this, startedLaunchKey,
            getArguments() );
    }

    public static Bundle
    createBundle() {
        // The flags are computed when the bundle is built, so later config changes do not alter an
        // already-created screen.
        final Bundle b = WelcomeController.createWelcomeBundle();
        return b;
    }

    @Override
    public Dialog
    onCreateDialog(
          int id
        , Bundle args
        , Activity activity )
    {
        return DemoLoginLogic.createDialog( requireContext(), id, args );
    }

    @Override
    public boolean
    onPrepareDialog(
          int id
        , Dialog dialog
        , Bundle args ) {
        return DemoLoginLogic.handleDialogAction( id, dialog, args );
    }
}
