/*
 * Abstract portfolio fragment that shows a fixed-column table in a recycler view and keeps the
 * table model told which rows are on screen. After the view is created, it builds its adapter from
 * the located subscription's model, or from null when none is found. It then attaches the adapter
 * and adds a scroll listener and a row click listener. Scrolling, explicit synchronization and
 * subclass overrides all end in onViewportPositionChanged with a first and last visible row, which
 * the model receives as a row count plus start row. The adapter field is shared by all these paths
 * and is set only once onViewCreatedGuarded has run.
 */
package sab.gt.activity.partitions;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;

import app.activity.portfolio.BasePortfolioFragment;
import app.activity.portfolio.BasePortfolioSubscription;
import app.activity.portfolio.PortfolioPages;
import app.activity.portfolio.PortfolioSubscriptionHost;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.ui.InteractiveAdvisorsDialog;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.FixedColumnTableLayoutManager;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;
import app.shared.util.BaseUIUtil;

import cymerex.ui.CymeRexFragmentSubscription;
import cymerex.ui.CymeRexTableModel;

import utils.MessageUtils;

/**
 * Portfolio Fragment.
 */
public abstract class BaseCymeRexFragment<SubsT extends CymeRexFragmentSubscription> extends BasePortfolioFragment<SubsT> {
    /**
     * Set by setTableAdapter during onViewCreatedGuarded and null before then, so adapter(), the
     * click listener and the viewport methods all depend on that call having happened.
     */
    private CymeRexAdapter m_adapter;
    /**
     * Cached viewport row count, zero until getViewportRowsCount first computes it.
     */
    private int m_viewportRowsCount;

    /**
     * Resolves the adapter at click time through adapterOf, so clicks reach whichever adapter the
     * field currently holds.
     */
    private final BaseFixedColumnTableRowAdapter.OnRowClickListener m_listItemClick = new BaseFixedColumnTableRowAdapter.OnRowClickListener() {
        @Override
        public void onRowClick(int rowNum, RecyclerView.Adapter adapter) {
            MessageUtils.logInfo("Click on CymeRex item: rowNum=" + rowNum);
            adapterOf(BaseCymeRexFragment.this).onRowClick(rowNum);
        }
    };


    /**
     * Static accessor for another fragment's adapter field; it returns null if that fragment's
     * view has not been created yet.
     */
    static public CymeRexAdapter adapterOf(BaseCymeRexFragment m) { return m.m_adapter; }

    @Override public CymeRexAdapter adapter() { return m_adapter; }

    /**
     * Looks up the last visible row itself and forwards with alwaysNotify false; the layout
     * manager must be a FixedColumnTableLayoutManager or the cast fails.
     */
    @Override public void onViewportPositionChanged(int firstRow) {
        int lastRow = ((FixedColumnTableLayoutManager)getRecyclerView().getLayoutManager()).getLastVisibleRow();
        onViewportPositionChanged(false, firstRow, lastRow);
    }

