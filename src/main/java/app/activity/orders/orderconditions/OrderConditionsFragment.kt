/*
 * Lets the user edit a list of order conditions held in an OrderConditionsSubscription2, which is
 * built from the parcelable params in the fragment arguments. View state flows from the
 * subscription through OrderConditionsFragmentStateCollector into render. render sets visibility,
 * turns each pending one-shot event into a snackbar, dialog, picker or contract search, clears
 * that event on the subscription, and then submits the list to the adapter. Dialog and picker
 * answers return through child fragment result listeners, and contract search answers through an
 * activity result launcher; both forward what they receive to the subscription. The Done button or
 * the back key ends the screen, possibly after a confirmation dialog, and returnWithResult writes
 * the conditions as JSON into the activity result.
 */
package app.activity.orders.orderconditions

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import app.activity.base.BaseFragment
import app.compat.AndroidResources
import app.contract2.SecType
import app.shared.activity.base.BaseSubscription
import app.shared.util.BaseUIUtil
import app.shared.util.TradeUtils
import app.shared.util.LinksUtils
import app.shared.util.RequestCodes
import app.shared.ui.TwsToolbar
import app.trader.shared.options.OptionsUtils
import com.google.gson.GsonBuilder
import dialog.TwsDialogFragmentParams
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlinx.coroutines.launch
import sab.gt.app.R
import sab.gt.shared.activity.configmenu.ConfigMenuProvider
import sab.gt.shared.activity.configmenu.PageConfigContext
import utils.DatePickerDialogFragment
import utils.DatePickerParams
import utils.DismissibleSnackbar
import utils.TimePickerDialogFragment
import utils.TimePickerParams
import utils.dialog.TwsDialogFragment

/**
 * The lateinit views and snackbars are assigned in onViewCreatedGuarded before the state collector
 * is launched at its end, so render never sees them uninitialised.
 */
