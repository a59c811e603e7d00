package app.impact3

import android.view.Gravity
import android.view.View
import control.Record
import sab.gt.app.R
import sab.gt.impact.orders.ImpactLegsView
import app.shared.ui.table.Column
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.RecordColumn2
import app.tablemodel.ListItem

/**
 * Extra cell under a combo row listing its legs; rows without legs hide the legs view.
 */
class ImpactLegsTable : Column("no", 100, Gravity.START, R.id.COLUMN_0, "") {

    class LegsCell(view: View?) : ColumnBase(view) {
        private val legsView: ImpactLegsView? = view?.findViewById(R.id.legs)

        override fun updateValue(row: ListItem?) {
            val legs = legsView ?: return
            val record = RecordColumn2.getRecord(row) as? Record
            if (record != null && record.isCombo()) {
                legs.setLegs(record)
                legs.visibility = View.VISIBLE
            } else {
                legs.visibility = View.GONE
            }
        }
    }

    override fun createCell(view: View?): ColumnBase = LegsCell(view)
}
