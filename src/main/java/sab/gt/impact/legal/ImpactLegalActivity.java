/*
 * Hosts an ImpactLegalFragment in the REST web-app activity shell, using the
 * window_title_nofyi_back title layout, allowing theming and disabling the trade launchpad;
 * createFragment builds a new fragment without arguments.
 */
package sab.gt.impact.legal;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity;
import sab.gt.app.R;

public final class ImpactLegalActivity extends RestWebAppActivity<ImpactLegalFragment> {

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public ImpactLegalFragment createFragment() {
        return new ImpactLegalFragment();
    }
}