class OrderConditionsFragment : BaseFragment<OrderConditionsSubscription2>(), ConfigMenuProvider {
    private lateinit var failedToAddConditionSnackbar: DismissibleSnackbar
    private lateinit var timeInThePastWasPickedSnackbar: DismissibleSnackbar
    private lateinit var maxConditionsReachedSnackbar: DismissibleSnackbar
    private lateinit var notAllFieldsFilledSnackbar: DismissibleSnackbar
    private lateinit var standaloneLteTimeConditionErrorSnackbar: DismissibleSnackbar
    private lateinit var rvList: RecyclerView
    private lateinit var bottomPanel: View
    private lateinit var separator: View
    private lateinit var btnDone: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var adapter: OrderConditionsAdapter
    /**
     * Reads OrderConditionsFragmentParams from the arguments under ORDER_CONDITIONS_PARAMS and
     * throws RuntimeException if the arguments are missing or hold a different type, so callers
     * must build the fragment through newInstance with those params.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): OrderConditionsSubscription2 {
        return OrderConditionsSubscription2(
            key,
            (arguments?.getParcelable<Parcelable>(ORDER_CONDITIONS_PARAMS) as? OrderConditionsFragmentParams)
                ?: throw RuntimeException("OrderConditionsFragmentParams must be provided")
        )
    }

    override fun loggerName(): String {
        return "OrderConditionsFragment"
    }

    /**
     * Nothing is set up at creation; all wiring waits for the view in onViewCreatedGuarded.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {}
    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_order_conditions, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        val context = context ?: return

        // A result code of 1 counts as confirmation. The item id comes back inside the nested
        // "EXTRA" bundle that render attached when it showed this dialog, and it is looked up
        // again by id, so an item removed in the meantime is simply ignored.
        childFragmentManager.setFragmentResultListener(
            DISCARD_ORDER_CONDITION_DIALOG_FRAGMENT_TAG, this
        ) { _, result ->
            if (result.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE") == 1) {
                val conditionItem = result.getBundle("EXTRA")?.getString("EXTRA")
                    ?.let { getOrCreateSubscription().findConditionItem(it) }
                if (null != conditionItem) {
                    getOrCreateSubscription().confirmConditionRemoval(conditionItem.conditionItemRefId, false)
                }
            }
        }

        childFragmentManager.setFragmentResultListener(
            MODIFICATION_DISCLAIMER_DIALOG_FRAGMENT_TAG, this
        ) { _, result ->
            if (result.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE") == 1) {
                // The disclaimer shown by the Done button was accepted, so the result can now be
                // returned.
                returnWithResult()
            }
        }

        childFragmentManager.setFragmentResultListener(
            CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG,
            this
        ) { _, result ->
            if (result.getInt("TWS_DIALOG_FRAGMENT_RESULT_CODE") == 1) {
                // The callback is disabled before the back press is re-dispatched, so the
                // dispatcher passes it on to the next handler instead of running this callback and
                // showing the same dialog again.
                onBackPressedCallBack.isEnabled = false
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
        }

        childFragmentManager.setFragmentResultListener(
            "PriceMethodSelectorBottomSheetDialogFragment",
            this
        ) { _, result ->
            val conditionItemId = result.getString("ITEM_ID")
            val selectedMethodId = result.getString("SELECTED_PRICE_METHOD_ID")

            // Both the cell id and the chosen method id must be present, otherwise the result is
            // dropped silently.
            if (conditionItemId != null && selectedMethodId != null) {
                getOrCreateSubscription().setPriceMethod(conditionItemId, selectedMethodId)
            }
        }

        childFragmentManager.setFragmentResultListener(
            "DatePickerDialogFragment",
            this
        ) { _, result ->
            val params = result.getParcelable<Parcelable>("DATE_PICKER_DIALOG_FRAGMENT_PARAMS") as? DatePickerParams
            if (params != null) {
                val cellId = params.id
                // LocalDate.of throws on a month outside 1..12, so the picker must return months
                // on the same 1-based scale that showDatePickerDialogFragment sends in
                // DatePickerParams.
                val localDate = LocalDate.of(params.year, params.monthValue, params.dayOfMonth)
                getOrCreateSubscription().setConditionDate(cellId, localDate)
            }
        }

        childFragmentManager.setFragmentResultListener(
            "TimePickerDialogFragment",
            this
        ) { _, result ->
            val params = result.getParcelable<Parcelable>("TIME_PICKER_DIALOG_FRAGMENT_PARAMS") as? TimePickerParams
            if (params != null) {
                val cellId = params.id
                // Only hour and minute are kept, so seconds are always zero in the stored time.
                val localTime = LocalTime.of(params.hourOfDay, params.minute)
                getOrCreateSubscription().setConditionTime(cellId, localTime)
            }
        }

        rvList = view.findViewById(R.id.rvList)
        bottomPanel = view.findViewById(R.id.bottomPanel)
        separator = view.findViewById(R.id.separator)
        btnDone = view.findViewById(R.id.btnDone)
        progressBar = view.findViewById(R.id.progressBar)

        // Every snackbar is anchored to btnDone and gets its own key string, which
        // DismissibleSnackbar receives together with the numeric arguments shown.
        maxConditionsReachedSnackbar = DismissibleSnackbar(
            "max_conditions_reached_snackbar",
            this,
            btnDone,
            AndroidResources.getString(R.string.MAX_NUMBER_OF_CONDITIONS_REACHED),
            5000,
            1000
        )

        notAllFieldsFilledSnackbar = DismissibleSnackbar(
            "not_all_fields_filled_snackbar",
            this,
            btnDone,
            AndroidResources.getString(R.string.COND_ORDER_EMPTY_FIELDS_ERROR_MESSAGE_V2),
            5000,
            1000
        )

        standaloneLteTimeConditionErrorSnackbar = DismissibleSnackbar(
            "standalone_lte_time_condition_error_snackbar",
            this,
            btnDone,
            AndroidResources.getString(R.string.STANDALONE_BEFORE_TIME_CONDITION_NOT_ALLOWED),
            5000,
            1000
        )

        // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed and
        // added again when a new view is created.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, onBackPressedCallBack)

        failedToAddConditionSnackbar = DismissibleSnackbar(
            "failed_to_add_condition_snackbar",
            this,
            btnDone,
            AndroidResources.getString(R.string.FAILED_TO_ADD_CONDITION),
            5000,
            1000
        )

        // The string resource contains markup, so it is parsed to styled text rather than shown
        // with raw tags.
        val htmlText = Html.fromHtml(
            AndroidResources.getString(R.string.SELECTED_DATE_AND_TIME_OCCUR_IN_THE_PAST),
            Html.FROM_HTML_MODE_LEGACY
        )
        timeInThePastWasPickedSnackbar = DismissibleSnackbar(
            "time_in_the_past_was_picked_snackbar",
            this,
            btnDone,
            htmlText,
            6000,
            0
        )

        // Change animations are off, so rebinding an item in place does not crossfade; with
        // useListAnimations false there is no item animation at all.
        if (getOrCreateSubscription().uiState.useListAnimations) {
            val itemAnimator = DefaultItemAnimator()
            itemAnimator.supportsChangeAnimations = false
            rvList.itemAnimator = itemAnimator
        } else {
            rvList.itemAnimator = null
        }

        adapter = OrderConditionsAdapter(context, getOrCreateSubscription())

        btnDone.setOnClickListener {
            hideSoftKeyboardAndClearCurrentFocus()

            // If validation fails the click stops here and nothing is returned.
            if (!getOrCreateSubscription().validateConditions()) return@setOnClickListener

            // The disclaimer is only offered in non-modify mode when there are unsaved changes. If
            // tryShow returns true, the MODIFICATION_DISCLAIMER listener finishes the flow later;
            // if it returns false, execution falls through and the result is returned at once.
            if (!getOrCreateSubscription().uiState.isModifyMode &&
                getOrCreateSubscription().hasUnsavedChanges() &&
                TwsDialogFragment.tryShow(
                    childFragmentManager,
                    TwsDialogFragmentParams(
                        "207",
                        true,
                        AndroidResources.getString(R.string.CONDITIONS_WARNING),
                        AndroidResources.getString(R.string.CONDITIONAL_ORDERS_MODIFICATION_DISCLAIMER_V2),
                        AndroidResources.getString(R.string.I_UNDERSTAND_AND_ACCEPT_V2)
                    ),
                    MODIFICATION_DISCLAIMER_DIALOG_FRAGMENT_TAG
                )) {
                return@setOnClickListener
            }

            returnWithResult()
        }

        rvList.adapter = adapter

        // Tapping empty space in the screen or on the toolbar drops the soft keyboard and the
        // current focus.
        view.setOnClickListener {
            hideSoftKeyboardAndClearCurrentFocus()
        }

        val toolbar = activity?.findViewById<TwsToolbar>(R.id.twsToolbar0)
        toolbar?.setOnClickListener {
            hideSoftKeyboardAndClearCurrentFocus()
        }

        // Collect the UI state each time the view reaches STARTED
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels the collector when the view drops below STARTED and
            // restarts it on each return, so render only runs while the view is at least started.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED, OrderConditionsFragmentStateCollector(this@OrderConditionsFragment))
        }
    }

    private fun hideSoftKeyboardAndClearCurrentFocus() {
        activity?.let {
            BaseUIUtil.hideKeyboardForActivity(it)
            it.currentFocus?.clearFocus()
        }
    }

    /**
     * Registered in a property initialiser so that registration happens while the fragment is
     * being constructed, as registerForActivityResult requires. The extra bundle echoes the item
     * id and type key that render put into the search intent; a non-OK result, or a missing
     * bundle, id or type, is ignored without any message.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        logger().log("resultLauncher $result.")

        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data ?: return@registerForActivityResult

            val item = data.getBundleExtra("sab.gt.activity.intent.query_contract_extra_bundle")
                ?.getString(AVAILABLE_CONDITION_ITEM_ID) ?: return@registerForActivityResult

            val conditionType = data.getBundleExtra("sab.gt.activity.intent.query_contract_extra_bundle")
                ?.getString(AVAILABLE_CONDITION_ITEM_TYPE_KEY) ?: return@registerForActivityResult

            val conidEx = data.getStringExtra("sab.gt.activity.conidExchange")
            var secType = data.getStringExtra("sab.gt.activity.secType")
            val symbol = data.getStringExtra("sab.gt.activity.shortSymbol")

            // Every condition type needs conidEx; without it the add fails with a snackbar.
            if (conidEx.isNullOrEmpty()) {
                logger().err("resultLauncher no conIdEx present")
                failedToAddConditionSnackbar.showIfNotDismissed()
                return@registerForActivityResult
            }

            // INSTRUMENTS_TRADED conditions also need secType and symbol; for other types those
            // two may be absent.
            if (conditionType == OrderConditionType.INSTRUMENTS_TRADED.key &&
                (secType.isNullOrEmpty() || symbol.isNullOrEmpty())
            ) {
                logger().err("resultLauncher instrument traded cell not enough info; conIdEx: $conidEx; secType: $secType; symbol: $symbol")
                failedToAddConditionSnackbar.showIfNotDismissed()
                return@registerForActivityResult
            }

            logger().log("resultLauncher tool search result arrived with conIdEx: $conidEx; secType: $secType; symbol: $symbol")

            // Empty strings become null, so the holder never receives "" for an absent value; for
            // example, a secType of "" arrives in the holder as null.
            if (secType.isNullOrEmpty()) secType = null
            val toolSearchResult = OrderConditionsToolSearchResultHolder(conidEx, secType, if (symbol.isNullOrEmpty()) null else symbol)

            // If the id no longer matches an available condition, the search result is dropped
            // with no message.
            val conditionItem: AvailableConditionItem? = getOrCreateSubscription().findAvailableCondition(item)

            if (conditionItem != null) {
                getOrCreateSubscription().addAvailableCondition(conditionItem, toolSearchResult)
            }
        }
    }

    /**
     * Asks for confirmation only when the screen is ready and has unsaved changes, using a
     * different dialog id and message depending on whether the list started empty. If tryShow
     * returns true, the CHANGES_WILL_BE_LOST listener finishes the back press later. Otherwise the
     * callback disables itself and re-dispatches the press so the next handler runs; it stays
     * disabled afterwards.
     */
    private val onBackPressedCallBack = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (getOrCreateSubscription().uiState.isScreenReadyToDisplay &&
                getOrCreateSubscription().hasUnsavedChanges()
            ) {
                val startedWithEmptyList = getOrCreateSubscription().uiState.startedWithEmptyList
                if (TwsDialogFragment.tryShow(
                        childFragmentManager,
                        TwsDialogFragmentParams(
                            if (startedWithEmptyList) "210" else "212",
                            true,
                            AndroidResources.getString(R.string.ARE_YOU_SURE_YOU_WANT_TO_GO_BACK),
                            AndroidResources.getString(
                                if (startedWithEmptyList) R.string.YOUR_SELECTED_CONDITIONS_WILL_BE_LOST
                                else R.string.YOUR_CHANGES_WILL_BE_LOST),
                            AndroidResources.getString(R.string.CONTINUE),
                            alternativeOkColorAttr = R.attr.bg_red
                        ),
                        CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG
                    )) {
                    return
                }
            }
            isEnabled = false
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    /**
     * Each non-null event field triggers its UI action and then the matching clear call on the
     * subscription, so the next emitted state does not repeat it.
     */
    internal fun render(state: OrderConditionsViewState) {
        // Action buttons stay hidden while a list that started empty has no cells yet, or while placeholders exist
        val showActionButtons = !(state.startedWithEmptyList && !state.hasConditionCells || getOrCreateSubscription().hasPlaceholderCells())

        rvList.visibility = if (state.isScreenReadyToDisplay) View.VISIBLE else View.GONE
        val actionButtons = if (showActionButtons && state.isScreenReadyToDisplay) View.VISIBLE else View.GONE
        bottomPanel.visibility = actionButtons
        separator.visibility = actionButtons
        btnDone.visibility = actionButtons
        // The progress bar is shown exactly while the list is hidden.
        progressBar.visibility = if (!state.isScreenReadyToDisplay) View.VISIBLE else View.GONE

        // While the screen is not ready, no events are handled and none are cleared, so they stay
        // pending for a later ready state.
        if (!state.isScreenReadyToDisplay) return

        val context = context ?: return

        if (state.showSelectedDateTimeOccurInThePastErrorEvent != null) {
            timeInThePastWasPickedSnackbar.showIfNotDismissed()
            getOrCreateSubscription().clearDateTimeInThePastErrorEvent()
        }

        if (state.closeSoftKeyboardEvent != null) {
            hideSoftKeyboardAndClearCurrentFocus()
            getOrCreateSubscription().clearCloseSoftKeyboardEvent()
        }

        if (state.showNotAllCellsFilledErrorEvent != null) {
            notAllFieldsFilledSnackbar.showIfNotDismissed()
            getOrCreateSubscription().clearNotAllCellsFilledErrorEvent()
        }

        if (state.showStandaloneLteTimeConditionErrorEvent != null) {
            standaloneLteTimeConditionErrorSnackbar.showIfNotDismissed()
            getOrCreateSubscription().clearStandaloneLteTimeConditionErrorEvent()
        }

        // If tryShow returns false, the removal is confirmed right away without asking. The event
        // is cleared in both cases, and the item id travels in the "EXTRA" bundle that the discard
        // listener reads.
        state.showDiscardConditionDialogEvent?.let { item ->
            if (!TwsDialogFragment.tryShow(
                    childFragmentManager,
                    TwsDialogFragmentParams(
                        "211",
                        true,
                        AndroidResources.getString(R.string.DISCARD_ORDER_CONDITION),
                        AndroidResources.getString(R.string.DISCARDED_CONDITIONS_WILL_BE_LOST),
                        AndroidResources.getString(R.string.CONTINUE),
                        alternativeOkColorAttr = R.attr.bg_red
                    ),
                    DISCARD_ORDER_CONDITION_DIALOG_FRAGMENT_TAG,
                    bundleOf("EXTRA" to item.item.id)
                )) {
                getOrCreateSubscription().confirmConditionRemoval(item.item.conditionItemRefId, false)
            }
            getOrCreateSubscription().clearDiscardConditionDialogEvent()
        }

        state.showTimePickerEvent?.let { event ->
            showTimePickerDialogFragment(event.cellRefId, event.time, event.timezone)
            getOrCreateSubscription().clearTimePickerEvent()
        }

        state.showDatePickerEvent?.let { event ->
            showDatePickerDialogFragment(event.cellRefId, event.date, event.timezone)
            getOrCreateSubscription().clearDatePickerEvent()
        }

        state.showPriceTriggerSelectorEvent?.let { event ->
            val tag = "PriceMethodSelectorBottomSheetDialogFragment"
            // If a sheet with this tag already exists, no second one is shown, and the event is
            // still cleared, so that request is dropped.
            if (childFragmentManager.findFragmentByTag(tag) == null) {
                PriceMethodSelectorBottomSheetDialogFragment.newInstance(
                    event.cellRefId,
                    event.displayName,
                    event.availableTriggerMethodIds
                ).show(childFragmentManager, tag)
            }
            getOrCreateSubscription().clearPriceTriggerSelectorEvent()
        }

        state.showContractSearchEvent?.let { event ->
            logger().log("showContractSearchEvent")
            // The extra bundle carries the item id and type key that resultLauncher reads back.
            // companySearchSecTypes is only added when event.conditions is non-null. The current
            // contract's conidEx is passed along as well.
            val intent = app.shared.util.SelectContractIntents.newSelectContractIntent(requireActivity()).apply {
                putExtra("sab.gt.form.selectcontract.returnToParent", true)
                putExtra(
                    "sab.gt.activity.intent.query_contract_extra_bundle",
                    bundleOf(
                        AVAILABLE_CONDITION_ITEM_ID to event.itemId,
                        AVAILABLE_CONDITION_ITEM_TYPE_KEY to event.conditionTypeKey
                    )
                )
                putExtra("sab.gt.activity.transparent", true)
            }
            event.conditions
                ?.let { intent.putExtra("sab.gt.form.selectcontract.companySearchSecTypes", SecType.joinCodes(it.toTypedArray())) }
            intent.putExtra("sab.gt.form.selectcontract.secTypeFilter", arrayOf(SecType.BAG.key()))
            intent.putExtra("sab.gt.selectcontract.title", AndroidResources.getString(R.string.SEARCH_TITLE_CONDITION))
            intent.putExtra("sab.gt.activity.conidExchange", state.contractConidEx)
            OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION.putIntoIntent(intent)
            resultLauncher.launch(intent)
            getOrCreateSubscription().clearContractSearchEvent()
        }

        if (state.attemptToAddConditionOverMaxLimitEvent != null) {
            maxConditionsReachedSnackbar.showIfNotDismissed()
            getOrCreateSubscription().clearOverMaxLimitEvent()
        }

        // The background color depends on whether any condition cells exist.
        view?.setBackgroundColor(BaseUIUtil.getThemeColor(
            context,
            if (state.hasConditionCells) R.attr.bg_level_3 else android.R.attr.windowBackground
        ))

        // filterIsInstance drops every list entry that is not an IConditionItem before the adapter
        // sees it.
        adapter.submitList(state.list.filterIsInstance<IConditionItem>())
    }

