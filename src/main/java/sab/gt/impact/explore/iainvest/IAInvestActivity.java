/*
 * Hosts an IAInvestFragment in the REST web app activity and passes the intent extras on as its
 * arguments. It turns off the trade launchpad and root navigation, and turns on theming.
 */
package sab.gt.impact.explore.iainvest;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity;

public final class IAInvestActivity extends RestWebAppActivity<IAInvestFragment> {
    @Override
    public IAInvestFragment createFragment() {
        final IAInvestFragment iAInvestFragment = new IAInvestFragment();
        iAInvestFragment.setArguments(getIntent().getExtras());
        return iAInvestFragment;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
