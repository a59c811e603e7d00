/*
 * Supplies the position section of a contract details screen: it names the layouts that the base
 * position fragment inflates and gives it wrapper objects that fill each value cell.
 * PartitionWrapper serves one allocation partition and SectionPositionWrapper the whole position.
 * Both format amounts with the record's currency, blank realized P&L when its field is zero,
 * create no average-price cell and group label/value pairs for accessibility. The descriptor and
 * title come from the fragment arguments read in onAttachGuarded, so sectionData and sectionName
 * return null before attach.
 */
package sab.gt.impact.contractdetails3.sections

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import control.Record

import capabilities.SectionDecoration
import app.options.capabilities.SectionDescriptorHolder
import app.impact2.SectionHost
import portfolio.PositionUtils
import app.bratalia.IconLabelPrivacyView
import app.activity.contractdetails.BottomSheetToHeaderViewModel
import app.activity.contractdetails.ContractDetailsActUtils
import app.activity.contractdetails.ContractDetailsBasePositionFragment
import sab.gt.app.R
import sab.gt.impact.contractdetails3.config.SectionConfig
import app.shared.util.AccessibilityUtils
import app.shared.util.BaseUIUtil
import app.shared.util.OrderPolicy

class ContractDetails3PositionFragment : ContractDetailsBasePositionFragment<ContractDetailsBasePositionFragment.PositionFragmentSubscription, BottomSheetToHeaderViewModel>(), ContractDetailsSection {

    /**
     * Built from the fragment arguments on attach and null until then; sectionData and sectionName
     * both read through it.
     */
    private var fragLogic: SectionDescriptorHolder? = null
    /**
     * Host given to this section through setContainer.
     */
    private var container: SectionHost? = null

    companion object {
        /**
         * Maps each container view id to the ids of its label and value; each list is label first,
         * then value, and that order is handed to setOrderedDelegate.
         */
        private val itemGroupsAccessibility: Map<Int, List<Int>> = mapOf(
            R.id.unrealized_pnl_container to listOf(R.id.unrealized_pnl_label, R.id.unrl_pnl),
            R.id.total_return_container to listOf(R.id.total_return_label, R.id.pnl_perc),
            R.id.mkt_value_container to listOf(R.id.mkt_value_label, R.id.mkt_val),
            R.id.cost_bases_container to listOf(R.id.cost_basis_label, R.id.cst_bas),
            R.id.realized_pnl_container to listOf(R.id.realized_pnl_label, R.id.rrl_pnl)
        )

        // Makes each value group focusable as a whole and hands its label and value views to the accessibility helper
        private fun applyGroupAccessibility(position: View) {
            // The safe call skips any container the inflated layout does not contain, so a layout
            // without one of these groups still works.
            itemGroupsAccessibility.forEach { (container, labels) ->
                position.findViewById<View?>(container)?.apply {
                    // A focusable container lets accessibility services treat the label and value
                    // as one unit.
                    isFocusable = true
                    AccessibilityUtils.setOrderedDelegate(this, labels)
                }
            }
        }
    }

    override fun positionHolderLayoutId(): Int {
        return R.layout.contract_details_3_position_wrapper
    }

    override fun partitionHolderLayoutId(): Int {
        return R.layout.contract_details_3_partition_holder
    }

    override fun partitionHeaderLayoutId(): Int {
        return R.layout.contract_details_3_partition_header
    }

    /**
     * Buttons get a SectionDecoration built with no arguments.
     */
    override fun buttonsDecoration() = SectionDecoration()

    override fun onAttachGuarded(context: Context?) {
        super.onAttachGuarded(context)
        // The arguments are read once here, after super, so later changes to the bundle do not
        // reach the descriptor or the title.
        fragLogic = SectionDescriptorHolder(arguments)
    }

    /**
     * The base class calls this once per allocation partition, and allocationId identifies which
     * partition the wrapper shows.
     */
    override fun createPartitionWrapper(parentView: View, inflater: LayoutInflater, allocationId: String):
            PositionWrapper = PartitionWrapper(parentView, layoutInflater, allocationId)

    override fun createPositionWrapper(parentView: View, inflater: LayoutInflater): PositionWrapper = SectionPositionWrapper(parentView, layoutInflater)

    /**
     * The empty applyIcon means the icon step of IconLabelPrivacyView does nothing for these
     * cells; ValueTextWrapper inherits this.
     */
    open class ValueWrapper(v: View?, textViewId: Int) : IconLabelPrivacyView(v, textViewId, null) {
        override fun applyIcon() {
        }
    }