    /**
     * Called from the Done button and from the accepted disclaimer. The JSON extra is written only
     * when the condition list is non-empty, so an empty list returns just the wasModified flag.
     * The toast appears only for changes to a list that did not start empty.
     */
    private fun returnWithResult() {
        val activity = activity
        if (activity == null) {
            logger().err("FragmentActivity was null inside " + loggerName())
        }
        if (activity != null) {
            val resultCode = RequestCodes.ORDER_CONDITIONS_RESULT
            val intent = Intent()
            val orderConditionsMessage = getOrCreateSubscription().buildOrderConditionsMessage()
            if (orderConditionsMessage.orderConditions.conditionList.isNotEmpty()) {
                val gson = GsonBuilder().disableHtmlEscaping().create()
                val json = gson.toJson(orderConditionsMessage)
                intent.putExtra("sab.gt.act.order.orderData.conditions.json", json)
            }
            intent.putExtra("sab.gt.act.order.orderData.conditions.wasModified", getOrCreateSubscription().hasUnsavedChanges())
            activity.setResult(resultCode, intent)
            if (getOrCreateSubscription().hasUnsavedChanges() && !getOrCreateSubscription().uiState.startedWithEmptyList) {
                Toast.makeText(activity, AndroidResources.getString(R.string.ORDER_CONDITIONS_UPDATED), Toast.LENGTH_SHORT).show()
            }
            activity.finish()
        }
    }

