/*
 * Shows a list of orders inside the portfolio screen, or the orders of one contract when the
 * arguments carry a conid-exchange string. A PortfolioOrdersSubscription holds the list model and
 * a state flow. onViewCreatedGuarded finds the views, wires the listeners and collects that flow
 * into render, which switches local search on or off, applies sorting and sets which views are
 * visible. User actions such as filter text, the sort pill, config switches and search icons call
 * subscription methods, and render then works from the state the subscription reports. Filled
 * orders open a trades page instead of the default row click.
 */
package app.activity.portfolio

import app.activity.base.BaseActivityController
import app.config.AppServices
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.navigation.Navigator
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputLayout
import app.contract.state.ContractSelectedParcelable
import text.CoreUtils
import orders.list.FilteredOrdersLogic
import orders.list.OrderListBase
import app.watchlist.QuotePersistentItem
import kotlinx.coroutines.launch
import orders.OrdersStatusFilter
import app.activity.base.BaseActivity
import sab.gt.activity.jaltavio.OrdersFragment
import sab.gt.activity.portfolio.edit.PortfolioPagesEditActivity
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import sab.gt.shared.activity.configmenu.PageConfigContext
import sab.gt.shared.orders.OrderStatus
import sab.gt.shared.orders.PortfolioOrdersSortType
import sab.gt.shared.orderstrades.OrdersTradesIntentBuilder
import sab.gt.shared.orderstrades.OrdersTradesPageType
import sab.gt.shared.orderstrades.OrdersTradesUtils
import app.shared.persistent.AppConfig
import app.shared.persistent.PersistentSettingsApi
import app.shared.persistent.UserPersistentStorage
import app.shared.util.BaseUIUtil
import sab.gt.ui.manageitems.ManageItemsActivity
import app.orders.ui.OrderListAdapter
import app.orders.ui.OrderRow
import app.orders.ui.RefreshableList
import utils.TwsLocalBroadcastObserver
import app.contract2.ContractDescriptor
import app.compat.AndroidResources
import app.root.UiHelper

/**
 * Orders fragment shown inside portfolio
 */