    /**
     * Its overrides match SectionPositionWrapper, except that it also supplies the drawables for
     * the collapsed and expanded states.
     */
    inner class PartitionWrapper(container: View, layoutInflater: LayoutInflater, allocationId: String) : AllocationPositionWrapper(container, layoutInflater, allocationId) {
        init {
            // Runs at construction, so the accessibility grouping is in place as soon as the
            // wrapper exists.
            applyGroupAccessibility(container)
        }

        /**
         * If isNonZeroValue rejects the raw field the result is an empty string, which makes
         * ValueTextWrapper hide the realized P&L label and value; otherwise the base text is
         * formatted with the record's currency.
         */
        override fun rrlPnlText(record: Record, fld: String?): String {
            return if (PositionUtils.isNonZeroValue(fld)) OrderPolicy.formatAmountWithCurrency(super.rrlPnlText(record, fld), record.currency())!! else ""
        }

        /**
         * Returning null means no average-price cell is made; extra details and tooltip clicks are
         * also switched off.
         */
        override fun createAvgPxCell(v: View?): IconLabelPrivacyView? = null
        override fun showsExtraDetails(): Boolean = false
        override fun setupTooltipClick() { }

        /**
         * This and the next text overrides pass the base class's text with record.currency() to
         * formatAmountWithCurrency; unlike rrlPnlText they do no zero check.
         */
        override fun unrlPnlText(record: Record, fld: String?): String = OrderPolicy.formatAmountWithCurrency(super.unrlPnlText(record, fld), record.currency())

        override fun mktValueText(record: Record, fld: String?): String = OrderPolicy.formatAmountWithCurrency(super.mktValueText(record, fld), record.currency())

        override fun dailyPnlText(record: Record, fld: String?): String = OrderPolicy.formatAmountWithCurrency(super.dailyPnlText(record, fld), record.currency())

        override fun avgPxText(record: Record, fld: String?): String = OrderPolicy.formatAmountWithCurrency(super.avgPxText(record, fld), record.currency())

        override fun cstBasText(record: Record, fld: String?): String = OrderPolicy.formatAmountWithCurrency(super.cstBasText(record, fld), record.currency())

        /**
         * Cost basis and market value use ValueWrapper, whose applyIcon ignores the label icon, so
         * these fields never show an icon.
         */
        override fun createCstBasCell(v: View?): IconLabelPrivacyView = ValueWrapper(v, R.id.cst_bas)
        /**
         * The cell is found through dailyPnlId, so changing the id there changes both.
         */
        override fun createDailyPnlCell(v: View?): IconLabelPrivacyView = IconLabelPrivacyView(v, dailyPnlId(), null)
        override fun dailyPnlId(): Int = R.id.daily_pnl
        override fun createPnlPercentView(container: View): IconLabelPrivacyView = IconLabelPrivacyView(container, R.id.pnl_perc, null)
        override fun createMktValueCell(v: View?): IconLabelPrivacyView = ValueWrapper(v, R.id.mkt_val)
        override fun createUnrlPnlCell(v: View?): IconLabelPrivacyView = IconLabelPrivacyView(v, R.id.unrl_pnl, null)
        /**
         * Realized P&L uses ValueTextWrapper, so its label and value are shown or hidden together
         * depending on whether the value is non-zero.
         */
        override fun createRrlPnlCell(v: View?): IconLabelPrivacyView = ValueTextWrapper(v, R.id.rrl_pnl, R.id.realized_pnl_label)

        /**
         * Opens the option chain for this fragment's contract, and throws IllegalStateException if
         * contractDetailsData has not been set yet.
         */
        override fun openExchangePosition() {
            val data = this@ContractDetails3PositionFragment.contractDetailsData
                ?: throw IllegalStateException("Fragment was not properly initialized. CD is null")
            ContractDetailsActUtils.openOptionChain(this@ContractDetails3PositionFragment, data, true, this@ContractDetails3PositionFragment.logger())
        }

        /**
         * Pairs the button layout id with the roll-position string id.
         */
        override fun rollButton(): Pair<Int, Int> = Pair(buttonLayoutId(), R.string.IMPACT_ROLL_POSITION)

        /**
         * Plus drawable while the partition is collapsed; the minus drawable below is used while
         * it is expanded.
         */
        override fun collapsedIndicatorRes(): Int = R.drawable.circle_plus

        override fun expandedIndicatorRes(): Int = R.drawable.circle_minus

        override fun buttonLayoutId(): Int = R.layout.contract_details_3_section_position_button
    }