    /**
     * The current device time is moved to the output zone, and that wall-clock time is then read
     * back in the device zone, so the minimum date is today as seen in the output zone. Example:
     * at 23:00 on Jan 1 in a UTC device zone with an output zone of UTC+2, it is 01:00 on Jan 2
     * there, so minDateInMillis falls on Jan 2.
     */
    private fun showDatePickerDialogFragment(reference: String, date: LocalDate?, outputTimezoneId: String) {
        val now = ZonedDateTime.of(LocalDateTime.now(), ZoneId.of(TimeZone.getDefault().id))
        val today = now.withZoneSameInstant(ZoneId.of(outputTimezoneId))
        val toListenerId = today.withZoneSameLocal(ZoneId.of(TimeZone.getDefault().id))
        val minDateInMillis = toListenerId.toEpochSecond() * 1000

        val year: Int
        val month: Int
        val day: Int
        if (date != null) {
            year = date.year
            month = date.monthValue
            day = date.dayOfMonth
        } else {
            year = today.year
            month = today.monthValue
            day = today.dayOfMonth
        }

        val tag = "DatePickerDialogFragment"
        // An existing picker with this tag is left alone and the new request is dropped.
        if (childFragmentManager.findFragmentByTag(tag) == null) {
            val params = DatePickerParams(reference, year, month, day, minDateInMillis)
            DatePickerDialogFragment.newInstance(params).show(childFragmentManager, tag)
        }
    }

