/*
 * Runs the tabbed portfolio container. Each tab gets a custom toggle button view, with text and
 * description taken from the page adapter. Each page change asks the host activity to refresh its
 * trade launchpad button. On each resume, one AccountSheetController is created per toolbar of the
 * host; pause and destroy unregister and drop them, so the list fills and empties in step with
 * resume and pause. Once the view exists, the account chooser panel is put in the toolbar. The
 * selected tab decides whether the launchpad is enabled and which screen name is reported for
 * feedback.
 */
package sab.gt.impact.portfolio;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import app.activity.base.BaseActivity;
import app.activity.base.TradeLaunchpadActivity;
import app.activity.portfolio.BasePortfolioContainerFragment;
import app.activity.portfolio.PortfolioPages;
import sab.gt.app.R;
import app.shared.account.chooser.AccountSheetController;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import impact.completeapp.CompleteApplicationPlugin;

public class ImpactPortfolioContainerFragment
	extends BasePortfolioContainerFragment<BasePortfolioContainerFragment.ContainerSubscription> {

	/**
	 * Filled in onResumeGuarded and emptied on pause and destroy, so a resume never adds to
	 * controllers left over from the previous one.
	 */
	private final List<AccountSheetController> m_accountSpinnerHolder =
		new ArrayList<>();

    private final ViewPager2.OnPageChangeCallback m_pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            // If the host is not a TradeLaunchpadActivity, the cast failure is logged and the page
            // selection proceeds.
            try {
                ((TradeLaunchpadActivity) ImpactPortfolioContainerFragment.this.getActivity()).invalidateTradeLaunchpadFAB();
            } catch (ClassCastException ex) {
                logger().err("It looks like we started using ImpactPortfolioContainerFragment in a not " +
                        "TradeLaunchpadActivity as well.", ex);
            }
        }
    };

	/**
	 * Destroys the account spinners in the toolbar and clean the holders
	 */
	private void destroyAccSpinnerHolder() {
		for (AccountSheetController controller : m_accountSpinnerHolder) {
			controller.unregisterListener();
		}

		// Clearing after unregistering makes a second call harmless: destroy after pause finds an
		// empty list.
		m_accountSpinnerHolder.clear();
	}

	@Override
	public List<PageConfigContext> configItemsList() {
		// A new empty list on each call, so this page offers no config items.
		return new ArrayList<>();
	}

    @Override
    public ViewPager2.OnPageChangeCallback createPageChangeListener() {
        return m_pageChangeListener;
    }

    @Override
	public TabLayoutMediator.TabConfigurationStrategy createTabsConfigurationStrategy() {
		return (tab, position) -> {
			PagerAdapter2 pageAdapter = pageAdapter();
			tab.setCustomView(R.layout.impact_prominent_toggle_tab_button);
			// Without a page adapter, the tab keeps its custom view but gets no text or
			// description.
			if (pageAdapter != null) {
				tab.setText(pageAdapter.getPageTitle(position));
				tab.setContentDescription(pageAdapter.getPageDescription(position));
			}
		};
	}

	@Override
	public boolean enableImpactTradeLaunchpad() {
		// Disabled whenever the impact lens tab is selected, even if the base class allows it.
		return super.enableImpactTradeLaunchpad() && PortfolioPages.IMPACT_LENS != currentSelectedPage();
	}

	@Override
	public int layoutResId() {
		return R.layout.impact_portfolio_container;
	}

	@Override
	public void onDestroyGuarded() {
		super.onDestroyGuarded();

		destroyAccSpinnerHolder();
	}

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();

        destroyAccSpinnerHolder();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        BaseActivity baseActivity = (BaseActivity) getActivity();
        if (baseActivity != null) {
            // Each toolbar comes back as an Object and is cast to View for the controller.
            for (Object toolbar : baseActivity.getTwsToolbars()) {
                AccountSheetController accountSelectionSheetDialogBuilder =
                        new AccountSheetController(baseActivity, (View) toolbar);

                m_accountSpinnerHolder.add(accountSelectionSheetDialogBuilder);
            }
        }

    }

    @Override
	public void onViewCreatedGuarded(View rootView, Bundle savedInstanceState) throws JSONException {
		super.onViewCreatedGuarded(rootView, savedInstanceState);
		// Once its view exists, the account chooser panel is put in the toolbar (the per-toolbar
		// AccountSheetControllers made on resume bind its views).
		CompleteApplicationPlugin.ToolbarPanels.showAccountChooser(accessor());
	}

	@Override
	public String screenNameForFeedback() {

		PortfolioPages currentTab = currentSelectedPage();
		if (currentTab == PortfolioPages.POSITIONS) {
			return "Portfolio";
		} else if (currentTab == PortfolioPages.IMPACT_LENS) {
			return "Impact Dashboard";
		} else if (currentTab == PortfolioPages.FIN_LENS) {
			return "Financial Lens";
		}
		// Null for any tab other than the three named ones, or when no tab is selected.
		return null;
	}
}
