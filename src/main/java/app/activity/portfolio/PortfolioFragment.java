/*
 * Shows portfolio positions as a fixed-column table with a pull-down sort and refresh header.
 * onViewCreatedGuarded builds it in this order: the loading text, the recycler view, a table model
 * saved on an existing subscription (dropped after a large screen size change), the PortfolioTable
 * adapter, the scroll and row-click listeners, and finally the PullDownAdapter. The two adapters
 * are wired both ways: the table's section header and sort events call the pull-down adapter, and
 * the pull-down adapter reads the table model's sort filter and reloads the table. Scrolling
 * refreshes the model from the first visible row.
 */
package app.activity.portfolio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.client.Client;
import app.client.SubscriptionManager;
import app.compat.AndroidResources;
import app.notify2.CapabilityChange;
import app.notify2.CapabilitySet;
import app.partitioned.QuoteRowBuilder;
import app.portfolio.view.PortfolioRow;
import app.portfolio.view.PortfolioRowBase;
import app.root.UiHelper;

import org.json.JSONException;

import portfolio.Position;

import app.activity.base.BaseActivity;
import app.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.config.ConfigCapabilityCallback;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.persistent.AppConfig;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.BaseTableAdapter;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.FixedColumnTableLayoutManager;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;
import app.shared.util.BaseUIUtil;

import zalbevio.ZalbeVioType;

import java.util.List;

public class PortfolioFragment extends BaseRegularPortfolioFragment<ExpandedPortfolioSubscription> {
    private PortfolioTable m_adapter;
    private PullDownAdapter m_pullDownAdapter;
    private TextView m_loadingText;
    /**
     * Passes a clicked row and its Position to onPositionItemClick, skipping invisible rows and
     * indexes past the end of the adapter's rows.
     */
    private final BaseFixedColumnTableRowAdapter.OnRowClickListener m_listItemClick = new BaseFixedColumnTableRowAdapter.OnRowClickListener() {
        @Override
        public void onRowClick(int rowIndex, RecyclerView.Adapter adapter) {
            int size = adapterOf(PortfolioFragment.this).getRows().size();
            // Example: with 10 rows, a click reported for index 10 is logged and ignored rather
            // than fetched.
            if (rowIndex < size) {
                PortfolioRow row = (PortfolioRow) adapterOf(PortfolioFragment.this).getRow(rowIndex);
                if (PortfolioRowBase.isInvisible(row)) return;

                Position portfolioItem = row.getPortfolioItem();
                onPositionItemClick(rowIndex, row, portfolioItem);
            } else {
                logger().err(".m_listItemClick.onRowClick ignored click on row num " + rowIndex + " since out of rows num=" + size);
            }
        }
    };

    /**
     * Requires the recycler view's layout manager to be a FixedColumnTableLayoutManager, since the
     * cast fails otherwise; a plain scroll always starts with zoomed set to false.
     */
    @Override
    public void onViewportPositionChanged(int firstVisible) {
        onViewportPositionChanged(false, firstVisible,
                ((FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager()).getLastVisibleRow());
    }

    private void onViewportPositionChanged(boolean zoomed, int firstRow, int lastRow) {
        // A pending scroll-to-top request is consumed here, once, and turns this refresh into a
        // zoomed one.
        if (m_scrollToTopRequested) {
            m_scrollToTopRequested = false;
            zoomed = true;
        }
        // Scroll events can arrive before setTableAdapter has run, so a missing adapter is
        // skipped.
        if (m_adapter != null) {
            m_adapter.getModel().refreshRow(firstRow, zoomed);
        }
    }

    @Override
    public int layoutResId() {
        return R.layout.portfolio_new;
    }

    @Override
    public ExpandedPortfolioSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... argh) {
        PortfolioTableModel portfolio = null;
        if (argh != null && argh.length > 0) {
            Object firstArg = argh[0];
            if (firstArg instanceof PortfolioTableModel) {
                portfolio = (PortfolioTableModel) firstArg;
            }
        }
        return new ExpandedPortfolioSubscription(portfolio, key);
    }

