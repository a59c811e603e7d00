/*
 * Shows account metrics in a bottom sheet: the layout is inflated first, then onViewCreated finds
 * its account_metrics RecyclerView and attaches a new ImpactAccountMetricsAdapter, so the view
 * must exist before the adapter is set.
 */
package sab.gt.impact.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import impact.metrics.ImpactAccountMetricsAdapter

import sab.gt.app.R
import app.shared.ui.TwsBottomSheetDialogFragment

class AccountMetricsBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        val view = inflater.inflate(
            R.layout.impact_account_metrics_bottom_dialog_fragment,
            container,
            false
        )
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.account_metrics)
        // The adapter is built with no arguments, so this fragment passes it no data.
        recyclerView.adapter = ImpactAccountMetricsAdapter()
    }

    companion object {

        @JvmStatic
        fun newInstance() =
            AccountMetricsBottomSheetDialogFragment()
    }
}
