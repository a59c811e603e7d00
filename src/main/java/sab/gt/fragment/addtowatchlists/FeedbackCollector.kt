/*
 * Turns each watchlist update result into a popup and then closes the sheet. Exactly one change
 * gets the single-watchlist popup with its title and whether it was an addition, and any other
 * total, zero included, gets the counts popup.
 */
package sab.gt.fragment.addtowatchlists

import app.client.SubscriptionManager
import kotlinx.coroutines.flow.FlowCollector
import app.shared.util.BaseUIUtil
import app.user.WatchlistUtils

internal class FeedbackCollector(
    private val fragment: AddToWatchlistsBottomSheetDialogFragment,
) : FlowCollector<AddToWatchlistsViewModel.WatchlistUpdateFeedbackModel> {

    override suspend fun emit(value: AddToWatchlistsViewModel.WatchlistUpdateFeedbackModel) {
        showFeedback(value)
    }

    private suspend fun showFeedback(feedback: AddToWatchlistsViewModel.WatchlistUpdateFeedbackModel) {
        val itemsNumber = feedback.addedCnt + feedback.removedCnt
        if (itemsNumber == 1) {
            fragment.showUpdatedWatchlistPopup(
                feedback.addedCnt > 0,
                feedback.lastUpdatedWatchlistTitle
            )
        } else {
            fragment.showUpdatedWatchlistsPopup(feedback.addedCnt, feedback.removedCnt)
        }
        // Only after the quote pages are ensured does it re-enable row sorting on the quotes
        // controller, if one exists, and dismiss the fragment on the UI or platform thread.
        WatchlistUtils.getUserConfig().ensureQuotePages {
            BaseUIUtil.runOnUiOrPlatform {
                SubscriptionManager.getQuotesController()?.apply {
                    setSortRowsEnabled(true)
                }
                fragment.dismissAllowingStateLoss()
            }
        }
    }
}
