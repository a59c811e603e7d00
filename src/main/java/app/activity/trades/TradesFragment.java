/*
 * Shows a list of trade records with an optional strip of day selectors, a free-text search over
 * symbols and a sort chooser, all backed by a TradesController subscription that holds the data
 * model, the active TradesFilter and a loading flag. The fragment treats that loading flag as the
 * local search switch: the filter icon sets it true and clearLocalSearch sets it false, and an
 * observer reacts by swapping the day strip for an all-days filter and back. Data events from the
 * model arrive through dataChanged and dataSetChanged, which refresh the footer, the adapter and
 * the empty-state views. onViewCreatedGuarded must run before onResumeGuarded, because resume uses
 * the adapter, list and scroll helper it creates.
 */
package app.activity.trades;

import amc.datamodel.trades.TradesDataModel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import control.Control;

import text.CoreUtils;

import filters.TradesFilter;

import rentenex.TradeRecord;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

import orders.list.CaseInsensitiveKey;

import sab.gt.activity.jaltavio.OrdersTradesFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.orderstrades.OrdersTradesUtils;
import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;
import app.shared.util.ScrollPositionHelper;

import trades.TradeSortMethod;
import trades.TradesSortBottomSheetDialogFragment;
import trades.TradesSortViewModel;

import utils.MessageUtils;
import utils.TwsLocalBroadcastObserver;

import app.flags.IntFlags;

public class TradesFragment extends BaseTradesFragment<TradesController> {

    /**
     * Bits 0 to 6 all set (127), the union of the seven single-day masks that filterForSelectedDay
     * builds as 1 << index.
     */
    public static final int MAX_DAYS_FLAG = (1 << 7) - 1;

    /**
     * Base set of clarification flags; onResumeGuarded copies it on each resume and adds the
     * adapter's column ids to the copy, so this shared instance is not changed by that step.
     */
    private static final IntFlags BASE_FLAGS = new IntFlags(
            0, 23, 24,
            19,
            28, 2, 17,
            15, 1, 16,
            18, 37, 39,
            40, 64);

    /**
     * Reacts to the controller's loading flag, which this fragment uses as the local search on/off
     * state; built in the constructor so the same instance can later be passed to
     * removeLoadingObserver.
     */
    private final Observer<Boolean> m_localSearchModeEnabledStateObserver;

    private View m_regulatoryFeesView;
    private RecyclerView m_dayRecyclerView;
    private View m_dayRecyclerViewHolder;
    private ScrollPositionHelper m_viewPortRestoreLogic;
    private TradesSortViewModel m_tradesSortViewModel;

    // -- UI components --
    private ViewGroup m_listContainer;
    private ViewGroup m_placeholder;
    private ProgressBar m_progressBar;

    private View m_filterSortPanel;
    private ViewGroup m_sortPill;
    private TextView m_tvSortText;
    private TextInputLayout m_tilFilter;
    private EditText m_etFilter;
    private ImageView m_ivFilter;


    protected TradesAdapter m_adapter;
    protected ListView m_tradesList;

    private TradeDayAdapter m_tradesDayAdapter;

    @NonNull
    @Override
    public TradesController createSubscription(@NonNull BaseSubscription.SubscriptionKey key, Object... args) {
        return new TradesController(key);
    }

    @NonNull
    @Override
    public TradesFilter filter() {
        return getOrCreateSubscription().getTradesFilter();
    }

    @Override
    public boolean filter(CaseInsensitiveKey periodKey, boolean refreshData) {
        return getOrCreateSubscription().setFilter(periodKey, refreshData);
    }

    public TradesFragment() {
        super();
        // Turning search on hides the day strip and widens the filter to all seven days, so the
        // search runs over the whole week; turning it off restores the selected day unless a
        // search-by-contract or exact-symbol mode keeps the strip off.
        m_localSearchModeEnabledStateObserver = (isEnabled) -> {
            updateFilterAndSortIconVisibilities();

            setSevenDaysOfTradeEnabledState(!isEnabled && !isInSearchByConIdExOrSearchByExactSymbolMode());

            if (isEnabled) {
                applyLocalSearch(getLocalSearchPredicate());
                m_etFilter.requestFocus();
                BaseUIUtil.showSoftKeyboard(m_etFilter);
            } else {
                applyLocalSearch(null);
                BaseUIUtil.hideKeyboardForActivity(getActivity());
                m_etFilter.clearFocus();
            }
        };
    }

