/*
 * Shows the position section of a contract details screen, as one holder per partition or as a
 * single holder, and keeps it in step with live updates of one Record. A
 * PositionFragmentSubscription registers a listener on that record and posts each change to the UI
 * thread into updateFromRecordUi. That method rebuilds the holders when their layout mode no
 * longer fits, then pushes the record into each holder and into a header view model shared with
 * the parent fragment. Each PositionWrapper builds its action buttons once and, on every record
 * change, shows or hides them through a ButtonsAdapter. onCreateGuarded must run before
 * createSubscription, because the subscription needs the contract details state parsed from the
 * fragment arguments.
 */
package app.activity.contractdetails

import app.client.PlatformBridge2
import sab.gt.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity
import colors.ColorPalette
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.client.Client
import app.contract2.ContractDescriptor
import app.contract2.SecType
import app.contract.state.ContractSelectedParcelable
import control.AllowedFeatures
import control.Control
import control.MarketDataChanges
import control.Record
import control.RecordListener
import app.flags.IntFlags
import app.flags.MarketDataField

import org.json.JSONException
import org.json.JSONObject

import portfolio.PortfolioPosition
import portfolio.PositionBook
import portfolio.PositionUtils
import portfolio.TagSet
import app.bratalia.IconLabelPrivacyView
import app.feed.RecordRequester
import app.activity.base.BaseFragment
import app.activity.base.SharedBaseFragment
import app.activity.base.ActivityHost
import app.activity.contractdetails2.AccountChangeClickGuard
import app.activity.contractdetails2.ContractDetailsActivity2
import app.activity.contractdetails2.PnLComputationBottomSheetFragment
import sab.gt.activity.futuredelivery.DeliveryIntentActivity
import sab.gt.app.R
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription
import app.shared.activity.base.RoRwSwitchLogic
import sab.gt.shared.orders.swap.SwapBottomSheetDialogFragment
import app.shared.persistent.AppConfig
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.ui.component.PrivacyDisplayMode
import sab.gt.shared.ui.tooltip.TooltipType
import app.shared.util.BaseUIUtil
import app.shared.util.ContractUiUtils
import app.shared.util.LinksUtils
import app.shared.util.OptionExerciseHelper
import app.config.AppServices
import text.CoreUtils
import app.watchlist.QuotePersistentItem

