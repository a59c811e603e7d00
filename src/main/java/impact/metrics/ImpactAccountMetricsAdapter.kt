/*
 * Lists account metric explanations, each row a title and a description taken from string
 * resources and shown with one item layout. The rows are fixed in init from the impact-only
 * feature check, and binding looks up the pair by adapter position.
 */
package impact.metrics

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import control.AllowedFeatures
import sab.gt.app.R
import utils.inflate

class ImpactAccountMetricsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	/**
	 * Each pair is (title resource id, description resource id).
	 */
	private val items = mutableListOf<Pair<Int, Int>>()

	/**
	 * Runs once per adapter, so a later change to the feature check does not alter the rows.
	 * Impact-only gives three rows (total value, invested, buying power, the last two with their
	 * own texts); otherwise a cash row comes between invested and buying power, giving four.
	 */
	init {
		val impactOnly = AllowedFeatures.isImpactOnly()

		items.add(R.string.PIECHART_TOTAL_VALUE to R.string.IMPACT_ACCOUNT_METRICS_TOTAL_VALUE_DESC)

		items.add(
			if (impactOnly) {
				R.string.IMPACT_NAVMENU_ACCOUNT_INVESTED_HSBC
			} else {
				R.string.IMPACT_NAVMENU_ACCOUNT_INVESTED
			} to R.string.IMPACT_ACCOUNT_METRICS_INVESTED_DESC,
		)

		if (!impactOnly) {
			items.add(R.string.PORTFOLIO_CASH_ROW_CASH to R.string.IMPACT_ACCOUNT_METRICS_CASH_DESC)
		}

		items.add(
			R.string.BUYING_POWER to
				if (impactOnly) {
					R.string.IMPACT_ACCOUNT_METRICS_BUYING_POWER_DESC_HSBC
				} else {
					R.string.IMPACT_ACCOUNT_METRICS_BUYING_POWER_DESC
				},
		)
	}

	/**
	 * The index must lie in 0 until getItemCount, or the list lookup throws.
	 */
	fun bindMetrics(holder: MetricsViewHolder, index: Int) {
		holder.bind(items[index])
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
		MetricsViewHolder(parentView = parent)

	override fun getItemCount(): Int = items.size

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		// The cast holds because onCreateViewHolder creates only MetricsViewHolder.
		bindMetrics(holder as MetricsViewHolder, position)
	}

	class MetricsViewHolder(parentView: ViewGroup) : RecyclerView.ViewHolder(
		parentView.inflate(R.layout.impact_account_metrics_item),
	) {
		private val titleView: TextView = itemView.findViewById(R.id.title)
		private val descriptionView: TextView = itemView.findViewById(R.id.description)

		fun bind(metrics: Pair<Int, Int>) {
			titleView.setText(metrics.first)
			descriptionView.setText(metrics.second)
		}
	}
}
