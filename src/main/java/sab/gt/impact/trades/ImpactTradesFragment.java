package sab.gt.impact.trades;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import org.json.JSONException;

import app.activity.trades.TradesAdapter;
import app.activity.trades.TradesFragment;
import app.shared.util.BaseUIUtil;

import app.trades.TradesListAdapter;

import filters.TradesFilter;

/**
 * Trades list for the impact flow; turns off the base fragment's optional behaviours (custom empty
 * states, footers, resume refresh, seven-day trades, local search and sort).
 */
public class ImpactTradesFragment extends TradesFragment {

    @Override
    public boolean supportsCustomEmptyStatesAndCustomLoading() {
        return false;
    }

    @Override
    public void updateListFooters() {
    }

    @Override
    public void refreshUponResumeIfNeeded() {
    }

    @Override
    public boolean enableSevenDaysTrades() {
        return false;
    }

    @Override
    public boolean supportsLocalSearchAndLocalSort() {
        return false;
    }

    @Override
    public TradesAdapter createAdapter() {
        return new TradesListAdapter(this);
    }

    @Override public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Runs after super so the subscription and list exist; the filter is replaced with the one
        // for day mask 127 (all seven days) and the true flag is passed through as given.
        getOrCreateSubscription().setFilter(TradesFilter.fromMask(127), true);
        // m_tradesList can be null here, so the divider is only hidden when the list was created.
        ListView listView = m_tradesList;
        if (listView != null)
            BaseUIUtil.hideDivider(listView);
    }
}
