/*
 * Hosts the portfolio container fragment, giving it the launching intent's extras as arguments,
 * and combines its own state with the fragment's to decide the trade launchpad and title.
 */
package sab.gt.impact.portfolio;

import app.activity.portfolio.BasePortfolioContainerActivity;
import sab.gt.app.R;

import app.root.RootActivityHolder;

public class ImpactPortfolioContainerActivity extends BasePortfolioContainerActivity<ImpactPortfolioContainerFragment> {

	@Override
	public ImpactPortfolioContainerFragment createFragment() {
		ImpactPortfolioContainerFragment rv = new ImpactPortfolioContainerFragment();
		rv.setArguments(getIntent().getExtras());
		return rv;
	}

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_portfolio_container;
    }

    @Override
	public RootActivityHolder description() {
		return new RootActivityHolder(ImpactPortfolioContainerActivity.class);
	}

	@Override
	public boolean enableImpactTradeLaunchpad() {
		// The launchpad is enabled only when this activity is the navigation root and both the
		// base class and the fragment allow it.
		return isNavigationRoot() && super.enableImpactTradeLaunchpad() && fragment().enableImpactTradeLaunchpad();
	}

	@Override
	public void onResumeGuarded() {
		super.onResumeGuarded();
		// The title and title view are re-read from the fragment on each resume.
		setTitle(fragment().getTitle(), fragment().getTitleView());
	}
}
