/*
 * Activity that hosts one AlertsListFragment and gives it the launching intent's extras as
 * arguments. openInRoot decides both the title layout and the navigation click: at the root, the
 * base menu handling runs; otherwise the click acts as back. Config menu items come from the
 * fragment, with an empty list when there is no fragment or it returns null.
 */
package sab.gt.activity.alerts;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.activity.base.BaseSingleFragmentActivity;
import app.activity.base.NavigationRootHost;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;

public class AlertsListActivity extends BaseSingleFragmentActivity<AlertsListFragment> implements NavigationRootHost {

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public int customTitleLayoutId() {
        return isNavigationRoot() ? R.layout.window_title_privacy_3dot : R.layout.window_title_privacy_back_3dot;
    }

    @Override
    public void onNavMenuClick(View v) {
        if (openInRoot()) {
            super.onNavMenuClick(v);
        } else onBackPressed();
    }

    @Override
    public AlertsListFragment createFragment() {
        AlertsListFragment result = new AlertsListFragment();
        result.setArguments(getIntent().getExtras());
        return result;
    }

    @Override
    public List<PageConfigContext> configItemsList(){
        List<PageConfigContext> parentMenuItems = null;
        if (fragment() != null)
            parentMenuItems = fragment().configItemsList();
        // Never returns null, so callers can iterate the result directly.
        return parentMenuItems != null ? parentMenuItems : new ArrayList<PageConfigContext>();
    }

}
