/*
 * Hosts a single ScannersListFragment and adapts its window to whether it is opened at the
 * navigation root. As root it uses the three-dot title layout, reports itself as the navigation
 * root, is not transparent and lets the nav button open the menu. Otherwise it uses the back,
 * search and three-dot title layout, is transparent, and the nav button goes back.
 */
package sab.gt.activity.scanners;

import android.view.View;

import java.util.List;

import app.activity.base.BaseSingleFragmentActivity;
import app.activity.base.ActivityMarker;
import app.activity.base.NavigationRootHost;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;

/**
 * Hosts the scanners list fragment.
 */
public class ScannersListActivity extends BaseSingleFragmentActivity<ScannersListFragment> implements ActivityMarker, NavigationRootHost {

     @Override
     public ScannersListFragment createFragment() {
        return new ScannersListFragment();
    }

    @Override
    public int customTitleLayoutId() {
        int layoutId;
        if( openInRoot()) {
            layoutId = R.layout.window_title_default_3dot;
        } else {
            layoutId = R.layout.window_title_default_back_search_3dot;
        }
        return layoutId;
    }

    /**
     * Returns the config menu items of the hosted fragment.
     */
    @Override
    public List<PageConfigContext> configItemsList() {
        // The items are the ones built in ScannersListFragment.configItemsList.
        return fragment().configItemsList();
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean isTransparent() {
        return !openInRoot();
    }

    /**
     * Opens the navigation menu when shown as root, otherwise goes back.
     */
    @Override
    public void onNavMenuClick(View view) {
        if( openInRoot()) {
            super.onNavMenuClick( view);
        } else {
            onBackPressed();
        }
    }
}