    @Override
    public boolean configItemsPresent() {
        return true;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            return PortfolioPages.POSITIONS.configItemsList(activity,
                    new PortfolioPages.ConfigCallbacks() {

                        @Override
                        public ColumnLayout columnLayout() {
                            return getColumnLayout();
                        }

                        @Override
                        public void enableSnapshot() {
                            adapterOf(PortfolioFragment.this).getPortfolioModel().enableSnapshot();
                        }

                        @Override
                        public void setPortfolioType(ZalbeVioType type) {
                            adapterOf(PortfolioFragment.this).getPortfolioModel().setPortfolioType(type);
                        }
                    }
            );
        }

        return super.configItemsList();
    }

    /**
     * Static accessors let the anonymous and inner classes read the current fields; both return
     * null until the view has been set up.
     */
    public static PortfolioTable adapterOf(PortfolioFragment frag) {
        return frag.m_adapter;
    }

    public static PullDownAdapter pullDownAdapterOf(PortfolioFragment frag) {
        return frag.m_pullDownAdapter;
    }

    /**
     * Replaces m_adapter with a table whose header and sort hooks call the pull-down adapter, and
     * whose subscriptions come from getOrCreateSubscription for the model, ignoring the key. The
     * field is assigned before the recycler view check, so the exception leaves a new adapter that
     * is not attached to any view.
     */
    private void setTableAdapter(PortfolioTableModel portfolioModel) {
        m_adapter = new PortfolioTable(this, portfolioModel) {
            @Override
            public void onSortStateChanged(boolean enabled) {
                // Once the superclass has handled the sort change, the pull-down adapter is told
                // the sort finished so it can update its banner.
                super.onSortStateChanged(enabled);
                pullDownAdapterOf(PortfolioFragment.this).onSortComplete();
            }

            @Override
            public BaseFixedColumnTableRowAdapter.SectionHolder createSectionHolder(View parent, ColumnLayout layout, final int viewType) {
                // The collapsible section header holds no state of its own: the title, the
                // expanded flag and the toggle action all come from the pull-down adapter at the
                // moment they are asked for.
                return new BaseFixedColumnTableRowAdapter.CollapsibleSectionHolder(parent, layout, viewType) {
                    @Override
                    public String getTitle() {
                        return pullDownAdapterOf(PortfolioFragment.this).getStatusText();
                    }

                    @Override
                    public void bindExtra(int position) {
                        pullDownAdapterOf(PortfolioFragment.this).setPosition(position);
                    }

                    @Override
                    public void toggleSection() {
                        pullDownAdapterOf(PortfolioFragment.this).resetSortPreference();
                    }

                    @Override
                    public boolean isExpanded() {
                        return pullDownAdapterOf(PortfolioFragment.this).shouldShowSortedBanner();
                    }
                };
            }

            @Override
            public PortfolioSubscriptionHost createPortfolioSubscription(PortfolioTableModel model, BaseSubscription.SubscriptionKey key) {
                return PortfolioFragment.this.getOrCreateSubscription(model);
            }

            @Override
            public String getConvertCurrencyHeader() {
                return "atws_convert_currency";
            }
        };
        // The loading text is bound as the header view before the adapter is attached to the
        // recycler view.
        m_adapter.bindHeaderView(m_loadingText);
        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            recyclerView.setAdapter(m_adapter);
        } else {
            throw new IllegalStateException("Can't set adapter to missed recycler view");
        }
    }

    @Override
    public PortfolioTable adapter() {
        return m_adapter;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {}

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_loadingText = (TextView) view.findViewById(R.id.loading_text);
        initRecyclerView();
        // The stored max screen dimension is compared with the current one, then overwritten, so
        // the next view creation compares against this run.
        int prevMaxDimension = AppConfig.instance.getPortfolioScreenMaxHeight();
        int maxScreenDimension = UiHelper.getMaxScreenDimension();
        final boolean isScreenSizeChanged = BaseUIUtil.isDifferenceLarge(prevMaxDimension, maxScreenDimension);
        AppConfig.instance.setPortfolioScreenMaxHeight(maxScreenDimension);
        ExpandedPortfolioSubscription subscription = locateSubscription();
        // Stays null when the screen size changed noticeably, or when no subscription exists, so
        // setTableAdapter then receives no saved model.
        PortfolioTableModel portfolioModel = null;
        PortfolioTableModel savedModel = subscription == null ? null : (PortfolioTableModel) subscription.getPortfolioConfig();
        // after a noticeable screen size change the saved table model is dropped and subscriptions are cleaned up
        if (isScreenSizeChanged && subscription != null) {
            SubscriptionManager.cleanupExcept(null);
        } else {
            portfolioModel = savedModel;
        }
        // Before a full login, the portfolio column layout falls back to its defaults before the
        // table is built.
        if (!Client.getInstance().isFullyLoggedIn()) {
            BaseLayoutManager.getPortfolioLayout().resetToDefaults();
        }
        setTableAdapter(portfolioModel);
        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        // Scroll and row-click listeners are attached only when the recycler view exists;
        // otherwise the problem is logged.
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new ViewportScrollListener());
            recyclerView.setOnRowClickListener(m_listItemClick);
        } else {
            logger().err(".onViewCreatedGuarded can't init recycler view. View is absent");
        }
        // Created last because its constructor reads the table adapter's model logic, which exists
        // only after setTableAdapter.
        m_pullDownAdapter = new PullDownAdapter(recyclerView, getSwipeRefresh());
    }

    @Override
    public void onPositionClickAction(final Position position) {
        // Foreign-currency positions that are not yet converted open the convert-or-close currency
        // flow; every other position gets the default action.
        if (position.isForeignCurrency() && !position.isCurrencyConverted()) {
            ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(getChildFragmentManager(),
                requireActivity(), "cls1pch", position);
        } else {
            super.onPositionClickAction(position);
        }
    }

    @Override
    public PortfolioTableBase regularPortfolioAdapter() {
        return m_adapter;
    }

    /**
     * Adds the combo positions switch only when extended rows are enabled. The switch starts at
     * the current AppConfig flag.
     */
    public void setupComboPositionsConfigItem(final BaseActivity activity, final List<PageConfigContext> ret,
        final Runnable onSwitched) {
        if (QuoteRowBuilder.isExtendedRowEnabled()) {
            // Flips the stored flag, sends the new value as capability "c", then runs onSwitched
            // straight away without waiting for the change to be applied. Example: a flag of false
            // becomes true and c=true is sent.
            Runnable onSwitched2 = () -> {
                AppConfig config = AppConfig.instance;
                config.setComboPositionsEnabled(!config.getComboPositionsEnabled());
                CapabilitySet capabilitySet = new CapabilitySet();
                boolean comboPositionsEnabled = config.getComboPositionsEnabled();
                capabilitySet.putBoolean("c", comboPositionsEnabled);
                CapabilityChange.send(capabilitySet, new ConfigCapabilityCallback(capabilitySet, "setupComboPosEnable") {
                    @Override
                    public Activity getHostActivity() {
                        return activity;
                    }

                    @Override
                    public void onConfigApplied() {}
                });
                onSwitched.run();
            };
            ret.add(new PageConfigContext(AndroidResources.getString(R.string.GROUP_COMBO_LEGS),
                PageConfigContext.PageConfigType.SWITCH, onSwitched2,
                AppConfig.instance.getComboPositionsEnabled(), "DisplayComboPositions"));
        }
    }

    public class PullDownAdapter extends SortPullToRefresh {
        /**
         * Sorting counts as enabled only when the table adapter exists and its model logic has a
         * non-null filter. Without an adapter, the initial refresh state is false and
         * sortRefreshed is left unchanged.
         */
        public PullDownAdapter(OneWayScrollPaceableRecyclerView recyclerView, SwipeRefreshLayout swipeRefresh) {
            super(recyclerView, swipeRefresh);
            boolean logicSortEnabled = false;
            if (adapterOf(PortfolioFragment.this) != null) {
                // Sorted when the logic has a sort option set (as CymeRexLogic.isSortRefreshed for partitioned portfolios).
                logicSortEnabled = adapterOf(PortfolioFragment.this).getPortfolioModel().getLogic().filter != null;
                this.sortRefreshed = logicSortEnabled;
            }
            setInitialRefreshState(logicSortEnabled);
        }

        @Override
        public void reloadData() {
            super.reloadData();
            adapterOf(PortfolioFragment.this).reloadData();
        }

        @Override
        public Activity getHostActivity() {
            return PortfolioFragment.this.getActivity();
        }
    }
}
