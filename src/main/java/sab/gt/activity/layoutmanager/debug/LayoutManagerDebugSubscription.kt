/*
 * Holds the state of the layout debug screen and serves as its row-click listener. On construction
 * it builds 500 TestRows of 40 TestCells each, 40 header cells and 40 random row sizes. These are
 * published through uiState, a MutableStateFlow of LayoutDebugState that the screen reads with
 * getUiState or getUiStateFlow. toggleRefresh starts or stops a main-scope coroutine that rewrites
 * cell values every second and publishes a new list. onRowClicked publishes a RowClickedEvent.
 */
package sab.gt.activity.layoutmanager.debug

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.random.Random
import ui.layoutdebug.LayoutDebugState
import ui.layoutdebug.RowClickedEvent
import sab.gt.activity.layoutmanager.debug.LayoutManagerDebugAdapter.LayoutManagerDebugAdapterCallbacks
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription
import app.shared.util.BaseUIUtil

class LayoutManagerDebugSubscription(
    key: BaseSubscription.SubscriptionKey
) : ActivityStateHost(key), LayoutManagerDebugAdapterCallbacks {

    var job: Job? = null
    var running: Boolean = false
    /**
     * Coroutines run on the main dispatcher, so refreshRowsNow and the click handler touch rows
     * and uiState on the same thread.
     */
    private val scope = MainScope()
    private val rowSizes = randomRowSizes()

    val rows = makeRows()

    private val fullScreenItem = TestFullScreenRow(
        UUID.randomUUID().toString(),
        "full screen item content",
    )
    private val longFullScreenItem = TestFullScreenRow(
        UUID.randomUUID().toString(),
        "long long long long long long long long long long full screen item content",
    )

    /**
     * uiState must stay declared after rows, fullScreenItem and longFullScreenItem. Its
     * initializer calls buildRows, which reads all three.
     */
    private val uiState = MutableStateFlow(
        LayoutDebugState(
            list = buildRows(),
            header = makeHeaderCells(),
            rowSizes = rowSizes,
            rowClickedEvent = null,
        ),
    )

    private fun buildRows(): List<ILayoutManagerDebugItem> {
        val result = mutableListOf<ILayoutManagerDebugItem>()
        result.addAll(rows)
        // The indices apply in order. fullScreenItem lands at 1 and shifts the rows up, then
        // longFullScreenItem lands at 5, giving 502 items.
        result.add(1, fullScreenItem)
        result.add(5, longFullScreenItem)
        return result
    }

    private fun randomRowSizes(): List<Int> {
        return List(40) {
            // nextInt excludes the upper bound, so each size runs from 60dp up to just under
            // 140dp, in pixels.
            Random.nextInt(
                BaseUIUtil.dpToPx(60),
                BaseUIUtil.dpToPx(140),
            )
        }
    }

    private fun makeHeaderCells(): List<TestHeaderCell> {
        return List(40) { secondIndex ->
            TestHeaderCell(
                UUID.randomUUID().toString(),
                "header$secondIndex",
            )
        }
    }

    /**
     * Cell values read "row-column", for example "3-7". mktDataValue stays empty until the first
     * refresh.
     */
    private fun makeCells(firstIndex: Int): MutableList<ILayoutManagerDebugCell> {
        return MutableList(40) { secondIndex ->
            TestCell(
                UUID.randomUUID().toString(),
                "$firstIndex-$secondIndex",
                "",
            )
        }
    }

    private fun makeRows(): MutableList<TestRow> {
        return MutableList(500) { firstIndex ->
            TestRow(
                UUID.randomUUID().toString(),
                makeCells(firstIndex),
            )
        }
    }

    fun y3() {
    }

    fun z3() {
    }

    fun getUiState(): LayoutDebugState = uiState.value

    fun getUiStateFlow(): StateFlow<LayoutDebugState> = uiState

    fun clearSelection() {
        // This changes the current state object in place instead of assigning a new value, so the
        // flow does not emit.
        uiState.value.rowClickedEvent = null
    }

    private fun refreshRowsNow() {
        shuffleCells()
        // Assigning a copied state with the rebuilt list emits it to collectors of getUiStateFlow.
        uiState.value = uiState.value.copy(
            list = buildRows(),
        )
    }

    fun toggleRefresh() {
        running = !running
        // Each switch to on launches a new job. Each switch to off cancels the stored one.
        if (running) {
            // Refresh the cell values once per second until toggled off
            job = scope.launch {
                // The loop ends only through cancellation, which takes effect at delay.
                while (true) {
                    refreshRowsNow()
                    delay(1000L)
                }
            }
        } else {
            job?.cancel()
            job = null
        }
    }

    private fun shuffleCells() {
        for (i in 0 until rows.size) {
            // Either every row or only the even rows get new values
            if (i % (if (Random.nextBoolean()) 1 else 2) == 0) {
                val row = rows[i]
                val newCells = mutableListOf<ILayoutManagerDebugCell>().apply {
                    for (j in 0 until row.items.size) {
                        // The cast holds because makeCells creates only TestCells. New values run
                        // from 0 to 29.
                        val newCell = (row.items[j] as TestCell).copy(
                            mktDataValue = Random.nextInt(0, 30).toString(),
                        )
                        add(newCell)
                    }
                }
                // Stored rows are replaced by copies rather than mutated, so buildRows hands
                // ListAdapter new objects to diff.
                rows[i] = row.copy(
                    items = newCells,
                )
            }
        }
    }

    /**
     * Position is null for full-screen rows, so those messages carry only the row id.
     */
    override fun onRowClicked(rowId: String, position: Int?) {
        val msg = if (position != null) {
            "Row clicked at list pos: $position, row id is: $rowId"
        } else {
            "Row clicked with id: $rowId"
        }
        uiState.value = uiState.value.copy(
            rowClickedEvent = RowClickedEvent(
                msg = msg,
            ),
        )
    }

    companion object
}
