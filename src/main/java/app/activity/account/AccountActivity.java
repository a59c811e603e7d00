/*
 * Hosts a single AccountFragment and adapts its chrome to whether it was opened as a navigation
 * root: openInRoot() picks the title layout and decides transparency, root status and what the
 * nav-menu button does. The intent extras become the fragment's arguments, and the config menu
 * items come from that fragment.
 */
package app.activity.account;

import android.view.View;

import app.activity.base.ActivityHost;
import app.activity.base.ActivityMarker;
import app.activity.base.BaseSingleFragmentActivity;
import app.activity.base.NavigationRootHost;

import java.util.List;

import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;

public class AccountActivity extends BaseSingleFragmentActivity implements ActivityMarker, NavigationRootHost {

    @Override
    public ActivityHost createFragment() {
        AccountFragment fragment = new AccountFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public int customTitleLayoutId() {
        return openInRoot() ? R.layout.window_title_privacy_3dot : R.layout.window_title_privacy_back_search_3dot;
    }

    @Override
    public boolean isTransparent() {
        return !openInRoot();
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public void onNavMenuClick(View v) {
        // Outside root mode the nav button behaves like back.
        if (openInRoot()) {
            super.onNavMenuClick(v);
        } else {
            onBackPressed();
        }
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // Casts fragment(), which relies on createFragment having supplied an AccountFragment.
        return ((AccountFragment) fragment()).configItemsList();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

}
