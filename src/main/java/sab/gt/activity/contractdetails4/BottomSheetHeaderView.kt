/*
 * Builds and drives a bottom-sheet header. createView inflates a layout supplied by a subclass and
 * binds its views, while observers registered at construction push view-model data into those
 * views. The view model is scoped to the parent fragment, and every observer uses the fragment's
 * view lifecycle owner, so an instance can only be constructed while that fragment has a view. The
 * title mode decides which of the position, related-position and order-row views show, and whether
 * the expander, P&L panel and bottom container appear. After most updates, a relayout step posts
 * the host's layout listener onto the header view. Subclasses supply the layouts, the order-row
 * holder, and the orders and item sections.
 */
package sab.gt.activity.contractdetails4

import account.Account
import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.compat.AndroidResources
import app.orders.ui.OrderRow
import app.activity.base.BaseActivity
import app.activity.contractdetails.BottomSheetToHeaderViewModel
import app.activity.contractdetails.BottomSheetToHeaderViewModel.TitleMode
import sab.gt.app.R
import app.shared.ui.component.PrivacyDisplayMode
import app.shared.ui.component.PrivacyModeTextView
import app.shared.ui.table.ColumnBase
import sab.gt.shared.ui.tooltip.TooltipFactory
import sab.gt.shared.ui.tooltip.TooltipType
import app.shared.util.BaseUIUtil
import app.shared.util.OptionExerciseHelper
import text.CoreUtils
import utils.TextSpanUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The listener is captured only by clickListener and receives the single order row's summary when
 * that row is tapped.
 */
abstract class BottomSheetHeaderView(val parentFragment: Fragment, listener: OnSelectListener) : BottomSheetHeaderHost.Header {
    /**
     * itemView and the view fields below stay null until createView runs. Observers can fire
     * before that, so each update checks its view for null.
     */
    var itemView: View? = null
    var expanderButton: ImageView? = null
    var titleView: TextView? = null
    var positionView: TextView? = null
    var relatedPositionView: TextView? = null
    var zigzagIcon: View? = null
    var orderRowContainer: View? = null
    var bottomHeaderContainer: View? = null
    var orderRowHolder: ColumnBase? = null
    /**
     * pendingAction holds the host's layout listener from setLayoutListener, and every relayout
     * step reposts it on itemView.
     */
    var pendingAction: Runnable? = null
    /**
     * accountLabel and posPnlPanel are bound only when the allocation holder does not report a
     * single account. In single-account mode the account-label and P&L-panel updates skip them.
     */
    var accountLabel: PrivacyModeTextView? = null
    var posPnlPanel: View? = null
    var highlightController: HighlightController? = null
    /**
     * titleMode holds the last mode applied by applyTitleMode, and refreshOrderRowVisibility
     * checks this field rather than the view model.
     */
    var titleMode: BottomSheetToHeaderViewModel.TitleMode? = null
    var tooltipShown: AtomicBoolean = AtomicBoolean()
    val viewModel = ViewModelProvider(parentFragment)[BottomSheetToHeaderViewModel::class.java]
    val clickListener = View.OnClickListener { v -> onOrderRowClick(listener, v) }

