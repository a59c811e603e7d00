/*
 * Shows the portfolio as a fixed-column table. onViewCreatedGuarded looks up its views and decides
 * whether an earlier table model can be reused. It then builds a WidgetPortfolioAdapter over that
 * model, or over null, and attaches scroll, row click and FAB listeners to the recycler view. The
 * adapter obtains its subscription through the fragment's getOrCreateSubscription and records it
 * with setSubscription; createSubscription builds one from the model passed as the first custom
 * parameter. Row taps are bounds-checked and skip invisible rows, and scrolling refreshes the
 * model from the first visible row.
 */
package sab.gt.impact.portfolio;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.client.Client;

import com.google.android.material.appbar.AppBarLayout;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import portfolio.Position;

import app.activity.base.TradeLaunchpadActivity;
import app.activity.portfolio.BaseRegularPortfolioFragment;
import app.activity.portfolio.PortfolioPages;
import app.activity.portfolio.ExpandedPortfolioSubscription;
import app.activity.portfolio.PortfolioSubscriptionHost;
import app.activity.portfolio.PortfolioTableContext;
import app.activity.portfolio.PortfolioTable;
import app.activity.portfolio.PortfolioTableBase;
import app.activity.portfolio.PortfolioTableModel;
import sab.gt.app.R;
import sab.gt.impact.converter.ImpactConversionOptionsBottomSheetDialog;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.FixedColumnTableLayoutManager;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;
import app.shared.ui.table.TableController;
import app.shared.persistent.AppConfig;
import app.shared.util.AccessibilityUtils;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;
import app.partition.ui.PortfolioListTitle;
import app.partition.ui.TooltipHolder;
import app.portfolio.view.PortfolioRow;
import app.portfolio.view.PortfolioRowBase;
import app.root.UiHelper;
import app.client.SubscriptionManager;

