/*
 * Shows either a balance table or a warning in the converter's balance area, and hides the
 * progress indicator in both cases. bindSummary reveals the table group and tells
 * tableChangeListener whether the order snapshot is missing. onEmptyState routes to showWarning,
 * which always reports false to the listener.
 */
package app.converter

import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.view.isGone
import androidx.core.view.isVisible

import app.compat.AndroidResources

import impact.state.OrderPreviewRequest.OrderPreviewResponse

import java.text.NumberFormat

import sab.gt.app.R
import sab.gt.impact.converter.ImpactConverterFragment

import text.CoreUtils

import utils.MessageUtils

class ImpactBalanceViewHolder(
    itemView: View,
    val tableChangeListener: (previousLayoutVerified: Boolean) -> Unit
) : ConverterBalanceView(itemView) {
    val balanceProgress: View = itemView.findViewById(R.id.balance_progress)
    val tableGroup: Group = itemView.findViewById(R.id.table_group)
    val warningMessage: TextView = itemView.findViewById(R.id.warning_message)
    val balancesLabel: TextView = itemView.findViewById(R.id.balances_label)

    /**
     * Both balance fields show zero until something else sets them.
     */
    init {
        fromCurrentBalance.text = "0"
        toCurrentBalance.text = "0"
    }

    override fun createNumberFormat(): NumberFormat = ImpactConverterFragment.getNumberFormat()

    override fun onEmptyState(response: OrderPreviewResponse?) {
        // Only the first server comment is shown. A null response or an empty comment list passes
        // an empty message, which showWarning replaces with the generic server error text.
        if (response != null && MessageUtils.isNotEmpty(response.comments))
            showWarning(response.comments.first() as String)
        else
            showWarning("")
    }

    override fun bindSummary(impactResponse: OrderPreviewResponse) {
        balanceProgress.isGone = true
        tableGroup.isVisible = true
        balancesLabel.setText(R.string.BALANCES)
        // Passes true only when the response carries no order snapshot.
        tableChangeListener.invoke(impactResponse.orderSnapshot == null)
    }

    fun showWarning(message: String) {
        val warningMsg = if (CoreUtils.isEmpty(message)) AndroidResources.getString(R.string.ERROR_COMMUNICATING_WITH_SERVER) else message

        balanceProgress.isGone = true
        balancesLabel.setText(R.string.WARNING)
        tableChangeListener.invoke(false)
        warningMessage.isVisible = true
        warningMessage.text = warningMsg
    }
}