    init {
        // getViewLifecycleOwner throws unless the fragment's view exists, so construct the header
        // between the fragment's view creation and destruction; the observers are dropped along
        // with that view.
        val owner = parentFragment.getViewLifecycleOwner()
        viewModel.titleMode.observe(owner) { newValue -> this.applyTitleMode(newValue) }
        viewModel.changedData.observe(owner) { newValue -> this.onDataChanged(newValue) }
        viewModel.exchangeAvailable().observe(owner) { available ->
            if (available == true) {
                val type = TooltipType.MFUND_EXCHANGE_AD
                // The tooltip is shown at most once per header
                if (type.shouldBeShown() && this.tooltipShown.compareAndSet(false, true)) {
                    // The activity is cast to BaseActivity, so the host must be one. itemView is
                    // the anchor and is still null if createView has not run.
                    val tooltip = TooltipFactory.getInstance().createTooltip(this.parentFragment.context, type, 81)
                    (this.parentFragment.activity as BaseActivity<*>).showTooltip(tooltip, this.itemView)
                }
            }
        }
        viewModel.accountInfo.observe(owner) { newValue ->
            val positionView = this.positionView
            if (positionView != null) {
                positionView.text = newValue.accountId
                // The relayout is posted, so the host's listener is queued only after the new
                // account id has been set.
                positionView.post { this.relayoutAfterText() }
            }
        }
        viewModel.selectedContract.observe(owner) { newValue ->
            if (newValue != null) {
                // The item section is built for the mode the view model currently holds, not for
                // the titleMode field.
                updateItemSection(viewModel.titleMode.value, newValue)
            }
        }
        viewModel.relatedCount.observe(owner) { count ->
            val relatedView = this.relatedPositionView
            if (relatedView != null) {
                relatedView.text = count.toString()
                relatedView.post { this.relayoutAfterPosition() }
            }
        }
        viewModel.orderCounts.observe(owner) { newValue ->
            this.refreshOrderRowVisibility()
            updateOrdersSection(viewModel.titleMode.value, newValue)

            val orderRow = this.orderRowContainer
            if (orderRow != null) {
                orderRow.post { this.relayoutAfterOrders() }
            }
        }
        viewModel.orderSummary.observe(owner) { row ->
            orderRowHolder?.updateValue(row)
            val hv = this.orderRowContainer
            if (hv != null) {
                hv.post { this.relayoutAfterRelated() }
            }
        }

        viewModel.positionSummary.observe(owner) { symbol ->
            OptionExerciseHelper.applyOptionExerciseVisibility(this.zigzagIcon, symbol)
        }
    }

    /**
     * All five relayout steps do the same thing: they repost pendingAction through
     * runPendingAction.
     */
    private fun relayoutAfterTitle() {
        runPendingAction()
    }

    private fun relayoutAfterPosition() {
        runPendingAction()
    }

    private fun relayoutAfterOrders() {
        runPendingAction()
    }

    private fun relayoutAfterRelated() {
        runPendingAction()
    }

    private fun relayoutAfterText() {
        runPendingAction()
    }

    /**
     * Resets position, related and order views to GONE first, then re-shows only the one matching
     * the mode; showExpander drives the expander and P&L panel, showBottomContainer drives the bottom container.
     */
    private fun applyTitleMode(newValue: TitleMode?) {
        this.titleMode = newValue
        val header = this.itemView
        val mode = TitleMode.NONE
        var showBottomContainer = true
        // The header hides only for NONE in single-account mode. With several accounts it stays
        // visible even in NONE.
        BaseUIUtil.setVisibleOrGone(header, newValue != mode || !control.Control.getInstance().allocationHolder.isSingleAccount())
        this.positionView?.visibility=View.GONE
        this.relatedPositionView?.visibility=View.GONE
        this.orderRowContainer?.visibility=View.GONE
        // mvice starts as true when there are several accounts, and for NONE and for modes without
        // their own branch it becomes showBottomContainer directly.
        var mvice = !control.Control.getInstance().allocationHolder.isSingleAccount()
        // A null mode throws here because of !!, before any branch runs.
        setTitleText(newValue!!, this.titleView)
        var showExpander = false
        when (newValue) {
            TitleMode.POSITION, TitleMode.PARTITIONED_POSITION -> {
                this.positionView?.visibility=View.VISIBLE
                showExpander = true
            }
            TitleMode.RELATED_POSITIONS -> {
                this.relatedPositionView?.visibility=View.VISIBLE
                showExpander = true
            }
            TitleMode.ORDERS -> {
                val orderRow = this.orderRowContainer
                val value = viewModel.orderCounts.value
                // Worked case with a single account: orders == 1 shows the order row, mvice
                // becomes false and the bottom container hides; orders == 2 or missing counts
                // leave the row GONE and show the container. With several accounts the row never
                // shows and the container always does.
                BaseUIUtil.setVisibleOrGone(orderRow, ((value != null) && (value.orders == 1) && control.Control.getInstance().allocationHolder.isSingleAccount()))
                if (!mvice) {
                    val value1 = viewModel.orderCounts.value
                    if ((value1 != null) && value1.orders == 1) {
                        mvice = false
                        showExpander = true
                    }
                    else{
                        mvice = true
                        showExpander = true
                    }
                }else{
                    mvice = true
                    showExpander = true
                }
                showBottomContainer = mvice
            }
            TitleMode.NONE -> {
                // NONE shows the expander only in single-account mode. With several accounts it
                // shows the bottom container instead.
                if (control.Control.getInstance().allocationHolder.isSingleAccount()) {
                    showExpander = true
                }
                showBottomContainer = mvice
            }
            else -> {
                showBottomContainer = mvice
                showExpander = true
            }
        }
        // The subclass's orders section is refreshed on every mode change with whatever counts the
        // view model holds, which may be null.
        updateOrdersSection(newValue, viewModel.orderCounts.value)
        val bottomContainer = this.bottomHeaderContainer
        BaseUIUtil.setVisibleOrGone(bottomContainer, showBottomContainer)
        this.expanderButton?.visibility = if (showExpander) View.VISIBLE else View.GONE
        // posPnlPanel is null in single-account mode, so there only the expander button follows
        // showExpander.
        this.posPnlPanel?.visibility = if (showExpander) View.VISIBLE else View.GONE
        this.posPnlPanel?.post { this.relayoutAfterTitle() }
    }

