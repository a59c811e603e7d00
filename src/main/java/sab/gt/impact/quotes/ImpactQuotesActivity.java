/*
 * Hosts ImpactQuotesFragment, built with the intent extras as its arguments, as a transparent,
 * themed, wide-screen page without a nav menu. Whether it is the navigation root comes from
 * openInRoot(). On each resume the title is copied from the fragment and the toolbar is redrawn.
 */
package sab.gt.impact.quotes;

import android.view.View;

import app.activity.base.BaseSingleFragmentActivity;
import sab.gt.app.R;

public class ImpactQuotesActivity extends BaseSingleFragmentActivity<ImpactQuotesFragment> {

    @Override
    public ImpactQuotesFragment createFragment() {
        ImpactQuotesFragment fragment = new ImpactQuotesFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_notitle_priv_back;
    }

    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public void onNavMenuClick(View navButton) {
        // Only the root screen keeps the nav button's base action; on any other screen the button
        // acts as back.
        if (isNavigationRoot()) {
            super.onNavMenuClick(navButton);
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        setTitle(fragment().getTitle());
        refreshToolbar();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }
}
