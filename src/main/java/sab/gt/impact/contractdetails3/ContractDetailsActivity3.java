/*
 * Hosts the contract-details screen in a single-fragment activity. createFragment picks one of two
 * ContractDetailsFragment subclasses based on AllowedFeatures.isNonStandardBuild() and hands it
 * the launching intent's extras. Back presses and privacy-mode calls are then forwarded to that
 * fragment, while the overrides below fix theming, tooltip, wide-screen and navigation options.
 */
package sab.gt.impact.contractdetails3;

import android.os.Bundle;

import control.AllowedFeatures;

import app.activity.base.BaseSingleFragmentActivity;
import sab.gt.app.R;
import sab.gt.global.contractdetails3.GTContractDetailsFragment;

public class ContractDetailsActivity3 extends BaseSingleFragmentActivity<ContractDetailsFragment> {

    @Override
    public ContractDetailsFragment createFragment() {
        final ContractDetailsFragment contractDetailsFragment;
        if (AllowedFeatures.isNonStandardBuild()) {
            contractDetailsFragment = new GTContractDetailsFragment();
        } else {
            contractDetailsFragment = new ImpactContractDetailsFragment();
        }
        // The launching intent's extras become the fragment's arguments, so both subclasses
        // receive the same input.
        contractDetailsFragment.setArguments(getIntent().getExtras());
        return contractDetailsFragment;
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to consume back; only when it returns false does the
        // activity's default back handling run.
        if (!fragment().onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Called before super.onCreateGuarded, so the fullscreen setting is in place ahead of the
        // base class's own creation steps.
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean canShowNavigationCes() {
        return false;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_contract_details3;
    }

    @Override
    public void setupPrivacyMode(boolean privacyModeEnabled) {
        // Privacy mode is handled by the fragment, which receives this activity as its second
        // argument.
        fragment().setupPrivacyMode(privacyModeEnabled, this);
    }

    @Override
    public void togglePrivacyMode() {
        fragment().togglePrivacyMode(this);
    }
}
