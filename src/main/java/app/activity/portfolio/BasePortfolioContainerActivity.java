/*
 * Hosts a single portfolio container fragment and passes work to it: search clicks, window focus
 * changes and portfolio page switching. Whether it is the navigation root comes from openInRoot.
 * That choice sets the title layout and decides whether the nav icon acts as back. It adds no
 * config menu items, and subclasses supply the description.
 */
package app.activity.portfolio;

import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.root.RootActivityHolder;
import app.activity.base.BaseSingleFragmentActivity;
import app.activity.base.Describable;
import app.activity.base.NavigationRootHost;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;

public abstract class BasePortfolioContainerActivity<FragT extends BasePortfolioContainerFragment>
        extends BaseSingleFragmentActivity<FragT>
        implements NavigationRootHost, Describable, PortfolioPageSwitcher {

    @Override
    public @NonNull List<PageConfigContext> configItemsList() {
        // Returns a new empty list on every call, so this activity adds nothing to the config
        // menu.
        return new ArrayList<>();
    }

    @Override
    public int customTitleLayoutId() {
        // Navigation root gets the plain 3-dot title; otherwise a title with back and search
        return isNavigationRoot() ? R.layout.window_title_privacy_3dot
                : R.layout.window_title_privacy_back_search_3dot;
    }

    @Override
    public abstract RootActivityHolder description();

    /**
     * Lets the fragment replace the default search click listener; falls back to the default one.
     */
    @Override
    public View.OnClickListener getSearchClickListener() {
        View.OnClickListener clickListener = super.getSearchClickListener();
        BasePortfolioContainerFragment f = super.fragment();
        // The fragment receives the default listener and may return a replacement; a null result
        // keeps the default.
        final View.OnClickListener searchClickListener = f.getSearchClickListener(clickListener);
        return searchClickListener != null ? searchClickListener
                : clickListener;
    }

    @Override
    public boolean isNavigationRoot() {
        // Root status follows openInRoot, so the title layout and the nav-click behaviour always
        // agree.
        return openInRoot();
    }

    @Override
    public void onNavMenuClick(@NonNull View v) {
        // When not the navigation root the nav icon acts as back.
        if (!isNavigationRoot()) {
            onBackPressed();
        } else {
            super.onNavMenuClick(v);
        }
    }

    @Override
    public void onWindowFocusChangedImpl(boolean hasFocus) {
        super.onWindowFocusChangedImpl(hasFocus);
        // Focus changes are passed to the fragment only after the base class has handled them.
        fragment().onWindowFocusChanged(hasFocus);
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
    public boolean switchToPortfolioPage(PortfolioPageNames portfolioPageName,
                                         boolean isClick) {
        FragT f = fragment();
        if (f != null) {
            return f.switchToPortfolioPage(portfolioPageName, isClick);
        }
        // When there is no fragment yet, no page is switched and false is returned.
        return false;
    }
}