public class ImpactPortfolioFragment
    extends BaseRegularPortfolioFragment<ExpandedPortfolioSubscription> {
    private PortfolioTable m_adapter;
    /**
     * Row counts are read through adapterOf at click time. A position at or past the count is
     * logged and ignored; for example, a click at pos 5 with 5 rows is dropped.
     */
    private final BaseFixedColumnTableRowAdapter.OnRowClickListener m_listItemClick = (pos, adapter) -> {
        int rowsNum = adapterOf(ImpactPortfolioFragment.this).getRows().size();

        if (pos < rowsNum) {
            PortfolioRow row = (PortfolioRow) adapterOf(ImpactPortfolioFragment.this).getRow(pos);
            // Invisible rows swallow the click without logging.
            if (PortfolioRowBase.isInvisible(row)) {
                return;
            }

            Position position = row.getPortfolioItem();

            // The row index, the row and its position are all passed on for base handling.
            onPositionItemClick(pos, row, position);
        } else {
            logger().err("ignored click on row num " + pos + " since out of rows num=" + rowsNum);
        }
    };

    private PortfolioListTitle m_listTitle;
    private TextView m_loadingText;

    /**
     * Requires m_listTitle, which is only assigned in onViewCreatedGuarded.
     */
    private void setupTappableColumnTooltipForInfoIcon() {
        m_tappableTooltipHolder.bindTooltipClick(m_listTitle.getInfoIcon(), this.getBaseActivity());
    }

    private final TooltipHolder m_tappableTooltipHolder = new TooltipHolder();

    /**
     * Rebinds the tooltip whenever accessibility is turned on or off.
     */
    private final AccessibilityManager.AccessibilityStateChangeListener m_accessibilityStateChangeListener =
        enabled -> setupTappableColumnTooltipForInfoIcon();

    @Override
    public void onViewportPositionChanged(int startPos) {
        // The cast requires the recycler view to be using a FixedColumnTableLayoutManager.
        FixedColumnTableLayoutManager layoutManager =
            (FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager();

        // Forwards without notification, passing the first and last visible rows.
        onViewportPositionChanged(false, startPos, layoutManager.getLastVisibleRow());
    }

    private void onViewportPositionChanged(boolean notify, int firstRow, int lastRow) {
        // The model refreshes starting at firstRow, with notify deciding whether listeners are
        // told.
        m_adapter.getModel().refreshRow(firstRow, notify);
    }

    @Override
    public TableController adapter() {
        return m_adapter;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        return new ArrayList<>();
    }

    @Override
    public ExpandedPortfolioSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... customParams) {
        // The first custom parameter must be a PortfolioTableModel; an empty array or another type
        // fails here.
        PortfolioTableModel config = (PortfolioTableModel) customParams[0];
        return new ExpandedPortfolioSubscription(config, key);
    }

    /**
     * Static accessor used by the row click listener to reach the current adapter.
     */
    public static PortfolioTable adapterOf(ImpactPortfolioFragment fragment) {
        return fragment.m_adapter;
    }

    @Override
    public int layoutResId() {
        return R.layout.impact_portfolio_no_chart;
    }

    /**
     * Table adapter that adds a web widget view type and footer rules, and routes subscription
     * creation back through the enclosing fragment.
     */
    public class WidgetPortfolioAdapter extends PortfolioTable{

        public WidgetPortfolioAdapter(PortfolioTableContext context, PortfolioTableModel model) {
            super(context, model);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int ndx) {
            // View type 19 is inflated as the web widget container; every other type is left to
            // the base adapter.
            switch (ndx) {
                case 19:
                    return new WebWidgetViewHolder(getLayoutInflater().inflate(R.layout.portfolio_web_widget_container, parent, false));
                default:
                    return super.onCreateViewHolder(parent, ndx);
            }
        }

        @Override
        public boolean isFooterSupported() {
            // Footers are supported only while the portfolio widget is to be shown.
            return PortfolioPages.showPortfolioWidget();
        }

        @Override
        public boolean hasFooter(int position) {
            // Every position above 0 reports a footer; for example, 0 gives false and 3 gives
            // true.
            return position > 0;
        }

        @Override
		public String getConvertCurrencyHeader() {
			return LinksUtils.getFaqTag();
		}

        @Override
        public PortfolioSubscriptionHost createPortfolioSubscription(PortfolioTableModel tableModel, BaseSubscription.SubscriptionKey subscrKey) {
            // Reuses or creates the subscription for this model and stores it on the fragment, so
            // the fragment and the adapter hold the same subscription.
            ExpandedPortfolioSubscription sub = ImpactPortfolioFragment.this.getOrCreateSubscription(tableModel);
            ImpactPortfolioFragment.this.setSubscription(sub);
            return sub;
        }
    }

    private void setTableAdapter(PortfolioTableModel config) {
        // Replaces any earlier adapter. The loading text bound as header must already be looked
        // up, which is why onViewCreatedGuarded finds it before calling this.
        m_adapter = new WidgetPortfolioAdapter(this, config);
        m_adapter.bindHeaderView(m_loadingText);
        getRecyclerView().setAdapter(m_adapter);
    }

    @Override
    public String loggerName() {
        return "ImpactPortfolioFragment";
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Paired with the removal in onDestroyGuarded.
        AccessibilityUtils.addStateListener(getContext(), m_accessibilityStateChangeListener);
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        AccessibilityUtils.removeStateListener(getContext(), m_accessibilityStateChangeListener);
    }

    @Override
    public void onPositionClickAction(Position position) {
        // A tap opens the conversion sheet only when the cache manager is enabled and the position
        // is in a foreign, non-base currency; any other tap uses the base handling.
        if (Control.getInstance().getCacheManager().isEnabled() && position.isForeignCurrency() && !position.isBaseCurrency()) {
            ImpactConversionOptionsBottomSheetDialog.newInstance(position.getConversionInfo())
                .show(getChildFragmentManager(), "");
        } else {
            super.onPositionClickAction(position);
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Rebinding on each resume attaches the tooltip to the info icon of the latest list title.
        setupTappableColumnTooltipForInfoIcon();
    }

    @Override
    public void onViewCreatedGuarded(View rootView, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(rootView, savedInstanceState);
        AppBarLayout appBarLayout = rootView.findViewById(R.id.appBarLayout);
        if (appBarLayout != null) {
            UiHelper.disableAppBarDrag(appBarLayout);
            // A null outline provider removes the app bar's elevation shadow.
            appBarLayout.setOutlineProvider(null);
        } else {
            logger().err("ImpactPortfolioFragment.onViewCreatedGuarded appBarLayout was not found");
        }
        // Must be found before setTableAdapter, which binds it as the table header.
        m_loadingText = rootView.findViewById(R.id.loading_text);
        initRecyclerView();

        // Drop the existing table model when the stored screen dimension differs largely from the current one
        int appConfigCurrentHeight = AppConfig.instance.getPortfolioScreenMaxHeight();
        int screenHeight = UiHelper.getMaxScreenDimension();
        // Compares the stored maximum screen height with the current one; what counts as a large
        // difference is decided by BaseUIUtil.
        boolean configHasChanged = BaseUIUtil.isDifferenceLarge(appConfigCurrentHeight, screenHeight);
        PortfolioTableModel portfolioTableModel = null;

        // The current height is stored straight away, so the next view creation compares against
        // this screen rather than the older one.
        AppConfig.instance.setPortfolioScreenMaxHeight(screenHeight);
        m_listTitle = new PortfolioListTitle(rootView.findViewById(R.id.portfolio_list_title));

        // An existing subscription lets its table model be reused, for example when the view is
        // recreated.
        ExpandedPortfolioSubscription subscription = locateSubscription();
        if (subscription != null) {
            portfolioTableModel = (PortfolioTableModel) subscription.getPortfolioConfig();
        }

        // Both conditions are required: after a large size change with a live subscription,
        // SubscriptionManager.cleanupExcept(null) is called and the model is dropped, so the
        // adapter is built over null.
        if (configHasChanged && subscription != null) {
            SubscriptionManager.cleanupExcept(null);
            portfolioTableModel = null;
        }
        Client client = Client.getInstance();
        if (!client.isFullyLoggedIn()) {

            // When the client is not fully logged in, these calls are made for their side effect
            // (the portfolio and trades layouts get built), and the results are discarded.
            BaseLayoutManager.getPortfolioLayout();
            BaseLayoutManager.getTradesNewLayout();
        }
        // The model here is null if no subscription was found or if the size change discarded it.
        setTableAdapter(portfolioTableModel);
        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            recyclerView.allowHorizontalScroll(false);
            // Scroll and click listeners are attached only after the adapter is set.
            recyclerView.addOnScrollListener(new ViewportScrollListener());
            recyclerView.setOnRowClickListener(m_listItemClick);
            // Set up shrink/expand FAB behaviour
            recyclerView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                // The host is checked on every scroll; null or a non-launchpad activity gets no
                // FAB change.
                FragmentActivity activity = ImpactPortfolioFragment.this.getActivity();
                if (activity instanceof TradeLaunchpadActivity) {
                    ((TradeLaunchpadActivity) activity).shrinkExpandFab(v);
                }
            });
            AccessibilityUtils.postDefaultDelegate(recyclerView);
        } else {
            // Without a recycler view, listener and accessibility setup is skipped.
            logger().warning(".onViewCreatedGuarded recyclerView is not initialized");
        }

    }

    @Override
    public PortfolioTableBase regularPortfolioAdapter() {
        return m_adapter;
    }
}