    /**
     * A null predicate drops the text filter so every row shows again; the empty state is
     * recomputed afterwards because the visible row count may now be zero.
     */
    private void applyLocalSearch(Predicate<TradeRow> predicate) {
        m_adapter.setFilter(predicate);
        m_adapter.filterAndNotify();
        updateEmptyState();
    }


    private void assignViewReferences(View view) {
        m_listContainer = view.findViewById(R.id.listContainer);
        m_placeholder = view.findViewById(R.id.placeholder);
        m_progressBar = view.findViewById(R.id.progressBar);
        m_dayRecyclerView = view.findViewById(R.id.dayRecyclerView);
        m_dayRecyclerViewHolder = view.findViewById(R.id.dayRecyclerViewHolder);
        m_tradesList = view.findViewById(R.id.trades_list);
        m_filterSortPanel = view.findViewById(R.id.filterSortPanel);
        m_tilFilter = view.findViewById(R.id.tilFilter);
        m_etFilter = view.findViewById(R.id.etFilter);
        m_ivFilter = view.findViewById(R.id.ivFilter);
        m_sortPill = view.findViewById(R.id.sortPill);
        m_tvSortText = view.findViewById(R.id.tvSortText);
    }

    @NotNull
    private Predicate<TradeRow> getLocalSearchPredicate() {
        // The text is read and lowercased once, when the predicate is built, so the text watcher
        // must build a new predicate on every edit.
        String filterString = m_etFilter.getText().toString().toLowerCase();

        return row -> {
            if (filterString.isEmpty()) {
                return true;
            }

            // Rows of the BaseTradeRow kind always pass, so they stay in the list while filtering;
            // updateEmptyState leaves them out when counting results.
            if (row instanceof TradeRow.BaseTradeRow) {
                return true;
            }

            if (row.getTrade() == null) {
                return false;
            }

            String symbolName = row.getSymbol();

            if (symbolName == null || symbolName.isEmpty()) {
                return false;
            }

            boolean contains = false;

            // Matches when any space-separated word of the symbol starts with any word of the
            // filter: symbol "AAPL Jan 20" with filter "ja" splits into "aapl", "jan", "20", and
            // "jan" starts with "ja", so the row passes. Empty words from repeated spaces are
            // skipped, so a filter of only spaces matches no trade row.
            for (String symbolPart : symbolName.toLowerCase().split(" ")) {
                for (String filterPart : filterString.split(" ")) {
                    if (!symbolPart.isEmpty() && !filterPart.isEmpty() && symbolPart.startsWith(filterPart)) {
                        contains = true;
                        break;
                    }
                }
            }

            return contains;
        };
    }

    /**
     * Exact-symbol mode is read from this fragment's arguments or the parent fragment's, while the
     * conid-exchange mode is read only from this fragment's own arguments.
     */
    private boolean isInSearchByConIdExOrSearchByExactSymbolMode() {
        final Fragment parentFragment = getParentFragment();

        return OrdersTradesUtils.isSearchByExactSymbol(getArguments()) ||
                (parentFragment != null && (OrdersTradesUtils.isSearchByExactSymbol(parentFragment.getArguments()))) || OrdersTradesUtils.isSearchByConIdEx(getArguments());
    }

    private boolean isSearchByConIdEx() {
        return OrdersTradesUtils.isSearchByConIdEx(getArguments());
    }

    /**
     * Also pushes a matching filter with refresh, so the strip being visible and the filter being
     * single-day stay in step.
     */
    private void setSevenDaysOfTradeEnabledState(boolean enabled) {
        BaseUIUtil.setVisibleOrGone(m_dayRecyclerView, enabled);
        TradesFilter tradesFilter = enabled ? filterForSelectedDay() : TradesFilter.fromMask(MAX_DAYS_FLAG);
        getOrCreateSubscription().setFilter(tradesFilter, true);
    }

