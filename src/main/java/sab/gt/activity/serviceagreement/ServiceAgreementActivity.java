/*
 * Hosts a ServiceAgreementFragment as the single fragment, passing the launching intent's extras
 * as its arguments. The navigation menu is disabled, the title bar uses the
 * window_title_default_back layout, and a navigation tap runs the default back handling;
 * setNavigationType only delegates to the base class.
 */
package sab.gt.activity.serviceagreement;

import android.view.View;

import app.activity.base.BaseSingleFragmentActivity;
import sab.gt.app.R;
import app.shared.ui.TwsToolbar;

public final class ServiceAgreementActivity extends BaseSingleFragmentActivity<ServiceAgreementFragment> {

    @Override
    public ServiceAgreementFragment createFragment() {
        ServiceAgreementFragment fragment = new ServiceAgreementFragment();
        fragment.setArguments(getIntent().getExtras());

        return fragment;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onNavMenuClick(View view) {
        super.onBackPressed();
    }

    @Override
    public void setNavigationType(TwsToolbar.NavDefaultDrawable menuToolbarNavDrawable) {
        super.setNavigationType(menuToolbarNavDrawable);
    }

}
