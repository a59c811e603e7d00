/*
 * Binds one order record into a list row and fills an extra symbol line. After the base binding,
 * the symbol view shows the record's contract description joined with an exchange label that can
 * mention overnight trading, using BaseUIUtil.formatWithSmallSuffix.
 */
package trading.activity.orders

import android.app.Activity
import android.view.View
import android.widget.TextView

import app.contract2.ContractDescription2

import control.Record

import sab.gt.app.R
import app.shared.activity.orders.OrderRecordView
import app.shared.util.BaseUIUtil

class SymbolOrderRowView(
	activity: Activity,
	root: View,
	onClickListener: View.OnClickListener,
	onLongClick: Boolean,
	rec: Record
) : OrderRecordView(activity, root, onClickListener, onLongClick, rec) {
	@JvmField
	val symbolView: TextView = root.findViewById(R.id.symbol)

	override fun bind(rec: Record?)
	{
		super.bind(rec)
		// With a null record the symbol view keeps the text from the previous bind.
		if (rec != null)
		{
			val desrc: String = ContractDescription2.describeRecord(rec)
			val label: CharSequence = BaseUIUtil.getExchangeForDisplayWithOvernightTrading(symbolView.context, rec)
			symbolView.text = BaseUIUtil.formatWithSmallSuffix(desrc, label)
		}
	}
}
