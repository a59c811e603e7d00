/*
 * Renders a vertical table of a combo's legs: a header row, then one row per leg showing buy or
 * sell, the leg's description and the absolute ratio. A click on a row reports that leg's record.
 * bindLegs works in two phases. While rebuildNeeded is false, every call rebuilds all rows. Once
 * every combo leg has a description, the flag becomes true, and later calls only refresh volume,
 * last price, open interest and change percent in the existing rows. A different parent conidExch
 * sets the flag back to false. Header and row layouts can be overridden through XML attributes.
 */
package sab.gt.activity.contractdetails4.section

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.client.AttributeIdTable
import app.compat.AndroidResources
import app.contract2.ContractDescription2
import app.contract2.ContractDescriptor
import control.Record
import control.SecurityEventType
import sab.gt.app.R
import app.shared.util.BaseUIUtil
import utils.inflate

class ContractDetails4LegsView : LinearLayout {
    /**
     * These holders are kept in display order, matching the child views that follow the header.
     */
    private val rows = ArrayList<LegRowHolder>()

    private var headerLayoutRes: Int
    private var rowLayoutRes: Int
    /**
     * False means the next bind rebuilds the rows. True means the rows are final and only their
     * values are refreshed.
     */
    private var rebuildNeeded = false
    /**
     * The parent's conidExch at the last bind, compared by value to detect a new parent.
     */
    private var lastConid: String?= null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupView()
        headerLayoutRes = R.layout.contract_details_4_leg_view_header
        rowLayoutRes = R.layout.contract_details_4_leg_view_row

        // Defaults are assigned first, so readAttributes falls back to them for any attribute that
        // is not set.
        readAttributes(attrs)
    }

    interface LegClickListener {
        fun onLegClick(legRecord: Record)
    }

    fun bindLegs(parentRecord: Record, legClickListener: LegClickListener) {
        val parentConidEx = parentRecord.conidExch()
        if (parentConidEx != lastConid) {
            rebuildNeeded = false
            lastConid = parentConidEx // new parent record
        }

        val legs = parentRecord.legsList
        if (!rebuildNeeded) {
            val newRows = ArrayList<LegRowHolder>()
            // Counts legs whose description is non-null and non-empty, to decide whether the rows
            // are complete.
            var legsWithDesc = 0
            // The combo's legs as the parent's contract lists them: each leg's conid and signed ratio.
            val comboLegs = parentRecord.getContract().getLegs().orEmpty().filterIsInstance<ContractDescriptor.ComboLeg>()
            for (legRecord in legs) {
                // Signed leg quantity is the leg's ratio in the parent combo. For example, a ratio
                // of -2 gives the sell label and quantity "2"; zero (leg not listed) counts as buy.
                val legSigned = comboLegs.firstOrNull { it.getContract().getConId() == legRecord.conid }?.getRatio() ?: 0
                val desc = ContractDescription2.describeRecord(legRecord)
                if (desc != null && desc.isNotEmpty()) {
                    ++legsWithDesc
                }
                val rowView = inflate(rowLayoutRes)
                // The direction label is prefixed to the description. For example, a ratio of 3
                // gives the BUY label, a space, then the description.
                val descWithDir = TextUtils.concat(if (legSigned < 0) SecurityEventType.SELL.label else SecurityEventType.BUY.label, " ", desc)
                newRows.add(LegRowHolder(rowView, descWithDir, Math.abs(legSigned), legRecord, legClickListener))
            }
            // Compared with the parent combo's leg count, not the legs list. While any description
            // is missing, the rows are rebuilt on every bind.
            val allLegsHaveDesc = legsWithDesc == comboLegs.size
            if (allLegsHaveDesc) {
                rebuildNeeded = true
            }

            // All children are removed, header included, and then re-added, so the child views and
            // rows stay in step.
            removeAllViews()
            rows.clear()
            addView(inflate(headerLayoutRes))
            for (row in newRows) {
                rows.add(row)
                addView(row.m_layout)
            }
            invalidate()
        }
        // This also runs right after a rebuild that set the flag. A rebuild that left a
        // description missing skips it, so the value views keep their layout contents until the
        // rows are complete.
        if (rebuildNeeded) {
            for (row in rows) {
                val legRecord: Record = row.m_record
                val volumeView = row.volumeView
                volumeView?.text = legRecord.volume
                val lastView = row.lastView
                if (lastView != null) {
                    lastView.text = legRecord.lastPrice
                    // The leg's order status code sets both colours: a background that falls back
                    // to transparent black, and a text colour that falls back to the theme's
                    // primary text.
                    val orderStatus = BaseUIUtil.getOrderStatusCode(legRecord, legRecord.status, false)
                    lastView.setBackgroundColor(BaseUIUtil.getOrderBackgroundColor(
                        orderStatus, AndroidResources.getColor(R.color.transparent_black), false, lastView.context))
                    lastView.setTextColor(BaseUIUtil.getSideColor(orderStatus,
                        BaseUIUtil.getThemeColor(lastView.context, R.attr.primary_text), false, lastView.context))
                }
                val openInterestView = row.openInterestView
                if (openInterestView != null) {
                    openInterestView.text = legRecord.openInterest
                }
                val changePercentView = row.changePercentView
                if (changePercentView != null) {
                    val changePercent = legRecord.changePercent
                    changePercentView.text = changePercent
                    // The text colour is chosen from the change percent value itself.
                    changePercentView.setTextColor(BaseUIUtil.getValueTextColorRes(changePercent, changePercentView.context))
                }
            }
        }

    }

    private fun setupView() {
        // LinearLayout skips drawing by default, and this turns drawing back on.
        setWillNotDraw(false)
        orientation = VERTICAL
    }

    private fun readAttributes(attrs: AttributeSet) {
        // Index 0 is the header layout and index 1 the row layout. The typed array is recycled
        // even if reading fails.
        context.obtainStyledAttributes(attrs, AttributeIdTable.legsViewAttrs).also {
            try {
                headerLayoutRes = it.getResourceId(0, R.layout.contract_details_4_leg_view_header)
                rowLayoutRes = it.getResourceId(1, R.layout.contract_details_4_leg_view_row)
            } finally {
                it.recycle()
            }
        }
    }

    private class LegRowHolder(
        val m_layout: View,
        desc: CharSequence,
        quantity: Int,
        val m_record: Record,
        private val m_legClickListener: LegClickListener
    ) {
        private val descView: TextView
        private val quantityView: TextView
        /**
         * desc and quantity are non-null properties, so a row layout without them fails when the
         * row is created. The four value views may be absent and are null-checked on each refresh.
         */
        val volumeView: TextView?
        val openInterestView: TextView?
        val lastView: TextView?
        val changePercentView: TextView?

        init {
            descView = m_layout.findViewById(R.id.desc)
            quantityView = m_layout.findViewById(R.id.quantity)
            volumeView = m_layout.findViewById(R.id.volume)
            openInterestView = m_layout.findViewById(R.id.open_interest)
            lastView = m_layout.findViewById(R.id.last)
            changePercentView = m_layout.findViewById(R.id.change_percent)

            descView.text = desc
            quantityView.text = quantity.toString()
            // Each row reports its own leg record to the listener it was given.
            m_layout.setOnClickListener {
                m_legClickListener.onLegClick(m_record)
            }
        }
    }
}
