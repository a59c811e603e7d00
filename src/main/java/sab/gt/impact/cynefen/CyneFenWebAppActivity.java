/*
 * Activity hosting a CyneFenContainerFragment built from the launching intent's extras. It reports
 * a fixed feedback screen name and shows the header info button only when the fragment's companion
 * accepts those extras.
 */
package sab.gt.impact.cynefen;

import sab.gt.impact.melneno.ImpactBaseWebAccountSelectorAwareActivity;

public final class CyneFenWebAppActivity extends ImpactBaseWebAccountSelectorAwareActivity<CyneFenContainerFragment> {
    @Override
    public CyneFenContainerFragment createFragment() {
        final CyneFenContainerFragment impactWebAppFragment = new CyneFenContainerFragment();
        impactWebAppFragment.setArguments(getIntent().getExtras());
        return impactWebAppFragment;
    }

    @Override
    public String screenNameForFeedback() {
        return "Carbon Offsets";
    }
    @Override
    public boolean showHeaderFyiButton() {
        return CyneFenContainerFragment.Companion.isAvailableFor(getIntent().getExtras());
    }

}