    private void setupLocalSearch() {
        TradesController subscription = getOrCreateSubscription();
        // Bound to the view lifecycle, so the observer stops when the view is destroyed.
        subscription.observeLoading(getViewLifecycleOwner(), m_localSearchModeEnabledStateObserver);

        // Tapping the filter icon only flips the flag; the observer does the visual switch and
        // focuses the field.
        m_ivFilter.setOnClickListener((v) -> subscription.setLoading(true));
        m_tilFilter.setEndIconOnClickListener((v) -> {
            clearLocalSearch();
        });

        m_tilFilter.setStartIconOnClickListener((v) -> {
            BaseUIUtil.hideKeyboardForActivity(getActivity());
            m_etFilter.clearFocus();
        });

        m_etFilter.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                BaseUIUtil.hideKeyboardForActivity(getActivity());
                m_etFilter.clearFocus();
                return true;
            }
            return false;
        });

        m_etFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-runs the filter on every edit, including the edit made by setText in
                // clearLocalSearch.
                applyLocalSearch(getLocalSearchPredicate());
            }
        });
    }

    /**
     * The filter icon and the search field are never both shown: the icon when search is off, the
     * field when it is on, and neither in a search-by mode.
     */
    private void updateFilterAndSortIconVisibilities() {
        boolean searchMode = isInSearchByConIdExOrSearchByExactSymbolMode();
        boolean searchEnabled = getOrCreateSubscription().isLoading();

        BaseUIUtil.setVisibleOrGone(m_ivFilter, !searchMode && !searchEnabled);
        BaseUIUtil.setVisibleOrGone(m_tilFilter, !searchMode && searchEnabled);
    }

    public void addOrRemoveRegulatoryFeeNote() {
        TradesController subscription = getOrCreateSubscription();
        // Removing the old footer before adding it again keeps the list from holding it twice
        // across repeated calls.
        if (m_regulatoryFeesView != null) { // only remove view if previously added
            m_tradesList.removeFooterView(m_regulatoryFeesView);
        } else {
            if (subscription.getDataModel().shouldShowRegulatoryFees()) {
                m_regulatoryFeesView = getLayoutInflater().inflate(R.layout.regulatory_fees_row, null);
            }
        }

        // The inflated view is kept while fees should show and dropped once they should not, so a
        // later call that needs it inflates a fresh one.
        if (subscription.getDataModel().shouldShowRegulatoryFees()) {
            m_tradesList.addFooterView(m_regulatoryFeesView, null, false);
        } else if (m_regulatoryFeesView != null) {
            m_regulatoryFeesView = null;
        }
    }

    /**
     * Clears the text first, then drops the predicate, then sets the flag to false so the
     * observer, if registered, hides the field and restores the day filter.
     */
    public void clearLocalSearch() {
        m_etFilter.setText("");
        applyLocalSearch(null);
        getOrCreateSubscription().setLoading(false);
    }

    @NonNull
    public TradesAdapter createAdapter() {
        return new TradesAdapter(this);
    }

    /**
     * Progress bar and list container are toggled only for LOADING and UPDATE events; the footer
     * and adapter are reloaded for every event type.
     */
    public void dataChanged(TradesDataModel.TradesUpdateEvents updateType) {
        if (supportsCustomEmptyStatesAndCustomLoading()) {
            if (updateType == TradesDataModel.TradesUpdateEvents.LOADING || updateType == TradesDataModel.TradesUpdateEvents.UPDATE) {
                TradesDataModel dataModel = getOrCreateSubscription().getDataModel();

                BaseUIUtil.setVisibleOrGone(m_progressBar, !dataModel.isLoaded());
                BaseUIUtil.setVisibleOrGone(m_listContainer, dataModel.isLoaded());

                updateEmptyState();
            }
        }

        updateListFooters();
        m_adapter.reloadTrades();
        m_adapter.notifyDataSetChanged();
    }

    public void dataSetChanged(@NotNull List<TradeRecord> list) {
        updateEmptyState();
    }

    public boolean enableSevenDaysTrades() {
        return true;
    }

    @Override
    public void filterChanged() {
        // The adapter may not be created yet.
        if (m_adapter == null) {
            return;
        }

        TradesController subscription = getOrCreateSubscription();

        TradesFilter filter = subscription.getTradesFilter();
        // With no filter the first day is selected; with a day filter the day at the controller's
        // stored index is selected; any other filter hides the strip.
        if (filter == null) {
            if (m_tradesDayAdapter != null) {
                m_tradesDayAdapter.setSelectedDay(m_tradesDayAdapter.getItemAt(0));
                m_dayRecyclerViewHolder.setVisibility(View.VISIBLE);
            }
        } else {
            if (TradesFilter.isDayFilter(filter)) {
                if (m_tradesDayAdapter != null) {
                    m_tradesDayAdapter.setSelectedDay(m_tradesDayAdapter.getItemAt(subscription.getFilterIndex()));
                    m_dayRecyclerViewHolder.setVisibility(View.VISIBLE);
                }
            } else {
                m_dayRecyclerViewHolder.setVisibility(View.GONE);
            }
        }
    }

    @NonNull
    public TradesFilter filterForSelectedDay() {
        // Turns the stored day index into a single-bit mask, for example index 2 gives 1 << 2 = 4.
        final int day = getOrCreateSubscription().getFilterIndex();
        return TradesFilter.fromMask(1 << day);
    }

    @Override
    public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
        // The sort view model is only created when an activity is attached; onViewCreatedGuarded
        // and onResumeGuarded use it without a null check.
        if (getActivity() != null) {
            m_tradesSortViewModel = new ViewModelProvider(this).get(TradesSortViewModel.class);
        }
    }


    @Override
    public View onCreateViewGuarded(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trades, null);
    }

    @Override
    public void onEnterParameterizedQueryContractSearch() {
        // The observer is removed first so that the setLoading(false) inside clearLocalSearch does
        // not trigger it and reapply a day filter during the contract search.
        getOrCreateSubscription().removeLoadingObserver(m_localSearchModeEnabledStateObserver);
        clearLocalSearch();
    }

    @Override
    public void onExitFromParameterizedQueryContractSearch() {
        // Local search is set up again here because it was removed on entry; setupLocalSearch
        // re-registers the observer and the listeners.
        clearLocalSearch();
        updateFilterAndSortIconVisibilities();
        if (supportsLocalSearchAndLocalSort() && !isInSearchByConIdExOrSearchByExactSymbolMode()) {
            setupLocalSearch();
        }
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();

        BaseUIUtil.hideKeyboardForActivity(getActivity());
        m_etFilter.clearFocus();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        TradesController subscription = getOrCreateSubscription();

        // When there are no arguments, the order id falls back to Long.MAX_VALUE, the same default
        // used when the key is missing.
        String conidExchange = getArguments() != null ? getArguments().getString("sab.gt.activity.conidExchange") : "";
        long orderId = getArguments() != null ? getArguments().getLong("sab.gt.act.order.orderId", Long.MAX_VALUE) : Long.MAX_VALUE;

        // The filter is left as is only when there is no contract exchange argument and the order
        // id is unset; otherwise a contract and order filter is applied without an immediate
        // refresh, and the returned change flag decides the reset below.
        final boolean filterChanged = !CoreUtils.isNotNull(conidExchange) && MessageUtils.isUnsetId(orderId) ?
                false :
                subscription.setFilter(TradesFilter.forConidExchange(conidExchange).withOrderId(orderId), false);


        TradesDataModel dataModel = subscription.getDataModel();
        // The data model must be given to the adapter before the reload and refresh calls below.
        m_adapter.setDataModel(dataModel);

        IntFlags clarifications = new IntFlags(BASE_FLAGS);

        clarifications.addAll(m_adapter.getColumnIds());
        // Flag 34 is added only when the cache manager enables extended trades.
        if (Control.getInstance().getCacheManager().isExtendedTradesEnabled()) {
            clarifications.add(34);
        }

        boolean clarificationsChanged = subscription.setClarifications(clarifications);

        m_adapter.reloadTrades();
        m_adapter.notifyDataSetChanged();
        m_adapter.onRefresh();

        // Posted so the viewport is restored after the list has laid out the reloaded rows, using
        // the position that onSaveInstanceGuarded or resubscribed stored in the arguments.
        m_tradesList.post(() -> m_viewPortRestoreLogic.restoreViewport(getArguments()));

        // if any of the clarification flags changed, full refresh the trades window
        if (clarificationsChanged || filterChanged) {
            // A single reset covers both a changed filter and changed flags.
            subscription.resetItems();
        }

        // Brings the day strip selection in line with whatever filter is now active.
        filterChanged();

        if (supportsLocalSearchAndLocalSort() && !isInSearchByConIdExOrSearchByExactSymbolMode()) {
            setupLocalSearch();
        }

        updateFilterAndSortIconVisibilities();
        m_tradesSortViewModel.resetSortMethod();
    }

    @Override
    public void onSaveInstanceGuarded(@NonNull Bundle outState) {
        // The position is written both to the saved state and to the arguments, so onResumeGuarded
        // and resubscribed can use it without a saved-state bundle.
        m_viewPortRestoreLogic.saveViewportToBundle(outState);
        m_viewPortRestoreLogic.saveViewportToBundle(getArguments());
        super.onSaveInstanceGuarded(outState);
    }

    @Override
    public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        assignViewReferences(view);

        // Sort pill, filter icon and search field start hidden; updateEmptyState and
        // updateFilterAndSortIconVisibilities show them once their conditions hold.
        BaseUIUtil.setVisibleOrGone(m_sortPill, false);
        BaseUIUtil.setVisibleOrGone(m_ivFilter, false);

        m_adapter = createAdapter();

        BaseUIUtil.setVisibleOrGone(m_tilFilter, false);

        // The day strip is built only when the cache manager allows day filters and
        // enableSevenDaysTrades returns true, which it always does here; otherwise its holder is
        // hidden.
        if (Control.getInstance().getCacheManager().isDaysFilterAllowed() && enableSevenDaysTrades()) {
            m_tradesDayAdapter = new TradeDayAdapter(getActivity());
            m_dayRecyclerView.setAdapter(m_tradesDayAdapter);
            m_tradesDayAdapter.setSelectionListener((adapter, additions, removed) -> {
                TradeDayAdapter.DayItem day = (TradeDayAdapter.DayItem) ((TradeDayAdapter) adapter).getSelectedItem();
                TradesController subscription = getOrCreateSubscription();
                // The index is stored even during search, so filterForSelectedDay can restore that
                // day when search ends; the filter itself changes only when search is off and a
                // day is selected.
                subscription.setFilterIndex(m_tradesDayAdapter.getDayIndex(day));

                if (day != null && !subscription.isLoading()) {
                    subscription.setFilter(TradesFilter.fromMask(day.mask), true);
                }
            });
        } else {
            m_dayRecyclerViewHolder.setVisibility(View.GONE);
        }

        m_viewPortRestoreLogic = new ScrollPositionHelper(m_tradesList);
        // A null saved state is handed through as is on first creation.
        m_viewPortRestoreLogic.restoreViewport(savedInstanceState);
        m_tradesList.setOnItemClickListener((parent, view1, position, id) -> {
            TradeRow item = (TradeRow) m_adapter.getItem(position);
            if (item != null) {
                // Rows without details ignore the tap.
                if (item.hasDetails()) {
                    openTradeDetails(item);
                }
            }
        });

        updateListFooters();

        m_sortPill.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();

            if (activity == null) {
                return;
            }

            BaseUIUtil.hideKeyboardForActivity(activity);
            m_etFilter.clearFocus();
            FragmentManager fragmentManager = getChildFragmentManager();
            // Looking up the tag first keeps a quick second tap from opening a second sort sheet.
            Fragment fragment = fragmentManager.findFragmentByTag("TradesSortBottomSheetDialogFragment");
            if (fragment == null) {
                TradesSortBottomSheetDialogFragment.Companion.create().show(fragmentManager, "TradesSortBottomSheetDialogFragment");
            }
        });

        if (!supportsCustomEmptyStatesAndCustomLoading()) {
            BaseUIUtil.setVisibleOrGone(m_progressBar, false);
            BaseUIUtil.setVisibleOrGone(m_placeholder, false);
        }

        if (!supportsLocalSearchAndLocalSort()) {
            BaseUIUtil.setVisibleOrGone(m_filterSortPanel, false);
        }

        m_tradesSortViewModel.observeSortMethod(getViewLifecycleOwner(), sortState -> {
            if (supportsLocalSearchAndLocalSort()) {
                m_tvSortText.setText(sortState.getSelectedSortMethod().getSortName());
                if (m_tradesSortViewModel.getSelection() != null) {
                    // The sort is applied only once the view model has a selection, and the list
                    // jumps to the top only when setSortMethod returns true.
                    if (m_adapter.setSortMethod(sortState.getSelectedSortMethod())) {
                        if (m_tradesList != null) {
                            m_tradesList.smoothScrollToPosition(0);
                        }
                    }
                }
            } else {
                // Without local sort the adapter is held to the default sort method whatever the
                // view model reports.
                m_adapter.setSortMethod(TradeSortMethod.Companion.getDefault());
            }


        });

        // Tied to the view lifecycle, so the scroll broadcast is handled only while the view
        // exists.
        getViewLifecycleOwner().getLifecycle().addObserver(
                new TwsLocalBroadcastObserver(Collections.singletonList("sab.gt.SCROLL_UP_ACTION"),
                        (Function2<String, Bundle, Unit>) (action, extras) -> {
                            m_tradesList.smoothScrollToPosition(-10);
                            return Unit.INSTANCE;
                        }));
    }

    @Override
    public void refreshUponResumeIfNeeded() {
        // Refreshes only when the legacy trades screen is off, old trades are not forced, and no
        // filter is applied.
        if (!AppConfig.INSTANCE.shouldShowLegacyTradesScreen() && !OrdersTradesFragment.forceOldTrades() && !filterApplied()) {
            refreshTradesFragment();
        }
    }

    @Override
    public void resetFilter() {
        // Goes back to the day chosen in the strip and refreshes the data.
        filter(filterForSelectedDay(), true);
    }

    /**
     * Stores the current position in the arguments so the restore posted in onResumeGuarded
     * returns to it.
     */
    public void resubscribed() {
        if (m_viewPortRestoreLogic != null) {
            m_viewPortRestoreLogic.saveViewportToBundle(getArguments());
        }
    }

    public boolean supportsCustomEmptyStatesAndCustomLoading() {
        return true;
    }

    public boolean supportsLocalSearchAndLocalSort() {
        return true;
    }

    public void updateEmptyState() {
        if (!supportsLocalSearchAndLocalSort() || m_adapter == null) {
            return;
        }

        // Rows of the BaseTradeRow kind are left out, so only real trade rows count as search
        // results.
        List<Object> activeRows = ((List<Object>) m_adapter.getActiveRows()).stream()
                .filter(o -> !(o instanceof TradeRow.BaseTradeRow))
                .collect(Collectors.toList());

        TradesController subscription = getOrCreateSubscription();
        boolean hasTradeRowsInModel = !subscription.getDataModel().getTrades().isEmpty();
        boolean dataLoaded = subscription.getDataModel().isLoaded();

        // Search with no hits, for example a loaded model with trades, search on and filter "zz"
        // matching nothing, shows the placeholder and hides the list.
        boolean noResultsMatchFilters = subscription.getDataModel().isLoaded() &&
                subscription.isLoading() && activeRows.isEmpty();

        // The placeholder also shows when the loaded model has no trades at all, whether or not
        // search is on.
        boolean placeholderVisible = (!hasTradeRowsInModel && dataLoaded) ||
                noResultsMatchFilters;
        BaseUIUtil.setVisibleOrGone(m_placeholder, placeholderVisible);

        // The sort pill stays visible outside search-by modes even with no trades; inside those
        // modes it needs loaded, non-empty data.
        BaseUIUtil.setVisibleOrGone(m_sortPill, (hasTradeRowsInModel && dataLoaded)
                || !isInSearchByConIdExOrSearchByExactSymbolMode());
        BaseUIUtil.setVisibleOrGone(m_listContainer, !placeholderVisible && subscription.getDataModel().isLoaded());
    }

    public void updateListFooters() {
        addOrRemoveRegulatoryFeeNote();
    }

}