    private fun showTimePickerDialogFragment(reference: String, time: LocalTime?, outputTimezoneId: String) {
        val hour: Int
        val minute: Int
        if (time != null) {
            hour = time.hour
            minute = time.minute
        } else {
            val now = ZonedDateTime.of(LocalDateTime.now(), ZoneId.of(TimeZone.getDefault().id))
            val outputZoneNow = now.withZoneSameInstant(ZoneId.of(outputTimezoneId))
            hour = outputZoneNow.hour
            minute = outputZoneNow.minute
        }
        val tag = "TimePickerDialogFragment"
        // At most one time picker is shown at a time; a second request while one is open is
        // dropped.
        if (childFragmentManager.findFragmentByTag(tag) == null) {
            val params = TimePickerParams(reference, hour, minute)
            TimePickerDialogFragment.newInstance(params).show(childFragmentManager, tag)
        }
    }

    /**
     * The keyboard is hidden before the three-dot menu acts, so it does not stay over the menu.
     */
    override fun beforeThreeDotMenuAction() {
        super.beforeThreeDotMenuAction()
        hideSoftKeyboardAndClearCurrentFocus()
    }

    override fun configItemsPresent(): Boolean {
        return true
    }

    /**
     * Returns a single action entry that opens the conditional orders FAQ page.
     */
    override fun configItemsList(): List<PageConfigContext?>? {
        val items: MutableList<PageConfigContext?> = ArrayList()
        items.add(
            PageConfigContext(
                R.string.ABOUT_CONDITIONAL_ORDERS,
                PageConfigContext.PageConfigType.ACTION,
                {
                    LinksUtils.openFaqPage(
                        "conditional_mobile",
                        AndroidResources.getString(R.string.ABOUT_CONDITIONAL_ORDERS),
                        false
                    )
                },
                null,
                "AboutOrderConditions",
                R.drawable.ic_help_cropped
            )
        )
        return items
    }