    private fun onDataChanged(type: BottomSheetToHeaderViewModel.ChangedDataType?) {
        // Only SELECTED_ACCOUNT changes are handled; null and other types are ignored.
        if (type != null) {
            when (type) {
                BottomSheetToHeaderViewModel.ChangedDataType.SELECTED_ACCOUNT -> {
                    val label = this.accountLabel
                    if (label != null) {
                        val value: Account? = viewModel.accountChange.value
                        // Example: with no account, or one with no display name, the label shows
                        // the SELECT_ACCOUNT text. The display is unmasked only when an account is
                        // present and isPrivacyUnmasked is true; otherwise it is masked.
                        val text = value?.displayName ?: AndroidResources.getString(
                            R.string.SELECT_ACCOUNT
                        )
                        label.text = text
                        label.initPrivacyDisplayMode(if (value != null && value.isPrivacyUnmasked) PrivacyDisplayMode.NORMAL else PrivacyDisplayMode.MASK)
                    }
                }

                else -> {}
            }
        }
    }


    fun runPendingAction() {
        // Does nothing until both setLayoutListener and createView have run. The action runs on a
        // later main-thread pass, not inline.
        val action = this.pendingAction
        if (action != null) {
            val view = this.itemView
            if (view != null) {
                view.post(action)
            }
        }
    }

    /**
     * Position-style titles get a ": " suffix. ORDERS text comes from the subclass and may be
     * null, NONE clears the title, and any other mode leaves it unchanged.
     */
    fun setTitleText(item: BottomSheetToHeaderViewModel.TitleMode, view: TextView?) {
        when (item) {
            TitleMode.POSITION -> view?.text = AndroidResources.getString(R.string.POSITION) + ": "
            TitleMode.PARTITIONED_POSITION -> view?.text = AndroidResources.getString(R.string.ALL_POSITIONS) + ": "
            TitleMode.RELATED_POSITIONS -> view?.text = AndroidResources.getString(R.string.RELATED_POSITIONS) + ": "
            TitleMode.ORDERS -> view?.text = getOrdersTitle()
            TitleMode.NONE -> view?.text = ""
            else -> {}
        }
    }

