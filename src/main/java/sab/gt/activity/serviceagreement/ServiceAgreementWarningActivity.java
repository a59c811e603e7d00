/*
 * Hosts a ServiceAgreementWarningFragment as the single fragment, handing it the launching
 * intent's extras as arguments. The navigation menu is disabled, the title bar uses the
 * window_title_default_close layout, and a navigation tap runs the default back handling.
 */
package sab.gt.activity.serviceagreement;

import android.view.View;

import app.activity.base.BaseSingleFragmentActivity;
import sab.gt.app.R;

public final class ServiceAgreementWarningActivity extends BaseSingleFragmentActivity<ServiceAgreementWarningFragment> {

    @Override
    public ServiceAgreementWarningFragment createFragment() {
        ServiceAgreementWarningFragment fragment = new ServiceAgreementWarningFragment();
        fragment.setArguments(getIntent().getExtras());

        return fragment;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_close;
    }

    @Override
    public void onNavMenuClick(View view) {
        super.onBackPressed();
    }
}
