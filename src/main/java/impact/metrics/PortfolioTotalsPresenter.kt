/*
 * Exposes portfolio totals as a StateFlow of formatted strings while the host is started. onStart
 * registers with the shared PortfolioTotalsManager for summaryFlags and onStop removes it, so the
 * two must stay paired. Each partition is passed to the UI thread, where publishTotals reads five
 * values through the partition data adapters and replaces the state in one assignment.
 */
package impact.metrics

import account.AccountAnnotateData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter.DAILY_PNL
import portfolio.PartitionAllocationDataAdapter.DAILY_PNL_PCT
import portfolio.PartitionAllocationDataAdapter.NET_LIQUIDATION
import portfolio.PartitionAllocationDataAdapter.UNREALIZED_PNL
import portfolio.PartitionAllocationDataAdapter.UNREALIZED_PNL_PCT
import app.activity.portfolio.PortfolioTotalsManager
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription
import shared.app.BaseTwsPlatform

class PortfolioTotalsPresenter(key: BaseSubscription.SubscriptionKey) :
	ActivityStateHost(key),
	PortfolioTotalsManager.Listener {

	/**
	 * Starts blank with no annotation, so collectors get a value before the first partition
	 * arrives.
	 */
	private val totalsState = MutableStateFlow(
		ImpactAccountMetricsViewState(
			netLiqValue = "",
			netLiqAnnotateData = null,
			dailyPnlValue = "",
			dailyPnlPercentValue = "",
			unrealizedPnlValue = "",
			unrealizedPnlPercent = "",
		),
	)

	override fun onPartition(partition: Partition) {
		// The state is read and written only after this hop to the UI thread.
		BaseTwsPlatform.runOnUi {
			publishTotals(partition, this)
		}
	}

	fun totalsFlow(): StateFlow<ImpactAccountMetricsViewState> = totalsState

	override fun onStart() {
		PortfolioTotalsManager.INSTANCE.addListener(this, summaryFlags)
	}

	override fun onStop() {
		PortfolioTotalsManager.INSTANCE.removeListener(this)
	}

	companion object {
		private fun publishTotals(partition: Partition, presenter: PortfolioTotalsPresenter) {
			// A partition without settings leaves the current state as it is.
			val partitionSettings = partition.settings ?: return

			val totalsState = presenter.totalsState.value

			val netLiqDataAdapter = NET_LIQUIDATION
			// orEmpty turns a missing value into an empty string, so the view shows a blank rather
			// than null.
			val netLiqValue = netLiqDataAdapter.data(partitionSettings).orEmpty()
			// The annotation is looked up in the positions map under the net liquidation flag; it
			// is null when no entry exists.
			val netLiqAnnotateData = partitionSettings.positions?.get(netLiqDataAdapter.flag()) as AccountAnnotateData?

			val dailyPnlValue = DAILY_PNL.data(partitionSettings).orEmpty()
			val dailyPnlPercentValue = DAILY_PNL_PCT.data(partitionSettings).orEmpty()

			val unrealizedPnlValue = UNREALIZED_PNL.data(partitionSettings).orEmpty()
			val unrealizedPnlPercentValue = UNREALIZED_PNL_PCT.data(partitionSettings).orEmpty()

			// Every field is replaced, so nothing from the old snapshot survives; StateFlow skips
			// equal values, so an unchanged snapshot emits nothing.
			presenter.totalsState.value = totalsState.copy(
				netLiqValue = netLiqValue,
				netLiqAnnotateData = netLiqAnnotateData,
				dailyPnlValue = dailyPnlValue,
				dailyPnlPercentValue = dailyPnlPercentValue,
				unrealizedPnlValue = unrealizedPnlValue,
				unrealizedPnlPercent = unrealizedPnlPercentValue,
			)
		}

		/**
		 * The flags passed to the manager on start: the five adapters read above plus "af".
		 */
		val summaryFlags = listOf(
			NET_LIQUIDATION.flag(),
			DAILY_PNL.flag(),
			DAILY_PNL_PCT.flag(),
			UNREALIZED_PNL.flag(),
			UNREALIZED_PNL_PCT.flag(),
			"af",
		)
	}
}
