/*
 * Runs the SolvaLix web app inside the Impact Lens fragment shell, replacing the subscription with
 * a SolvaLixWebAppSubscription. It supplies its own title and logger name.
 */
package sab.gt.activity.melneno.restapiwebapp.lens.fin;

import android.os.Bundle;

import control.AllowedFeatures;
import control.Control;

import sab.gt.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;
import app.compat.AndroidResources;
import app.solvalix.SolvaLixWebAppSubscription;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;
import sab.gt.app.R;

public class SolvaLixWebAppFragment extends ImpLensWebAppFragment<SolvaLixWebAppSubscription> {

    @Override
    public SolvaLixWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams webAppParams) {
        // The current account is read once, when the subscription is created.
        return new SolvaLixWebAppSubscription(subscriptionKey, webAppParams, Control.getInstance().getCurrentAccount());
    }

    public static SolvaLixWebAppFragment getSolvaLixFragmentInstance(Bundle arguments) {
        SolvaLixWebAppFragment solvaLixFragment = new SolvaLixWebAppFragment();
        // The bundle is passed as given, so the container's arguments reach this child unchanged.
        solvaLixFragment.setArguments(arguments);
        return solvaLixFragment;
    }

    @Override
    public String getTitle() {
        // Internal builds get an empty title, and all other builds get the FIN_LENS string.
        return AllowedFeatures.isInternalBuild() ? "" :  AndroidResources.getString(R.string.FIN_LENS);
    }

    //region Logger
    @Override
    public String loggerName() {
        return "SolvaLixWebAppFragment";
    }
    //endregion
}