    /**
     * The three dialog tags serve both as fragment tags when showing dialogs and as keys for the
     * result listeners in onViewCreatedGuarded, so each pair must stay equal.
     */
    companion object {
        const val CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG = "CHANGES_WILL_BE_LOST_DIALOG_FRAGMENT_TAG"
        const val DISCARD_ORDER_CONDITION_DIALOG_FRAGMENT_TAG = "DISCARD_ORDER_CONDITION_DIALOG_FRAGMENT_TAG"
        const val MODIFICATION_DISCLAIMER_DIALOG_FRAGMENT_TAG = "MODIFICATION_DISCLAIMER_DIALOG_FRAGMENT_TAG"
        const val ORDER_CONDITIONS_PARAMS: String = "ORDER_CONDITIONS_PARAMS"
        const val AVAILABLE_CONDITION_ITEM_ID = "AVAILABLE_CONDITION_ITEM_ID"
        const val AVAILABLE_CONDITION_ITEM_TYPE_KEY = "AVAILABLE_CONDITION_ITEM_TYPE_KEY"
        /**
         * The bundle must hold OrderConditionsFragmentParams under ORDER_CONDITIONS_PARAMS, or
         * createSubscription throws.
         */
        fun newInstance(extra: Bundle?): OrderConditionsFragment {
            return OrderConditionsFragment().apply { arguments = extra }
        }
    }
}
