/*
 * Renders the contract column of a selection table, where each row shows a symbol text, an
 * optional smaller summary part, a company logo and an external position holder status. The
 * abstract column creates a BaseContractCellHolder for each cell through createCell. Each holder's
 * updateValue takes the text and contract descriptor from the row's Record when it has one, and
 * otherwise from the row's own detail fields. Logos are requested by conid and reach the holder's
 * icon view through a callback. Subclasses configure the column in setupColumns, which runs during
 * construction.
 */
package app.trade.activity.selectcontract

import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.contract2.ContractDescriptor
import control.Record
import app.flags.MarketDataField
import resources.ResourceStrings
import sab.gt.app.R
import sab.gt.shared.logos.CompanyLogoLoader
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.DetailItem
import app.shared.ui.table.RecordColumn2
import app.shared.ui.table.SymbolExchangeViewHolder
import app.shared.util.BaseUIUtil
import app.shared.util.OrderPolicy
import app.tablemodel.ListItem
import app.tablemodel.RecordProvider
import text.CoreUtils
import utils.MessageUtils

abstract class BaseContractCell(columnName: String?, columnWidth: Int) : RecordColumn2(
    columnName,
    columnWidth,
    Gravity.START,
    R.id.COLUMN_0,
    *arrayOf(ResourceStrings.resourceString)
) {

    override fun getWidths(): Array<Int> {
        return arrayOf(MarketDataField.SYMBOL, MarketDataField.SEC_TYPE, MarketDataField.EXTERNAL_POSITION_HOLDER)
    }


    init {

        // setupColumns runs inside this base constructor, so an implementation executes before the
        // subclass's own property initializers and must not depend on them. setRowLayout can be
        // called from here to pick the cell layout.
        setupColumns()
    }

    abstract fun setupColumns()

    /** The layout each cell of the column is inflated from (the column's action id, which the table adapter inflates). */
    fun setRowLayout(layoutId: Int) {
        actionId = layoutId
    }

    override fun getValueText(): String? {
        return ResourceStrings.resourceString
    }

    override fun createCell(view: View?): ColumnBase {
        return BaseContractCellHolder(view)
    }

    override fun bindHeader(view: TextView?) {
        if (view != null) {
            view.setText(headerText)
            view.setGravity(gravity)
        }
    }



    class BaseContractCellHolder(view: View?) : SymbolExchangeViewHolder(view) {
        private val itemView: View?
        private val iconView: ImageView?
        private val extPosHolderView: TextView?


        private fun loadLogo(d: ContractDescriptor?, name: String?) {
            // When CoreUtils.isZeroOrMaxInt matches the conid, for example a conid of 0, the empty
            // company placeholder is shown and the logo loader is never called. The loader also
            // receives the icon view's hash code, or 0 when there is no icon view.
            if (d != null && !CoreUtils.isZeroOrMaxInt(d.conId)) {
                CompanyLogoLoader.getInstance().loadLogoForConid(
                    d.conId,
                    CompanyLogoLoader.CompanyLogoType.MARK_SMALL,
                    if (iconView != null) iconView.hashCode() else 0
                ) { result: Bitmap? -> applyLogo(this, result) }
            } else {
                iconView?.setImageResource(R.drawable.logo_empty_company)
            }
        }

        /**
         * A null bitmap falls back to the same placeholder that is used when there is no usable
         * conid.
         */
        private fun applyLogo(holder: BaseContractCellHolder, bitmap: Bitmap?) {
            if (bitmap != null) {
                holder.iconView?.setImageBitmap(bitmap)
            } else {
                holder.iconView?.setImageResource(R.drawable.logo_empty_company)
            }
        }

        override fun updateValue(row: ListItem) {
            val d: ContractDescriptor?
            var itemDesc: CharSequence
            // Selected rows, and rows that are not DetailItems, only get their symbol text
            // cleared. The icon and the status view keep their previous content.
            if (row is DetailItem && !row.isSelected) {
                val detailItem = row as DetailItem
                val item = if (row is RecordProvider) (row as RecordProvider).record() else null
                if (item is Record) {
                    val record = item
                    val backendSymbol = record.impactBackendSymbol()
                    // The record's backend symbol takes precedence over the row's detail text.
                    // Likewise, the record's descriptor takes precedence over the row's item key,
                    // so a Record without a descriptor still gets a logo through itemKey.
                    itemDesc = backendSymbol ?: detailItem.detailText
                    d = record.contractDescriptor() ?: detailItem.itemKey

                    // Exchange part is added only when the policy allows it
                    if (OrderPolicy.checkEligibility(record.eligibilityFlag(), detailItem.header, detailItem.name, record.eligibilityDetail(), record.paxosName, record.secondaryCaption(), detailItem.hasLegs()))
                        itemDesc = OrderPolicy.combineWithSmallSecondPart(
                            itemView?.context,
                            itemDesc,
                            detailItem.getSummary(context)
                        )
                } else {
                    itemDesc = detailItem.detailText
                    d = detailItem.itemKey

                    // Without a Record, the eligibility check gets true as its flag and null as
                    // its detail. It also gets the row's subtitle and caption where the record
                    // path passes paxosName and secondaryCaption.
                    if (OrderPolicy.checkEligibility(true, detailItem.header, detailItem.name, null, detailItem.subtitle, detailItem.caption, detailItem.hasLegs()))
                        itemDesc = OrderPolicy.combineWithSmallSecondPart(
                            itemView?.context,
                            itemDesc,
                            detailItem.getSummary(context)
                        )
                }
                // The text is set right after the logo request, and the logo itself is applied
                // through applyLogo whenever the loader calls back.
                loadLogo(d, detailItem.name)
                setSymbolText(MessageUtils.nullToEmpty(itemDesc))
                extPosHolderView?.let { BaseUIUtil.setStatusText(it, detailItem.subtitle) }

            } else {
                setSymbolText("")
            }
        }

        init {
            itemView = view
            iconView = view?.findViewById(R.id.icon)
            extPosHolderView = view?.findViewById(R.id.ext_pos_holder)


        }
    }

}
