/*
 * Shows a portfolio subscription's option exercise positions as a scrollable table, and acts on
 * row clicks, viewport moves and a scroll-up broadcast. onCreateGuarded gets or creates the
 * subscription early. onViewCreatedGuarded sets up the recycler view and builds an
 * OptionExerciseAdapter from the subscription's portfolio config. It keeps that adapter in
 * m_adapter, which the click, viewport and accessor methods then use. onDestroyView detaches the
 * adapter from the list. The config menu holds a single action that opens the column chooser.
 */
package app.activity.portfolio;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import org.json.JSONException;

import app.compat.AndroidResources;
import sab.gt.activity.columnchooser.WebAppColumnsChooserActivity;
import app.activity.exercise.OptionExerciseAdapter;
import app.activity.exercise.OptionExerciseListRow;
import app.activity.exercise.OptionExerciseListTableModel;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;
import app.shared.ui.table.TableController;

import utils.TwsLocalBroadcastObserver;

public abstract class BaseOptionsListFragment
        <BPFS extends BasePortfolioSubscription>
        extends BaseRegularPortfolioFragment<BPFS> {

    /**
     * Assigned only in setTableAdapter while the view is created, so it is null before that.
     * onRowClick and onViewportPositionChanged check for null and log rather than act.
     */
    @Nullable
    protected OptionExerciseAdapter m_adapter;

    @Override
    public @NonNull
    TableController adapter() {
        return m_adapter;
    }

    @Override
    public @NonNull
    List<PageConfigContext> configItemsList() {
        List<PageConfigContext> configItems = new ArrayList<>();
        // The menu action opens the columns chooser for the option expiration layout. If the
        // fragment has no activity at click time, it only logs an error.
        Runnable editLayoutClick = () -> {
            FragmentActivity act = getActivity();
            if (act != null) {
                WebAppColumnsChooserActivity.startActivityForResult(act, BaseLayoutManager.getOptionExpirationLayout());
            } else {
                logger().err(".configItemsList can't open Columns webapp. Activity is null");
            }
        };
        configItems.add(new PageConfigContext(AndroidResources.getString(R.string.MANAGE_COLUMNS),
                PageConfigContext.PageConfigType.ACTION, editLayoutClick, null, "EditColumns",
                Integer.valueOf(R.drawable.ic_manage_columns)));
        return configItems;
    }

    @Override
    public boolean configItemsPresent() {
        return true;
    }

    @Override
    public @NonNull OneWayScrollPaceableRecyclerView initRecyclerView() {
        OneWayScrollPaceableRecyclerView rv = super.initRecyclerView();
        rv.addOnScrollListener(new ViewportScrollListener());
        // Row clicks are forwarded to onRowClick by row number alone; the adapter argument is not
        // used.
        rv.setOnRowClickListener((rowNum, adapter) -> onRowClick(rowNum));
        return rv;
    }

    @Override
    public int layoutResId() {
        return R.layout.option_exercise_list;
    }

    @Override
    @IdRes
    public int listId() {
        return R.id.option_exercise_list;
    }

    @Override
    public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
        // Gets or creates the subscription at creation time; onViewCreatedGuarded calls the same
        // method again before building the adapter.
        getOrCreateSubscription();
    }

    @Override
    public void onDestroyView() {
        RecyclerView rv = getRecyclerView();
        if (rv != null) {
            // Clearing the adapter makes the RecyclerView release it when the view is destroyed,
            // even though the fragment itself may live on.
            rv.setAdapter(null);
        }
        super.onDestroyView();
    }

    public void onRowClick(int rowNum) {
        if (m_adapter == null) {
            logger().err(".onRowClick Can't process click. Adapter is absent");
            return;
        }
        // The index is checked against the adapter's current row count. For example, with 5 rows a
        // click on row 5 is logged and dropped.
        final int rNum = m_adapter.getRows().size();
        if (rowNum < rNum) {
            OptionExerciseListRow row = (OptionExerciseListRow) m_adapter.getRow(rowNum);
            // Filtered rows and section rows are ignored, so only position rows reach
            // onPositionItemClick.
            if (row.isFiltered()) {
                return;
            }
            if (row.hasSectionType()) {
                return;
            }
            onPositionItemClick(rowNum, row, row.getPosition());
        } else {
            logger().err(".onRowClick ignored click on row num " + rowNum + " since out of rows num=" + rNum);
        }
    }

    @Override
    public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view,savedInstanceState);
        OneWayScrollPaceableRecyclerView rv = initRecyclerView();
        // Set table model and adapter
        BPFS subscription = getOrCreateSubscription();
        // setTableAdapter casts the subscription's portfolio config, so that config must be an
        // OptionExerciseListTableModel.
        setTableAdapter(view, rv, subscription);

        // The observer is bound to the view lifecycle, so it handles the scroll-up broadcast only
        // while the view exists. Each time, it finds the list again by listId and smooth-scrolls
        // it.
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(
                Collections.singletonList("sab.gt.SCROLL_UP_ACTION"),
                (context, intent) -> {
                    ((OneWayScrollPaceableRecyclerView) view.findViewById(listId())).smoothScrollToPosition(-10);
                    return Unit.INSTANCE;
                }));

    }

    @Override
    public void onViewportPositionChanged(int rowNum) {
        if (m_adapter != null) {
            // Asks the adapter's portfolio model to refresh the row now at the viewport position,
            // passing false as the second argument.
            m_adapter.getPortfolioModel().refreshRow(rowNum,false);
        } else {
            logger().err(".onViewportPositionChanged can't process event. Adapter is absent");
        }
    }

    @Override
    public @NonNull
    PortfolioTableBase regularPortfolioAdapter() {
        return m_adapter;
    }

    private void setTableAdapter(View view, RecyclerView rv, BPFS subscription) {
        OptionExerciseListTableModel tm = (OptionExerciseListTableModel) subscription.getPortfolioConfig();
        OptionExerciseAdapter adapter = new OptionExerciseAdapter(this, subscription, tm);
        // The assignment inside the call stores the adapter in m_adapter and attaches it to the
        // list in one step.
        rv.setAdapter(m_adapter = adapter);
    }

    @Override
    public boolean useStaticSubscriptionKey() {
        return false;
    }
}
