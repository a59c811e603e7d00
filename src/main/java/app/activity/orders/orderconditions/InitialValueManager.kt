/*
 * Decides whether each condition cell needs a prefilled initial value and tracks its loading state
 * by ref id. A cell with an empty input is marked loading, and a task is scheduled 1500 ms later
 * that prefills from market data, clears loading and refreshes the listener. onCellChanged can
 * prefill earlier; on success it cancels that task. getState exposes the per-cell state, and
 * onItemSelected forgets a cell's state and task.
 */
package app.activity.orders.orderconditions

import java.util.Timer
import java.util.TimerTask
import shared.app.BaseTwsPlatform

class InitialValueManager(
    private val listener: ConditionsRefreshable
): ConditionsListener, RecordConditionTracker.CellChangeListener {
    private val states = mutableMapOf<String, InitialValueState>()
    private val timers = mutableMapOf<String, TimerTask>()

    override fun onItemChanged(conditionCellRef: ConditionItemRef) {
        val cellItem = conditionCellRef.item as? ConditionCellItem ?: return
        //if we have initial value,  no need to prefill. we won't reset value to be null here
        val initialValueNotEmpty = cellItem.conditionType.isInputCellFilled(cellItem.uiOrderConditionParam) == true
        // Replaces any earlier state for the same ref id.
        states[conditionCellRef.refId] = InitialValueState(
            cellRef = conditionCellRef,
            isLoading = !initialValueNotEmpty // show loading if we are waiting
        )
        if (initialValueNotEmpty) {
            return
        }
        val timer = object : TimerTask() {
            override fun run() {
                BaseTwsPlatform.h {
                    prefillFromMarketData(conditionCellRef)
                    // Loading ends when the timeout fires whether or not the prefill succeeded.
                    states[conditionCellRef.refId]?.isLoading = false
                    listener.refresh()
                }
            }
        }
        // All calls share one daemon Timer thread, and the task hops back through BaseTwsPlatform.h
        // before touching state.
        scheduler.schedule(timer, 1500)
        // Stored so onCellChanged can cancel the task after an earlier successful prefill.
        timers[conditionCellRef.refId] = timer
    }

    fun getState(cellRefId: String) = states[cellRefId]

    private fun prefillFromMarketData(conditionCellRef: ConditionItemRef): Boolean {
        val cellItem = conditionCellRef.item as ConditionCellItem
        return cellItem.conditionType.tryPrefillInitialValueBasedOnCurrentMarketData(cellItem)
    }

    override fun onItemSelected(item: ConditionCellItem) {
        states.remove(item.conditionItemRefId)
        timers.remove(item.conditionItemRefId)
    }

    override fun onCellChanged(cellRef: ConditionItemRef) {
        val info = getState(cellRefId = cellRef.refId)
        // A known cell that is no longer loading is left alone; a cell with no state still gets a
        // prefill attempt.
        if (info != null && !info.isLoading) return //already filled
        // The task is cancelled and loading cleared only when the prefill reports success;
        // otherwise the timeout still runs.
        if (prefillFromMarketData(cellRef)) {
            val timer = timers[cellRef.refId]
            timer?.cancel()
            states[cellRef.refId]?.isLoading = false
            listener.refresh()
        }
    }

    override fun onRefresh() {}

    override fun onClear() {}

    data class InitialValueState(
        val cellRef: ConditionItemRef,
        var isLoading: Boolean
    )

    private companion object {
        /**
         * One daemon Timer lives in the companion, so every instance shares a single thread that
         * does not keep the process alive.
         */
        private val scheduler = Timer(true)
    }
}