    @Override public SubsT createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        // args[0] must be a CymeRexTableModel. An empty args array fails with an
        // index error, and any other type fails with a ClassCastException.
        return (SubsT) new CymeRexFragmentSubscription( (CymeRexTableModel) args[0], key );
    }


    /**
     * Inset handed to initRecyclerView when the view is created; subclasses may override the
     * default of zero.
     */
    public int inset() {
        return 0;
    }

    @Override public void onCreateGuarded(Bundle savedInstanceState) {}

    /**
     * Table adapter that creates the partitioned portfolio subscription and controller.
     */
    public class BasePortfolioTableAdapter extends CymeRexAdapter {
        public BasePortfolioTableAdapter( BaseCymeRexFragment  fillable, CymeRexTableModel spec) {
           super(fillable,spec);
        }


        @Override public boolean isFooterSupported() { return PortfolioPages.showPortfolioWidget(); }

        /**
         * The key argument is not used: the subscription is fetched or created from the model and
         * recorded as this fragment's subscription before being returned.
         */
        @Override public PortfolioSubscriptionHost createPortfolioSubscription(CymeRexTableModel pc, BaseSubscription.SubscriptionKey key) {
            CymeRexFragmentSubscription ps = (CymeRexFragmentSubscription) getOrCreateSubscription(pc);
            setSubscription((SubsT) ps);
            return ps;
        }

        /**
         * Each call builds a new model bound to the given adapter and portfolio type; nothing is
         * cached here.
         */
        @Override public CymeRexTableModel createPortfolioController(int portfolioType, CymeRexAdapter tableAdapter) {
            return new CymeRexTableModel(tableAdapter,portfolioType, 0);
        }

        @Override public String getConvertCurrencyHeader() {
            return BaseCymeRexFragment.this.fxConvFAQTag();
        }

        /**
         * Only view type 19 is handled locally, with an anonymous holder over the inflated
         * container and no binding of its own; every other type goes to the parent adapter.
         */
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // web widget row
            if (viewType == 19) {
                View cellView = getLayoutInflater().inflate(R.layout.portfolio_web_widget_container, parent, false);
                return new RecyclerView.ViewHolder(cellView) {};

            } else {
                return super.onCreateViewHolder(parent, viewType);
            }
        }

    }


    /**
     * Scroll state listener that notifies the viewport once scrolling has settled.
     */
    public class ViewportScrollListener extends RecyclerView.OnScrollListener {

        /**
         * While true, onScrolled returns at once, so it neither notifies nor records a pending
         * notification.
         */
        public boolean ignoreScroll = false;
        /**
         * Last state seen by onScrollStateChanged; it starts at 0, which is
         * RecyclerView.SCROLL_STATE_IDLE.
         */
        public int scrollState;
        /**
         * Set when scroll events arrive during settling, so the viewport is notified once, when
         * the state returns to idle.
         */
        public boolean scrollPending;

        /**
         * Only the first visible row is read here; the last row is looked up again by
         * onViewportPositionChanged(int).
         */
        public final void notifyViewport(RecyclerView recyclerView) {
            int firstRow = ((FixedColumnTableLayoutManager) recyclerView.getLayoutManager()).getFirstVisibleRow();
            onViewportPositionChanged(firstRow);
        }

        /**
         * The state is stored first so later onScrolled calls see it; a deferred notification
         * fires only on the change to idle, for example SETTLING then IDLE after a fling.
         */
        @Override public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            scrollState = newState;
            if (scrollPending && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                scrollPending = false;
                notifyViewport(recyclerView);
            }
        }

        /**
         * During SETTLING the notification is put off until idle; in any other state each scroll
         * event notifies immediately and drops any deferred one.
         */
        @Override public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (ignoreScroll) return;
            if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                scrollPending = true;
            } else {
                scrollPending = false;
                notifyViewport(recyclerView);
            }
        }
    }


    /**
     * Recomputed from the largest screen dimension whenever the cached value is below 12, so a
     * computed result under 12 is recalculated on every call, while 12 or more is kept.
     */
    @Override public int getViewportRowsCount() {
        if ( m_viewportRowsCount < 12) {
            m_viewportRowsCount =  BaseUIUtil.getPortfolioViewportRows( BaseUIUtil.getMaxScreenDimension(getContext()), true );
        }
        return m_viewportRowsCount;
    }

    @Override public ColumnLayout getColumnLayout() {
        return BaseLayoutManager.getCymeRexLayout();
    }

    /**
     * Order matters: the parent setup runs first, then initRecyclerView prepares the recycler view
     * that setTableAdapter and both listeners use. A missing subscription passes a null model to
     * createCymeRexAdapter.
     */
    @Override public void onViewCreatedGuarded(final View v, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(v, savedInstanceState);
        initRecyclerView(inset());
        BasePortfolioSubscription s = (CymeRexFragmentSubscription) locateSubscription();
        setTableAdapter( s == null ? null : (CymeRexTableModel) s.getPortfolioConfig() );

        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        recyclerView.addOnScrollListener( new ViewportScrollListener() );
        recyclerView.setOnRowClickListener(m_listItemClick);
    }


    /**
     * The field is assigned before the adapter is attached, and the adapter then gets a back
     * reference to the same recycler view.
     */
    private void setTableAdapter(final CymeRexTableModel specs) {
        m_adapter =  createCymeRexAdapter(specs);
        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        recyclerView.setAdapter(m_adapter);
        m_adapter.setRecyclerView(recyclerView);
    }

    /**
     * Factory hook called from setTableAdapter; subclasses override it to supply their own adapter
     * type.
     */
    public BasePortfolioTableAdapter createCymeRexAdapter(CymeRexTableModel specs) {
        return new BasePortfolioTableAdapter(this, specs);
    }

    public abstract String fxConvFAQTag();


    /**
     * Id 107 builds the dialog from the fragment's own activity rather than the activity
     * parameter; other ids go to the parent.
     */
    @Override public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        // interactive advisors dialog
        if (id == 107) {
            return InteractiveAdvisorsDialog.create(this.getActivity(), args);
        } else {
            return super.onCreateDialog(id, args, activity);
        }
    }

    public void onViewportPositionChanged(boolean alwaysNotify, int firstRow, int lastRow) {
        // Requires m_adapter to be set, which happens in onViewCreatedGuarded; any earlier call
        // fails with a NullPointerException. The delegate takes the visible row count, then the
        // first visible row.
        m_adapter.getPortfolioController().setRowExpanded(lastRow - firstRow + 1, firstRow, alwaysNotify);
    }

    /**
     * Passes force through as alwaysNotify with both visible rows; for example, rows 5 to 14 give
     * the model a count of 10 starting at row 5.
     */
    @Override public void viewportSynch(boolean force) {
        RecyclerView rv = getRecyclerView();
        FixedColumnTableLayoutManager mgr = (FixedColumnTableLayoutManager) rv.getLayoutManager();
        onViewportPositionChanged( force, mgr.getFirstVisibleRow(), mgr.getLastVisibleRow());
    }
}
