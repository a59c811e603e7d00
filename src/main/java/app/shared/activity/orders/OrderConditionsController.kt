package app.shared.activity.orders

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.shared.persistent.OrderEntryIntro
import app.shared.util.BaseUIUtil

class OrderConditionsController {

    private val orderRulesLoader = OrderRulesLoader()

    private var viewState = OrderConditionsControllerViewState(null)

    /*
     * Applies every new order rules state emitted by the loader
     */
    fun observeConditions(scope: CoroutineScope) {
        scope.launch {
            // collectLatest drops any unfinished handling when a newer state arrives, so only the
            // latest state is kept.
            orderRulesLoader.flow.collectLatest { state ->
                onViewState(state)
            }
        }
    }

    private fun onViewState(state: OrderConditionsControllerViewState) {
        viewState = state
    }

    object BadgeUpdater {
        /**
         * Shows the icon only while the conditional orders intro badge may still be shown, and
         * removes it from the layout otherwise.
         */
        operator fun invoke(iconView: View) {
            val canShow = OrderEntryIntro.CONDITIONAL_ORDERS.badgeCanBeShown()
            BaseUIUtil.setVisibleOrGone(iconView, canShow)
        }
    }
}