abstract class ContractDetailsBasePositionFragment<SubsT : ContractDetailsBasePositionFragment.PositionFragmentSubscription, HVM : BottomSheetToHeaderViewModel> :
        BaseFragment<SubsT>(), ContractDetailsHost {

    companion object {
        /**
         * Key of the single holder used when partitions are not shown; whether positionWrappers
         * holds this key tells updateFromRecordUi which mode the current holders were built for.
         */
        const val NO_PARTITION_ID = "no_partition"
    }

    /**
     * Launch arguments parsed in onCreateGuardedImpl; they are passed on to the order ticket, exit
     * strategy and delivery screens.
     */
    var contractSelectedParcelable: ContractSelectedParcelable? = null
    /**
     * Latest record. It is first taken from the launch arguments and then replaced on every
     * updateFromRecordUi call.
     */
    var record: Record? = null
    var contractDetailsData: ContractDetailsState? = null
    /**
     * Set in onCreateViewGuarded. updateFromRecordUi checks isInitialized because the subscription
     * can call it on attach, before the view exists.
     */
    private lateinit var contentView: View
    /**
     * Null until the view is created, so header updates that arrive earlier are skipped.
     */
    private var headerViewModel: HVM? = null

    /**
     * True when either unrealized or realized PnL is nonzero. Outside internal builds this lets a
     * row with zero position still appear if it carries PnL.
     */
    private fun pnlIsNotZero(record: Record) =
            PositionUtils.isNonZero(record.unrealizedPnl) || PositionUtils.isNonZero(record.realizedPnl)

    /**
     * Same test as above, applied to a single partition so partitionsToShow can use it.
     */
    private fun pnlIsNotZero(position: PortfolioPosition) =
            PositionUtils.isNonZero(position.unrealizedPnl) || PositionUtils.isNonZero(position.getRealizedPl())

    abstract fun partitionHeaderLayoutId(): Int
    abstract fun partitionHolderLayoutId(): Int
    abstract fun positionHolderLayoutId(): Int

    abstract fun createPartitionWrapper(container: View, layoutInflater: LayoutInflater, partitionId: String): PositionWrapper
    abstract fun createPositionWrapper(container: View, layoutInflater: LayoutInflater): PositionWrapper

    abstract fun headerViewModelClass(): Class<HVM>

    /**
     * The default returns the base subscription through an unchecked cast, so a subclass that
     * narrows SubsT must override this method.
     */
    open fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, contractDetailsData: ContractDetailsState): SubsT =
            PositionFragmentSubscription(key, contractDetailsData) as SubsT
    /**
     * Returning null adds no decoration to the button row.
     */
    abstract fun buttonsDecoration(): RecyclerView.ItemDecoration?
    override fun childNavigation(isOpening: Boolean) {}
    /**
     * requireArguments throws if the fragment was created without arguments. All three fields come
     * from that one parsed ContractDetailsState.
     */
    open fun onCreateGuardedImpl(savedInstanceState: Bundle?) {
        val cd = ContractDetailsState(requireArguments())
        this.contractSelectedParcelable = cd.launchArgs
        this.record = cd.launchArgs.record
        this.contractDetailsData = cd
    }

    /**
     * Throws IllegalStateException when called before onCreateGuardedImpl has stored the contract
     * details data.
     */
    final override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): SubsT =
            createSubscriptionImpl(key, contractDetailsData ?: throw IllegalStateException("Fragment was not properly initialized. CD data is null"))

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.contract_details_4_position_section, container, false)
        positionContainer = contentView.findViewById(R.id.position_container)
        // Scoped to the parent fragment, so the parent and this fragment share one instance;
        // requireParentFragment throws if this fragment is not nested.
        headerViewModel = ViewModelProvider(requireParentFragment())[headerViewModelClass()]
        // Without a record the whole section stays hidden until the first update makes it visible.
        record?.also { updateFromRecordUi(it, null) } ?: run {
            contentView.visibility = View.GONE
        }

        // The close-side sheet reports through childFragmentManager results. A place-order result
        // starts the combo close for the chosen side, and a dismiss result clears
        // closeSideBottomSheet so closeSideImpl can show the sheet again.
        childFragmentManager.setFragmentResultListener("CloseSideBottomSheet.PLACE_ORDER_REQUEST_ID", this) { _, bundle ->
            closeComboSide(bundle.getBoolean("CloseSideBottomSheet.IS_PUTS"))
        }
        childFragmentManager.setFragmentResultListener("CloseSideBottomSheet.DISMISS_REQUEST_ID", this) { _, _ -> closeSideBottomSheet = null }

        return contentView
    }

    /**
     * Order matters: the state must be parsed before the subscription is created, because
     * createSubscription throws without it.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        onCreateGuardedImpl(savedInstanceState)
        getOrCreateSubscription()
    }

    /**
     * Holders keyed by partition id, or by NO_PARTITION_ID for the single holder; cleared and
     * refilled only by addDetailedPositions.
     */
    private val positionWrappers = HashMap<String, PositionWrapper>()
    private var positionContainer: ViewGroup? = null

    /**
     * A null ch means a full update and always rebuilds. Example: the holders were built under
     * NO_PARTITION_ID, and an incremental update now shows two partitions with supportCymeRex
     * true. hasPartitions is then true while the map still holds NO_PARTITION_ID, so the holders
     * are rebuilt per partition and each one receives updateRecord.
     */
    open fun updateFromRecordUi(record: Record, ch: MarketDataChanges?) {
        this.record = record
        if (::contentView.isInitialized) {
            contentView.visibility = View.VISIBLE
        }

        val partitions = partitionsToShow(record.partitions())
        val hasPartitions = ContractDetailsActivity2.supportCymeRex(record) && PositionBook.hasPartitions(partitions)
        // True when the FieldId10 tag changed and the position is zero; this forces a rebuild so
        // the set of holders is recomputed, for example to drop the single holder once nothing is
        // left to show.
        val dwChanged = ch?.hasChangedTag(MarketDataField.FieldId10) == true && !PositionUtils.isNonZero(record.position())
        // Holders are rebuilt on full updates, position changes and when they don't fit the partition mode
        if (positionWrappers.isEmpty() || ch == null || dwChanged ||
            (hasPartitions && positionWrappers.containsKey(NO_PARTITION_ID)) || (!hasPartitions && !positionWrappers.containsKey(NO_PARTITION_ID))) {
            addDetailedPositions(record)
        }
        // A partition with no holder is skipped by the safe call, so partitions and holders may
        // differ without error.
        if (hasPartitions) {
            partitions.forEach { portfolioPosition ->
                positionWrappers[portfolioPosition.id()]?.updateRecord(record, BaseUIUtil.getOrderStatusCode(record, record.statusFlags(), false))
            }
        } else {
            positionWrappers[NO_PARTITION_ID]?.updateRecord(record, BaseUIUtil.getOrderStatusCode(record, record.statusFlags(), false))
        }

        headerViewModel?.also {
            // The header receives the position value and whether partition mode is active.
            it.accountInfo.value = BottomSheetToHeaderViewModel.AccountInfo(PositionSummaryHolder.positionValue(record), hasPartitions)
            // Contract details are published only when fully logged in; otherwise null is sent.
            // The account text (the position's account id) becomes empty when the user has chosen to hide it (privacy
            // mode); the last slot is the time of the record's last update, in seconds.
            it.contractDetails.value = if (Client.getInstance().isFullyLoggedIn()) BottomSheetToHeaderViewModel.ContractDetails(record.quantityText(), record.marketValue(), record.averagePrice(), record.unrealizedPnlPercent,
                record.dailyPnl(), record.costBasis(), BaseUIUtil.getOrderStatusCode(record, record.statusFlags(), false), if (AppConfig.instance.shouldEnforcePrivacyMode()) "" else (record.accountId ?: ""), record.isStale(), (record.snapshotTime / 1000).toInt()) else null
            // Both values are pushed on every update, whether or not the user is logged in.
            it.exchangeAvailable().value = PositionUtils.canExchangePosition(record)
            it.zigzagText().value = record.zigzagText()
        }
    }

    /**
     * A partition is shown when it is marked always-show, has a nonzero position, or, outside
     * internal builds, has nonzero PnL; && binds tighter than ||, so the PnL test alone depends on
     * the build check.
     */
    fun partitionsToShow(data: PositionBook) = data.getPartitionsForCriteria {
        it.alwaysShow() || PositionUtils.isNonZero(it.position()) || !AllowedFeatures.isInternalBuild() && pnlIsNotZero(it)
    }

    /**
     * Drops every holder and view, then rebuilds. Partition mode inflates a header and one holder
     * per shown partition, in the book's order. Otherwise one holder is added only when the
     * position value is nonzero or, outside internal builds, PnL is nonzero; if neither holds, the
     * container stays empty.
     */
    private fun addDetailedPositions(record: Record) {
        positionWrappers.clear()
        positionContainer?.removeAllViews()

        val partitionData = record.partitions()
        val partitions = partitionsToShow(partitionData)
        if (ContractDetailsActivity2.supportCymeRex(record) && PositionBook.hasPartitions(partitions)) {
            // Inflating with a root attaches the header directly to the container.
            layoutInflater.inflate(partitionHeaderLayoutId(), positionContainer)
            partitions.forEach {
                // attachToRoot is false so the wrapper is created before the view is added
                // explicitly.
                val container = layoutInflater.inflate(partitionHolderLayoutId(), positionContainer, false)
                positionWrappers[it.id()] = createPartitionWrapper(container, layoutInflater, it.id())
                positionContainer?.addView(container)
            }
        } else if (PositionUtils.isNonZero(PositionSummaryHolder.positionValue(record)) || !AllowedFeatures.isInternalBuild() && pnlIsNotZero(record)) {
            val container = layoutInflater.inflate(positionHolderLayoutId(), positionContainer, false)
            positionWrappers[NO_PARTITION_ID] = createPositionWrapper(container, layoutInflater)
            positionContainer?.addView(container)
        }
    }

    /**
     * Holds the record, its listener and the per-allocation expansion flags. It tracks the current
     * fragment between attach and detach, so updates reach whichever fragment instance is
     * attached.
     */
    open class PositionFragmentSubscription(key: BaseSubscription.SubscriptionKey, cdData: ContractDetailsState) :
            ActivityStateHost(key, true) {
        @JvmField var fragment: ContractDetailsBasePositionFragment<*, *>? = null
        @JvmField val contractDetailsData: ContractDetailsState = cdData
        /**
         * Expansion flags keyed by allocation id. AllocationPositionWrapper reads them when it is
         * built, so expanded rows stay expanded across holder rebuilds.
         */
        @JvmField val allocationExpandedStates: MutableMap<String, Boolean> = HashMap()
        /**
         * Read once from the state. subscribe and unsubscribe register the listener on this same
         * instance.
         */
        @JvmField val record: Record = cdData.record

        /**
         * Changes may arrive off the UI thread. An update is dropped when there is no fragment or
         * no safe activity, and the fragment is looked up again inside the posted block because it
         * can detach before the block runs.
         */
        @JvmField val recordListener: RecordListener = object : RecordListener {
            override fun onRecordChange(record: Record, ch: MarketDataChanges?) {
                val fragment: SharedBaseFragment<*>? = getFragment()
                val activity = fragment?.activityIfSafe
                activity?.runOnUiThread {
                    getFragment()?.updateFromRecordUi(record, ch)
                }
            }

            // The listener's request spec (control.RecordListener declares none: these are the subscription's).
            fun portfolioTags(): TagSet = this@PositionFragmentSubscription.portfolioTags()

            fun marketDataFields(): IntFlags = this@PositionFragmentSubscription.marketDataFields()
        }

        fun getContractDetailsData(): ContractDetailsState = contractDetailsData

        /**
         * The cast makes getFragment return this fragment type, so callers can reach
         * updateFromRecordUi directly.
         */
        override fun getFragment(): ContractDetailsBasePositionFragment<*, *>? = super.getFragment() as ContractDetailsBasePositionFragment<*, *>?

        fun isAllocationExpanded(allocationId: String): Boolean = allocationExpandedStates[allocationId] ?: false

        /**
         * A fixed field set plus conditional ones: FieldId45 for futures or FOP, otherwise
         * FieldId10; FieldId54 only when fully logged in; and three fields that follow feature
         * flags from Control's allowed features.
         */
        open fun marketDataFields(): IntFlags {
            return IntFlags(
                MarketDataField.FieldId11, MarketDataField.FieldId12, MarketDataField.FieldId40, MarketDataField.FieldId47,
                MarketDataField.FieldId56, MarketDataField.FieldId57, MarketDataField.FieldId424, MarketDataField.FieldId162,
                MarketDataField.FieldId470, MarketDataField.FieldId471, MarketDataField.FieldId228, MarketDataField.FieldId78,
                MarketDataField.FieldId162
            ).apply {
                if (SecType.isFuturesOrFop(contractDetailsData.restrictions)) {
                    add(MarketDataField.FieldId45)
                } else {
                    add(MarketDataField.FieldId10)
                }
                if (Client.getInstance().isFullyLoggedIn()) {
                    add(MarketDataField.FieldId54)
                }

                if (Control.getInstance().allowedFeatures().extendedPositionFieldsEnabled()) add(MarketDataField.FieldId186)
                if (Control.getInstance().allowedFeatures().extendedPnlFieldsEnabled()) add(MarketDataField.FieldId224)
                if (Control.getInstance().allowedFeatures().deliveryEnabled()) add(MarketDataField.FieldId451)
            }
        }

        fun setFragment(fragment: ContractDetailsBasePositionFragment<*, *>?) {
            this.fragment = fragment
        }

        /**
         * Returns the previous flag for that allocation, or null if it had none.
         */
        fun setAllocationExpanded(allocationId: String, isExpanded: Boolean): Boolean? =
                allocationExpandedStates.put(allocationId, isExpanded)

        /**
         * dpl is requested only when fully logged in; the header likewise publishes contract
         * details, which include daily PnL, only in that state.
         */
        open fun portfolioTags(): TagSet {
            return TagSet(
                "c",
                "cs",
                "fp",
                "p",
                "ap",
                "fupl",
                "uplp",
                "rpl",
                "mv",
                "a",
                "cb"
            ).apply {
                if (Client.getInstance().isFullyLoggedIn()) {
                    add("dpl")
                }
            }
        }

        override fun loggerName() = "PositionFragmentSubscription"

        /**
         * The reference is cleared before the super call, so record callbacks that arrive late
         * find no fragment.
         */
        override fun onFragmentDetached(frag: ActivityHost) {
            fragment = null
            super.onFragmentDetached(frag)
        }

        /**
         * The cast throws ClassCastException for any other host type. The initial render passes
         * null changes, which updateFromRecordUi treats as a full update that rebuilds the
         * holders.
         */
        override fun onFragmentAttached(fragment: ActivityHost) {
            super.onFragmentAttached(fragment)
            val positionFragment = fragment as ContractDetailsBasePositionFragment<*, *>
            this.fragment = positionFragment
            positionFragment.activityIfSafe?.runOnUiThread {
                this.fragment?.updateFromRecordUi(record, null)
            }
        }

        /**
         * Market data is requested only when addRecordListener reports true.
         */
        override fun subscribe() {
            val resubscribed = record.addRecordListener(recordListener, true)
            if (resubscribed) {
                Control.getInstance().requestMarketData(record)
            }
        }

        override fun unsubscribe() {
            record.removeRecordListener(recordListener, true)
        }
    }

    /**
     * Binds one row of position and PnL data into the table cells of TablePnLSectionHolder and
     * owns the action buttons for that row. It is an inner class, so it reads the fragment's
     * launch arguments, subscription and child fragment manager.
     */
    open inner class PositionWrapper(container: View, layoutInflater: LayoutInflater) : TablePnLSectionHolder(container) {
        var zigzagTooltip: View? = null
        var tooltipText: TextView? = null
        val container: View = container
        val layoutInflater: LayoutInflater = layoutInflater
        /**
         * Built buttons by index: 1 close side, 2 roll, 3 exercise, 4 close position, 5 exit
         * strategy, 6 delivery, 7 tax lots, 8 exchange. The adapter receives each button under the
         * same index.
         */
        val buttonPositions = HashMap<Int, Button>()
        val buttonHolder: RecyclerView? = container.findViewById(R.id.button_holder)

        /**
         * splitColor1 also serves as the text color of close buttons when the position cannot be
         * closed.
         */
        val splitColor1: Int = BaseUIUtil.getThemeColor(container.context, R.attr.secondary_text)
        val splitColor2: Int = BaseUIUtil.getThemeColor(container.context, R.attr.colorAccent)
        val pnlPositiveColor: Int = BaseUIUtil.getThemeColor(container.context, R.attr.buy_blue_100)
        val pnlNegativeColor: Int = BaseUIUtil.getThemeColor(container.context, R.attr.common_red_100)

        /**
         * Created only when the inflated layout contains a pnl_perc view; otherwise percent
         * updates are skipped.
         */
        val pnlPercentView: IconLabelPrivacyView? =
                if (container.findViewById<View>(R.id.pnl_perc) != null) createPnlPercentView(container) else null
        val buttonsAdapter = ButtonsAdapter()

        /**
         * createButtons and the other calls run in this init, so a subclass override of a button
         * spec or of showsExtraDetails runs before the subclass's own properties are initialized.
         */
        init {
            if (buttonHolder != null) {
                buttonHolder.layoutManager = LinearLayoutManager(container.context, RecyclerView.HORIZONTAL, false)
                buttonHolder.adapter = buttonsAdapter
                // The decoration comes from the enclosing fragment, so every holder in one
                // fragment uses the same one.
                val decoration = buttonsDecoration()
                if (decoration != null) {
                    buttonHolder.addItemDecoration(decoration)
                }
                buttonHolder.isNestedScrollingEnabled = false
            }
            LinksUtils.bindFaqLink(container.findViewById<View>(R.id.position_faq), "mobile_pnl", R.string.PNL_FAQ_WEB_VIEW_CAPTION)
            createButtons()
            initZigzagTooltip()
            if (showsExtraDetails()) {
                // Maps the tapped cell to the field code the PnL sheet expects: A for average
                // price, D for daily PnL, U for unrealized PnL. Any other view id throws, but the
                // listener is attached only to those three cells.
                val listener = View.OnClickListener { view ->
                    val fieldId = when (view.id) {
                        R.id.avg_px -> "A"
                        R.id.daily_pnl -> "D"
                        R.id.unrl_pnl -> "U"
                        else -> throw IllegalArgumentException("No field id exist to this view.")
                    }
                    val currentRecord = record
                    if (currentRecord != null) {
                        createPnlDialog(fieldId, currentRecord.conidExch())
                                .show(this@ContractDetailsBasePositionFragment.requireActivity().supportFragmentManager, "")
                    }
                }
                avgPxCell?.view?.setOnClickListener(listener)
                unrlPnlCell?.view?.setOnClickListener(listener)
                dailyPnlCell?.view?.setOnClickListener(listener)
            }
        }

        fun containerView(): View = container

        open fun selectedPartition(): PortfolioPosition? = null

        /**
         * The label is built with PrivacyDisplayMode.HIDE, so privacy mode hides the value.
         */
        open fun createPnlPercentView(container: View): IconLabelPrivacyView =
                IconLabelPrivacyView(this.container, R.id.pnl_perc, R.string.TOTAL_RETURN, PrivacyDisplayMode.HIDE)

        fun initZigzagTooltip() {
            val view = container.findViewById<View>(R.id.zigzagTooltip)
            zigzagTooltip = view
            if (view != null) {
                tooltipText = view.findViewById(R.id.tooltip)
                setupTooltipClick()
            }
        }

        /**
         * The percent is taken from the record itself. AllocationPositionWrapper calls
         * updatePositionData directly with the partition's percent instead.
         */
        override fun updatePnl(record: Record, statusCode: Int, position: String?, avgPrice: String?, marketValue: String?,
                               dailyPnl: String?, unrealizedPnl: String?, costBasis: String?, realizedPnl: String?) {
            updatePositionData(record, statusCode, position, avgPrice, marketValue, dailyPnl, unrealizedPnl,
                    record.unrealizedPnlPercent, costBasis, realizedPnl)
        }

        /**
         * Binds the record, fills the base table, then styles the percent label and the tappable
         * cells. Example: with sign colors on, a non-snapshot record and status code 1, the
         * percent gets delayedBackgroundColor. A snapshot takes precedence over delayed, and
         * without sign colors the background is always plain.
         */
        fun updatePositionData(record: Record, statusCode: Int, position: String?, avgPrice: String?, marketValue: String?,
                               dailyPnl: String?, unrealizedPnl: String?, pnlPercent: String?, costBasis: String?, realizedPnl: String?) {
            bindRecord(record)

            super.updatePnl(record, statusCode, position, avgPrice, marketValue, dailyPnl, unrealizedPnl, costBasis, realizedPnl)

            if (CoreUtils.isMeaningful(pnlPercent)) {
                // A snapshot counts as one only while queued responses are not being processed.
                val snapshot = record.isSnapshot() && !Control.getInstance().allowedFeatures().isProcessingQueuedResponses()
                val frozen = statusCode == 6
                val delayed = statusCode == 1

                val backgroundColor = if (usesSignColors()) {
                    if (snapshot) snapshotBackgroundColor else if (delayed) delayedBackgroundColor else defaultBackgroundColor
                } else {
                    ColorPalette.PLAIN_BACKGROUND
                }

                pnlPercentView?.setText(pnlPercent)
                // A snapshot always uses the snapshot text color; otherwise the color depends on
                // the frozen flag and the value's sign.
                val textColor = if (snapshot) snapshotTextColor else getTextColorFor(frozen, pnlPercent)
                pnlPercentView?.setColors(textColor, backgroundColor)
            }

            // Icons and clickability are kept in step with the listeners attached in init.
            if (showsExtraDetails()) {
                avgPxCell?.let { updateTnt(it, avgPrice) }
                unrlPnlCell?.let { updateTnt(it, unrealizedPnl) }
                dailyPnlCell?.let { updateTnt(it, dailyPnl) }
            }

            // Stale records switch the main values to style 2 and fresh ones back to 0; only
            // realized and daily PnL views are optional.
            val style = if (record.isStale()) 2 else 0
            privacyView.setTextStyle(style)
            unrlPnlCell.setTextStyle(style)
            mktValueCell.setTextStyle(style)
            rrlPnlField?.setTextStyle(style)
            dailyPnlCell?.setTextStyle(style)

            updateZigZagTooltip()
        }

        /**
         * A cell with no meaningful value loses its icon and stops being clickable, so an empty
         * value never opens the computation sheet.
         */
        fun updateTnt(view: IconLabelPrivacyView, value: String?) {
            if (CoreUtils.isMeaningful(value)) {
                view.applyIcon()
                view.view.isClickable = true
            } else {
                view.clearIcon()
                view.view.isClickable = false
            }
        }

        /**
         * The tooltip text is set only when OptionExerciseHelper.showTooltip returns true for this
         * view and text.
         */
        fun updateZigZagTooltip() {
            val currentRecord = record
            if (currentRecord != null) {
                val zigzag = currentRecord.zigzagText()
                if (OptionExerciseHelper.showTooltip(zigzagTooltip, zigzag)) {
                    tooltipText?.text = zigzag
                }
            }
        }

        // Toggles the tooltip between one line and its full text
        open fun setupTooltipClick() {
            zigzagTooltip?.setOnClickListener {
                if (CoreUtils.isMeaningful(record?.zigzagText())) {
                    val collapsed = tooltipText?.maxLines == 1
                    tooltipText?.maxLines = if (collapsed) Int.MAX_VALUE else 1
                }
            }
        }

        /**
         * Buttons are built once here but not shown; onRecordChanged decides which ones the
         * adapter displays. The exit-strategy handler is wrapped in AccountChangeClickGuard and
         * leaves its button disabled, while the others disable their button only for the duration
         * of their synchronous call.
         */
        fun createButtons() {
            buttonPositions[5] = createButton(exitStrategyButton(), AccountChangeClickGuard { view ->
                view.isEnabled = false
                openExitStrategy(selectedPartition())
            })
            buttonPositions[4] = createButton(closePositionButton()) { view ->
                view.isEnabled = false
                closePosition(selectedPartition())
                view.isEnabled = true
            }
            buttonPositions[1] = createButton(closeSideButton()) { view ->
                view.isEnabled = false
                closeSide()
                view.isEnabled = true
            }
            buttonPositions[2] = createButton(rollButton()) { view ->
                view.isEnabled = false
                rollPosition()
                view.isEnabled = true
            }
            buttonPositions[3] = createButton(exerciseButton()) { view ->
                view.isEnabled = false
                exercise()
                view.isEnabled = true
            }
            buttonPositions[6] = createButton(deliveryButton()) { view ->
                view.isEnabled = false
                openDelivery()
                view.isEnabled = true
            }
            buttonPositions[7] = createButton(taxLotsButton()) { view ->
                view.isEnabled = false
                openTaxLots()
                view.isEnabled = true
            }
            buttonPositions[8] = createButton(exchangeButton()) { view ->
                view.isEnabled = false
                openExchangePosition()
                view.isEnabled = true
            }
        }

        /**
         * Every button spec below uses this layout unless a subclass overrides it or the spec
         * itself.
         */
        open fun buttonLayoutId(): Int = R.layout.contract_details_section_position_button

        open fun exitStrategyButton() = Pair(buttonLayoutId(), R.string.EXIT_STRATEGY)

        open fun closePositionButton() = Pair(buttonLayoutId(), R.string.CLOSE_POSITION)

        open fun closeSideButton() = Pair(buttonLayoutId(), R.string.CLOSE_SIDE)

        open fun exerciseButton() = Pair(buttonLayoutId(), R.string.EXERCISE_ROLL)

        open fun exchangeButton() = Pair(buttonLayoutId(), R.string.EXCHANGE_POSITION)

        open fun taxLotsButton() = Pair(buttonLayoutId(), R.string.TAX_LOTS)

        open fun deliveryButton() = Pair(buttonLayoutId(), R.string.DELIVERY)

        open fun rollButton() = Pair(buttonLayoutId(), R.string.ROLL_POSITION)

        // The pair holds the button layout and its text resource
        fun createButton(texts: Pair<Int, Int>, onClickListener: View.OnClickListener): Button {
            // Inflated with no parent; the button is placed later by the adapter.
            val button = layoutInflater.inflate(texts.first, null) as Button
            button.setText(texts.second)
            button.setOnClickListener(onClickListener)
            return button
        }

        /**
         * Opens the combo web app for this holder's record, passing true.
         */
        open fun rollPosition() {
            ContractDetailsActUtils.openComboWebApp(this@ContractDetailsBasePositionFragment, record, true)
        }

        /**
         * The order ticket receives the selected partition, which is null in the base wrapper and
         * the allocation's partition in AllocationPositionWrapper.
         */
        open fun closePosition(partition: PortfolioPosition?) {
            val fragment = this@ContractDetailsBasePositionFragment
            ContractDetailsActUtils.openOrderTicket(fragment, record, partition, fragment.contractSelectedParcelable, 'B', true)
        }

        /**
         * Delegates to the fragment so that only one close-side sheet exists per fragment, however
         * many holders there are.
         */
        fun closeSide() {
            this@ContractDetailsBasePositionFragment.closeSideImpl()
        }

        fun openDelivery() {
            val fragment = this@ContractDetailsBasePositionFragment
            ContractDetailsActUtils.startActivityForRecord(fragment, record, fragment.contractSelectedParcelable, DeliveryIntentActivity::class.java, null)
        }

        /**
         * Marks the exchange tooltip as shown, then runs the swap sheet through RoRwSwitchLogic.
         * The sheet goes to the parent fragment manager while the fragment is added, otherwise to
         * the activity's manager if the callback context is a FragmentActivity, and is not shown
         * in any other case.
         */
        fun exchangePosition() {
            TooltipType.saveAsShown(TooltipType.MFUND_EXCHANGE_AD)
            val fragment = this@ContractDetailsBasePositionFragment
            val recordLocal = fragment.record
            if (recordLocal != null) {
                RoRwSwitchLogic.runIfAllowed(fragment.requireContext(), null,
                    { context ->
                        if (fragment.isAdded) {
                            SwapBottomSheetDialogFragment.show(recordLocal, fragment.parentFragmentManager)
                        } else if (context is FragmentActivity) {
                            SwapBottomSheetDialogFragment.show(recordLocal, context.supportFragmentManager)
                        }
                    }, null, null)
            }
        }

        /**
         * Skipped when the fragment has no activity; a null record passes a null contract id
         * through.
         */
        fun exercise() {
            val activity = this@ContractDetailsBasePositionFragment.activity
            if (activity != null) {
                PlatformBridge2.startOptionExercise(activity, record?.conidExch())
            }
        }

        fun openExitStrategy(partition: PortfolioPosition?) {
            val fragment = this@ContractDetailsBasePositionFragment
            ContractDetailsActUtils.openExitStrategy(fragment, record, fragment.contractSelectedParcelable, partition?.id)
        }

        /**
         * Returns early without a record. requireActivity throws if the fragment has been
         * detached.
         */
        fun openTaxLots() {
            val rec = record ?: return
            val activity = this@ContractDetailsBasePositionFragment.requireActivity()
            val intent = TaxOptimizerWebAppActivity.getStartIntent(activity, rec.contract().conid(), rec.exchange(), rec.currency(), null, null)
            this@ContractDetailsBasePositionFragment.roRwSwitchLogic().startIntent(intent)
        }

        /**
         * Recomputes which buttons are visible after each record change. Example: a record with a
         * position but no close-side id shows close position with pnlNegativeColor text and hides
         * close side.
         */
        override fun onRecordChanged(key: String?, isFirst: Boolean) {
            super.onRecordChanged(key, isFirst)
            val canClose = canClosePosition()
            // When the position cannot be closed, both text colors fall back to splitColor1.
            val enableSaText = if (!canClose) splitColor1 else pnlNegativeColor
            val splitColor = if (!canClose) splitColor1 else splitColor2
            val allowedFeatures = Control.getInstance().allowedFeatures()

            enableColoredButton(4, canClose, enableSaText)
            val closeButton = buttonPositions[4]
            if (closeButton != null) {
                val rec = this@ContractDetailsBasePositionFragment.record
                // Close-only records force the close button label to CLOSE_POSITION, whatever text
                // closePositionButton supplied.
                if (rec != null && rec.isCloseOnly()) {
                    closeButton.setText(R.string.CLOSE_POSITION)
                }
            }

            val enableCloseSide = canClose && CoreUtils.isMeaningful(record?.closeSideConidEx())
            enableColoredButton(1, enableCloseSide, enableSaText)

            val rollRecord = record
            enableColoredButton(2, if (rollRecord != null) ContractUiUtils.isRollable(rollRecord) else false, splitColor)

            enableButton(3, PositionUtils.canExercise(record))

            // Delivery needs a deliverable record, the delivery feature and an unrestricted
            // client.
            enableButton(6, record?.isDeliverable() == true && Control.getInstance().allowedFeatures().deliveryEnabled() && !Client.getInstance().isRestricted())

            // While an account change is pending, the exit-strategy button keeps whatever
            // visibility it had.
            if (!Control.getInstance().isAccountChangePending()) {
                val exitRecord = record
                val exitAvailable = if (exitRecord != null) PositionUtils.canExitStrategy(exitRecord) else false
                enableButton(5, canClose && exitAvailable)
            } else {
                this@ContractDetailsBasePositionFragment.logger().warning("onRecordChanged ignored - AccountChangePending")
            }

            val pos = selectedPartition()
            val taxLotsAvailable = record?.taxLotsAvailable() ?: false
            // Tax lots need the feature flag and the record flag, plus the partition's own flag
            // when a partition is selected.
            enableButton(7, allowedFeatures.taxLotsEnabled() && taxLotsAvailable && (pos == null || pos.taxLotsAvailable()))

            updateExchangeButton()
        }

        // A button is shown by the adapter only while it is enabled
        fun enableButton(index: Int, enabled: Boolean) {
            // Passing null to the adapter removes the button from the row.
            val button = if (enabled) buttonPositions[index] else null
            buttonsAdapter.setButton(index, button)
        }

        /**
         * Impact-only builds keep the button's own text color; visibility is still applied.
         */
        fun enableColoredButton(index: Int, enabled: Boolean, textColor: Int) {
            if (!AllowedFeatures.isImpactOnly()) {
                buttonPositions[index]?.setTextColor(textColor)
            }
            enableButton(index, enabled)
        }

        fun updateExchangeButton() {
            // Does nothing until button 8 has been built.
            if (buttonPositions[8] != null) {
                val rec = record
                enableButton(8, if (rec != null) PositionUtils.canExchangePosition(rec) else false)
            }
        }

        open fun canClosePosition(): Boolean = record?.hasPosition() ?: false

        /**
         * Defaults to the lowest possible value.
         */
        open fun sortOrder(): Int = Int.MIN_VALUE

        /** Whether tapping a P&L value opens its computation sheet (subclasses without the sheets return false). */
        open fun showsExtraDetails(): Boolean = isTntEnabled()

        /** The exchange button's action. */
        open fun openExchangePosition() = exchangePosition()

        /**
         * Computation sheets are available only outside internal builds and when the PnL
         * computation feature is enabled.
         */
        fun isTntEnabled(): Boolean = !AllowedFeatures.isInternalBuild() && Control.getInstance().allowedFeatures().pnlComputationEnabled()

        /**
         * The base sheet has no account id; AllocationPositionWrapper passes the partition's
         * account.
         */
        open fun createPnlDialog(fieldId: String, conidExch: String?): PnLComputationBottomSheetFragment {
            return PnLComputationBottomSheetFragment.newInstance(fieldId, conidExch, null)
        }
    }

    /**
     * Non-null while a close-side sheet is shown; cleared by the dismiss result registered in
     * onCreateViewGuarded.
     */
    private var closeSideBottomSheet: TwsBottomSheetDialogFragment? = null

    /**
     * A second tap while the sheet is shown only logs a warning, so fast clicks cannot stack
     * sheets.
     */
    private fun closeSideImpl() {
        val bottomSheet = this.closeSideBottomSheet
        if (bottomSheet == null) {
            this.closeSideBottomSheet = closeSideBottomSheetNewInstance().apply {
                show(childFragmentManager, "close_side")
            }
        } else logger().warning("CloseSideBottomSheet show is skipped because it is already shown. Possible FastClicks.")
    }

    private fun closeSideBottomSheetNewInstance(): TwsBottomSheetDialogFragment =
            CloseSideBottomSheet()

    /**
     * The close-side id is a JSON object whose CLSP key holds the puts leg and CLSC the calls leg.
     * Example: isPut true with only CLSC present makes optString return an empty string for CLSP,
     * so no request is made. Unparseable JSON is logged and ignored.
     */
    open fun closeComboSide(isPut: Boolean) {
        var clsc: String? = null
        var clsp: String? = null
        val comboConidEx = record?.closeSideConidEx()
        if (CoreUtils.isMeaningful(comboConidEx)) {
            try {
                JSONObject(comboConidEx!!).also {
                    clsc = it.optString("CLSC")
                    clsp = it.optString("CLSP")
                }
            } catch (e: JSONException) {
                logger().err(".closeComboSide: cannot parse conidEx $e")
            }
        }

        val conidex = if (isPut) clsp else clsc
        if (CoreUtils.isMeaningful(conidex)) {
            requestCombo(conidex!!)
        }
    }

    /**
     * Returns early without a record. The order side opposes the current position: long gives 'S',
     * anything else 'B'. Once the combo record arrives, contract details open for it with the
     * position size, the side and the original contract id as extras.
     */
    private fun requestCombo(conidEx: String) {
        val rec = record ?: return
        val side = if (PositionUtils.isLong(rec)) 'S' else 'B'

        val recordContractRequest = RecordRequester(IntFlags(MarketDataField.FieldId14, MarketDataField.FieldId18))
        recordContractRequest.request(conidEx, object : records.RecordListener {
            override fun updateFromRecord(comboRecord: Record?) {
                // Falls back to SecType.UNKNOWN when the combo record or its type is missing.
                val secType = comboRecord?.secTypeObj() ?: SecType.UNKNOWN
                val qp = QuotePersistentItem.QuotePersistentItemBuilder(ContractDescriptor(conidEx)).withUnderlying(rec.underlyingSymbol).withSecType(secType.code()).build()

                val cd = ContractSelectedParcelable(qp)
                // If the fragment has lost its context by the time the combo record arrives,
                // nothing is opened.
                val ctx = context ?: return
                val tickerEvent = Intent(ctx, AppServices.getActivityRegistry().contractDetailsClass())
                tickerEvent.putExtra("sab.gt.contractdetails.data", cd)
                tickerEvent.putExtra("sab.gt.act.contractdetails.orderSize", BaseUIUtil.parsePosition(rec.position()).toDouble())
                tickerEvent.putExtra("sab.gt.act.contractdetails.orderSide", side)
                tickerEvent.putExtra("sab.gt.activity.orders.sameRecord", true)
                tickerEvent.putExtra("sab.gt.activity.order.open.combo.conid", rec.conidExch())
                tickerEvent.putExtra("sab.gt.act.contractdetails.orderCloseSide", true)

                // Called before starting the activity; the base implementation does nothing.
                childNavigation(true)
                startActivity(tickerEvent)
            }
        })
    }

    /**
     * One holder per partition. Collapsed, it shows the title, position and daily PnL; expanded,
     * it also fills the full PnL table through updatePositionData. A tap on the row toggles
     * between the two states.
     */
    open inner class AllocationPositionWrapper(
            container: View,
            layoutInflater: LayoutInflater,
            val allocationId: String
    ) : PositionWrapper(container, layoutInflater) {

        var titleText: TextView? = containerView().findViewById(R.id.title)
        var positionText: TextView? = containerView().findViewById(R.id.position)
        var dailyPnlText: TextView? = containerView().findViewById(R.id.dailyPnl)
        var expansionContainer: View? = containerView().findViewById(R.id.expansion_container)
        var expansionIndicator: ImageView? = containerView().findViewById(R.id.expansion_indicator)
        var expanded: Boolean = false

        init {
            containerView().setOnClickListener {
                toggleExpansion()
            }

            // Restoring the flag from the subscription keeps a row expanded after
            // addDetailedPositions rebuilds the holders.
            val subscription = this@ContractDetailsBasePositionFragment.subscription
            expanded = subscription?.isAllocationExpanded(allocationId) == true
            BaseUIUtil.setVisibleOrGone(expansionContainer, expanded)
            updateExpandIndicator()
        }

        /**
         * Looks up this allocation in the holder's record, so actions and dialogs target this
         * partition.
         */
        override fun selectedPartition(): PortfolioPosition? {
            return record?.partitions()?.partition(allocationId)
        }

        open fun collapsedIndicatorRes(): Int = R.drawable.circle_outlined_plus

        /**
         * Flips the state, stores it in the subscription, animates bounds on the enclosing
         * NestedScrollView when there is one, and re-renders so the newly expanded table is filled
         * at once.
         */
        fun toggleExpansion() {
            expanded = !expanded
            this@ContractDetailsBasePositionFragment.subscription?.setAllocationExpanded(allocationId, expanded)

            val scroll = BaseUIUtil.findParentOfType(contentView, NestedScrollView::class.java)
            if (scroll != null) {
                TransitionManager.beginDelayedTransition(scroll as ViewGroup, ChangeBounds())
            }
            expansionContainer?.visibility = if (expanded) View.VISIBLE else View.GONE

            updateExpandIndicator()
            val currentRecord = record
            updateRecord(currentRecord, BaseUIUtil.getOrderStatusCode(currentRecord, currentRecord?.statusFlags(), false))
        }

        open fun expandedIndicatorRes(): Int = R.drawable.circle_outlined_minus

        fun updateExpandIndicator() {
            expansionIndicator?.setImageResource(if (expanded) expandedIndicatorRes() else collapsedIndicatorRes())
        }

        /**
         * Only this partition's position counts, not the record's total.
         */
        override fun canClosePosition(): Boolean =
                record?.partitions()?.partition(allocationId)?.hasPosition() == true

        /**
         * Does nothing when the record or this partition is missing. For futures or FOP the
         * position quantity is shown; for other types the position value is shown.
         */
        override fun updateRecord(record: Record?, statusCode: Int) {
            bindRecord(record)
            val position = record?.partitions()?.partition(allocationId)
            if (record != null && position != null) {
                val leftMv = if (SecType.isFuturesOrFop(SecType.fromCode(record.secTypeCode()))) position.position() else position.getPositionValue()
                // Daily PnL stays empty when not fully logged in, so its label is left unchanged.
                val dpl = if (Client.getInstance().isFullyLoggedIn()) position.getDailyPl() else ""
                titleText?.text = position.name
                positionText?.text = leftMv

                if (CoreUtils.isMeaningful(dpl)) {
                    dailyPnlText?.also {
                        val snapshot = record.isSnapshot() && !Control.getInstance().allowedFeatures().isProcessingQueuedResponses()
                        val frozen = statusCode == 6
                        val delayed = statusCode == 1

                        val backgroundColor = if (usesSignColors()) {
                            if (snapshot) snapshotBackgroundColor else if (delayed) delayedBackgroundColor else defaultBackgroundColor
                        } else {
                            ColorPalette.PLAIN_BACKGROUND
                        }

                        // Positive values get an explicit sign
                        val dplFormatted = if (Character.isDigit(dpl[0])) {
                            "+$dpl"
                        } else {
                            dpl
                        }
                        val dplText = SpannableString(dplFormatted)
                        // The span colors the background of the text only, not of the whole view.
                        dplText.setSpan(BackgroundColorSpan(backgroundColor), 0, dplText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        it.text = dplText

                        it.setTextColor(if (snapshot) snapshotTextColor else getTextColorFor(frozen, dpl))

                        // Stale records switch to italic and fresh ones back to normal, so a
                        // recovering record drops the italic.
                        if (record.isStale()) {
                            it.setTypeface(null, Typeface.ITALIC)
                        } else {
                            it.setTypeface(null, Typeface.NORMAL)
                        }
                    }
                }

                // Collapsed rows skip the full table; toggleExpansion re-runs this method when the
                // row opens.
                if (expanded) {
                    updatePositionData(
                            record,
                            statusCode,
                            leftMv,
                            position.averagePrice,
                            position.marketValue,
                            dpl,
                            position.unrealizedPnl,
                            position.unrealizedPlPercent,
                            position.costBasis,
                            position.realizedPl
                    )
                }
            }
        }

        /**
         * Passes the partition's account id so the sheet computes for this allocation alone.
         */
        override fun createPnlDialog(fieldId: String, conidExch: String?): PnLComputationBottomSheetFragment {
            val position = selectedPartition()
            return PnLComputationBottomSheetFragment.newInstance(fieldId, conidExch, position?.accountId)
        }
    }
}
