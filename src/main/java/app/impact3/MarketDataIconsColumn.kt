/*
 * Defines an untitled column that shows up to three icons per row. The effect and flag icons are
 * named by strings from the Record, and an order-status indicator is derived from the row's record
 * and source. Each cell caches the last ticket, the last keys and the last indicator code, so a
 * setter leaves its view alone when its input is unchanged. When any icon may have changed, the
 * cell asks its measure-invalidatable parent to re-measure.
 */
package app.impact3

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.compat.AndroidResources
import control.OrderTicket
import control.Record
import app.flags.MarketDataField
import sab.gt.app.R
import app.shared.columnchooser.IconRegistry
import app.shared.ui.component.MeasureInvalidatable
import app.shared.ui.table.Column
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.RecordColumn2
import app.shared.util.BaseUIUtil
import app.tablemodel.ListItem
import app.tablemodel.LoginListItem

class MarketDataIconsColumn : RecordColumn2(
    "no",
    95,
    Gravity.START,
    R.id.COLUMN_0,
    *arrayOf<String>("")
) {
    open class MarketDataIconsCell(view: View?, val column: Column) : ColumnBase(view) {
        /**
         * Holds the ticket from the previous updateValue; it is null before the first call and
         * after a row without a record.
         */
        private var lastRecord: OrderTicket? = null
        /**
         * Both keys start as "" rather than null, so a first null key still counts as a change and
         * hides its view.
         */
        private var effectKey: String? = ""
        private var flagKey: String? = ""
        /**
         * -1 makes the first setIndicatorLevel call apply any code other than -1.
         */
        private var indicatorLevel = -1
        private val indicatorIcon: ImageView? =
            if (view != null) view.findViewById(R.id.mkt_data_indicator) else null
        private val flagIcon: ImageView? =
            if (view != null) view.findViewById(R.id.impact_flag) else null
        private val effectIcon: ImageView? =
            if (view != null) view.findViewById(R.id.impact_effect) else null
        /**
         * Null when the indicator's parent is not a MeasureInvalidatable; re-measuring is then
         * skipped.
         */
        val indicatorPanel: MeasureInvalidatable? =
            indicatorIcon?.getParent() as? MeasureInvalidatable

        override fun updateValue(row: ListItem?) {
            val ticket: OrderTicket? = RecordColumn2.getRecord(row)
            val drawableChanged: Boolean
            if (ticket != null) {
                // A ticket that differs by equals from the last one clears all icons before the
                // setters run.
                val sameRecord = ticket == lastRecord
                if (!sameRecord) {
                    clearIcons()
                }
                val c = column as MarketDataIconsColumn
                drawableChanged = !sameRecord
                val effectChanged = this.setEffectIcon(c.formatValue(ticket))
                // setFlagIcon is the left operand, so it runs on every update; the other terms
                // then force a change whenever the record or the effect changed.
                val flagChanged =
                    this.setFlagIcon(c.getFlagValue(ticket)) || (drawableChanged || effectChanged)
                // Any row that carries a record must be a LoginListItem, or this cast throws.
                val updated = row as LoginListItem
                val orderStatus = BaseUIUtil.getOrderStatusCode(
                    updated.record(),
                    updated.source.sourceName,
                    true
                )
                val indicatorChanged =
                    this.setIndicatorLevel(orderStatus) || (drawableChanged || effectChanged)
                // Example: with the same record, effect and flag, and an unchanged indicator code,
                // all three flags are false and no re-measure happens.
                val layoutAffected = effectChanged || flagChanged || indicatorChanged
                if (layoutAffected) {
                    indicatorPanel?.invalidateMeasureCache()
                }
            } else {
                // A row without a record hides every icon and always re-measures.
                clearIcons()
                indicatorPanel?.invalidateMeasureCache()
            }
            lastRecord = ticket
        }

        /**
         * Resetting the keys to "" and the level to -1 makes the next setter calls treat any value
         * as new.
         */
        private fun clearIcons() {
            effectKey = ""
            flagKey = ""
            indicatorLevel = -1

            effectIcon?.setImageDrawable(null)
            effectIcon?.setVisibility(View.GONE)
            flagIcon?.setImageDrawable(null)
            flagIcon?.setVisibility(View.GONE)
            indicatorIcon?.setImageDrawable(null)
            indicatorIcon?.setVisibility(View.GONE)
        }

        /**
         * Returns true only when the key differs from the cached one and the view exists. A null
         * key, or a key IconRegistry resolves to null, hides the view.
         */
        protected fun setEffectIcon(key: String?): Boolean {
            if (key != effectKey && effectIcon != null) {
                // the neutral effect is shown with its small variant
                val drawable = if (key != null)
                    IconRegistry.getDrawable(effectIcon.getContext(), if (key == "impact_neutral") "impact_neutral_small" else key)
                else
                    null
                effectIcon.setImageDrawable(drawable)
                effectIcon.setVisibility(if (drawable == null) View.GONE else View.VISIBLE)
                effectKey = key
                return true
            }
            return false
        }

        /**
         * Works like setEffectIcon, but passes the flag name to IconRegistry unchanged.
         */
        protected fun setFlagIcon(flag: String?): Boolean {
            if (flag != flagKey && flagIcon != null) {
                val drawable = if (flag != null)
                    IconRegistry.getDrawable(flagIcon.getContext(), flag)
                else
                    null
                flagIcon.setImageDrawable(drawable)
                flagIcon.setVisibility(if (drawable == null) View.GONE else View.VISIBLE)
                flagKey = flag
                return true
            }
            return false
        }

        /**
         * The cache holds the drawable code from getTradeIconRes, not the level, so two levels
         * that map to one code cause no redraw. A code of zero or less hides the icon. A positive
         * code shows it, with a description taken from getOrderTypeColorRes for the raw level.
         */
        protected fun setIndicatorLevel(level: Int): Boolean {
            val code = BaseUIUtil.getTradeIconRes(level)
            if (code != indicatorLevel) {
                indicatorLevel = code
                if (code <= 0) {
                    indicatorIcon?.setImageDrawable(null)
                    indicatorIcon?.setVisibility(View.GONE)
                } else {
                    indicatorIcon?.setImageDrawable(AndroidResources.getDrawable(code))
                    indicatorIcon?.setContentDescription(
                        AndroidResources.getString(
                            BaseUIUtil.getOrderTypeColorRes(
                                level
                            )
                        )
                    )
                    indicatorIcon?.setVisibility(View.VISIBLE)
                }
                indicatorLevel = code
                return true
            }
            return false
        }
    }

    override fun bindHeader(view: TextView?) {
        if (view != null) {
            view.setText(headerText)
            view.gravity = gravity
        }
    }

    override fun getWidths(): Array<Int?> {
        return arrayOf<Int?>(MarketDataField.FieldId448, MarketDataField.FieldId450)
    }

    override fun formatValue(record: OrderTicket): String? {
        // Supplies the effect key for setEffectIcon; the cast requires a Record.
        return (record as Record).impactEffect()
    }

    fun getFlagValue(record: OrderTicket): String? {
        // Supplies the flag key for setFlagIcon and likewise requires a Record.
        return (record as Record).impactFlag()
    }

    override fun createCell(view: View?): ColumnBase {
        return MarketDataIconsCell(view, this)
    }
}
