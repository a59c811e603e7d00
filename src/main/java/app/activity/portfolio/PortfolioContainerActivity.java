/*
 * Supplies the portfolio screen's activity. It builds the container fragment from the launching
 * intent's extras and takes its configuration menu from that fragment once it exists.
 */
package app.activity.portfolio;

import java.util.List;

import sab.gt.shared.activity.configmenu.PageConfigContext;

import app.root.RootActivityHolder;

public class PortfolioContainerActivity extends BasePortfolioContainerActivity<PortfolioContainerFragment> {
    @Override
    public PortfolioContainerFragment createFragment() {
        PortfolioContainerFragment f = new PortfolioContainerFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> result = super.configItemsList();
        final PortfolioContainerFragment f = fragment();
        // Until fragment() returns a fragment, the base class's list is used; afterwards the
        // fragment's list replaces it entirely rather than being merged.
        return f != null? f.configItemsList() : result;
    }

    @Override
    public RootActivityHolder description() {
        return new RootActivityHolder(PortfolioContainerActivity.class);
    }
}
