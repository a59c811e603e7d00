/*
 * Concrete settings fragment that chooses which web subscription backs the page, based on the
 * current lens.
 */
package sab.gt.activity.melneno.restapiwebapp.lens.settings;

import android.os.Bundle;

import app.solvalix.SolvaLixWebAppSubscriptionBase;

import webapp.nativebridge.BaseNativeWebFragment;

import app.shared.activity.base.BaseSubscription;
import app.shared.web.Lens;
import app.shared.web.WebAppParams;

import webapp.lens.CustomDataSubscription;

public class LensSettingsWebAppFragment extends BaseLensSettingsWebAppFragment<BaseNativeWebFragment>
{
    @Override
    public String loggerName()
    {
        return "LensSettingsWebAppFragment";
    }

    @Override
    public BaseNativeWebFragment newSubscriptionInstance(BaseSubscription.SubscriptionKey k, WebAppParams webAppParams)
    {
        // Only the FIN lens gets the SolvaLix subscription. Every other lens, and a lens that
        // fails to resolve (null), gets CustomDataSubscription.
        if (getCurrentLens() == Lens.FIN)
        {
            return new SolvaLixWebAppSubscriptionBase(k, webAppParams);
        }
        return new CustomDataSubscription(k, webAppParams);
    }

    public static LensSettingsWebAppFragment getInstance(Bundle args)
    {
        LensSettingsWebAppFragment ret = new LensSettingsWebAppFragment();
        // The arguments are kept as given, so the caller's extras flow through unchanged.
        ret.setArguments(args);

        return ret;
    }
}
