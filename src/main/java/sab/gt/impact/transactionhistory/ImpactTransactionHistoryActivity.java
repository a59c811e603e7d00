/*
 * Hosts the transaction history fragment in a single-fragment activity with the navigation menu
 * turned off. It passes the launching intent's extras on as the fragment's arguments. After the
 * base setup, it makes each toolbar's navigation view act as back and sets the transaction history
 * title where the title view exists.
 */
package sab.gt.impact.transactionhistory;

import android.os.Bundle;
import android.widget.TextView;

import app.activity.base.BaseSingleFragmentActivity;
import sab.gt.app.R;
import app.shared.ui.TwsToolbar;

public class ImpactTransactionHistoryActivity extends BaseSingleFragmentActivity<ImpactTransactionHistoryFragment> {

    @Override
    public ImpactTransactionHistoryFragment createFragment() {
        final ImpactTransactionHistoryFragment every = new ImpactTransactionHistoryFragment();
        // The fragment gets the intent extras as its arguments, which can be null if the intent
        // carried none.
        every.setArguments(getIntent().getExtras());
        return every;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_account_chooser;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // This runs after super.onCreateGuarded, so the toolbars already exist. Toolbars without a
        // title_text view keep their navigation handler but get no title.
        for (TwsToolbar toolbar : getTwsToolbars()) {
            toolbar.getNavigationView().setOnClickListener(v -> onBackPressed());
            final TextView title = (TextView) toolbar.findViewById(R.id.title_text);
            if (title != null)
                title.setText(R.string.NAVMENU_TRANSACTION_HISTORY);
        }
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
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
