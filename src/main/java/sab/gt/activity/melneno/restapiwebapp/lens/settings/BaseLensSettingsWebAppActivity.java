/*
 * Configures a settings web screen: a back-button title bar, no trade launchpad, and suppression
 * of one message type in the bottom sheet for first-time users. Closing is delayed while a
 * watchlist import is pending. A progress dialog is shown, and the real finish runs only once the
 * import is applied or skipped. Subclasses supply only the fragment.
 */
package sab.gt.activity.melneno.restapiwebapp.lens.settings;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity;
import sab.gt.app.R;
import app.shared.fenlemex.WatchlistToCcpStorageMgr;
import app.shared.ui.ProgressDialogFragment;

import app.notify2.ActionSet;
import app.net.CqePortalMessage;

public abstract class BaseLensSettingsWebAppActivity<Frag extends BaseLensSettingsWebAppFragment> extends RestWebAppActivity<Frag>
{
    @Override
    public abstract Frag createFragment();

    @Override
    public int customTitleLayoutId()
    {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean enableImpactTradeLaunchpad()
    {
        return false;
    }

    @Override
    public boolean allowToShowBottomSheet(ActionSet actionSet)
    {
        // A missing extra reads as false, so by default the user is not treated as first-time.
        boolean isInitialUser = getIntent().getBooleanExtra("sab.gt.activity.melneno.restapiwebapp.impactdashboard.firsttimeuser", false);
        return !(actionSet instanceof CqePortalMessage && isInitialUser); // allow if not CQE or this is not initial user
    }

    @Override
    public void finishWebAppActivity()
    {
        // Skipping here avoids showing a dialog or finishing twice on an activity that is already
        // going away.
        if (states().isDestroyed() || isFinishing())
        {
            return;
        }
        // wait for the pending watchlist import before closing
        if (WatchlistToCcpStorageMgr.regionDefaultsPending)
        {
            final ProgressDialogFragment progressDialog = new ProgressDialogFragment();
            progressDialog.init(false, null);
            // The dialog is attached to the hosted fragment's child fragment manager, so it lives
            // inside that fragment.
            progressDialog.show(fragment().getFragment().getChildFragmentManager(), "PROGRESS");
            // Both callbacks re-check the activity state, because they may arrive after it was
            // destroyed. They then call the superclass finish directly, which bypasses the pending
            // check and cannot loop back here.
            WatchlistToCcpStorageMgr.applyPendingImport(new WatchlistToCcpStorageMgr.ImportCallback()
            {
                @Override
                public void onApplied()
                {
                    if (states().isDestroyed() || isFinishing())
                    {
                        return;
                    }
                    progressDialog.dismiss();
                    BaseLensSettingsWebAppActivity.super.finishWebAppActivity();
                }

                @Override
                public void onSkip()
                {
                    if (states().isDestroyed() || isFinishing())
                    {
                        return;
                    }
                    progressDialog.dismiss();
                    BaseLensSettingsWebAppActivity.super.finishWebAppActivity();
                }
            });
            // Returning here keeps the superclass finish from running before the import resolves.
            return;
        }
        super.finishWebAppActivity();
    }
}
