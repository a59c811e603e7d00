/*
 * Shows or hides a chart disclaimer on the contract details screen, depending on whether the
 * current record is inactive. The view reference is set when the view is created, cleared when it
 * is destroyed, and read on each record update.
 */
package sab.gt.impact.contractdetails3.sections

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.shared.activity.base.BaseSubscription
import app.shared.chart.ChartHelper
import control.Record
import sab.gt.app.R

class ContractDetails3ChartDisclamerFragment : BaseContractDetailsFragment<BaseSubscription>() {
    var chartDisclaimer: TextView? = null
    override fun getLayoutResId(): Int = super.getLayoutResId()

    override fun updateUiFromRecord(record: Record) {
        super.updateUiFromRecord(record)
        // The safe call makes updates that arrive before the view exists, or after it is
        // destroyed, do nothing.
        chartDisclaimer?.visibility =
            if (ChartHelper.isRecordInactive(record)) View.VISIBLE else View.GONE
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        chartDisclaimer = view.findViewById(R.id.chartDisclaimer)
    }

    override fun onDestroyViewGuarded() {
        // The reference is cleared before the superclass tears the view down, so no destroyed view
        // is kept.
        chartDisclaimer = null
        super.onDestroyViewGuarded()
    }

    override fun loggerName(): String =
        "ContractDetails3ChartDisclamerFragment"
}