    /**
     * Wrapper for the whole position, with the same text formatting, cells and accessibility
     * grouping as PartitionWrapper but no indicator drawables.
     */
    inner class SectionPositionWrapper(container: View, layoutInflater: LayoutInflater) : PositionWrapper(container, layoutInflater) {
        init {
            applyGroupAccessibility(container)
        }

        /**
         * Same zero check as in PartitionWrapper: non-zero values are formatted with the currency,
         * and anything else becomes an empty string.
         */
        override fun rrlPnlText(record: Record, fld: String?): String {
            return if (PositionUtils.isNonZeroValue(fld)) OrderPolicy.formatAmountWithCurrency(super.rrlPnlText(record, fld), record.currency())!! else ""
        }

        override fun createAvgPxCell(v: View?): IconLabelPrivacyView? = null
        override fun showsExtraDetails(): Boolean = false
        override fun setupTooltipClick() { }

        override fun unrlPnlText(record: Record, fld: String?): String = OrderPolicy.formatAmountWithCurrency(super.unrlPnlText(record, fld), record.currency())

        override fun mktValueText(record: Record, fld: String?): String = OrderPolicy.formatAmountWithCurrency(super.mktValueText(record, fld), record.currency())

        override fun dailyPnlText(record: Record, fld: String?): String = OrderPolicy.formatAmountWithCurrency(super.dailyPnlText(record, fld), record.currency())

        override fun avgPxText(record: Record, fld: String?): String = OrderPolicy.formatAmountWithCurrency(super.avgPxText(record, fld), record.currency())

        override fun cstBasText(record: Record, fld: String?): String = OrderPolicy.formatAmountWithCurrency(super.cstBasText(record, fld), record.currency())

        override fun createCstBasCell(v: View?): IconLabelPrivacyView = ValueWrapper(v, R.id.cst_bas)
        override fun createDailyPnlCell(v: View?): IconLabelPrivacyView = IconLabelPrivacyView(v, dailyPnlId(), null)
        override fun dailyPnlId(): Int = R.id.daily_pnl
        override fun createPnlPercentView(container: View): IconLabelPrivacyView = IconLabelPrivacyView(container, R.id.pnl_perc, null)
        override fun createMktValueCell(v: View?): IconLabelPrivacyView = ValueWrapper(v, R.id.mkt_val)
        override fun createUnrlPnlCell(v: View?): IconLabelPrivacyView = IconLabelPrivacyView(v, R.id.unrl_pnl, null)
        override fun createRrlPnlCell(v: View?): IconLabelPrivacyView = ValueTextWrapper(v, R.id.rrl_pnl, R.id.realized_pnl_label)

        /**
         * Same lookup and same failure when data is missing as
         * PartitionWrapper.openExchangePosition.
         */
        override fun openExchangePosition() {
            val data = this@ContractDetails3PositionFragment.contractDetailsData
                ?: throw IllegalStateException("Fragment was not properly initialized. CD is null")
            ContractDetailsActUtils.openOptionChain(this@ContractDetails3PositionFragment, data, true, this@ContractDetails3PositionFragment.logger())
        }

        override fun rollButton(): Pair<Int, Int> = Pair(buttonLayoutId(), R.string.IMPACT_ROLL_POSITION)

        override fun buttonLayoutId(): Int = R.layout.contract_details_3_section_position_button
    }

    /**
     * Null until onAttachGuarded has built fragLogic.
     */
    override fun sectionData(): SectionConfig? = fragLogic?.descriptor
    override fun headerViewModelClass() = BottomSheetToHeaderViewModel::class.java
    override fun loggerName() = "ContractDetails3PositionFragment"
    override fun sectionName() = fragLogic?.title
    override fun setContainer(container: SectionHost) {
        this.container = container
    }

    /**
     * A value cell that also controls a separate label view, found by textLabelViewId under the
     * same view; label3 is null when v is null or that id is not found.
     */
    class ValueTextWrapper(v: View?, textViewId: Int, textLabelViewId: Int) : ValueWrapper(v, textViewId) {
        val label3: TextView? = v?.findViewById<TextView?>(textLabelViewId)

        override fun setText(valueStr: CharSequence?) {
            // Whatever isNonZeroValue rejects counts as no value, and the check runs on the string
            // form of the text passed in.
            val hasValue = PositionUtils.isNonZeroValue(valueStr.toString())

            // * apply label only if there is a value
            // * hide label if there is no value
            if (hasValue xor (label3?.visibility == View.VISIBLE))
                // The xor calls setVisibleOrGone only when the wanted state differs from the
                // current one. For example, hasValue true with the label already VISIBLE gives
                // true xor true = false, so nothing is called.
                BaseUIUtil.setVisibleOrGone(label3, hasValue)

            val valueView = textView
            // The same toggle rule applied to the value view itself.
            if (hasValue xor (valueView?.visibility == View.VISIBLE))
                BaseUIUtil.setVisibleOrGone(valueView, hasValue)

            // Text is written only when there is a value, so a hidden cell keeps its previous text
            // inside the gone view.
            if (hasValue)
                super.setText(valueStr)
        }
    }
}
