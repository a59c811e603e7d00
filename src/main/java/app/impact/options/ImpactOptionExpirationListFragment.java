/*
 * Shows an option exercise list inside a portfolio-style fragment. Once the view exists, it gets
 * or creates an OptionExerciseListSubscription and builds an OptionExerciseAdapter from that
 * subscription and its portfolio config. It then attaches the adapter to the recycler view.
 * adapter() and regularPortfolioAdapter() both return that one adapter, so the base class and this
 * class work on the same instance. Scrolling refreshes the bottom visible row through the
 * adapter's portfolio model. Clicks go through onRowClick, which drops out-of-range, expander and
 * section rows before passing the row on.
 */
package app.impact.options;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.activity.exercise.OptionExerciseAdapter;
import app.activity.exercise.OptionExerciseListRow;
import app.activity.exercise.OptionExerciseListSubscription;
import app.activity.exercise.OptionExerciseListTableModel;
import app.activity.portfolio.BaseRegularPortfolioFragment;
import app.activity.portfolio.PortfolioTableBase;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;
import app.shared.ui.table.TableController;

import utils.MessageUtils;

public class ImpactOptionExpirationListFragment extends BaseRegularPortfolioFragment<OptionExerciseListSubscription> {
    private OptionExerciseAdapter m_adapter;

    @Override
    public boolean useStaticSubscriptionKey() {
        return false;
    }

    @Override
    public OptionExerciseListSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // The params are ignored; the subscription gets a null first argument and the key supplied
        // by the base class.
        return new OptionExerciseListSubscription(null, key);
    }

    @Override
    public TableController adapter() {
        // m_adapter stays null until onViewCreatedGuarded runs, so a call made before the view
        // exists gets null.
        return m_adapter;
    }

    @Override
    public int listId() {
        return R.id.impact_option_expiration_list;
    }

    @Override
    public int layoutResId() {
        return R.layout.impact_option_expiration_list;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        initRecyclerView();
        OptionExerciseListSubscription subsription = getOrCreateSubscription();
        // The portfolio config is cast to OptionExerciseListTableModel, so a subscription holding
        // any other config type fails here with a ClassCastException.
        m_adapter = new OptionExerciseAdapter(
                this,
                subsription,
                (OptionExerciseListTableModel) subsription.getPortfolioConfig());

        m_adapter.bindHeaderView((TextView)view.findViewById(R.id.empty_view));
        getRecyclerView().setAdapter(m_adapter);
        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        recyclerView.addOnScrollListener(new ViewportScrollListener());
        // The listener's adapter argument is ignored; only the clicked position reaches
        // onRowClick.
        recyclerView.setOnRowClickListener((position, adapter) -> onRowClick(position));
    }

    @Override
    public PortfolioTableBase regularPortfolioAdapter() {
        return m_adapter;
    }

    @Override
    public void onViewportPositionChanged(int bottomVisibleItemIndex) {
        // Only the row at the bottom visible index is refreshed, with false passed as the second
        // flag.
        m_adapter.getPortfolioModel().refreshRow(bottomVisibleItemIndex, false);
    }

    public void onRowClick(int pos) {
        // The bound check uses the current row count. For example, with 5 rows a click at position
        // 5 is logged and dropped instead of being read.
        int count = m_adapter.getRows().size();
        if (pos < count) {
            OptionExerciseListRow row = (OptionExerciseListRow) m_adapter.getRow(pos);
            // Rows with an expander (a position with children) and section headers do not open a position.
            if (row.hasExpander() || row.hasSectionType()) {
                return;
            }

            // Passes the list index, the row itself and the position object the row carries.
            onPositionItemClick(pos, row, row.getPosition());
        } else {
            MessageUtils.logError("ignored click on row num " + pos + " since out of rows num=" + count);
        }
    }
}
