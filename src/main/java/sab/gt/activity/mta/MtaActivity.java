/*
 * Single-fragment host for MtaFragment, created with the launching intent's extras as arguments.
 * Back presses and search clicks go through the fragment's navigateAway, which receives the action
 * to run. When opened in root, it counts as a navigation root and the nav menu button works as
 * usual; otherwise that button acts as back.
 */
package sab.gt.activity.mta;

import android.view.View;

import app.galmeria.NavigateAwayListener;

import app.activity.base.BaseSingleFragmentActivity;
import app.activity.base.NavigationRootHost;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.TradeUtils;

public class MtaActivity extends BaseSingleFragmentActivity<MtaFragment> implements NavigateAwayListener, NavigationRootHost {

	@Override
	public MtaFragment createFragment() {
		MtaFragment fragment = new MtaFragment();
		// Extras from the launching intent become the fragment's arguments; getExtras gives null
		// when there are none.
		fragment.setArguments(getIntent().getExtras());
		return fragment;
	}


	private MtaFragment mtaFragment() {
		return fragment();
	}


	@Override
	public boolean showHeaderFyiButton() {
		return false;
	}


	@Override
	public int customTitleLayoutId() {
		return R.layout.window_title_nofyi_back;
	}


	@Override
	public boolean isNavigationRoot() {
		return openInRoot();
	}


	@Override
	public View.OnClickListener getSearchClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateAway(() -> { startActivity(app.shared.util.SelectContractIntents.newSelectContractIntent(MtaActivity.this)); });
			}
		};
	}


	@Override
	public boolean supportsTheming() {
		return true;
	}


	@Override
	public void onBackPressed() {
		// The activity's own back handling is handed to the fragment as a runnable instead of
		// being called directly.
		fragment().navigateAway(() -> {
			super.onBackPressed();
		});
	}


	@Override
	public void onNavMenuClick(View v) {
		if (openInRoot()) {
			super.onNavMenuClick(v);
		} else {
			onBackPressed();
		}
	}


	/**
	 * The navigation-away contract is delegated to the fragment, which decides when the runnable
	 * runs.
	 */
	@Override
	public void navigateAway(Runnable runnable) {
		mtaFragment().navigateAway(runnable);
	}


	@Override
	public BaseSubscription getSubscription() {
		return mtaFragment().getSubscription();
	}
}
