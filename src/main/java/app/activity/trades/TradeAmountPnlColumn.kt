/*
 * Defines a right-aligned table column whose cells show a trade's time, its net amount and an
 * optional pnl line. Each AmountPnlViewHolder looks up its three text views once, when it is
 * constructed. updateValue then turns the trade's time into a local Calendar and shows only the
 * time for today, or the date plus the time for other days. It also writes the net amount, and it
 * shows the pnl view only when a non-blank two-decimal value was produced.
 */
package app.activity.trades

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.compat.AndroidResources
import sab.gt.app.R
import app.shared.ui.table.Column
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.WidthsProvider
import app.shared.util.BaseUIUtil
import app.tablemodel.ListItem
import text.CoreUtils
import orders.format.TradeColumnUtils
import utils.MessageUtils
import utils.NumberUtils
import utils.TextSpanUtils
import utils.TimeUtil
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class TradeAmountPnlColumn :
        Column( 35, Gravity.END,-1, AndroidResources.getString(R.string.AMOUNT_PNL)), WidthsProvider {

    init {
        this.actionId = R.layout.custom_trade_amount_pnl_cell
        this.defaultIndex = R.layout.trades_new_last_header_cell
    }

    override fun getWidths(): Array<Int> = arrayOf(4,6,7,12,41)

    override fun createCell(container:View?):ColumnBase {
        return AmountPnlViewHolder(container)
    }

    companion object

    class AmountPnlViewHolder(container:View?):ColumnBase(container) {
        companion object {
            /**
             * Shared by every holder. dateFormat takes the default locale that is current when the
             * companion is first initialised, not the locale at each update.
             */
            @JvmField val gmtCalendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
            @JvmField val timeFormat: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            @JvmField var dateFormat = SimpleDateFormat("MMM dd", Locale.getDefault())
        }

        val dateTimeView: TextView? = container?.findViewById(R.id.tvDateTime)
        val netAmountView: TextView? = container?.findViewById(R.id.tvNetAmount)
        val pnlView: TextView? = container?.findViewById(R.id.tvPnl)

        // Update the amount & pnl information of the trade
        override fun updateValue(listItem: ListItem?) {
            // Returns early and leaves all three views unchanged when the item is not a TradeRow
            // or has no trade.
            val trade = ((listItem as? TradeRow?))?.trade?:return

            // The context is needed later to resolve the pnl colour. Without it nothing in the
            // cell is written.
            val context = context ?: return
            var date: Calendar? = null
            // A parse failure is only logged. The date stays null, so the date/time view is
            // cleared to an empty string rather than keeping older text.
            try {
                date = TimeUtil.toLocalCalendar(trade.commission, gmtCalendar)
            } catch (ex: Exception) {
                MessageUtils.logError("Could not parse trade time string to local Date object.")
            }
            dateTimeView?.let {
                val formatted = date?.let {
                    // The year and day of year are compared against the current day in the trade
                    // calendar's own time zone.
                    val today = Calendar.getInstance(it.timeZone)
                    // For example, a trade dated today shows only the short time. One from an
                    // earlier day shows the "MMM dd" date, a middle dot, then the short time.
                    if (it[Calendar.YEAR] == today[Calendar.YEAR] && it[Calendar.DAY_OF_YEAR] == today[Calendar.DAY_OF_YEAR]) {
                        timeFormat.format(it.time)
                    } else {
                        "${dateFormat.format(it.time)} \u00b7 ${timeFormat.format(it.time)}"
                    }
                }
                it.text = formatted?:""
            }
            netAmountView?.let{ it.text = TextSpanUtils.buildLinkText(trade.note, TradeColumnUtils.formatNetAmount(trade)) }
            // Stays false when stopPrice is null, pnlView is missing or the formatted value is
            // blank. In any of those cases the pnl view is hidden below.
            var pnlShown = false
            trade.stopPrice?.let {
                // format pnl to 2 decimals
                val formattedPnl = NumberUtils.toString(it.toDouble(), 2)
                pnlView?.let { pnlTxtView ->
                    if (CoreUtils.isNotBlank(formattedPnl)) {
                        // The text colour is chosen from the formatted string, not from the
                        // numeric value.
                        val color = BaseUIUtil.getValueTextColorRes(formattedPnl, context)
                        pnlTxtView.setTextColor(color)
                        pnlTxtView.text = TextSpanUtils.formatCurrency(trade.note, formattedPnl, true)
                        pnlShown = true
                    }
                }
            }
            // Visibility is set on every call, so a pnl line shown for an earlier trade is hidden
            // again when this trade has none.
            pnlView?.visibility = (if (pnlShown) View.VISIBLE else View.GONE)
        }
    }
}