    fun refreshOrderRowVisibility() {
        // Applies the same rule as the ORDERS branch of applyTitleMode, so a change to one must be
        // mirrored in the other: the bottom container hides only when a single account has exactly
        // one order.
        if (titleMode == TitleMode.ORDERS) {
            val orderRow = this.orderRowContainer
            val value = viewModel.orderCounts.value
            var showBottomContainer = false
            BaseUIUtil.setVisibleOrGone(orderRow, value != null && value.orders == 1 && control.Control.getInstance().allocationHolder.isSingleAccount())
            if (!control.Control.getInstance().allocationHolder.isSingleAccount()) {
                showBottomContainer = true
            } else {
                val value1 = viewModel.orderCounts.value
                if (value1 == null || value1.orders != 1) {
                    showBottomContainer = true
                }
            }
            BaseUIUtil.setVisibleOrGone(this.bottomHeaderContainer, showBottomContainer)
        }
    }

    override fun isReady(): Boolean {
        // A mode that has not been set yet reads as null, which also counts as ready; only an
        // explicit NONE does not.
        return viewModel.titleMode.value != BottomSheetToHeaderViewModel.TitleMode.NONE
    }

    abstract fun getLayoutId(): Int

    abstract fun getOrderRowLayoutId(): Int

    abstract fun createOrderRowHolder(inflated: View): ColumnBase?

    abstract fun getOrdersTitle(): String?

    abstract fun updateOrdersSection(
        mode: BottomSheetToHeaderViewModel.TitleMode?,
        counts: BottomSheetToHeaderViewModel.OrderCounts?
    )

    abstract fun updateItemSection(
        mode: BottomSheetToHeaderViewModel.TitleMode?,
        item: BottomSheetToHeaderViewModel.ContractDetails?
    )

    public override fun onState(state: Int) {
        // State 3 turns the expander to 0 degrees, and every other state turns it to 180.
        val expandedFlag = if (state == 3) 1 else 0
        this.expanderButton?.rotation = if (expandedFlag != 0) 0.0f else 180.0f
    }

    public override fun createView(parent: ViewGroup): View {
        val layoutId = getLayoutId()
        val layoutInflater = this.parentFragment.getLayoutInflater()
        // With attachToRoot false, the view gets parent's layout params but is not added to it;
        // the caller adds the returned view.
        val view = layoutInflater.inflate(layoutId, parent, false)
        this.itemView = view
        this.expanderButton = view.findViewById<View?>(R.id.bottom_sheet_expander_btn) as ImageView?
        this.titleView = this.itemView!!.findViewById<View?>(R.id.title) as TextView?
        this.positionView = this.itemView!!.findViewById<View?>(R.id.position) as TextView?
        this.relatedPositionView =
            this.itemView!!.findViewById<View?>(R.id.relatedPos) as TextView?
        this.zigzagIcon = this.itemView!!.findViewById<View?>(R.id.zigzagIcon)
        this.bottomHeaderContainer = this.itemView!!.findViewById<View?>(R.id.bottom_header_container)
        val stub =
            this.itemView!!.findViewById<View?>(R.id.order_row_container_stub) as ViewStub?
        stub!!.layoutResource = getOrderRowLayoutId()
        stub.inflate()
        val view2 = this.itemView!!.findViewById<View?>(R.id.order_row_container)
        // The order row starts GONE, and title-mode and order-count updates decide when it shows.
        view2!!.visibility = View.GONE
        this.orderRowHolder = createOrderRowHolder(view2)
        view2.setOnClickListener(this.clickListener)
        this.orderRowContainer = view2
        // In single-account mode the account chooser panel is hidden, and accountLabel and
        // posPnlPanel stay null.
        if (control.Control.getInstance().allocationHolder.isSingleAccount()) {
            val view3 = this.itemView!!.findViewById<View?>(R.id.acc_chooser_panel)
            view3?.visibility = View.GONE
        } else {
            this.accountLabel =
                this.itemView!!.findViewById<View?>(R.id.account_label) as PrivacyModeTextView?
            this.posPnlPanel = this.itemView!!.findViewById<View?>(R.id.pos_pnl_panel)
        }
        return this.itemView!!
    }

    override fun setLayoutListener(listener: Runnable) {
        // The listener runs once immediately and is then kept for every later relayout.
        this.pendingAction = listener
        listener.run()
    }

