/*
 * Provides a concrete instrument column whose cells show a contract's symbol with a smaller
 * summary part, a company logo, an external position holder status and a free-text note. The
 * column fixes its cell and header layouts in its constructor and creates an IconCellHolder for
 * each cell. Each holder's updateValue reads the row's Record when present, and otherwise the
 * row's detail fields. Unlike BaseContractCell, the summary part is always appended here, with no
 * eligibility check.
 */
package app.trade.activity.selectcontract

import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.compat.AndroidResources
import app.contract2.ContractDescriptor
import app.contract2.SecType
import control.Record
import app.flags.MarketDataField
import app.quotes.QuotesTableRow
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

class ContractAndIconCell(columnName: String?, columnWidth: Int) : RecordColumn2(
    columnName,
    columnWidth,
    Gravity.START,
    R.id.COLUMN_0,
    *arrayOf(ResourceStrings.resourceString)
) {

    override fun getWidths(): Array<Int> {
        return arrayOf(MarketDataField.SYMBOL, MarketDataField.SEC_TYPE, MarketDataField.EXTERNAL_POSITION_HOLDER)
    }

    override fun getValueText(): String? {
        return AndroidResources.getString(R.string.INSTRUMENT)
    }

    init {

        // actionId selects the layout each cell is inflated from. The holder looks up the icon,
        // ext_pos_holder and DESCRIPTION views in it, and skips any that are absent.
        // setDefaultIndex is given the header cell layout.
        actionId = R.layout.contract_and_addinfo_with_icon
        setDefaultIndex(R.layout.table_header_cell)
    }

    override fun createCell(view: View?): ColumnBase {
        return IconCellHolder(view)
    }

    override fun bindHeader(view: TextView?) {
        if (view != null) {
            view.setText(headerText)
            view.setGravity(gravity)
        }
    }

    class IconCellHolder(view: View?) : SymbolExchangeViewHolder(view) {
        private val itemView: View?
        private val iconView: ImageView?
        private val extPosHolderView: TextView?
        private val descriptionView: TextView?

        fun loadLogo(d: ContractDescriptor?, name: String?) {
            // When CoreUtils.isZeroOrMaxInt matches the conid, for example a conid of 0, the
            // placeholder is shown without a loader request. Otherwise the icon view's hash code,
            // or 0, goes to the loader along with the conid.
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
         * A null bitmap from the loader shows the same empty company placeholder as a missing
         * conid.
         */
        private fun applyLogo(holder: IconCellHolder, bitmap: Bitmap?) {
            if (bitmap != null) {
                holder.iconView?.setImageBitmap(bitmap)
            } else {
                holder.iconView?.setImageResource(R.drawable.logo_empty_company)
            }
        }

        override fun updateValue(row: ListItem) {
            val d: ContractDescriptor?
            val itemDesc: CharSequence
            // Selected rows, and rows that are not DetailItems, only get their symbol text
            // cleared. The description, icon and status views keep whatever they showed before.
            if (row is DetailItem && !row.isSelected) {
                val detailItem = row as DetailItem
                val item = if (row is RecordProvider) (row as RecordProvider).record() else null
                if (item is Record) {
                    val record = item
                    // Forex contracts show their display exchange instead of the symbol
                    val symbol = if (SecType.isForex(record.secTypeObj())) record.displayExchange else record.displaySymbol()
                    // A null symbol falls back to the row's detail text. The row's summary is
                    // always combined as a smaller second part.
                    itemDesc = OrderPolicy.combineWithSmallSecondPart(
                        itemView?.context,
                        symbol ?: detailItem.detailText,
                        detailItem.getSummary(context)
                    )
                    // If the Record has no descriptor, the row's item key is used, so a logo can
                    // still be requested.
                    d = record.contractDescriptor() ?: detailItem.itemKey
                } else {
                    d = detailItem.itemKey
                    itemDesc = OrderPolicy.combineWithSmallSecondPart(
                        itemView?.context,
                        detailItem.detailText,
                        detailItem.getSummary(context)
                    )
                }
                loadLogo(d, detailItem.name)
                setSymbolText(MessageUtils.nullToEmpty(itemDesc))
                extPosHolderView?.let { BaseUIUtil.setStatusText(it, detailItem.subtitle) }

                // Only QuotesTableRow rows supply a note. Any other row type, or a null note, sets
                // the description to empty, so the view never keeps text from an earlier bind of
                // this holder.
                if (descriptionView != null) {
                    var note: String? = null
                    if (row is QuotesTableRow) {
                        note = row.note
                    }
                    descriptionView.text = if (note != null) note else ""
                }
            } else {
                setSymbolText("")
            }
        }

        init {
            itemView = view
            iconView = view?.findViewById(R.id.icon)
            extPosHolderView = view?.findViewById(R.id.ext_pos_holder)
            descriptionView = view?.findViewById(R.id.DESCRIPTION)

        }
    }
}