class PortfolioOrdersFragment :
    OrdersFragment(),
    PortfolioOrdersSortDialog.FilterToggleListener,
    PortfolioOrdersAdapter.LocalSearchListener {
    /**
     * All view fields stay null until assignViewReferences runs from onViewCreatedGuarded, so
     * every use goes through a safe call.
     */
    private var listContainer: ViewGroup? = null
    // Filter fields
    private var etFilter: EditText? = null
    private var filterSortPanel: ViewGroup? = null
    private var filterPill: ImageView? = null
    private var tilFilter: TextInputLayout? = null
    /**
     * Set only when the parent fragment is a PortfolioContainerFragment, so app bar expansion in
     * render does nothing elsewhere.
     */
    private var appBarLayout: AppBarLayout? = null
    private var sortText: TextView? = null
    private var sortPill: ViewGroup? = null
    private var placeholder: View? = null
    private var progressBar: ProgressBar? = null
    private var noOrderAllTransactionsContainer: LinearLayout? = null
    /**
     * Assigned only when the footer is inflated under a PortfolioContainerFragment; otherwise the
     * visibility update in render has no effect.
     */
    private var allTransactionsPill: TextView? = null

    /**
     * Reads the conid-exchange string from the fragment arguments and hands the subscription a
     * ContractDescriptor built from it; when the argument is missing or empty the descriptor stays
     * null.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): PortfolioOrdersSubscription {
        val conidExchangeString: String? =
            arguments?.getString("sab.gt.activity.conidExchange")
        var selectedContractDescriptor: ContractDescriptor? = null
        if (CoreUtils.isNotEmpty(conidExchangeString)) {
            selectedContractDescriptor =
                ContractDescriptor(conidExchangeString!!)
        }

        return PortfolioOrdersSubscription(selectedContractDescriptor, key)
    }

    /**
     * Builds the show-cancelled switch for the page config menu; tapping it removes the dialog
     * with id 205 and flips the setting through the subscription.
     */
    private fun addShowCancelledOrdersConfigItem(configItems: MutableList<PageConfigContext>) {
        val userStorage: PersistentSettingsApi? = UserPersistentStorage.getInstance()
        // Defaults to on when no user storage instance is available.
        var isShowCancelledOrders = true
        if (userStorage != null) {
            isShowCancelledOrders = userStorage.isShowCancelledOrdersOnOrdersScreen
        }
        val showCancelledConfigItem = PageConfigContext(
            AndroidResources.getString(R.string.SHOW_CANCELLED_ORDERS),
            PageConfigContext.PageConfigType.SWITCH,
            {
                val activity: Activity? = this@PortfolioOrdersFragment.activity
                activity?.removeDialog(205)
                subscription.toggleShowCancelled()
            },
            isShowCancelledOrders,
            "ShowCancelledOrders"
        )
        configItems.add(showCancelledConfigItem)
    }

    /**
     * Same pattern as the cancelled switch, but it reads and toggles the show-filled setting.
     */
    private fun addShowFilledOrdersConfigItem(configItems: MutableList<PageConfigContext>) {
        val userStorage: PersistentSettingsApi? = UserPersistentStorage.getInstance()
        var isShowFilledOrders = true
        if (userStorage != null) {
            isShowFilledOrders = userStorage.isShowFilledOrdersOnOrdersScreen
        }

        val showCompletedConfigItem = PageConfigContext(
            AndroidResources.getString(R.string.SHOW_FILLED_ORDERS),
            PageConfigContext.PageConfigType.SWITCH,
            {
                val activity: Activity? = this@PortfolioOrdersFragment.activity
                activity?.removeDialog(205)
                subscription.toggleShowFilled()
            },
            isShowFilledOrders,
            "ShowFilledOrders"
        )
        configItems.add(showCompletedConfigItem)
    }

    /**
     * Returns without assigning anything when the fragment has no view yet.
     */
    private fun assignViewReferences() {
        val root = view ?: return
        listContainer = root.findViewById(R.id.list_container)

        etFilter = root.findViewById(R.id.etFilter)
        filterSortPanel = root.findViewById(R.id.filterSortPanel)
        filterPill = root.findViewById(R.id.ivFilter)
        tilFilter = root.findViewById(R.id.tilFilter)
        sortPill = root.findViewById(R.id.sortPill)
        sortText = root.findViewById(R.id.tvSortText)
        placeholder = root.findViewById(R.id.placeholder)
        progressBar = root.findViewById(R.id.progressBar)
        noOrderAllTransactionsContainer = root.findViewById(R.id.noOrdersAllTransactions)

        // The app bar belongs to the parent container, not to this fragment's layout, so it is
        // looked up there.
        val fragment = parentFragment
        if (fragment is PortfolioContainerFragment) {
            appBarLayout = fragment.findViewById(R.id.appBarLayout) as AppBarLayout?
        }
    }

    /**
     * Fetched through the base class's getOrCreateSubscription on every access and cast to the
     * type createSubscription returns.
     */
    internal val subscription: PortfolioOrdersSubscription
        get() = getOrCreateSubscription() as PortfolioOrdersSubscription

    /**
     * Reads the subscription's current state each time, so callers always see the latest value
     * rather than a stored copy.
     */
    private val viewState: PortfolioOrdersViewState
        get() = subscription.getStateValue()

    /**
     * Keeps only active OrderRow items from the model; for example, items holding one non-OrderRow
     * item, one active row and one inactive row give a list of one. A null item list yields an
     * empty result.
     */
    private fun getNonAuxiliaryRowsFromModel(): List<OrderRow> {
        return subscription.getRefreshableList().items.orEmpty()
            .filterIsInstance<OrderRow>()
            .filterNot { it.isInactive }
    }

    /**
     * Render state on corresponding view
     *
     * @param state current state
     */
    internal fun render(state: PortfolioOrdersViewState) {
        // A local-search-mode event collapses the app bar when search turns on and expands it when
        // search turns off.
        if (state.localSearchModeSetEvent != null) {
            appBarLayout?.setExpanded(!state.localSearchMode, true)

            if (state.localSearchMode) {
                etFilter?.let { it.requestFocus() }

                BaseUIUtil.showSoftKeyboard(etFilter)
            } else {
                // On leaving search, the list scrolls only when the filtered rows differ in count
                // from the visible rows.
                if (adapter().getFilteredRows() != null) {
                    val allRowsStored =
                        adapter().getVisibleRows()
                    if ((adapter().getFilteredRows()?.size != allRowsStored?.size)
                    ) {
                        list?.smoothScrollToPosition(-10)
                    }
                }
                val activity: FragmentActivity? = this.activity
                // A missing activity is only logged; hiding the keyboard is still attempted with
                // the null value.
                if (activity == null) {
                    logger().err("FragmentActivity was null inside " + loggerName())
                }
                BaseUIUtil.hideKeyboardForActivity(activity)
                etFilter?.let { it.clearFocus() }
            }
            // Selection is cleared whether search mode was entered or left.
            subscription.clearSelection()
        }

        // Each non-null event field triggers one subscription call; these two do not stop the rest
        // of render.
        if (state.extraListenerEmitEvent != null) {
            subscription.clearOrders()
        }

        if (state.filterTextChangedEvent != null) {
            subscription.clearErrors()
        }

        // A sort event ends this render pass early: it reads the persisted sort type, and only
        // when the adapter reports a change does it update the label and scroll to the top. The
        // visibility updates below are skipped on this pass.
        if (state.updateSortEvent != null) {
            val sortableAdapter:
                PortfolioOrdersAdapter? = adapter() as? PortfolioOrdersAdapter
            if (sortableAdapter == null) {
                return
            }
            val sortType: PortfolioOrdersSortType =
                AppConfig.instance.getPortfolioOrdersSortType()
            if (sortableAdapter.updateSortType(sortType)) {
                sortText?.text = sortType.displayName
                list?.smoothScrollToPosition(0)
            }
            subscription.clearFilterState()
            return
        }

        // Re-filters the adapter before any visibility is worked out, so the visible rows reflect
        // the current filter text.
        adapter()?.filterAndNotify()
        val modelOrders = getNonAuxiliaryRowsFromModel()
        // True when the model has no active OrderRow, or when every visible row is inactive or not
        // an OrderRow. An empty visible list also counts, because all returns true on an empty
        // collection.
        val noRows = modelOrders.isEmpty() || adapter().visibleRows.all {
            (it as? OrderRow)?.isInactive ?: true
        }
        // The no-orders placeholder appears only after orders have arrived; before that only the
        // progress bar shows.
        val showNoOrdersFound = state.ordersReceived && (noRows)
        listContainer?.visibility = if (showNoOrdersFound) View.GONE else View.VISIBLE
        placeholder?.visibility = if (showNoOrdersFound) View.VISIBLE else View.GONE
        // The filter and sort panel depends on the model, not on the filter result, so a filter
        // that matches nothing keeps the panel visible.
        filterSortPanel?.visibility = if (modelOrders.isEmpty()) View.GONE else View.VISIBLE
        progressBar?.visibility = if (state.ordersReceived) View.GONE else View.VISIBLE
        allTransactionsPill?.visibility = if (state.ordersReceived) View.VISIBLE else View.GONE
        // The filter field and the filter pill depend on opposite values of localSearchMode, so at
        // most one of them shows. Both stay hidden for a single-contract list or when local search
        // text came in the arguments.
        tilFilter?.visibility = if (shouldShowFilterField()) View.VISIBLE else View.GONE
        filterPill?.visibility = if (shouldShowFilterPill()) View.VISIBLE else View.GONE
    }

    /**
     * For example, with search mode on, no contract search and no argument text, this returns true
     * and shouldShowFilterPill returns false.
     */
    private fun shouldShowFilterField(): Boolean {
        return viewState.localSearchMode &&
            !isSearchByConIdEx &&
            !OrdersTradesUtils.hasLocalSearchText(arguments)
    }

    private fun shouldShowFilterPill(): Boolean {
        return !viewState.localSearchMode &&
            !isSearchByConIdEx &&
            !OrdersTradesUtils.hasLocalSearchText(arguments)
    }

    /**
     * Accepts only ORDERS or TRADES and ignores other page types. When the host is a Navigator and
     * user storage says the bottom menu has transactions, it switches page in place using the
     * intent extras; otherwise it starts the intent as a new activity.
     */
    private fun openTransactions(transactionsType: OrdersTradesPageType = OrdersTradesPageType.ORDERS) {
        if (transactionsType != OrdersTradesPageType.ORDERS && transactionsType !=
            OrdersTradesPageType.TRADES
        ) {
            return
        }
        val intentBuilder = OrdersTradesIntentBuilder(transactionsType)
            .setOpenInRoot(false)
            .setTransparent(false)
        val allTransactionsIntent: Intent = intentBuilder.buildIntent(requireContext())
        if (activity is Navigator) {
            val userStorage: PersistentSettingsApi? = UserPersistentStorage.getInstance()
            if (userStorage != null && userStorage.isBottomMenuHasTransactions) {
                (activity as Navigator).switchPage(
                    AppServices.navigation().ordersTradesFragmentClass(),
                    allTransactionsIntent.extras
                )
                return
            }
        }

        startActivity(allTransactionsIntent)
    }

    /**
     * A single-contract list gets only the cancel-all item and the two switches. Otherwise items
     * come in this order: all transactions (portfolio parent only), cancel all (unless search text
     * came in the arguments), a separator with manage metrics, manage tabs and privacy items
     * (portfolio parent only), another separator, then the filled and cancelled switches.
     */
    override fun configItemsList(): List<PageConfigContext> {
        val configItems: MutableList<PageConfigContext> = ArrayList()
        if (this.isSearchByConIdEx) {
            addCancelAllOrdersConfigItem(configItems)
            addShowFilledOrdersConfigItem(configItems)
            addShowCancelledOrdersConfigItem(configItems)
            return configItems
        }
        val isPortfolioConfigMenu = parentFragment is PortfolioContainerFragment
        if (isPortfolioConfigMenu) {
            val transactions = PageConfigContext(
                R.string.ALL_TRANSACTION,
                PageConfigContext.PageConfigType.ACTION,
                { openTransactions() },
                null,
                "TransactionHistory",
                R.drawable.ic_transactions
            )
            configItems.add(transactions)
        }

        if (!OrdersTradesUtils.hasLocalSearchText(arguments)) {
            addCancelAllOrdersConfigItem(configItems)
        }

        if (isPortfolioConfigMenu) {
            val separator = PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR)
            separator.setTopSeparator(true)
            separator.setBottomSeparator(true)
            configItems.add(separator)
            // The comparison with true treats a null visibility value as not visible.
            if (PortfolioTotalsManager.INSTANCE.isVisible == true) {
                val manageMetricsItem = PageConfigContext(
                    R.string.RIBBON_MANAGE_METRICS,
                    PageConfigContext.PageConfigType.ACTION,
                    {
                        // Uses the app's current activity rather than this fragment's; the config
                        // dialog is dismissed only when such an activity is found.
                        val hostActivity = AppServices.currentActivity()
                        if (hostActivity != null) {
                            ManageItemsActivity.start(
                                hostActivity,
                                "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY",
                                true
                            )
                            dismissPageConfigurationDialog()
                        }
                    },
                    null,
                    "ManageMetrics",
                    R.drawable.ic_settings
                )
                configItems.add(manageMetricsItem)
            }

            val manageTabsItem = PageConfigContext(
                R.string.MANAGE_TABS,
                PageConfigContext.PageConfigType.ACTION,
                {
                    var hostActivity = activity
                    if (hostActivity == null) {
                        logger().err("FragmentActivity was null inside " + loggerName())
                    }
                    if (hostActivity != null) {
                        startActivity(PortfolioPagesEditActivity.createStartIntent(hostActivity))
                    }
                },
                null,
                "ManageTabs",
                R.drawable.ic_manage_tabs
            )
            configItems.add(manageTabsItem)
            // The privacy-mode item is added only while the fragment is attached to an activity.
            activity?.let { UiHelper.addPrivacyModeConfig(it as BaseActivity<*>, configItems) }
        }

        // This condition holds exactly when some item was added earlier in this branch. A
        // portfolio parent always adds items, and outside it cancel all is added only without
        // argument search text, so no separator ever opens an empty section.
        if (isPortfolioConfigMenu ||
            !OrdersTradesUtils.hasLocalSearchText(arguments)
        ) {
            val separator = PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR)
            separator.setTopSeparator(true)
            configItems.add(separator)
        }

        addShowFilledOrdersConfigItem(configItems)
        addShowCancelledOrdersConfigItem(configItems)
        return configItems
    }

    /**
     * Always reports config items, so the page config menu is offered in every mode, including
     * single-contract lists.
     */
    override fun configItemsPresent(): Boolean {
        return true
    }

    /**
     * Sets the model logic's status filter before wrapping it; the fragment is passed both as
     * owner and as the LocalSearchListener.
     */
    override fun createAdapter(model: RefreshableList): OrderListAdapter {
        (model.logic as FilteredOrdersLogic)
            .setStatusFilter(OrdersStatusFilter.buildSpecificFilter())
        return PortfolioOrdersAdapter(this, model, this)
    }

    /**
     * Falls back to an empty string when the filter field or its text is null.
     */
    override fun currentLocalSearchText(): String {
        return etFilter?.let {
            val editable = it.text
            editable?.toString()
        } ?: ""
    }

    /**
     * Read by the adapter from the current subscription state, not from a local flag.
     */
    override val isLocalSearchModeEnabled: Boolean
        get() = viewState.localSearchMode

    /**
     * Id 205 builds the sort dialog with this fragment as its FilterToggleListener; all other ids
     * go to the base class.
     */
    override fun onCreateDialog(id: Int, args: Bundle?, activity: Activity): Dialog? {
        if (id == 205) {
            val dialog: Dialog =
                PortfolioOrdersSortDialog(this, activity, true)
            dialog.setOnDismissListener {
                // Closing the sort dialog posts the sort event (setEmptyState), so the list takes
                // the sort type chosen in it at once.
                subscription.setEmptyState()
                // Removing the dialog from the activity makes the next showDialog(205) call
                // onCreateDialog again, so a fresh dialog is built each time.
                activity.removeDialog(205)
            }

            return dialog
        }

        return super.onCreateDialog(id, args, activity)
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without a parent, so layout attributes on the layout's root that need a parent
        // are ignored.
        return inflater.inflate(R.layout.portfolio_orders_fragment, null)
    }

    /**
     * Re-renders the current state directly, outside the state flow collector.
     */
    fun onExitFromSearch() {
        render(viewState)
    }

    /**
     * Filled orders open a trades page narrowed to this order. If any needed value is missing, the
     * click does nothing and does not fall back to the base handler; for example, a filled row
     * with no instrument key is simply ignored.
     */
    override fun onItemClickInternal(view: View?, row: OrderRow?) {
        view ?: return
        row ?: return

        if (OrderStatus.orderFilled(row.status)) {
            val c = context ?: return
            val orderRecord = row.orderRecord() ?: return
            val conidExCash = orderRecord.getInstrumentKey() ?: return
            val symbol = orderRecord.parseInstrumentKey()?.symbol ?: return
            val secType = orderRecord.getMarket() ?: return
            val orderId = row.orderId() ?: return
            val ordersTradeIntent: Intent = OrdersTradesIntentBuilder(OrdersTradesPageType.TRADES)
                .setConidExchange(conidExCash)
                .setSymbol(symbol)
                .setSecType(secType)
                .setOrderId(orderId)
                .setContractData(
                    ContractSelectedParcelable(
                        QuotePersistentItem.QuotePersistentItemBuilder(
                            ContractDescriptor(conidExCash)
                        )
                            .withListingName(symbol)
                            .withSecType(secType)
                            .withDescriptions(
                                orderRecord.getTradingCurrency(),
                                orderRecord.getSecurityType(),
                                orderRecord.getCountry(),
                                orderRecord.getPortfolioCode()
                            )
                            .withHidden(orderRecord.isCancelable)
                            .build()
                    )
                )
                .setTransparent(false)
                .buildIntent(c)
            // A missing activity is only logged, and the intent is then not started.
            var activity = getActivity()
            if (activity == null) {
                logger().err("FragmentActivity was null inside " + loggerName())
            }
            activity?.startActivity(ordersTradeIntent)
            return
        }

        super.onItemClickInternal(view, row)
    }

    /**
     * Hides the keyboard and drops focus from the filter field when the fragment pauses.
     */
    override fun onPauseGuarded() {
        super.onPauseGuarded()
        BaseUIUtil.hideKeyboardForActivity(activity)
        etFilter?.clearFocus()
    }

    /**
     * Sets the loading state first and then re-applies the status filter on every resume.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        subscription.setLoadingState()
        subscription.applyStatusFilter()
    }

    /**
     * Switches the list logic to the ALL status filter and resubscribes only when suspendedOrders
     * is true; nothing happens when the list has no logic.
     */
    override fun onShowAllSwitch(suspendedOrders: Boolean) {
        val ordersList: OrderListBase? =
            getOrCreateSubscription().getRefreshableList().logic as FilteredOrdersLogic?
        if (ordersList != null) {
            ordersList.setStatusFilter(OrdersStatusFilter.ALL)
            if (suspendedOrders) {
                ordersList.subscribe()
            }
        }
    }

    /**
     * Removes the page config dialog before toggling, so it is rebuilt with the new switch value
     * the next time it opens.
     */
    override fun onShowCancelledToggled() {
        val activity: Activity? = getActivity()
        activity?.removeDialog(BaseActivityController.DIALOG_PAGE_CONFIG)
        subscription.toggleShowCancelled()
    }

    override fun onShowFilledToggled() {
        val activity: Activity? = getActivity()
        activity?.removeDialog(BaseActivityController.DIALOG_PAGE_CONFIG)
        subscription.toggleShowFilled()
    }

    /**
     * The state collector waits until the view lifecycle reaches STARTED, which happens after this
     * method returns, so the views and listeners set up below are in place before the first
     * render. Collection stops when the view stops and starts again when it restarts.
     */
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        assignViewReferences()
        val lifecycleOwner = viewLifecycleOwner
        lifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Render every new state while the view is started
                subscription.getStateFlow().collect { state ->
                    render(state)
                }
            }
        }
        // Hides the keyboard and clears focus before opening the sort dialog that onCreateDialog
        // builds for id 205.
        sortPill?.setOnClickListener {
            var activity = activity
            if (activity == null) {
                logger().err("FragmentActivity was null inside " + loggerName())
            }
            BaseUIUtil.hideKeyboardForActivity(activity)
            etFilter?.clearFocus()
            showDialog(205)
        }

        // Sets the initial label from the persisted sort type; render updates it later when a sort
        // event changes the adapter.
        sortText?.text = AppConfig.instance.getPortfolioOrdersSortType().displayName

        // The broadcast observer is tied to the view lifecycle, so the scroll handler lives only
        // as long as the view.
        viewLifecycleOwner.lifecycle.addObserver(
            TwsLocalBroadcastObserver(
                listOf("sab.gt.SCROLL_UP_ACTION")
            ) { name, params ->
                list?.smoothScrollToPosition(-10)
            }
        )

        // The all-transactions footer and the empty-state pill are set up only under a
        // PortfolioContainerFragment.
        if (parentFragment is PortfolioContainerFragment) {
            val layoutInflater = this.layoutInflater
            val footer = layoutInflater.inflate(
                R.layout.portfolio_orders_all_transactions_pill,
                null
            )

            val background = footer.findViewById<LinearLayout>(R.id.background)
            allTransactionsPill = footer.findViewById(R.id.portfolio_orders_all_transactions_pill)
            allTransactionsPill?.setOnClickListener { openTransactions() }
            list?.addFooterView(footer)
            background.isEnabled = false // do not want to trigger click for background
            val container = noOrderAllTransactionsContainer
            // The empty-state pill opens trades when the model has no active orders and opens
            // orders otherwise; for example, a model holding only inactive rows leads to TRADES.
            container?.findViewById<TextView>(R.id.portfolio_orders_all_transactions_pill)?.let { pill ->
                pill.visibility = View.VISIBLE
                pill.setOnClickListener {
                    openTransactions(
                        if (getNonAuxiliaryRowsFromModel().isEmpty()) {
                            OrdersTradesPageType.TRADES
                        } else {
                            OrdersTradesPageType.ORDERS
                        }
                    )
                }
            }
        }

        // Clearing the text also runs afterTextChanged below, which re-filters the list;
        // refreshing is then set to false.
        tilFilter?.setEndIconOnClickListener {
            etFilter?.setText("")
            subscription.setRefreshing(false)
        }
        tilFilter?.setStartIconOnClickListener {
            var activity: FragmentActivity? = activity
            if (activity == null) {
                logger().err("FragmentActivity was null inside " + loggerName())
            }
            BaseUIUtil.hideKeyboardForActivity(activity)
            etFilter?.clearFocus()
        }
        // The search key hides the keyboard and consumes the action; any other action returns
        // false so default handling goes on.
        etFilter?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                var activity: FragmentActivity? = activity
                if (activity == null) {
                    logger().err("FragmentActivity was null inside " + loggerName())
                }
                BaseUIUtil.hideKeyboardForActivity(activity)
                etFilter?.clearFocus()
                return@setOnEditorActionListener true
            }
            false
        }
        etFilter?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) { }
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) { }
            // Every text change re-filters the adapter and sets the loading state; the list
            // scrolls only when filterAndNotify returns true.
            override fun afterTextChanged(s: Editable?) {
                val isSmoothScroll = adapter().filterAndNotify()
                subscription.setLoadingState()
                if (isSmoothScroll) {
                    list?.smoothScrollToPosition(-10)
                }
            }
        })
        // Tapping the filter pill sets refreshing to true on the subscription.
        filterPill?.setOnClickListener { subscription.setRefreshing(true) }
    }
}