    private fun onOrderRowClick(listener: OnSelectListener, view: View) {
        // A tap does nothing while no order summary exists; otherwise the value is passed on as an
        // OrderRow.
        val value = viewModel.orderSummary.value
        if (value != null) {
            listener.onSelected(value as OrderRow)
        }
    }

    interface OnSelectListener {
        fun onSelected(item: OrderRow?)
    }

    companion object {
        fun pnlColor(i: Int, s: String?, context: Context?, z: Boolean): Int {
            // The signed colour is resolved from s, with a flag that is true when i equals 6. With
            // z, that colour and i then go through getColorByType; otherwise it is returned as is.
            val signedColorRes = BaseUIUtil.getSignedColorRes(s, i == 6, context)
            return if (z) BaseUIUtil.getColorByType(i, signedColorRes, context) else signedColorRes
        }

        /**
         * A related position's contract title (the symbol column shows it after the row's display
         * name): the local symbol (type) with the security type (code), expiry and listing exchange
         * as a small suffix, then the description when it has text. It is coloured and, with z,
         * dimmed by the status code (lotSize) as the today label is; a settled row is italic.
         */
        fun formatContractTitle(
            item: BottomSheetToHeaderViewModel.ContractDetails,
            context: Context?,
            z: Boolean
        ): CharSequence {
            // Example: code "OPT", a blank expiry and exchange "X" give the suffix "OPT X". Blank
            // parts are dropped, so no double spaces appear.
            val suffix = listOf(item.code, item.expiry, item.exchange)
                .filter { CoreUtils.isNotBlank(it) }
                .joinToString(" ")
            val title = SpannableStringBuilder(BaseUIUtil.formatWithSmallSuffix(item.type, suffix))
            if (CoreUtils.isNotBlank(item.description)) {
                // The space is added only when text already exists, so a title made of just the
                // description has no leading space.
                title.append(if (title.isEmpty()) "" else " ").append(item.description)
            }
            // The colour depends on lotSize alone, since no sign string is passed, and both spans
            // cover the whole title, description included.
            title.setSpan(ForegroundColorSpan(pnlColor(item.lotSize, null, context, z)), 0, title.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            if (item.isSettled) {
                title.setSpan(StyleSpan(android.graphics.Typeface.ITALIC), 0, title.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            return title
        }

        fun buildTodayLabel(
            item: BottomSheetToHeaderViewModel.ContractDetails,
            context: Context?,
            z: Boolean
        ): CharSequence {
            val name = item.name
            val statusCode = item.lotSize
            // A blank name yields an empty label rather than just the today word.
            if (CoreUtils.isNotBlank(name)) {
                val sequence: CharSequence = TextSpanUtils.formatCurrency(
                    item.description,
                    name
                )
                val todaySuffix = AndroidResources.getString(R.string.TODAY_LOWERCASE)
                // Spans ending at sequence.length cover exactly the formatted part, because the
                // label begins with its characters and the suffix follows after one space.
                val labelText = "$sequence $todaySuffix"
                val label = SpannableString(labelText)
                // Unlike formatContractTitle, this colour also takes the name as its sign input.
                val color = pnlColor(statusCode, name, context, z)
                // The foreground color covers the whole text
                // including the today suffix.
                label.setSpan(ForegroundColorSpan(color), 0, label.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                if (z) {
                    val backgroundColor = BaseUIUtil.getOrderBackgroundColor(
                        statusCode,
                        AndroidResources.getColor(R.color.transparent_black),
                        true,
                        context
                    )
                    // With z, the background derived from lotSize marks only the formatted part,
                    // leaving the space and the today suffix uncoloured.
                    label.setSpan(BackgroundColorSpan(backgroundColor), 0, sequence.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                // The italic style is applied only to the formatted part, not to the
                // today suffix.
                val style: Int = if (item.isSettled) android.graphics.Typeface.ITALIC else android.graphics.Typeface.NORMAL
                label.setSpan(StyleSpan(style), 0, sequence.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                return label
            }
            return ""
        }
    }
}
